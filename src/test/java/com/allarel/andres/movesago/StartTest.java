/*
 * Checks what inicio opens: nothing for a new user, the login screen from its button, the trip
 * screen when a session exists, and a browser view for sign-up. It also checks the toasts that
 * BackServicesLookinig shows when started and destroyed.
 */
package com.allarel.andres.movesago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The start screen, signing up and the background service. */
public class StartTest extends AppTest {

    @Test
    public void startShowsWelcomeAndALoggedInUserGoesToTheTripScreen() {
        inicio welcome = Robolectric.setupActivity(inicio.class);
        // Without a session, inicio starts no screen on its own.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertTrue(button(welcome, "Registrarse").isShown());
        button(welcome, "Iniciar sesión").performClick();
        assertEquals(loginview.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // A session written through SessionManager makes a new inicio go straight to
        // Main2ActivityUpToSix.
        new SessionManager(welcome).CreateSession("Ana", 7);
        inicio again = Robolectric.setupActivity(inicio.class);
        assertEquals(Main2ActivityUpToSix.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpOpensTheUserPageInTheBrowser() {
        inicio welcome = Robolectric.setupActivity(inicio.class);
        button(welcome, "Registrarse").performClick();
        // Sign-up is a web page opened with ACTION_VIEW, not a screen of the app.
        Intent view = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://rides-backend.example/movesago/user.php"), view.getData());
    }

    @Test
    public void backgroundServiceSaysWhenItStartsAndStops() {
        // create followed by startCommand runs the service as the system would and shows the start
        // toast; destroy then shows the other toast.
        org.robolectric.android.controller.ServiceController<BackServicesLookinig> service =
                Robolectric.buildService(BackServicesLookinig.class).create().startCommand(0, 1);
        assertEquals("Service Started", ShadowToast.getTextOfLatestToast());
        service.destroy();
        assertEquals("Service Destroyed", ShadowToast.getTextOfLatestToast());
    }
}
