package com.allarel.andres.movesago;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

public class BackServicesLookinig extends Service {
    @Override
    public int onStartCommand(final Intent intent, int i, int j) {

        long dateInMillis = System.currentTimeMillis();
        Toast.makeText(this, "Service Started", Toast.LENGTH_LONG).show();

        long endTime = System.currentTimeMillis();

        // 1 is Service.START_STICKY: the system recreates the service after killing it.
        return 1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Toast.makeText(this, "Service Destroyed", Toast.LENGTH_LONG).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound, only started.
        return null;
    }

}
