/*
 * Waits for a driver after the user accepts a quote. onCreate reads the trip from the shared
 * bundle, clears ProcessId, starts ThreadService and posts the trip request. The answer's process
 * id is kept in the bundle and in "MyPrefs". Local broadcasts with action
 * ActionStartLookinThreadReceiver carry a status that LookinThreadReceiver maps to ActiveTrip,
 * nomobileActivity or cancelbydriver. Back and the cancel button both ask first, then post a
 * cancel request with the current ProcessId and open inicio once the server answers.
 */
package com.allarel.andres.movesago;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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

public class lookingRide extends AppCompatActivity
{
    /**
     * Copied from the shared bundle in onCreate and sent as param1 to param6. latitud and longitud
     * are the doubles as text, so 9.93 becomes "9.93", and they read "0.0" when never set.
     */
    String tripFrom;
    String tripTo;
    String userId;
    String tripNotes;
    String latitud;
    String longitud;
    /**
     * onCreate sets this to the trip-request endpoint. CancelTripBacktoactivity overwrites it with
     * the cancel endpoint before its own request.
     */
    String url = "";

    /**
     * The same "MyPrefs" file that TripDetails writes ArrivingTme and Precio to.
     */
    public SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs" ;

    private LookinThreadReceiver lookinThreadReceiver;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_looking_ride);

        tripFrom = loginview.mMyAppsBundle.getString("GoFrom");
        tripTo = loginview.mMyAppsBundle.getString("GoTo");
        userId=  loginview.mMyAppsBundle.getString("UserId");
        tripNotes =  loginview.mMyAppsBundle.getString("Notes");
        latitud = loginview.mMyAppsBundle.getDouble("Latitud") + "";
        longitud = loginview.mMyAppsBundle.getDouble("Longitud") + "";
        // call to server
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        String currentDateandTime = sdf.format(new Date());
        // The token comes from the timestamp alone. Unlike loginview and the cancel request, no
        // user id is appended.
        String token = encrypter.encrypt(currentDateandTime);

        //production
        url="https://rides-backend.example/MOSeviceClientVersion2.php";
        //sandbox
        if(loginview.mMyAppsBundle.getBoolean("Sandbox"))
        {
            url="https://rides-backend.example/movesapublishing/MOSeviceClientVersion2.php";
        }
        // The receiver is registered before the service starts, so a status the service broadcasts
        // right away still reaches this screen.
        SetLookinThreadReceiver();
        // Until the answer brings this trip's ProcessId, the poller reads "" and keeps waiting,
        // never an earlier trip's id or none.
        loginview.mMyAppsBundle.putString("ProcessId", "");
        // The service is started before the trip request is queued, so it runs while ProcessId is
        // still "".
        ProcessTripRequestRequest();
        StringRequest s = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            // Only the exact text "Invalid token" counts as a rejection. Any other
                            // body, even an empty one, is stored as the process id.
                            if (response.equals("Invalid token")) {
                                //web service failed
                                backtomainactivity();
                            } else {
                                //store the process id
                                loginview.mMyAppsBundle.putString("ProcessId", response);
                                // The copy in preferences outlives the static bundle. commit
                                // writes it before returning.
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                editor.putString("ProcessId", response);
                                editor.commit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    // After a network error only a toast is shown. The screen and the started
                    // service keep running while ProcessId stays "".
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        //volley error
                        Toast.makeText(getApplicationContext(), "Tienes problemas de Internet. Intenta resolverlo o llama a la central. Gracias", Toast.LENGTH_LONG).show();

                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it sends the request, so Precio and capacity are
                // read from the bundle at that point, not when the request object is built.
                Map<String, String> data = new HashMap<String, String>();
                data.put("param1", tripFrom);
                data.put("param2", tripTo);
                data.put("param3", userId);
                data.put("param4", tripNotes);
                data.put("param5", latitud);
                data.put("param6", longitud);
                // The price that TripDetails stored under Precio.
                data.put("price", loginview.mMyAppsBundle.getString("Precio"));
                data.put("token", token);
                data.put("param7", loginview.mMyAppsBundle.getString("capacity"));

                return data;
            }
        };
        RequestQueue requestQueue = loginview.getRequestQueue(lookingRide.this);
        requestQueue.add(s);
    }

    public void backtomainactivity()
    {
        startActivity(new Intent(this,inicio.class));
        return;
    }

    /**
     * onCreate calls this every time the screen is created. startService on a service that is
     * already running delivers another onStartCommand rather than making a second instance.
     */
    public void ProcessTripRequestRequest()
    {
        Intent intent = new Intent(this, ThreadService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    public void RedirectActiveActivity()
    {
        startActivity(new Intent(this, ActiveTrip.class));
        return;
    }

    public void openNoDriverFoundTripRejected()
    {
        startActivity(new Intent(this,nomobileActivity.class));

    }

    public void cancelbydriver(){
        startActivity(new Intent(this,cancelbydriver.class));
    }

    /**
     * Registered only with LocalBroadcastManager, so only broadcasts sent inside this app with
     * this action arrive. onDestroy unregisters the receiver.
     */
    private void SetLookinThreadReceiver()
    {
        lookinThreadReceiver = new LookinThreadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ActionStartLookinThreadReceiver");
        LocalBroadcastManager.getInstance(this).registerReceiver(lookinThreadReceiver, intentFilter);
    }

    private class LookinThreadReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The extra must be set. The value "" means no decision yet and is ignored.
            String returnvalue =  intent.getStringExtra("LookinThreadParameter");
            if(!returnvalue.equals(""))
            {
                try
                {
                    // Only these three status texts lead to a screen. Any other text is ignored,
                    // and the screen keeps waiting.
                    if(returnvalue.equals("DriverFound"))
                    {
                        RedirectActiveActivity();
                    }
                    else if(returnvalue.equals("DriverNotFoundAtAll"))
                    {
                        openNoDriverFoundTripRejected();
                    }
                    else if(returnvalue.equals("CancelByDriver")){
                        //the driver cancel the trip
                        cancelbydriver();
                    }
                }
                catch (Exception ex)
                {
                }
            }


        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();

        }
        catch (Exception ex)
        {}
    }

    @Override
    protected void onDestroy() {
        try
        {
            // Unregistering before super stops status broadcasts from starting screens after this
            // activity is destroyed.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(lookinThreadReceiver);
            super.onDestroy();
        }
        catch (Exception ex)
        {}
    }

    @Override
    public void onUserLeaveHint()
    {}

    /**
     * Without a network it shows a toast and opens inicio without sending any cancel to the
     * server.
     */
    public void CancelTripBacktoactivity()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        String currentDateandTime = sdf.format(new Date());
        // Unlike the trip request, this token has the user id appended, so user 42 gives a token
        // text that ends in "_42".
        currentDateandTime = currentDateandTime + "_" + userId;
        //generate token
        final String token = encrypter.encrypt(currentDateandTime);

        url="https://rides-backend.example/cancelrequest.php";
        if(loginview.mMyAppsBundle.getBoolean("Sandbox"))
        {
            url="https://rides-backend.example/movesapublishing/cancelrequest.php";
        }
        if(isNetworkAvailable())
        {
            StringRequest s = new StringRequest(Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                backtomainactivity();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        // The trip is not cancelled and the user stays on this screen, so the
                        // cancel dialog can be opened again.
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            //volley error
                            Toast.makeText(getApplicationContext(), "El viaje no se cancelo, parece que no tienes accesso a Internet. Por favor  llama a la Central telefónica", Toast.LENGTH_LONG).show();

                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Read at send time. "0" appears only when the key was never put, and ""
                    // appears while the trip request's answer has not arrived yet.
                    String processId = loginview.mMyAppsBundle.getString("ProcessId", "0");
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("token", token);
                    data.put("ProcessId", processId);
                    return data;
                }
            };
            RequestQueue requestQueue = loginview.getRequestQueue(lookingRide.this);
            requestQueue.add(s);
        }else
        {
            Toast.makeText(getApplicationContext(), "Lo sentimos, perdiste conexión a Internet, Intenta de nuevo.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this,inicio.class));
            return;
        }
    }

    public void CancelTripByUser(View view)
    {
        WarnningAlertMessage();
    }

    public void WarnningAlertMessage()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Informacion");
        builder.setMessage("Estamos buscando tu viaje, Deseas cancelarlo?");
        // "Si" sends the cancel request, while "No" only closes the dialog and keeps waiting.
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                //on closed of the window
                CancelTripBacktoactivity();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    public void onBackPressed()
    {
        WarnningAlertMessage();
    }
    /**
     * Same test as in TripDetails: there must be an active network, and it must report connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
