/*
 * Covers the login screen reached from inicio, sessions kept through SessionManager, and the
 * encrypter. A wrong password must leave the user logged out, while the right one opens the trip
 * screen with the user id stored.
 */
package com.allarel.andres.movesago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Logging in, the request tokens and the session. */
public class LoginTest extends AppTest {

    @Test
    public void logInWithTheUsersPasswordOnly() {
        inicio welcome = Robolectric.setupActivity(inicio.class);
        button(welcome, "Iniciar sesión").performClick();
        loginview login = open(loginview.class, welcome);
        ((EditText) login.findViewById(R.id.txtusername)).setText("ana");
        ((EditText) login.findViewById(R.id.txtpassword)).setText("clave2");
        // Clicking Ingresar sends the login request.
        button(login, "Ingresar").performClick();
        // While the request is pending the login button is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.btnlogin).getVisibility());
        // The refusal comes back over the network, so the test idles until the toast appears.
        waitFor(() -> "Usuario invalido".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the password field is visible again for a second try.
        assertEquals(View.VISIBLE, login.findViewById(R.id.txtpassword).getVisibility());
        assertFalse(new SessionManager(login).isLogIn());

        ((EditText) login.findViewById(R.id.txtpassword)).setText("secreto1");
        button(login, "Ingresar").performClick();
        // open fails unless the login screen starts Main2ActivityUpToSix.
        open(Main2ActivityUpToSix.class, login);
        assertTrue(new SessionManager(login).isLogIn());
        // The id stored by the successful login is 1 for this user.
        assertEquals(1, new SessionManager(login).GetUserId());
    }

    @Test
    public void logOutClearsTheSessionAndOpensLogin() {
        inicio welcome = Robolectric.setupActivity(inicio.class);
        SessionManager session = new SessionManager(welcome);
        session.CreateSession("Ana", 1);
        // After LogOut the user id reads 0 and isLogIn is false.
        session.LogOut();
        assertFalse(session.isLogIn());
        assertEquals(0, session.GetUserId());
        // LogOut runs on a SessionManager built from welcome, and it is welcome that starts the
        // login screen.
        assertEquals(loginview.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordEncryptionRoundTrips() {
        // The sealed text must not contain the plain password, and decrypting it with the key
        // string must give the password back.
        String sealed = encrypter.EncryptPassword("secreto1");
        assertFalse(sealed.contains("secreto1"));
        assertEquals("secreto1", encrypter.decrypt("YOUR_AES_KEY", sealed));
    }
}
