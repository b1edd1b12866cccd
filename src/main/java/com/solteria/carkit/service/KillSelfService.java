/*
 * Relaunches a package after a delay. The start intent supplies the delay in milliseconds and the
 * package name, and a handler on the main thread later starts that package's launch activity and
 * stops this service.
 */
package com.solteria.carkit.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class KillSelfService extends Service {
    private  static  long stopDelayed = 1L;
    private String PackageName;
    private Handler handler= new Handler();


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without a Delayed extra the wait is 1 ms. A later start overwrites both fields, and each
        // pending runnable reads PackageName only when it runs, so it launches the latest package.
        stopDelayed = intent.getLongExtra("Delayed",1L);
        PackageName = intent.getStringExtra("PackageName");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);
                startActivity(intent);
                stopSelf();
            }
        },stopDelayed);

        // redelivered after a kill, so the relaunch still has its package name
        return START_REDELIVER_INTENT;

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
