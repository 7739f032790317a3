package com.allarel.andres.movesago;

/**
 * The trip screen that inicio and loginview open on SDK 24 and above; it is MainActivity.
 */
public class Main2ActivityUpToSix extends MainActivity {
}
