/*
 * Waiting screen that asks the backend for trip details and then moves on. onCreate saves the
 * destination and coordinates from the shared loginview bundle and replaces the bundle's
 * coordinates with those of inicio.locationSettings. When a network is connected, it posts the
 * saved values with a timestamp token to gettripdetails. A reply is stored raw in the shared
 * bundle under "TipDetails" before TripDetails opens. No network, a request error or an exception
 * while redirecting shows a toast and returns to inicio.
 */
package com.allarel.andres.movesago;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class waitbeforedetails extends AppCompatActivity {

    /**
     * Endpoint picked in onCreate by the Sandbox flag.
     */
    String url = "";

    String toplace = "";
    double latitud = 0;
    double longitud = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waitbeforedetails);

        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        Date date = new Date();
        final String dateTime=dateFormat.format(date);
        final String timestamp = dateTime + "_";
        // Same token scheme as the rating screen: the local time as yyyy_MM_dd_HHmmss with a
        // trailing underscore, encrypted.
        final String token = encrypter.encrypt(timestamp);


        // The fields are captured here, before the bundle's coordinates are replaced below, so the
        // request posts the position of the accept.
        latitud = loginview.mMyAppsBundle.getDouble("Latitud");
        longitud = loginview.mMyAppsBundle.getDouble("Longitud");
        toplace = loginview.mMyAppsBundle.getString("GoTo");

        // Static bundle owned by inicio; if it lacks Latitud or Longitud, getDouble yields 0.0 for
        // that value.
        Bundle globalVariables = inicio.locationSettings;

        // Copies Latitud and Longitud from inicio.locationSettings into the shared bundle for later
        // screens. The fields keep their earlier values.
        loginview.mMyAppsBundle.putDouble("Latitud", globalVariables.getDouble("Latitud"));
        loginview.mMyAppsBundle.putDouble("Longitud", globalVariables.getDouble("Longitud"));


        url = "https://backend.example/gettripdetails.php";
        if (loginview.mMyAppsBundle.getBoolean("Sandbox")) {
            url = "https://backend.example/movesapublishing/gettripdetails.php";
        }


        // Without a connected network, no request is queued and the user goes straight back to
        // inicio.
        if (isNetworkAvailable()) {
            StringRequest sr = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // An exception thrown while storing the reply or starting
                                // TripDetails is handled like a network failure.
                                RedirectToTripDetails(response);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Tu conexión a Internet no es optima, Intenta de nuevo.", Toast.LENGTH_LONG).show();
                                RedirectToInicio();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            Toast.makeText(getApplicationContext(), "Tu conexión a Internet no es optima, Intenta de nuevo.", Toast.LENGTH_LONG).show();
                            RedirectToInicio();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    // Post de values.
                    Map<String, String> params = new HashMap<String, String>();
                    // Doubles are sent as Java text, so 19.4326 becomes "19.4326"; a missing GoTo
                    // value is sent as "null".
                    params.put("latt", latitud + "");
                    params.put("long", longitud + "");
                    params.put("Place", toplace + "");
                    // sandBox is posted as "false" whichever URL was chosen.
                    params.put("sandBox", "false");
                    params.put("token", token);

                    return params;
                }

            };


            RequestQueue queue = loginview.getRequestQueue(this);
            queue.add(sr);
        } else {
            Toast.makeText(getApplicationContext(), "Tu conexión a Internet no es optima, Intenta de nuevo.", Toast.LENGTH_LONG).show();
            RedirectToInicio();
        }
    }

    public void RedirectToTripDetails(String TripDetails){
        // Any screen that reads the details must use this exact key.
        loginview.mMyAppsBundle.putString("TipDetails",TripDetails);
        Intent intent = new Intent(this, TripDetails.class);
        startActivity(intent);
    }

    public void RedirectToInicio(){
        Intent intent = new Intent(this, inicio.class);
        startActivity(intent);
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
