/*
 * Handles two unrelated broadcasts: a system time change pushes the new time to the camera when it
 * is connected, and the audio-becoming-noisy broadcast starts StartUvcService.
 */
package com.solteria.carkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.service.StartUvcService;

public class TimeChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "TimeChangeReceiver";
    private static final boolean CODE_BUG = false;
    private UsbDeviceMgr mUsbDeviceMgr;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        mUsbDeviceMgr = UsbDeviceMgr.initInstance(context);
        if (action.equals("android.intent.action.TIME_SET")) {
            // The time is only pushed while the camera is connected; otherwise the change is
            // dropped here, and the sync thread in StartUvcService can set the time once the
            // camera connects.
            if (mUsbDeviceMgr != null && mUsbDeviceMgr.isConnected()) {
                mUsbDeviceMgr.synchronousTime();
            }
        } else if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            //拔出耳机广播
            context.startService(new Intent(context, StartUvcService.class));
        }


    }
}
