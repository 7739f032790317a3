/*
 * Shows the driver and arrival estimate for a trip in progress and moves the user to the
 * completion, driver-cancel or home screen when a local broadcast reports the trip's outcome. When
 * TripStatus in "MyPrefs" is "ActiveTrip", onCreate restores the driver text, arrival text and
 * phone number from there; otherwise it posts for them and then saves them with that status. It
 * then registers the broadcast receiver and starts usertripstatuscheckservice. Each redirect first
 * resets the trip keys through CleanSharedData. Cancelling from the back key or the button asks
 * for confirmation, then posts a cancel request and reopens this screen if that request fails.
 */
package com.allarel.andres.movesago;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActiveTrip extends AppCompatActivity {

    /**
     * Endpoint of the latest request; each request method overwrites it, and the Sandbox flag
     * picks the other path.
     */
    String url = "";
    TextView driverData;
    private ActiveActivityReceiver activeActivityReceiver;
    /**
     * Driver's phone number, filled from prefs or from the driver-details response and used by the
     * dial and SMS handlers.
     */
    String cellnumero = "";
    public SharedPreferences sharedpreferences;
    /**
     * Shows the arrival-time text, which is restored from prefs or built from the bundle's
     * TimeArriving.
     */
    TextView timeTile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_trip);
        driverData = findViewById(R.id.driverdata);
        timeTile = findViewById(R.id.txttimetitle);
        SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String TripStatus = sharedpreferences.getString("TripStatus", "");
        // Restoring from prefs skips the network request when the screen is recreated during a
        // trip, as StartAgainWhenCancelError does.
        if(TripStatus.equals("ActiveTrip")){
            String arivetime = sharedpreferences.getString("ArrivingTme", "");
            timeTile.setText(arivetime);
            String driverData1 = sharedpreferences.getString("DriverInfo", "");
            driverData.setText(driverData1);
            cellnumero = sharedpreferences.getString("cellnumero", "");
        }
        else{
            loadDriverDetails();
        }
        // Local broadcasts reach only receivers registered when they are sent, so the receiver is
        // registered before the status service is started.
        SetActiveActivityReceiver();
        ProcessTripRequestRequest();
    }

    public void loadDriverDetails() {
        // The token is built from the current time in year_month_day_hourminutesecond form, with
        // an underscore appended before it goes through encrypter.encrypt.
        String DatenowStringNocodificar = new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date());
        // Final because the anonymous request's getParams captures it when Volley builds the body.
        final String DatenowStringCodificado = encrypter.encrypt(DatenowStringNocodificar + "_");
        url = "https://api.example/getdriverdetails.php";
        if (loginview.mMyAppsBundle.getBoolean("Sandbox")) {
            url = "https://api.example/movesapublishing/getdriverdetails.php";
        }
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject c = new JSONObject(response);
                            // A missing key throws, which is caught below, so nothing after the
                            // failing line runs: no text is shown and nothing is saved.
                            String driverName = c.get("Name").toString() + c.get("LastName").toString();
                            String driverMovil = c.get("MovilNumber").toString();
                            cellnumero = c.get("cellnumero").toString();
                            String driverData1 = "";
                            driverData1 += "Conductor: " + driverName + "\n";
                            driverData1 += "Movil #: " + driverMovil + "\n";
                            driverData.setText(driverData1);
                            // With TimeArriving "10" this yields "Llegamos en 10
                            // minutos.\naproximadamente\n\n".
                            String timetarriving = "Llegamos en " + loginview.mMyAppsBundle.getString("TimeArriving");
                            timetarriving += " minutos.\n";
                            timetarriving += "aproximadamente\n\n";
                            SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("DriverInfo", driverData1);
                            // Marking the trip active makes the next onCreate restore these values
                            // instead of posting again.
                            editor.putString("TripStatus", "ActiveTrip");
                            editor.putString("ArrivingTme", timetarriving);
                            editor.putString("cellnumero", cellnumero);
                            // commit writes synchronously, so the values are stored before
                            // timeTile is updated.
                            editor.commit();
                            timeTile.setText(timetarriving);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this while building the POST body; ProcessId comes from the shared
                // loginview bundle.
                Map<String, String> params = new HashMap<String, String>();

                //Adding parameters to request
                params.put("ProcessId", loginview.mMyAppsBundle.getString("ProcessId"));
                params.put("token", DatenowStringCodificado);

                //returning parameter
                return params;
            }

        };

        //Adding the string request to the queue
        RequestQueue requestQueue = loginview.getRequestQueue(this);
        requestQueue.add(request);
    }

    public void ProcessTripRequestRequest() {
        // Each startService call delivers another start command to usertripstatuscheckservice,
        // including when onCreate took the restore path.
        Intent intent = new Intent(this, usertripstatuscheckservice.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);

    }

    public void CleanSharedData() {
        // Clears ProcessId both in the in-memory bundle and in prefs.
        loginview.mMyAppsBundle.putString("ProcessId", "");
        SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("ProcessId", "");
        editor.putString("ProcessId", "");
        editor.putString("DriverInfo", "");
        // "None" rather than "ActiveTrip" makes the next ActiveTrip onCreate fetch driver details
        // from the server.
        editor.putString("TripStatus", "None");
        editor.putString("ArrivingTme", "");
        editor.putString("cellnumero", "");
        editor.commit();
    }

    public void RedirectCancelByUser() {
        CleanSharedData();
        // The trip keys are cleared before leaving, so a later ActiveTrip screen starts fresh.
        Intent i = new Intent(this, inicio.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void RedirectToCompleted() {
        // The rating screen gets the finished trip's ProcessId, which CleanSharedData clears.
        String ProcessId = loginview.mMyAppsBundle.getString("ProcessId");
        CleanSharedData();
        Intent i = new Intent(this, viajecompleto.class);
        i.putExtra("ProcessId", ProcessId);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }


    public void RedirectMainByDriverCancel() {
        CleanSharedData();
        // This screen is not finished here, so its receiver stays registered until onDestroy.
        Intent i = new Intent(this, cancelbydriver.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Maps the "ActiveActivityReceiverParameter" extra to a screen: "Completed" leads to rating,
     * "CancelByDriver" to the driver-cancel screen and "CancelByUser" to home; any other value is
     * ignored.
     */
    private class ActiveActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String parameter1 = intent.getStringExtra("ActiveActivityReceiverParameter");
            if (!parameter1.equals("")) {
                // An exception thrown by a redirect is swallowed here, so the receiver keeps
                // running.
                try {
                    if (parameter1.equals("Completed")) {
                        RedirectToCompleted();
                    } else if (parameter1.equals("CancelByDriver")) {
                        RedirectMainByDriverCancel();
                    } else if (parameter1.equals("CancelByUser")) {
                        RedirectCancelByUser();
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    private void SetActiveActivityReceiver() {
        activeActivityReceiver = new ActiveActivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ActiveActivityReceiverAction");
        // Registering through LocalBroadcastManager limits delivery to broadcasts sent within this
        // app's process under this action.
        LocalBroadcastManager.getInstance(this).registerReceiver(activeActivityReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; each instance unregisters only its own
        // receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activeActivityReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen; it opens the same cancel confirmation as the cancel
        // button.
        WarnningAlertMessage();
    }

    public void openChatActivity(View view) {
        // ACTION_DIAL opens the dialer with the driver's number filled in and leaves placing the
        // call to the user.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", cellnumero, null));
        startActivity(callIntent);
    }

    /**
     * On API 19 and up this sends a text/plain ACTION_SEND addressed to the driver; earlier
     * versions open the SMS composer through ACTION_VIEW with the mms-sms type.
     */
    public void opensmsapp(View view) {
        // An exception here, such as no app handling the intent, is swallowed, so tapping does
        // nothing.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this); // Need to change the build to API 19
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                sendIntent.putExtra("address", cellnumero);

                if (defaultSmsPackageName != null)// Can be null in case that there is no default, then the user would be able to choose
                // any app that support this intent.
                {
                    sendIntent.setPackage(defaultSmsPackageName);
                }
                startActivity(sendIntent);

            } else // For early versions, do what worked for you before.
            {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", cellnumero);
                sendIntent.putExtra("sms_body", "");
                startActivity(sendIntent);

            }

        } catch (Exception e) {

        }
    }

    public void CancelTripByUser(View view) {
        WarnningAlertMessage();
    }

    /**
     * "Si" sends the cancel request and "No" only dismisses the dialog; nothing changes until the
     * server answers.
     */
    public void WarnningAlertMessage() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Informacion");
        builder1.setMessage("La Movil ya esta en Camino, Deseas Cancelar?");
        builder1.setPositiveButton(
                "Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CancelTripBacktoactivity();
                    }
                });

        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    public void CerrarToRateUS() {
        // Unlike RedirectToCompleted, this passes no ProcessId extra and leaves the prefs
        // untouched.
        Intent intent = new Intent(this, viajecompleto.class);
        startActivity(intent);
    }

    public void CerrarVentana(View view) {
        // Confirmation before opening the rating screen through CerrarToRateUS.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Informacion");
        builder1.setMessage("Deseas Cerrar esta ventana?");
        builder1.setPositiveButton(
                "Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CerrarToRateUS();
                    }
                });

        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    public void backtomainactivity() {
        // Called after a successful cancel; it only opens inicio and changes no trip keys itself.
        Intent intent = new Intent(this, inicio.class);
        startActivity(intent);
    }

    /**
     * Opens ActiveTrip again after a failed cancel, in place of this one. With TripStatus still
     * "ActiveTrip", it restores from prefs without a request.
     */
    public void StartAgainWhenCancelError() {
        Intent intent = new Intent(this, ActiveTrip.class);
        // The new instance registers its own receiver and starts the status service again, and
        // finish lets this one unregister in onDestroy.
        startActivity(intent);
        finish();
    }

    public void CancelTripBacktoactivity() {
        // Same timestamp-token scheme as loadDriverDetails.
        String DatenowStringNocodificar = new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date());
        final String DatenowStringCodificado = encrypter.encrypt(DatenowStringNocodificar + "_");
        url = "https://api.example/cancelrequest.php";
        if (loginview.mMyAppsBundle.getBoolean("Sandbox")) {
            url = "https://api.example/movesapublishing/cancelrequest.php";
        }
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Any successful response counts as cancelled; the body is not read.
                            backtomainactivity();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The toast uses the application context, so it still shows after this
                        // activity finishes.
                        StartAgainWhenCancelError();
                        Toast.makeText(getApplicationContext(),
                                "El viaje no se cancelo, parece que no tienes accesso a Internet. Por favor intenta de nuevo o llama a la Central telefónica. el conductor ya esta por llegar", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // "0" is used only when the bundle has no ProcessId; after CleanSharedData the
                // stored "" is sent instead.
                String ProcessId = loginview.mMyAppsBundle.getString("ProcessId", "0");
                //Adding parameters to request
                params.put("token", DatenowStringCodificado);
                params.put("ProcessId", ProcessId);

                //returning parameter
                return params;
            }

        };

        //Adding the string request to the queue
        RequestQueue requestQueue = loginview.getRequestQueue(this);
        requestQueue.add(request);
    }

}
