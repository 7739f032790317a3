package com.allarel.andres.movesago;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app in its host, Robolectric, with the shared bundles emptied. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void emptyStaticState() {
        loginview.mMyAppsBundle.clear();
        inicio.locationSettings.clear();
    }

    /** The button that shows the given text, as a person would find it on the screen. */
    static Button button(Activity activity, String text) {
        Button found = find(activity.getWindow().getDecorView(), text);
        if (found == null) fail("no button " + text);
        return found;
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((TextView) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
