/*
 * Lets the user rate a finished trip from one to five stars and posts the rating. Each StartStartN
 * handler paints stars 1..N with rating6 and the rest with rating5, then stores N in review, so
 * the last tap wins. enviarfeedback builds a time-based token and posts review with the trip's
 * process id through the shared Volley queue. On a reply, ResponseRedirectToMain thanks the user
 * and opens inicio. Closing, pressing back and a successful send all lead to inicio.
 */
package com.allarel.andres.movesago;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class viajecompleto extends AppCompatActivity {

    /**
     * Stays 0 until a star is tapped, so sending without a choice posts "0".
     */
    int review = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viajecompleto);
    }

    /**
     * Opens inicio without finishing this activity.
     */
    public void cerrara(View v){
        Intent intent = new Intent(this, inicio.class);
        startActivity(intent);
    }


    /**
     * One star: only start1 shows rating6, and the following handlers each extend the filled run
     * by one more star.
     */
    public void StartStart1(View v){

        ImageButton star1 = findViewById(R.id.start1);
        star1.setImageResource(R.drawable.rating6);

        ImageButton star2 = findViewById(R.id.start2);
        star2.setImageResource(R.drawable.rating5);

        ImageButton star3 = findViewById(R.id.start3);
        star3.setImageResource(R.drawable.rating5);

        ImageButton star4 = findViewById(R.id.start4);
        star4.setImageResource(R.drawable.rating5);

        ImageButton star5 = findViewById(R.id.start5);
        star5.setImageResource(R.drawable.rating5);

        review = 1;
    }

    public void StartStart2(View v){

        ImageButton star1 = findViewById(R.id.start1);
        star1.setImageResource(R.drawable.rating6);

        ImageButton star2 = findViewById(R.id.start2);
        star2.setImageResource(R.drawable.rating6);

        ImageButton star3 = findViewById(R.id.start3);
        star3.setImageResource(R.drawable.rating5);

        ImageButton star4 = findViewById(R.id.start4);
        star4.setImageResource(R.drawable.rating5);

        ImageButton star5 = findViewById(R.id.start5);
        star5.setImageResource(R.drawable.rating5);

        review = 2;
    }

    public void StartStart3(View v){

        ImageButton star1 = findViewById(R.id.start1);
        star1.setImageResource(R.drawable.rating6);

        ImageButton star2 = findViewById(R.id.start2);
        star2.setImageResource(R.drawable.rating6);

        ImageButton star3 = findViewById(R.id.start3);
        star3.setImageResource(R.drawable.rating6);

        ImageButton star4 = findViewById(R.id.start4);
        star4.setImageResource(R.drawable.rating5);

        ImageButton star5 = findViewById(R.id.start5);
        star5.setImageResource(R.drawable.rating5);

        review = 3;
    }

    public void StartStart4(View v){

        ImageButton star1 = findViewById(R.id.start1);
        star1.setImageResource(R.drawable.rating6);

        ImageButton star2 = findViewById(R.id.start2);
        star2.setImageResource(R.drawable.rating6);

        ImageButton star3 = findViewById(R.id.start3);
        star3.setImageResource(R.drawable.rating6);

        ImageButton star4 = findViewById(R.id.start4);
        star4.setImageResource(R.drawable.rating6);

        ImageButton star5 = findViewById(R.id.start5);
        star5.setImageResource(R.drawable.rating5);

        review = 4;
    }

    public void StartStart5(View v){

        ImageButton star1 = findViewById(R.id.start1);
        star1.setImageResource(R.drawable.rating6);

        ImageButton star2 = findViewById(R.id.start2);
        star2.setImageResource(R.drawable.rating6);

        ImageButton star3 = findViewById(R.id.start3);
        star3.setImageResource(R.drawable.rating6);

        ImageButton star4 = findViewById(R.id.start4);
        star4.setImageResource(R.drawable.rating6);

        ImageButton star5 = findViewById(R.id.start5);
        star5.setImageResource(R.drawable.rating6);

        review = 5;
    }

    public void enviarfeedback(View v){

        // Send Rate.

        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        // The pattern yields year_month_day_hourminutesecond in the device's default time zone;
        // for example, a time of 14:05:09 ends in _140509.
        Date date = new Date();
        // Local time formatted to the second. The trailing underscore is part of the text that is
        // encrypted.
        final String dateTime = dateFormat.format(date);
        final String timestamp = dateTime + "_";
        // Built once each time send is tapped and captured by getParams, so every resend carries a
        // fresh token.
        final String token = encrypter.encrypt(timestamp);


        // Form POST to the rate endpoint, always the same URL whatever the Sandbox flag holds.
        StringRequest sr = new StringRequest(
                Request.Method.POST,
                "https://backend.example/savetriprate.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Any reply body counts as success; its content is not read.
                            ResponseRedirectToMain();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Context context = getApplicationContext();
                        // The toast shows the Volley error's message text.
                        CharSequence text = error.getMessage();
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Post de values.
                // The trip's id from ActiveTrip after a completed trip, else the shared one.
                String ProcessId = getIntent().getStringExtra("ProcessId");
                // Falls back to "0" when the shared bundle has no ProcessId.
                if (ProcessId == null) ProcessId = loginview.mMyAppsBundle.getString("ProcessId","0");

                Map<String, String> params = new HashMap<String, String>();
                // review is read when Volley builds the body, so a value of 4 becomes "4".
                params.put("start", "" + review);
                params.put("ProcessId", ProcessId);
                params.put("token", token);


                return params;
            }
        };


        // loginview.getRequestQueue supplies the queue shared across screens.
        RequestQueue queue = loginview.getRequestQueue(viajecompleto.this);
        // A successful reply starts inicio through ResponseRedirectToMain; after a failure the
        // user stays here and may send again.
        queue.add(sr);
    }

    /**
     * Called from the Volley success listener, which Volley delivers on the main thread, so the
     * toast and startActivity happen there.
     */
    public void ResponseRedirectToMain(){
        Toast.makeText(this, "Gracias por tu voto.", Toast.LENGTH_LONG ).show();

        Intent i = new Intent(viajecompleto.this, inicio.class);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Back opens inicio instead of the default behavior, and super is not called, so the back
        // press does not finish this activity.
        Intent intent = new Intent(this, inicio.class);
        startActivity(intent);
    }
}
