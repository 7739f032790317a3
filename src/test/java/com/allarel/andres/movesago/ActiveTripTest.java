/*
 * Drives the active-trip screen end to end under Robolectric. activeTrip() builds a request
 * through lookingForA, starts the ThreadService that screen asked for, opens ActiveTrip and waits
 * until the driver text appears. Each test then changes the trip state, either through driverSays
 * or through the screen's buttons, and starts usertripstatuscheckservice. It then checks which
 * screen opens next and what is left in the MyPrefs keys TripStatus and DriverInfo. The ProcessId
 * in loginview.mMyAppsBundle ties the screens, services and BackendStandIn records together, so
 * the tests read it right after activeTrip() returns.
 */
package com.allarel.andres.movesago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.TextView;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn;

/** The active trip and rating it. */
public class ActiveTripTest extends AppTest {

    /**
     * activeTrip() waits until driverdata shows exactly this text, so any change in how the screen
     * formats the driver makes every test here fail in waitFor.
     */
    static final String DRIVER = "Conductor: CarlosMora\nMovil #: M-12\n";

    /** The active trip screen for an accepted request, once it shows the driver. */
    static ActiveTrip activeTrip() {
        // Capacity 1-4 is one for which a driver is found, whereas RideRequestTest shows 8-14
        // leading to the no-driver screen.
        lookingRide looking = lookingForA("1-4");
        // Running the ThreadService that the request screen asked for is what leads to ActiveTrip
        // being started, as RideRequestTest checks.
        startService(looking, ThreadService.class);
        ActiveTrip active = open(ActiveTrip.class, looking);
        // The driver text arrives asynchronously, so waitFor keeps idling the main looper until it
        // matches, or fails after 30 seconds.
        waitFor(() -> text(active, R.id.driverdata).equals(DRIVER));
        return active;
    }

    /**
     * Throws ClassCastException if the id does not belong to a TextView.
     */
    static String text(ActiveTrip screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * This is the preferences file in which the app keeps TripStatus and DriverInfo; the tests
     * read it to see what the end of a trip leaves stored.
     */
    static SharedPreferences stored(Context context) {
        return context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Completed from the driver must make the poller open the rating screen and reset the stored
     * trip. A vote of four stars must then be recorded under this ProcessId.
     */
    @Test
    public void activeTripShowsTheDriverUntilTheTripIsCompleted() throws Exception {
        ActiveTrip active = activeTrip();
        // Kept in a local so that the later rating check uses the trip id this screen was opened
        // for.
        String processId = loginview.mMyAppsBundle.getString("ProcessId");
        assertEquals("Llegamos en 2 minutos.\naproximadamente\n\n", text(active, R.id.txttimetitle));
        button(active, "Llamar al conductor").performClick();
        // getNextStartedActivity removes the intent it returns, so each button's intent is read
        // before the next click.
        assertEquals(Uri.parse("tel:88881111"), shadowOf(active).getNextStartedActivity().getData());
        button(active, "Enviar mensaje").performClick();
        Intent sms = shadowOf(active).getNextStartedActivity();
        // Action and address are joined into one string so that a mismatch shows both in a single
        // failure message.
        assertEquals(Intent.ACTION_SEND + " 88881111", sms.getAction() + " " + sms.getStringExtra("address"));

        // A destroyed second screen. The assertNull after the rating screen opens shows that it
        // started no rating screen of its own when Completed arrived.
        Robolectric.buildActivity(ActiveTrip.class).setup().destroy(); // a trip screen that the user left

        startService(active, usertripstatuscheckservice.class);
        driverSays(processId, "Completed");
        viajecompleto rate = open(viajecompleto.class, active);
        // Started screens are queued per application, so this also covers starts made by the
        // destroyed screen.
        assertNull(shadowOf(active).getNextStartedActivity());
        // Each default differs from the expected value, so these checks pass only if the keys were
        // actually written.
        assertEquals("None", stored(active).getString("TripStatus", ""));
        assertEquals("", stored(active).getString("DriverInfo", "?"));
        // start4 is the fourth star, so the posted rating is 4.
        rate.findViewById(R.id.start4).performClick();
        button(rate, "Enviar").performClick();
        assertEquals(inicio.class.getName(), started(rate).getComponent().getClassName());
        assertEquals("4", BackendStandIn.rating(processId));
    }

    /**
     * A restored trip cancelled by the driver opens cancelbydriver. A fresh trip is first closed
     * to the rating screen and then cancelled by the user, once without network and once for real.
     */
    @Test
    public void restoredTripEndsByTheDriverOrTheUser() throws Exception {
        activeTrip();
        // Built with no intent, so it must rebuild the driver and time text from what the earlier
        // trip stored.
        ActiveTrip restored = Robolectric.setupActivity(ActiveTrip.class);
        assertEquals(DRIVER, text(restored, R.id.driverdata));
        assertEquals("Llegamos en 2 minutos.\naproximadamente\n\n", text(restored, R.id.txttimetitle));
        startService(restored, usertripstatuscheckservice.class);
        driverSays(loginview.mMyAppsBundle.getString("ProcessId"), "CancelByDriver");
        assertEquals(cancelbydriver.class.getName(), started(restored).getComponent().getClassName());
        assertEquals("None", stored(restored).getString("TripStatus", ""));
        // Earlier screens stay alive, so their queued starts are dropped so that started() sees
        // only the next trip's screens.
        letGoOfOpenedScreens();

        ActiveTrip active = activeTrip();
        String processId = loginview.mMyAppsBundle.getString("ProcessId");
        button(active, "Cerrar").performClick();
        // Cerrar followed by Si leads to the rating screen.
        answer("Si");
        assertEquals(viajecompleto.class.getName(), started(active).getComponent().getClassName());
        letGoOfOpenedScreens();

        // Without the network the cancel fails, and the trip screen opens again in place of this one.
        SSLSocketFactory network = HttpsURLConnection.getDefaultSSLSocketFactory();
        // An SSL context with an empty trust manager array accepts no server certificate, so
        // HttpsURLConnection requests fail while it is the default.
        SSLContext offline = SSLContext.getInstance("TLS");
        offline.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(offline.getSocketFactory());
        ActiveTrip again;
        try {
            button(active, "Cancelar viaje").performClick();
            answer("Si");
            again = open(ActiveTrip.class, active);
        } finally {
            // Restored in finally so that a failing step does not leave later tests without
            // network.
            HttpsURLConnection.setDefaultSSLSocketFactory(network);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("El viaje no se cancelo"));
        // The failed cancel finishes this screen, and a new ActiveTrip replaces it.
        assertTrue(active.isFinishing());
        // Cancelling from the reopened screen succeeds, which shows that it still holds the trip.
        userCancels(again);
        assertEquals("CancelByUser", BackendStandIn.trip(processId).tripStatus);
        startService(again, usertripstatuscheckservice.class);
        // The poller writes TripStatus asynchronously, hence waitFor rather than a direct check.
        waitFor(() -> stored(again).getString("TripStatus", "").equals("None"));
    }

    /**
     * Moving the poller's deadline to now avoids a real five-minute wait. With no final status by
     * then, inicio opens and TripStatus is reset to None.
     */
    @Test
    public void aTripWithNoFinalStatusForFiveMinutesEndsAsCancelled() {
        ActiveTrip active = activeTrip();
        usertripstatuscheckservice poller = startService(active, usertripstatuscheckservice.class);
        // endTime stays 0 until the poller sets its deadline, so the test waits for that before
        // moving it.
        waitFor(() -> poller.endTime != 0);
        synchronized (poller) {
            poller.endTime = System.currentTimeMillis(); // five minutes on
        }
        assertEquals(inicio.class.getName(), started(active).getComponent().getClassName());
        assertEquals("None", stored(active).getString("TripStatus", ""));
    }

    /**
     * Choosing star 3 fills stars 1 to 3 with rating6 and leaves 4 and 5 as rating5. Sending then
     * posts 3 and thanks the user. A later screen that is closed after a star is chosen must post
     * nothing.
     */
    @Test
    public void ratingFillsTheStarsAndPostsTheChosenOne() {
        // The rating screen takes the trip id from the shared bundle, so it is set by hand here
        // with no trip behind it.
        loginview.mMyAppsBundle.putString("ProcessId", "1001");
        viajecompleto rate = Robolectric.setupActivity(viajecompleto.class);
        rate.findViewById(R.id.start3).performClick();
        for (int star = 1; star <= 5; star++) {
            // Index 0 is padding, so star numbers 1 to 5 index the ids directly.
            ImageButton button = rate.findViewById(new int[] {0, R.id.start1, R.id.start2, R.id.start3, R.id.start4, R.id.start5}[star]);
            // Example: with star 3 chosen, star 2 expects rating6 and star 4 expects rating5.
            assertEquals(star <= 3 ? R.drawable.rating6 : R.drawable.rating5, shadowOf(button.getDrawable()).getCreatedFromResId());
        }
        button(rate, "Enviar").performClick();
        assertEquals(inicio.class.getName(), started(rate).getComponent().getClassName());
        assertEquals("Gracias por tu voto.", ShadowToast.getTextOfLatestToast());
        assertEquals("3", BackendStandIn.rating("1001"));

        // A second screen for the same trip. Picking 5 and then leaving by Cerrar and back must
        // leave the stored 3 unchanged.
        viajecompleto closed = Robolectric.setupActivity(viajecompleto.class);
        closed.findViewById(R.id.start5).performClick();
        button(closed, "Cerrar").performClick();
        closed.onBackPressed();
        // Idles the looper once, so that any queued post has run before the check.
        waitFor(() -> true);
        assertEquals("3", BackendStandIn.rating("1001"));
    }
}
