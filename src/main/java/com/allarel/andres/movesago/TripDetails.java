/*
 * Shows the quote for a requested trip and lets the user accept it or go back. onCreate reads the
 * origin, destination, position, user id and a JSON quote string from the app-wide static bundle
 * loginview.mMyAppsBundle. When the quote has a price and no required-update flag, onCreate writes
 * the arrival time and price into that bundle and into the "MyPrefs" preferences, then fills the
 * text view. An empty quote string, a missing price or any parse failure sends the user to inicio.
 * A set update flag shows a dialog whose button opens inicio. acceptevent opens lookingRide only
 * while a network is connected.
 */
package com.allarel.andres.movesago;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class TripDetails extends AppCompatActivity {
    /**
     * Filled in onCreate from the shared bundle. tripinfo joins origin and destination with " - ",
     * so "A" and "B" give "A - B".
     */
    String tripinfo;
    String userid;
    double latitud;
    double longitud;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);

        //get bundle parameters
        TextView txttripDetailsInfo = findViewById(R.id.txttripDetailsInfo);
        // Bundle.getDouble gives 0.0 when the key was never put, so a missing position reads as
        // 0.0, 0.0.
        latitud = loginview.mMyAppsBundle.getDouble("Latitud");
        longitud = loginview.mMyAppsBundle.getDouble("Longitud");
        userid= loginview.mMyAppsBundle.getString("UserId");
        tripinfo=loginview.mMyAppsBundle.getString("GoFrom")+ " - "+loginview.mMyAppsBundle.getString("GoTo");
        // Quote JSON put in the bundle by an earlier screen. An empty value counts as a lost
        // connection: the check below shows a toast, opens inicio and returns before any parsing.
        String itripDetails= loginview.mMyAppsBundle.getString("TipDetails");
        try {
            SharedPreferences.Editor editor;
            //get trip details from bundle
            JSONObject jObject;
            if (!itripDetails.equals("")) {
                jObject = new JSONObject(itripDetails);
            }else
            {
                Toast.makeText(getApplicationContext(), "Lo sentimos, perdiste conexión a Internet, Intenta de nuevo.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this,inicio.class));
                return;
            }
            // Any exception from here on lands in the catch below, which shows the connection
            // toast and opens inicio. Examples are a missing key on jObject.get and a non-numeric
            // TimeToUserLocation in Long.parseLong.
            try {
                //no price means there is no valid trip quote
                if (jObject.get("Price").toString().equals("") || jObject.get("Price").toString().equals("null") || jObject.get("Price")==null) {
                    // No usable price: inicio opens with no message.
                    startActivity(new Intent(this, inicio.class));
                }else {
                    String ischeckRequiredUpdate = "";
                    //the attribute is optional
                    try {
                        // get throws when the key is missing. The empty catch keeps "", so the
                        // trip goes on as if no update were required.
                        ischeckRequiredUpdate = jObject.get("requiredUpdate").toString();
                    } catch (Exception ex) {
                    }
                    // Only "" or "0" lets the trip continue. Any other value, such as "1", shows
                    // the update dialog.
                    if (ischeckRequiredUpdate.equals("") || ischeckRequiredUpdate.equals("0")) {
                        // TimeArriving and Precio are read back from the shared bundle by later
                        // screens. lookingRide, for example, sends Precio as "price".
                        loginview.mMyAppsBundle.putString("TimeArriving", jObject.get("TimeToUserLocation").toString());
                        loginview.mMyAppsBundle.putString("Precio", jObject.get("Price").toString());

                        // Builds the text line by line. A Price of 2500 gives the line "Costo
                        // Ruta: 2500 Colones.".
                        String dataF = "Destino: " + loginview.mMyAppsBundle.getString("GoTo") + " \n";
                        dataF= dataF + "Costo Ruta: " + jObject.get("Price").toString() + " Colones. \n";
                        dataF= dataF + "*Costo Aproximado \n";
                        dataF= dataF + "Capacidad: "+loginview.mMyAppsBundle.getString("capacity")+" pasajeros \n";
                        dataF= dataF + "Tiempo total a Destino: \n"+ jObject.get("TimeToDestination").toString() + " Min. \n";
                        dataF= dataF + "Total Km: "+ jObject.get("DistanceToDestination").toString()+ ". ";

                        // Long.parseLong needs a whole number. "12" gives 12, but "12.5" throws
                        // NumberFormatException and falls to the catch after TimeArriving and
                        // Precio are already in the bundle.
                        loginview.mMyAppsBundle.putLong("TimeInDouble", Long.parseLong(jObject.get("TimeToUserLocation").toString()));
                        txttripDetailsInfo.setText(dataF);
                        //save data
                        SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                        editor = sharedpreferences.edit();
                        editor.putString("ArrivingTme", jObject.get("TimeToUserLocation").toString());
                        editor.putString("Precio", jObject.get("Price").toString());
                        editor.commit();
                    } else {
                        // The Ok button of the notice goes to inicio.
                        WarnningAlertMessage();
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "Lo sentimos, perdiste conexión a Internet, Intenta de nuevo.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this,inicio.class));
            }
        } catch (JSONException e) {
            // Reached only from the JSONObject constructor, because the inner try catches
            // everything after it.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Lo sentimos, perdiste conexión a Internet, Intenta de nuevo.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this,inicio.class));
        }
    }

    /**
     * Bound from the layout through its View parameter. It opens inicio without finishing this
     * activity.
     */
    public void canceltrip(View r){
        startActivity(new Intent(this, inicio.class));
    }
    public void goinicio(){
        startActivity(new Intent(this, inicio.class));
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and inicio is then started on top of what
        // remains.
        super.onBackPressed();
        startActivity(new Intent(this, inicio.class));
    }

    /**
     * Both branches leave this screen. With no connected network, the user is sent to inicio
     * rather than left here to retry.
     */
    public void acceptevent(View v){
        if(isNetworkAvailable()) {
            startActivity(new Intent(this, lookingRide.class));
        }else
        {
            Toast.makeText(getApplicationContext(), "Tu conexión a Internet no es optima, Intenta de nuevo.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this,inicio.class));
        }
    }

    /**
     * The dialog's only button calls goinicio, so confirming the notice opens inicio.
     */
    public void WarnningAlertMessage()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Informacion");
        builder.setMessage("Hay una nueva versión, Por favor actualice para continuar!");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialogInterface, int i) {
                //on closed of the window
                goinicio();
            }});
        builder.create();
        builder.show();
    }

    /**
     * True only when an active network exists and reports connected. When no network is active,
     * getActiveNetworkInfo returns null and this gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
