/*
 * Polls a backend once a second, for at most five minutes, for the final status of the current
 * process id, and reports it to local broadcast receivers of "ActiveActivityReceiverAction".
 * onHandleIntent runs the loop on the service's worker thread. GetLookingForTripStatus performs
 * one HTTP GET and reduces the JSON reply to "Completed", "CancelByDriver", "CancelByUser" or an
 * empty string. SendInfoBackToActiveActivity broadcasts the value. An empty result means keep
 * polling; if the deadline passes with none, "CancelByUser" is broadcast instead.
 */
package com.allarel.andres.movesago;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class usertripstatuscheckservice extends IntentService {

    String url = "";
    long startTime = 0;
    long endTime = 0;
    boolean actiondone = false;

    public usertripstatuscheckservice() {
        // The name is given to the IntentService worker thread.
        super("ActiveActivityReceiverAction");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        startTime = System.currentTimeMillis();
        // Deadline is 5*60*1000 = 300000 ms after the first pass starts.
        endTime = startTime + (5*60*1000);
        // Poll the trip status once per second until a final status arrives, or until five minutes
        // pass with none. startTime holds the time of the last empty poll.
        while (startTime < endTime && !actiondone) {
            synchronized (this) {
                try {
                    // wait needs the monitor held by the synchronized block, otherwise it throws
                    // IllegalMonitorStateException; here it only spaces polls about one second
                    // apart.
                    wait(1000);
                    String TripStatus = GetLookingForTripStatus();
                    if (!TripStatus.equals("")){
                        SendInfoBackToActiveActivity(TripStatus);
                        // Setting actiondone ends the loop and skips the timeout broadcast below.
                        actiondone = true;
                        startTime = 800000L;
                    }
                    else{
                        startTime = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    // Any exception here is dropped and the loop goes on to the next poll.
                    e.getMessage();
                }
            }
        }

        if (!actiondone) {
            SendInfoBackToActiveActivity("CancelByUser");
        }
    }


    public String GetLookingForTripStatus() {

        // The process id comes from the shared bundle, else from the "MyPrefs" preferences, else
        // empty.
        String ProcessId = loginview.mMyAppsBundle.getString("ProcessId");
        if (ProcessId == null){
            SharedPreferences settings = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            ProcessId = settings.getString("ProcessId", "");
        }

        url = "https://backend.example/checkactivityactivecompletestatus.php?ProcessId=" + ProcessId;
        if (loginview.mMyAppsBundle.getBoolean("Sandbox")) {
            url = "https://backend.example/movesapublishing/checkactivityactivecompletestatus.php?ProcessId=" + ProcessId;
        }

        try {
            URL requestUrl = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) requestUrl.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(true);
            // Each poll can block up to five seconds to connect and five more to read, on top of
            // the one-second wait.
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.connect();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

            String line = "";
            String strJson = "";
            while ((line = reader.readLine()) != null) {
                strJson += line;
            }
            reader.close();
            httpURLConnection.disconnect();

            if (!strJson.equals("")) {
                JSONObject obj = new JSONObject(strJson);
                // A reply without TripStatus or with invalid JSON throws and ends in the empty
                // result below.
                String Result = obj.get("TripStatus").toString();

                // InRoute is reported as Completed; any other status gives an empty result, so
                // polling continues.
                if (Result.equals("Completed") || Result.equals("InRoute")) {
                    return "Completed";
                } else if (Result.equals("CancelByDriver")) {
                    return "CancelByDriver";
                }  else if (Result.equals("CancelByUser")) {
                    return "CancelByUser";
                }
            }
            return "";
        } catch (Exception e){
            e.getMessage();
        }
        return "";
    }


    private void SendInfoBackToActiveActivity(String str) {
        Intent intent = new Intent();
        intent.setAction("ActiveActivityReceiverAction");
        intent.putExtra("ActiveActivityReceiverParameter", str);
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        broadcaster.sendBroadcast(intent);
    }

}
