/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant string.
 */
package com.allarel.andres.movesago;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.allarel.andres.movesago.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
