package com.allarel.andres.movesago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import backend.BackendStandIn;

/** Runs the app in its host, Robolectric, against the backend stand-in, with the shared bundles emptied. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.LocationNeedsPermission.class)
public abstract class AppTest {

    /** As Android does, location updates are refused until the user allows location. */
    @Implements(LocationManager.class)
    public static class LocationNeedsPermission extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("location not allowed");
            }
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Before
    public void emptyStaticStateAndStartTheBackend() throws Exception {
        loginview.mMyAppsBundle.clear();
        inicio.locationSettings.clear();
        // As in a new process, earlier tests' screens, still registered there, hear no broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        BackendStandIn.start();
    }

    /** Where the user stands: the nearest listed place is Parque La Sabana. */
    static final double LAT = 9.9281, LON = -84.0907;

    /**
     * The trip screen of a logged-in user, who allows location when the screen first asks, after
     * a location fix at LAT, LON and once the places service has filled the destination suggestions.
     */
    static MainActivity tripScreen() {
        new SessionManager(RuntimeEnvironment.getApplication()).CreateSession("Ana", 1);
        ActivityController<Main2ActivityUpToSix> controller = Robolectric.buildActivity(Main2ActivityUpToSix.class).setup();
        MainActivity screen = controller.get();
        if (screen.checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            assertEquals(101, shadowOf(screen).getLastRequestedPermission().requestCode);
            shadowOf(screen).getNextStartedActivity(); // the permission dialog, where the user allows location
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
            controller.pause().resume();
        }
        startService(screen, ServiceGetPlaces.class);
        locate(screen);
        waitFor(() -> screen.txtFrom.getText().toString().equals("Parque La Sabana")
                && screen.txtto.getAdapter() != null);
        return screen;
    }

    /** A location fix at LAT, LON. */
    static void locate(MainActivity screen) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        shadowOf((LocationManager) screen.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The trip details screen for the given capacity button and destination, from the trip screen. */
    static TripDetails quote(String capacity, String place) {
        MainActivity screen = tripScreen();
        button(screen, capacity).performClick();
        screen.txtto.setText(place);
        button(screen, "Aceptar").performClick();
        return open(TripDetails.class, open(waitbeforedetails.class, screen));
    }

    /** The trip request screen as a quote leaves it, once the backend has given the ProcessId. */
    static lookingRide lookingForA(String capacity) {
        return lookingForA(capacity, Robolectric.buildActivity(lookingRide.class));
    }

    static lookingRide lookingForA(String capacity, ActivityController<lookingRide> screen) {
        loginview.mMyAppsBundle.putString("GoFrom", "Parque La Sabana");
        loginview.mMyAppsBundle.putString("GoTo", "Cartago");
        loginview.mMyAppsBundle.putString("UserId", "1");
        loginview.mMyAppsBundle.putString("Notes", "");
        loginview.mMyAppsBundle.putDouble("Latitud", LAT);
        loginview.mMyAppsBundle.putDouble("Longitud", LON);
        loginview.mMyAppsBundle.putString("Precio", "10025");
        loginview.mMyAppsBundle.putString("TimeArriving", "2");
        loginview.mMyAppsBundle.putString("capacity", capacity);
        screen.setup();
        waitFor(() -> !loginview.mMyAppsBundle.getString("ProcessId", "").isEmpty());
        return screen.get();
    }

    /** The driver's phone setting the trip's state, through the stand-in's driver path. */
    static void driverSays(String processId, String tripStatus) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("https://backend.example/driver.php").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("ProcessId=" + processId + "&TripStatus=" + tripStatus).getBytes(StandardCharsets.UTF_8));
        assertEquals("OK", new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The user cancels the trip: the button, where No keeps the screen, then back and Si, to inicio. */
    static void userCancels(Activity screen) {
        button(screen, "Cancelar viaje").performClick();
        answer("No");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.onBackPressed();
        letGoOfOpenedScreens();
        answer("Si");
        assertEquals(inicio.class.getName(), started(screen).getComponent().getClassName());
    }

    /**
     * Earlier screens stay open, as on Android, and hear the same broadcasts: the screens that
     * they opened are let go, so that started() sees what comes next.
     */
    static void letGoOfOpenedScreens() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    /** Answers the latest dialog with its button that says No, or with the other one (Si, Ok). */
    static void answer(String button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button.equals("No") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service of that class that the activity asked for, as the host would. */
    static <T extends Service> T startService(Activity activity, Class<T> service) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedService();
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** Lets the main looper deliver answers and broadcasts until done, for 30 seconds at most. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The next screen that the activity starts, once it starts one. */
    static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the next screen as the host would, checking that it is the expected one. */
    static <T extends Activity> T open(Class<T> screen, Activity from) {
        Intent next = started(from);
        if (!screen.getName().equals(next.getComponent().getClassName())) fail("opened " + next.getComponent());
        return Robolectric.buildActivity(screen, next).setup().get();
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
