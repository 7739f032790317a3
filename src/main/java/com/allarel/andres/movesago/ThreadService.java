/*
 * Polls the server about the current ride request and reports the outcome through a local
 * broadcast with action "ActionStartLookinThreadReceiver" and extra "LookinThreadParameter".
 * onHandleIntent calls GetLookingForDriverResponse once a second for up to five minutes. That
 * method reads ProcessId and Sandbox from loginview.mMyAppsBundle and maps the reply's
 * DriverResponse field to a short status. The first non-empty status is sent and ends the loop,
 * and a timeout sends "DriverNotFoundAtAll".
 */
package com.allarel.andres.movesago;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadService extends IntentService {

    long endTime;
    long startTime;
    boolean lookingfoundaction = false;
    String  url = "";
    public ThreadService() {
        super("ActionStartLookinThreadReceiver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        startTime = System.currentTimeMillis();
        // 600000/2 is 300000 ms, five minutes after the start.
        endTime = startTime + 600000/2;

        // startTime is refreshed to the clock time after each empty result, so this compares the
        // current time with the deadline.
        while (startTime < endTime && lookingfoundaction == false) {

            synchronized (this) {
                try {
                    wait(1000);
                    // A blocking HTTP call on the service worker thread; with 5 s connect and 5 s
                    // read timeouts, one pass can take about 11 s.
                    String data = GetLookingForDriverResponse();

                    if(!data.equals("")){
                        lookingfoundaction = true;
                        // The loop ends because lookingfoundaction is now true.
                        startTime = 800000;

                        SendInfoBackToLookingRideActivity(data);

                    }else{
                        startTime = System.currentTimeMillis();
                    }

                } catch (Exception e) {
                    // toasts need a looper, so show it on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Tines problemas de Internet. Por favor busca señal o llama a la central, Conductor puede ir en camino", Toast.LENGTH_LONG).show();
                        }
                    });
                    // After a failed request the loop stops, and because the flag is true no
                    // status broadcast is sent at all.
                    lookingfoundaction = true;
                }
            }

        }

        // The flag is still false here only when the five minutes ran out without a status.
        if (lookingfoundaction == false) {
            SendInfoBackToLookingRideActivity("DriverNotFoundAtAll");
        }

    }

    /**
     * Returns "DriverFound", "CancelByUser", "DriverNotFoundAtAll" or "CancelByDriver" for the
     * DriverResponse values accepted, CancelByUser, FailNoDriverAvailableAfterAllAtents and
     * CancelByDriver. Any other value, an empty ProcessId, an empty body or JSON without that
     * field gives "". Network failures reach the caller as IOException.
     */
    public String GetLookingForDriverResponse() throws IOException {
        String ProcessId = loginview.mMyAppsBundle.getString("ProcessId");

        if (!ProcessId.equals("")){

            url = "https://backend.example/CheckRequestStatusDriverResponse.php?ProcessId="+ProcessId;
            // Sandbox selects the publishing path on the same host.
            if(loginview.mMyAppsBundle.getBoolean("Sandbox")){
                url = "https://backend.example/movesapublishing/CheckRequestStatusDriverResponse.php?ProcessId="+ProcessId;
            }
            String response = "";

            URL requestUrl = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection)requestUrl.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.connect();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

            String line = "";
            while((line = bufferedReader.readLine()) != null){
                // Lines are joined without separators, which is enough to parse a single JSON
                // object.
                response += line;
            }
            bufferedReader.close();
            httpURLConnection.disconnect();

            if(!response.equals("")){
                try{
                    JSONObject obj = new JSONObject(response);
                    String DriverResponse = obj.get("DriverResponse").toString();

                    if(DriverResponse.equals("accepted")){
                        return  "DriverFound";
                    }else if(DriverResponse.equals("CancelByUser")){
                        return "CancelByUser";
                    }else if(DriverResponse.equals("FailNoDriverAvailableAfterAllAtents")){
                        return "DriverNotFoundAtAll";
                    }else if(DriverResponse.equals("CancelByDriver")){
                        return "CancelByDriver";
                    }

                }catch (JSONException e){e.printStackTrace();		}
            }
        }
        return "";
    }

    private void SendInfoBackToLookingRideActivity(String data){
        Intent intent = new Intent();
        intent.setAction("ActionStartLookinThreadReceiver");
        intent.putExtra("LookinThreadParameter", data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
