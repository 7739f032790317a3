/*
 * Tests the step between the quote and the trip. lookingRide obtains a ProcessId, and the
 * ThreadService it asks for polls until a driver is found, none is found, or the trip is
 * cancelled. The checks read the trip that BackendStandIn stores under the ProcessId in
 * loginview.mMyAppsBundle, and the screen that each ending starts.
 */
package com.allarel.andres.movesago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStandIn;

/** The ride request and the screens that end it. */
public class RideRequestTest extends AppTest {

    /**
     * Full path from the trip screen: the 4x4 quote to Heredia is accepted, the stored trip
     * carries place, user, location, capacity and price, and the poller opens ActiveTrip.
     */
    @Test
    public void acceptingTheQuoteFindsADriverAndOpensTheActiveTrip() {
        TripDetails details = quote("4x4", "Heredia");
        button(details, "Aceptar").performClick();
        lookingRide looking = open(lookingRide.class, details);
        // The ProcessId is set only when the request answers, so the test waits for it before
        // reading.
        waitFor(() -> !loginview.mMyAppsBundle.getString("ProcessId", "").isEmpty());
        String processId = loginview.mMyAppsBundle.getString("ProcessId");
        // The same id is also written to the screen's preferences.
        assertEquals(processId, looking.sharedpreferences.getString("ProcessId", ""));
        BackendStandIn.Trip trip = BackendStandIn.trip(processId);
        // driver[1] is the second field of the driver the backend assigned for 4x4.
        assertEquals("Parque La Sabana > Heredia for 1 at " + LAT + "," + LON + ": 4x4, Rosa",
                trip.from + " > " + trip.to + " for " + trip.userId + " at " + trip.lat + "," + trip.lon + ": "
                        + trip.capacity + ", " + trip.driver[1]);
        // The stored price must be exactly the Precio string taken from the bundle.
        assertEquals(loginview.mMyAppsBundle.getString("Precio"), trip.price);

        startService(looking, ThreadService.class);
        assertEquals(ActiveTrip.class.getName(), started(looking).getComponent().getClassName());
    }

    /**
     * The poller of a destroyed request screen still runs to the end, yet no next screen may be
     * started.
     */
    @Test
    public void aRequestScreenThatTheUserLeftOpensNothing() {
        ActivityController<lookingRide> screen = Robolectric.buildActivity(lookingRide.class);
        lookingRide left = lookingForA("8-14", screen);
        // The controller is kept so the screen can be destroyed after the ProcessId is set.
        screen.destroy();
        ThreadService poller = startService(left, ThreadService.class);
        waitFor(() -> poller.lookingfoundaction);
        // One more idle delivers anything the poller posted before the assertNull checks that
        // nothing opened.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    /**
     * Four endings of a request. 8-14 finds no driver. A driver cancel opens cancelbydriver. A
     * user cancel opens inicio and leaves the poller nothing to open. A key the backend rejects
     * sends a new request screen back to inicio.
     */
    @Test
    public void noDriverDriverOrUserCancellingAndABadToken() throws Exception {
        lookingRide noDriver = lookingForA("8-14");
        startService(noDriver, ThreadService.class);
        assertEquals(nomobileActivity.class.getName(), started(noDriver).getComponent().getClassName());

        lookingRide cancelled = lookingForA("5-7");
        // The driver cancels before the poller starts, so its first check already sees
        // CancelByDriver.
        driverSays(loginview.mMyAppsBundle.getString("ProcessId"), "CancelByDriver");
        startService(cancelled, ThreadService.class);
        assertEquals(cancelbydriver.class.getName(), started(cancelled).getComponent().getClassName());

        // Drops the queued starts of earlier request screens, which stay alive and hear
        // broadcasts.
        letGoOfOpenedScreens();
        lookingRide looking = lookingForA("5-7");
        userCancels(looking);
        assertEquals("CancelByUser", BackendStandIn.trip(loginview.mMyAppsBundle.getString("ProcessId")).tripStatus);
        ThreadService poller = startService(looking, ThreadService.class);
        waitFor(() -> poller.lookingfoundaction);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(looking).getNextStartedActivity());

        // encrypter.key is static, so it is swapped for one request and restored in finally for
        // later tests.
        String key = encrypter.key;
        encrypter.key = "OTRA_CLAVE";
        try {
            lookingRide refused = Robolectric.setupActivity(lookingRide.class);
            assertEquals(inicio.class.getName(), started(refused).getComponent().getClassName());
        } finally {
            encrypter.key = key;
        }
    }

    /**
     * Both Cerrar and back on each end screen must start inicio.
     */
    @Test
    public void endScreensGoBackToTheStart() {
        for (Class<? extends Activity> screen : new Class[] {cancelbydriver.class, nomobileActivity.class}) {
            Activity end = Robolectric.setupActivity(screen);
            button(end, "Cerrar").performClick();
            assertEquals(inicio.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
            end.onBackPressed();
            assertEquals(inicio.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
