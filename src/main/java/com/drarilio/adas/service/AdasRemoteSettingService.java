/*
 * Bound clients call three setter methods through the binder, and each one wraps its int value in
 * an Intent with action com.drarilio.ts.signal under its own extra key and broadcasts it.
 * Receivers tell the signals apart by which extra is present.
 */
package com.drarilio.adas.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.drarilio.ts.IAdasBinderInterface;

public class AdasRemoteSettingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub instance, which is created once for each service instance.
        return mAdasBinder;
    }

    private final IAdasBinderInterface.Stub mAdasBinder = new IAdasBinderInterface.Stub() {

        //转向灯
        @Override
        public void setCorneringLight(int value) throws RemoteException {
            Intent intent = new Intent("com.drarilio.ts.signal");
            intent.putExtra("corneringLight", value);
            // The value is passed on as given, with no range check in this method.
            sendBroadcast(intent);
        }

        //倒车信号线状态
        @Override
        public void setBackSignal(int value) throws RemoteException {
            Intent intent = new Intent("com.drarilio.ts.signal");
            intent.putExtra("backSignal", value);
            sendBroadcast(intent);
        }

        //远近光灯
        @Override
        public void setHeadLight(int value) throws RemoteException {
            Intent intent = new Intent("com.drarilio.ts.signal");
            intent.putExtra("headLight", value);
            sendBroadcast(intent);
        }
    };
}
