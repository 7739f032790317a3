/*
 * Checks the trip screen from location fix to quote. MainActivity loads the map for the fix, fills
 * destination suggestions through ServiceGetPlaces, styles the chosen capacity button, and refuses
 * to accept without a fix or a listed place. quote() carries the choice through waitbeforedetails
 * to TripDetails. TripDetails and waitbeforedetails send the user back to inicio on an update
 * demand, an empty price or no network. State passes between screens through
 * loginview.mMyAppsBundle and inicio.locationSettings, which AppTest empties before each test.
 */
package com.allarel.andres.movesago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The trip screen and the quote. */
public class TripScreenTest extends AppTest {

    @Test
    public void tripScreenFollowsTheLocationAndOffersThePlaces() {
        MainActivity screen = tripScreen();
        String map = shadowOf(screen.webview).getLastLoadedUrl();
        // The map address carries a token and ends with the fix as the lat and lot parameters; the
        // URL is passed as the assertion message so that a failure shows it.
        assertTrue(map, map.startsWith("https://backend.example/webmap60down.php?token=") && map.endsWith("&lat=" + LAT + "&lot=" + LON));
        // The places service offers five destinations for this location.
        assertEquals(5, screen.txtto.getAdapter().getCount());
        // Each started Volley request queue runs its own dispatcher threads, so an unchanged count
        // after three more fixes means that the fixes started no new queue.
        long dispatchers = networkDispatchers();
        for (int fix = 0; fix < 3; fix++) locate(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dispatchers, networkDispatchers());
        assertEquals("Aeropuerto Juan Santamaria", screen.txtto.getAdapter().getItem(0));

        button(screen, "8-14").performClick();
        assertEquals("8-14", screen.capacity);
        // Only the chosen capacity button uses buttonstyle; the other three use stylegreybtn.
        for (int id : new int[] {R.id.bnt1to4, R.id.btn5to7, R.id.bnt8to14, R.id.bnt4x4}) {
            Button capacity = screen.findViewById(id);
            int style = id == R.id.bnt8to14 ? R.drawable.buttonstyle : R.drawable.stylegreybtn;
            assertEquals(style, shadowOf(capacity.getBackground()).getCreatedFromResId());
        }

        screen.txtto.setText("Cartago");
        button(screen, "Cancelar").performClick();
        // Cancelar empties the destination text.
        assertEquals("", screen.txtto.getText().toString());

        button(screen, "Llámanos").performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        // Llámanos opens the dialer with the number rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:55500000"), dial.getData());

        // A trip screen that the user left hears no more places.
        MainActivity left = Robolectric.buildActivity(Main2ActivityUpToSix.class).setup().destroy().get();
        ServiceGetPlaces places = startService(left, ServiceGetPlaces.class);
        waitFor(() -> places.isFoundResult);
        shadowOf(Looper.getMainLooper()).idle();
        // The destroyed screen's places service still finishes, but strArray stays null, so the
        // result was not applied to that screen.
        assertNull(left.strArray);

        // commit writes synchronously, so the next screen already sees TripStatus ActiveTrip and
        // forwards at once to ActiveTrip.
        screen.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("TripStatus", "ActiveTrip").commit();
        MainActivity again = Robolectric.setupActivity(Main2ActivityUpToSix.class);
        assertEquals(ActiveTrip.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The threads that Volley's request queues send requests on. */
    static long networkDispatchers() {
        // Counts every live NetworkDispatcher thread in the JVM, including ones left over from
        // earlier work, which is why the test compares counts instead of expecting a fixed number.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void quoteShowsTheTripDetailsForTheChosenPlace() {
        TripDetails details = quote("5-7", "Cartago");
        // Example: the price 10025 and capacity 5-7 from the quote appear in the built text,
        // together with 40 minutes and 20.1 km.
        assertEquals("Destino: Cartago \nCosto Ruta: 10025 Colones. \n*Costo Aproximado \nCapacidad: 5-7 pasajeros \n"
                + "Tiempo total a Destino: \n40 Min. \nTotal Km: 20.1. ",
                ((TextView) details.findViewById(R.id.txttripDetailsInfo)).getText().toString());
        // TripDetails leaves the arrival time of 2 in the bundle for the screens that follow.
        assertEquals("2", loginview.mMyAppsBundle.getString("TimeArriving"));

        button(details, "Cancelar").performClick();
        // Cancelar on the details returns the user to inicio.
        assertEquals(inicio.class.getName(), started(details).getComponent().getClassName());

        // A newer fix, come after the accept, reaches the later screens whole.
        inicio.locationSettings.putDouble("Latitud", 9.9350);
        inicio.locationSettings.putDouble("Longitud", -84.0800);
        Robolectric.setupActivity(waitbeforedetails.class);
        assertEquals("9.935,-84.08", loginview.mMyAppsBundle.getDouble("Latitud") + "," + loginview.mMyAppsBundle.getDouble("Longitud"));
    }

    @Test
    public void acceptRefusesWithoutLocationOrAListedDestination() {
        MainActivity screen = tripScreen();
        // A second trip screen that never received a fix; accepting there shows a dialog asking
        // the user to wait for the location.
        MainActivity waiting = Robolectric.setupActivity(Main2ActivityUpToSix.class);
        waiting.txtto.setText("Cartago");
        button(waiting, "Aceptar").performClick();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Por favor espera a que se actualicé tú ubicación."));

        button(screen, "Aceptar").performClick();
        // Accept with an empty destination is refused with a toast.
        assertEquals("Elige Punto De Llegada", ShadowToast.getTextOfLatestToast());
        // Lowercase cartago is refused, so the destination must match a listed place exactly, case
        // included.
        screen.txtto.setText("cartago");
        button(screen, "Aceptar").performClick();
        assertEquals("El Punto De llegada debe ser una de las opciones que se presentan al digitar el nombre",
                ShadowToast.getTextOfLatestToast());
        // None of the refusals may open the details.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void tripDetailsSendsBackToTheStartOnAnUpdateNoPriceOrNoNetwork() {
        // TipDetails holds the quote in JSON. requiredUpdate 1 makes TripDetails show a dialog and
        // wait for Ok before it starts inicio.
        loginview.mMyAppsBundle.putString("TipDetails", "{\"Price\":\"10025\",\"requiredUpdate\":\"1\"}");
        TripDetails update = Robolectric.setupActivity(TripDetails.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(update).getNextStartedActivity());
        answer("Ok");
        assertEquals(inicio.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());

        // An empty Price sends the user straight to inicio and leaves the details text empty.
        loginview.mMyAppsBundle.putString("TipDetails", "{\"Price\":\"\"}");
        TripDetails noPrice = Robolectric.setupActivity(TripDetails.class);
        assertEquals(inicio.class.getName(), shadowOf(noPrice).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", ((TextView) noPrice.findViewById(R.id.txttripDetailsInfo)).getText().toString());

        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, waitbeforedetails shows a toast and returns to inicio.
        shadowOf(network).setActiveNetworkInfo(null);
        waitbeforedetails offline = Robolectric.setupActivity(waitbeforedetails.class);
        assertEquals("Tu conexión a Internet no es optima, Intenta de nuevo.", ShadowToast.getTextOfLatestToast());
        assertEquals(inicio.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }
}
