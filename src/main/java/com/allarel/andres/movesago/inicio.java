/*
 * Start screen. onCreate turns off the Sandbox flag in the shared bundle. When SessionManager
 * reports a logged-in session, it goes straight on to MainActivity or Main2ActivityUpToSix.
 * Otherwise its buttons open a web page or loginview.
 */
package com.allarel.andres.movesago;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class inicio extends AppCompatActivity {
    public static Bundle locationSettings = new Bundle();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);
        // Runs on every onCreate, so openlink, loginview and lookingRide pick their production
        // URLs after this screen appears.
        loginview.mMyAppsBundle.putBoolean("Sandbox", false);
        SessionManager session= new SessionManager(this);
        if(session.isLogIn()){
            //check version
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
    /**
     * Opens the page in the browser through ACTION_VIEW. The Sandbox flag in the shared bundle
     * picks which of the two hosts is used.
     */
    public void openlink(View v){
        String sandboxLink= "http://rides-backend.example:8084/user.php";
        String productionlink= "https://rides-backend.example/movesago/user.php";

        String linkto= "";
        if(loginview.mMyAppsBundle.getBoolean("Sandbox"))
        {
            linkto=sandboxLink;
        }else
        {
            linkto=productionlink;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkto));
        startActivity(intent);
        return;

    }
    public void OpenLoginView(View v){
        startActivity(new Intent(this, loginview.class));
    }

}
