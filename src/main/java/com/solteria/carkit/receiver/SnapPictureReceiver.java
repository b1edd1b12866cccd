/*
 * Forwards the file path and file name from a snapshot broadcast to the USB camera manager; any
 * other action is logged and dropped.
 */
package com.solteria.carkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solteria.carkit.manager.UsbDeviceMgr;

public class SnapPictureReceiver extends BroadcastReceiver {
    private static final String TAG = "SnapPictureReceiver";
    private UsbDeviceMgr usbDeviceMg;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equalsIgnoreCase("com.tzy.snappicture.action")) {
            Log.e(TAG,"bearlog SnapPictureReceiver is not snap action....");
            return;
        }
        // The manager is looked up once per receiver instance, and StartUvcService registers a
        // single instance that it reuses for every snapshot.
        if(usbDeviceMg == null){
            usbDeviceMg = UsbDeviceMgr.getInstance();
        }
        String filepath = intent.getStringExtra("filepath");
        String filename = intent.getStringExtra("filename");
        usbDeviceMg.getSnapFilename(filepath,filename);
    }
}
