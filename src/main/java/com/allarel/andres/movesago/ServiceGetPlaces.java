/*
 * Fetches the destination list in the background and hands the first non-empty reply to
 * MainActivity. It sends it as a local broadcast with action "ActionStartGetPlacesReceiver" and
 * extra "receiverParam1". onHandleIntent polls once per second for up to two minutes and queues a
 * Volley POST each time. The response callback sets isFoundResult and zeroes endTime, which ends
 * the loop.
 */
package com.allarel.andres.movesago;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServiceGetPlaces extends IntentService {

    String responseData;
    /**
     * Written by the response callback and read by the polling loop; once it is true, no later
     * reply is broadcast.
     */
    boolean isFoundResult = false;


    long endTime;

    public ServiceGetPlaces() {
        super("ActionStartGetPlacesReceiver");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // 120000 ms is two minutes from the start of this intent.
        endTime = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < endTime && isFoundResult == false) {
            synchronized (this) {
                try {
                    // wait(1000) pauses the loop for one second between requests; wait needs this
                    // object's monitor, hence the synchronized block.
                    wait(1000);
                    // Requests run asynchronously, so several may be in flight; the isFoundResult
                    // check in onResponse keeps only the first non-empty reply.
                    GetPlacesRequest();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void GetPlacesRequest() {

        SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd_HHmmss");

        // Token input is the clock time as yyyy_MM_dd_HHmmss with an underscore appended.
        String format = s.format(new Date());
        format = format + "_";

        final String token = encrypter.encrypt(format);


        String PLACES_URL = "https://backend.example/getPlaces.php";
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, PLACES_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            responseData = response;

                            if(isFoundResult == false && !responseData.equals("")){

                                isFoundResult = true;
                                // endTime 0 makes the loop condition false at its next check.
                                endTime = 0;
                                SendInfoBackToActivity(responseData);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                return params;
            }
        };

        RequestQueue requestQueue = loginview.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    private void SendInfoBackToActivity(String response) {
        Intent intent = new Intent();
        intent.setAction("ActionStartGetPlacesReceiver");
        intent.putExtra("receiverParam1", response);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
