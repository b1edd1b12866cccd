/*
 * Starts StartUvcService on every broadcast that reaches this receiver; the action is not checked,
 * so any intent routed here triggers the camera start-up.
 */
package com.solteria.carkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solteria.carkit.service.StartUvcService;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("booted", "bearlog BootCompletedReceiver..................");
        context.startService(new Intent(context, StartUvcService.class));
    }
}
