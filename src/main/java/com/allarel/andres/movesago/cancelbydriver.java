/*
 * Shows the screen for a trip cancelled by the driver. The layout's button, bound to
 * CerrarVentana, and the back key both open inicio. onBackPressed skips super, so this activity is
 * not finished first.
 */
package com.allarel.andres.movesago;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class cancelbydriver extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancelbydriver);
    }
    public void CerrarVentana(View v){
        startActivity(new Intent(this, inicio.class));
    }
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, inicio.class));
        return;
    }
}
