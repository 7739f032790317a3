/*
 * Runs the main booking screen. It tracks the network location and turns each fix into an address
 * shown in txtFrom and a map page in the WebView. It fills the destination suggestions from the
 * place list that ServiceGetPlaces broadcasts. onCreate registers PlacesReceiver and starts the
 * service, onResume starts location updates, onPause removes them, and onDestroy stops the service
 * and unregisters the receiver. The capacity buttons set capacity, and acceptevent copies origin,
 * destination, user id, capacity and the stored coordinates into loginview.mMyAppsBundle before
 * opening waitbeforedetails.
 */
package com.allarel.andres.movesago;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {

    int userId;
    LocationManager locationManager;
    TextView txtFrom;
    AutoCompleteTextView txtto;
    /**
     * Capacity code sent with the request; stays "1-4" until a SelectCapacity handler replaces it
     * with "5-7", "8-14" or "4x4".
     */
    String capacity = "1-4";
    /**
     * Set on each location fix to the text form of the longitude.
     */
    public static String lastLongitude;
    String url = "";
    WebView webview;
    private PlacesReceiver placesReceiver;
    ArrayAdapter<String> listAdapter;
    /**
     * The service intent, kept so onDestroy stops the same service that StartintentGetPlaces
     * started.
     */
    Intent intent;
    /**
     * Destination names from the latest place list; null until PlacesReceiver parses one, and
     * acceptevent accepts only a destination equal to one of them.
     */
    String[] strArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        txtFrom = findViewById(R.id.txtcercade);
        txtto = findViewById(R.id.txtTo);
        // acceptevent treats this placeholder text as meaning no address yet; GetLatitudName
        // replaces it when the address reply arrives.
        txtFrom.setText("Por favor espera a que se actualicé tú ubicación");
        SessionManager session = new SessionManager(this);

        // RedirectToLogin only starts the login screen; this method does not return here, so the
        // rest of the setup still runs.
        if(!session.isLogIn())session.RedirectToLogin();

        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        String TripStatus = prefs.getString("TripStatus", "");

        // With an active trip, ActiveTrip is opened on top; otherwise the stored trip details are
        // blanked so a new request starts empty, and commit writes them synchronously.
        if(TripStatus.equals("ActiveTrip")){
            startActivity(new Intent(this, ActiveTrip.class));
        }else{
            editor.putString("ArrivingTme","");
            editor.putString("Precio","");
            editor.putString("DriverInfo","");
            editor.putString("TripStatus","");
            editor.putString("ArrivingTme","");
            editor.putString("cellnumero","");
            editor.putString("ProcessId","");

            editor.commit();
        }

        // Only warns; setup continues without a connection.
        if (!isNetworkAvailable())NoInternetMessageWarnning();

        SetGetPlacesReceiver();
        StartintentGetPlaces();

        webview = findViewById(R.id.webView);
        // A plain WebViewClient keeps page loads inside this WebView instead of handing them to a
        // browser.
        webview.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webview.getSettings();
        // JavaScript and DOM storage are needed by the map page that onLocationChanged loads.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // CheckPermission only asks; location updates begin in onResume through getLocation.
        CheckPermission();

        // Coordinates start at 0 and stay there until onLocationChanged stores the first fix;
        // acceptevent copies whatever is stored at that moment.
        inicio.locationSettings.putDouble("Latitud", 0);
        inicio.locationSettings.putDouble("Longitud", 0);

        userId = session.GetUserId();
        inicio.locationSettings.getString("ToText","");
    }

    /**
     * Handler for the accept button. It refuses while txtFrom is empty or still shows a
     * placeholder. It then needs a non-empty destination that exactly matches an entry of
     * strArray, case and spacing included, so "centro" does not match "Centro". Only then does it
     * fill the shared bundle and open waitbeforedetails.
     */
    public  void acceptevent(View view){

        String selectionPlace = txtto.getText().toString();
        String fromPlace = txtFrom.getText().toString();

        if(fromPlace.equals("")||fromPlace.equals("Por favor espera a que se actualicé tú ubicación") || fromPlace.equals("Por favor habilite los servicios de locación, utilice precisión media - alta") ){
            WaitLocationMessageWarnning();
        }
        else {
            if(selectionPlace.equals("")){
                Toast.makeText(getApplicationContext(), "Elige Punto De Llegada", Toast.LENGTH_LONG).show();
            }else{
                boolean found = false;
                // The null check covers a tap before any place list has arrived: found stays false
                // and the user gets the toast below.
                for (int i = 0; strArray != null && i < strArray.length; i++) {
                    if (strArray[i].equals(txtto.getText().toString())) {
                        found = true;
                        break;
                    }
                }

                if(found){
                    loginview.mMyAppsBundle.putString("GoFrom", txtFrom.getText().toString());
                    loginview.mMyAppsBundle.putString("GoTo", txtto.getText().toString());
                    loginview.mMyAppsBundle.putString("UserId", userId+"");
                    // Notes is always sent empty from this screen.
                    loginview.mMyAppsBundle.putString("Notes","");

                    loginview.mMyAppsBundle.putString("capacity", capacity);
                    loginview.mMyAppsBundle.putDouble("Latitud", inicio.locationSettings.getDouble("Latitud"));
                    loginview.mMyAppsBundle.putDouble("Longitud", inicio.locationSettings.getDouble("Longitud"));

                    startActivity(new Intent(this, waitbeforedetails.class));
                }else{
                    Toast.makeText(getApplicationContext(), "El Punto De llegada debe ser una de las opciones que se presentan al digitar el nombre", Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    public void onBackPressed() {
        try {

            // finishAffinity closes every activity of this task, and System.exit(0) then ends the
            // process, so Back leaves the app rather than returning to an earlier screen.
            finishAffinity();
            System.exit(0);

        } catch (Exception ioe) {}
    }
    /**
     * Both dialogs only inform; their Ok buttons do nothing beyond closing.
     */
    public void NoInternetMessageWarnning (){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Informacion");
        builder.setMessage("No hay conexión, Por favor habilita tus datos de Internet");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create();
        builder.show();
    }
    public void WaitLocationMessageWarnning (){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Informacion");
        builder.setMessage("Por favor espera a que se actualicé tú ubicación.Los datos y servicios de locación deben estar habilitados en precisión media - alta");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.create();
        builder.show();
    }

    /**
     * POSTs the coordinates with a token and writes the reply text, as received, into txtFrom and
     * the "ToText" setting. Volley delivers the reply on the main thread, so the view is updated
     * directly. On an error nothing changes, and txtFrom keeps its previous text.
     */
    public void GetLatitudName(final double latt, final double longg) {

        // Token input is the clock time as yyyy_MM_dd_HHmmss with an underscore appended, passed
        // through encrypter.encrypt.
        SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        String format = s.format(new Date());
        format = format + "_";

        final String Paramtoken = encrypter.encrypt(format);

        String ADDRESS_URL = "https://backend.example/GoogleMapApi.php";
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, ADDRESS_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            txtFrom.setText(response);
                            inicio.locationSettings.putString("ToText", response);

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

                // Doubles become text by concatenation, e.g. 4.5 gives "4.5"; the longitude key is
                // "long".
                params.put("latt", latt + "");
                params.put("long", longg + "");
                params.put("token", Paramtoken);
                return params;
            }
        };

        // Every location fix triggers one call; all of them share the app's one queue.
        RequestQueue requestQueue = loginview.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    public  void opencallus(View view){
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "55500000", null));
        startActivity(intent);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Updates are requested on every resume and removed in onPause, so no location callbacks
        // arrive while the screen is hidden.
        getLocation();
    }

    protected void onPause() {
        super.onPause();
        // locationManager is assigned only in getLocation; Android always calls onResume before
        // onPause, so it is set by this point.
        locationManager.removeUpdates(this);
    }
    public void getLocation() {
        try {

            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Minimum time 0 and minimum distance 0 ask the network provider for every update it
            // produces; each one triggers an address request and a map reload in
            // onLocationChanged.
            this.locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, this);

        }catch (SecurityException e){
            // Not allowed yet: onResume asks again once the permission dialog closes.
            e.printStackTrace();
        }
    }

    public void CheckPermission(){
        // Asks only when neither fine nor coarse location is granted; request code 101 identifies
        // this request in the result callback.
        if ((ContextCompat.checkSelfPermission(getApplicationContext(),android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )&&(ActivityCompat.checkSelfPermission(getApplicationContext(),android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
        }
    }




    @Override
    public void onLocationChanged(Location location) {

        try {
            double latti = location.getLatitude();
            double longii = location.getLongitude();

            lastLongitude = String.valueOf(longii);

            // Stored here so that acceptevent can read the latest fix.
            inicio.locationSettings.putDouble("Latitud", latti);
            inicio.locationSettings.putDouble("Longitud", longii);

            if (!lastLongitude.equals("")){

                // Permission is checked again before the network calls; without it the fix is
                // stored, but no address or map is fetched.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                GetLatitudName( latti, longii);


                // The trailing digits are not SimpleDateFormat letters, so they are copied
                // verbatim after the yyyyMMddHHmmss timestamp; that text, with an underscore
                // added, is encrypted into the map token.
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss9998273");
                String format = s.format(new Date());
                format = format + "_";

                String mapUrl = "https://backend.example/webmap60down.php?token="+encrypter.encrypt(format)+"&lat="+latti+"&lot="+longii;

                // The map reloads only when a network is up; the address request above is queued
                // either way.
                if(isNetworkAvailable())  webview.loadUrl(mapUrl);
            }


        }catch (Exception e){

        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Restoring the placeholder makes acceptevent refuse requests until a new fix produces an
        // address.
        txtFrom.setText("Por favor espera a que se actualicé tú ubicación");
        Toast myToast = Toast.makeText(this, "Por favor habilite los servicios de locacion, no use baja precision", Toast.LENGTH_SHORT);
        myToast.show();
    }
    @Override
    public void onProviderEnabled(String provider) {
        Toast myToast = Toast.makeText(this, "Nuevo proveedor habilitado! " + provider, Toast.LENGTH_SHORT);
        myToast.show();
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}



    /**
     * Each SelectCapacity handler sets capacity and gives its own button buttonstyle and the other
     * three stylegreybtn; text stays white on all four.
     */
    public void  SelectCapacity1(View view){
        capacity = "1-4";
        Button btn = findViewById(R.id.bnt1to4);
        btn.setTextColor(Color.parseColor("#ffffff"));
        btn.setBackground(getDrawable(R.drawable.buttonstyle));

        Button btn5to7 = findViewById(R.id.btn5to7);
        btn5to7.setTextColor(Color.parseColor("#ffffff"));
        btn5to7.setBackground(getDrawable(R.drawable.stylegreybtn));

        Button btn8to14 = findViewById(R.id.bnt8to14);
        btn8to14.setTextColor(Color.parseColor("#ffffff"));
        btn8to14.setBackground(getDrawable(R.drawable.stylegreybtn));

        Button btn4x4 = findViewById(R.id.bnt4x4);
        btn4x4.setTextColor(Color.parseColor("#ffffff"));
        btn4x4.setBackground(getDrawable(R.drawable.stylegreybtn));
    }
    /**
     * Same scheme with "5-7" and btn5to7 highlighted.
     */
    public void  SelectCapacity2(View view){
        capacity  = "5-7";

        Button btn = findViewById(R.id.bnt1to4);
        btn.setTextColor(Color.parseColor("#ffffff"));
        btn.setBackground(getDrawable(R.drawable.stylegreybtn));

        Button btn5to7 = findViewById(R.id.btn5to7);
        btn5to7.setTextColor(Color.parseColor("#ffffff"));
        btn5to7.setBackground(getDrawable(R.drawable.buttonstyle));

        Button btn8to14 = findViewById(R.id.bnt8to14);
        btn8to14.setTextColor(Color.parseColor("#ffffff"));
        btn8to14.setBackground(getDrawable(R.drawable.stylegreybtn));

        Button btn4x4 = findViewById(R.id.bnt4x4);
        btn4x4.setTextColor(Color.parseColor("#ffffff"));
        btn4x4.setBackground(getDrawable(R.drawable.stylegreybtn));
    }
    /**
     * Same scheme with "8-14" and bnt8to14 highlighted.
     */
    public void  SelectCapacity3(View view){
        capacity  = "8-14";

        Button btn = findViewById(R.id.bnt1to4);
        btn.setTextColor(Color.parseColor("#ffffff"));
        btn.setBackground(getDrawable(R.drawable.stylegreybtn));

        Button btn5to7 = findViewById(R.id.btn5to7);
        btn5to7.setTextColor(Color.parseColor("#ffffff"));
        btn5to7.setBackground(getDrawable(R.drawable.stylegreybtn));

        Button btn8to14 = findViewById(R.id.bnt8to14);
        btn8to14.setTextColor(Color.parseColor("#ffffff"));
        btn8to14.setBackground(getDrawable(R.drawable.buttonstyle));

        Button btn4x4 = findViewById(R.id.bnt4x4);
        btn4x4.setTextColor(Color.parseColor("#ffffff"));
        btn4x4.setBackground(getDrawable(R.drawable.stylegreybtn));
    }
    /**
     * Same scheme with "4x4" and bnt4x4 highlighted.
     */
    public void  SelectCapacity4(View view){
        capacity  = "4x4";

        Button btn = findViewById(R.id.bnt1to4);
        btn.setTextColor(Color.parseColor("#ffffff"));
        btn.setBackground(getDrawable(R.drawable.stylegreybtn));

        Button btn5to7 = findViewById(R.id.btn5to7);
        btn5to7.setTextColor(Color.parseColor("#ffffff"));
        btn5to7.setBackground(getDrawable(R.drawable.stylegreybtn));

        Button btn8to14 = findViewById(R.id.bnt8to14);
        btn8to14.setTextColor(Color.parseColor("#ffffff"));
        btn8to14.setBackground(getDrawable(R.drawable.stylegreybtn));

        Button bnt4x4 = findViewById(R.id.bnt4x4);
        bnt4x4.setTextColor(Color.parseColor("#ffffff"));
        bnt4x4.setBackground(getDrawable(R.drawable.buttonstyle));
    }

    public  void Cancel (View view){
        // Clears only the destination; origin and capacity are kept.
        txtto.setText("");

    }

    private void StartintentGetPlaces() {
        // Stored in the intent field for the stopService call in onDestroy.
        intent = new Intent(this, ServiceGetPlaces.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    @Override
    protected void onStop() {
        try{
            super.onStop();
        }catch (Exception e){ }

    }
    @Override
    protected void onDestroy() {
        try{
            // The service is stopped and the places receiver released before super.onDestroy; any
            // exception from these calls is swallowed.
            stopService(intent);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(placesReceiver);
            super.onDestroy();
        }catch (Exception e){ }


    }
    /**
     * True only when an active network exists and reports connected; false when
     * getActiveNetworkInfo returns null.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void SetGetPlacesReceiver() {
        placesReceiver = new PlacesReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ActionStartGetPlacesReceiver");
        // LocalBroadcastManager delivers only broadcasts sent within this app process; the action
        // string must match the one ServiceGetPlaces sends.
        LocalBroadcastManager.getInstance(this).registerReceiver(placesReceiver, intentFilter);
    }


    /**
     * Receives the raw place list, a JSON array of objects with a "Place" field, and rebuilds
     * strArray and the destination adapter from it. An empty string is ignored. If the text is not
     * a JSON array, the exception is swallowed and strArray is left as it was.
     */
    private class PlacesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("receiverParam1");
            if(!response.equals(""))
            {

                try {
                    JSONArray jsonArray = new JSONArray(response);

                    strArray = new String[jsonArray.length()];

                    for (int i = 0; i < jsonArray.length() ; i++)
                    {
                        JSONObject jsonObject =  jsonArray.getJSONObject(i);
                        String Place =  jsonObject.getString("Place");

                        strArray[i] = Place;
                    }

                    // A new adapter replaces the old one, so the suggestions follow the latest
                    // list.
                    listAdapter =  new ArrayAdapter<String>(MainActivity.this,android.R.layout.simple_list_item_1,strArray);
                    txtto.setAdapter(listAdapter);

                }catch (Exception e){}
            }
        }
    }




}
