/*
 * Collects a username and password, posts them with a time-based token to the login service
 * through Volley, and opens the main screen for the user the service returns. mMyAppsBundle is a
 * static Bundle that other screens read and write as shared state, and getRequestQueue hands every
 * caller the same queue. While a request runs, the form is hidden and a GIF is shown. An answer
 * without a name and id brings the form back. A parse error or network error starts a fresh
 * loginview.
 */
package com.allarel.andres.movesago;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class loginview extends AppCompatActivity
{

    Button btnlogin,btnforgetpass;
    EditText userNamem,password;
    GifImageView gifImageView;
    /**
     * Static, so values put here by any screen, such as Sandbox, GoFrom, Precio or ProcessId, stay
     * readable across activities while the app process lives. They are gone once the process ends.
     */
    public static Bundle mMyAppsBundle = new Bundle();
    private static RequestQueue requestQueue;

    /**
     * Set from the response array. Their starting value "" is the failure sign tested in
     * onResponse.
     */
    String userName = "";
    String userId="";

    @Override
    public SharedPreferences getPreferences(int mode) {
        return super.getPreferences(mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginview);
        gifImageView = findViewById(R.id.gifforlogin);
        gifImageView.setVisibility(View.GONE);
        userNamem = findViewById(R.id.txtusername);
        password = findViewById(R.id.txtpassword);
        btnlogin = findViewById(R.id.btnlogin);
        btnforgetpass = findViewById(R.id.btnrecuperar);
    }

    public void loginenter(final View v     )
    {
        final String usern = userNamem.getText().toString();
        final String pass = password.getText().toString();
        btnlogin.setVisibility(View.GONE);
        btnforgetpass.setVisibility(View.GONE);
        userNamem.setVisibility(View.GONE);
        password.setVisibility(View.GONE);
        gifImageView.setVisibility(View.VISIBLE);
        // Each login attempt marks that no trip is in progress.
        mMyAppsBundle.putString("ActiveTrip", "No");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        String currentDateandTime = sdf.format(new Date());
        // userId holds the id from an earlier response on this activity, or "" before any
        // response, in which case the token text just ends with "_".
        currentDateandTime = currentDateandTime + "_" + userId;
        final String token = encrypter.encrypt(currentDateandTime);

        String link = "";
        // The Sandbox flag picks the publishing endpoint. inicio resets the flag to false.
        if(mMyAppsBundle.getBoolean("Sandbox"))
        {
            link= "https://rides-backend.example/movesapublishing/loginfunctions.php";
        }else
        {
            link= "https://rides-backend.example/loginfunctions.php";
        }

        StringRequest s = new StringRequest(Request.Method.POST, link, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    // Expects a JSON array of objects that each have Name and Id. With several
                    // objects the last one wins, and an empty array leaves both fields as they
                    // were.
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // getString throws JSONException when Name or Id is missing, which leads
                        // to the catch below.
                        userName = jsonObject.getString("Name");
                        userId = jsonObject.getString("Id");
                    }

                    // Both values must be non-empty. A name with an empty Id still counts as an
                    // invalid user.
                    if(!userName.equals("") && !userId.equals(""))
                    {
                        //if and only if user and id are ok
                        //redirect to main activity
                        RedirectToMainActivity();
                    }
                    else
                    {
                        //invalid credential
                        btnlogin.setVisibility(View.VISIBLE);
                        btnforgetpass.setVisibility(View.VISIBLE);
                        userNamem.setVisibility(View.VISIBLE);
                        password.setVisibility(View.VISIBLE);
                        gifImageView.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Usuario invalido", Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e)
                {
                    // An answer that isn't the expected list ends like a failed request, so the
                    // form shows again.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Lo sentimos no hay acceso a internet, Por favor revise sus datos", Toast.LENGTH_LONG).show();
                    // Starts a new loginview on top of this one rather than restoring this form.
                    RedirectLoging();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // The same message and restart as a parse failure.
                Toast.makeText(getApplicationContext(), "Lo sentimos no hay acceso a internet, Por favor revise sus datos", Toast.LENGTH_LONG).show();
                RedirectLoging();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the POST body and sends these pairs
                // form-encoded. androidversionid is the device API level as text, such as "28".
                Map<String, String> data = new HashMap<String, String>();

                data.put("token",token);
                data.put("username",usern);
                data.put("password",pass);
                data.put("androidversionid", "" +android.os.Build.VERSION.SDK_INT);
                return data;
            }
        };
        // This local hides the static field, and its value comes through the synchronized getter,
        // so the same queue is used.
        RequestQueue requestQueue = getRequestQueue(loginview.this);
        requestQueue.add(s);
    }

    /**
     * One request queue for the whole app, so its dispatcher threads start once and serve every
     * screen and service.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // Using the application context keeps the queue from holding on to the first activity that
        // asks for it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    public void RedirectLoging(){
        startActivity(new Intent(this, loginview.class));
    }

    public void RedirectToMainActivity(){
        SessionManager session= new SessionManager(this);
        // Integer.parseInt throws NumberFormatException for a non-numeric Id such as "abc".
        // onResponse catches only JSONException, so such an exception is not caught there.
        session.CreateSession(userName,Integer.parseInt(userId));

        // The same API 24 split as inicio: below N goes to MainActivity, N and up to
        // Main2ActivityUpToSix.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            startActivity(new Intent(this, MainActivity.class));
            return;
        }else
        {
            startActivity(new Intent(this, Main2ActivityUpToSix.class));
            return;
        }

    }
}
