package com.solteria.carkit.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.solteria.carkit.view.FloatWindowManager;

/**
 * Started when MainActivity goes to the small window: shows FloatWindowManager's floating window
 * and closes it when the service ends.
 */
public class MiniWindowService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command calls showPopupWindow() again.
        FloatWindowManager.getInstance().showPopupWindow(this);
        // Not restarted if the system kills the service, so the window does not come back by
        // itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FloatWindowManager.getInstance().releasePopupWindow();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
