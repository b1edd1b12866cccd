/*
 * On the app's own shutdown action, marks the USB as used by another party in SynApplication and
 * tears down the USB camera manager. Other actions, and a null action, do nothing beyond fetching
 * the manager.
 */
package com.solteria.carkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solteria.carkit.SynApplication;
import com.solteria.carkit.manager.UsbDeviceMgr;

public class ShutDownAPPReceiver extends BroadcastReceiver {
    private static final String TAG = ShutDownAPPReceiver.class.getSimpleName();
    private static final boolean CODE_BUG = false;
    private UsbDeviceMgr mUsbDeviceMgr;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        mUsbDeviceMgr = UsbDeviceMgr.getInstance();
        // A null action returns here before the string comparison below, which would otherwise
        // throw.
        if (action == null) {
            return;
        }
        Log.v(TAG, "bearlog  ShutDownAPPReceiver  receive msg");

        if (action.equals("com.solteria.carkit.shutdownapp")) {
            SynApplication.setIsOtherUseUsb(true);
            mUsbDeviceMgr.destroy();
            if (SynApplication.getInstance() != null) {
                Log.v(TAG, "bearlog  ShutDownAPPReceiver  receive msg and exit app");
            }


        }

    }


}
