/*
 * Reacts to the MCU state broadcast: a shutdown, false shutdown or delayed shutdown byte stops
 * stream 4 on the USB camera manager and ends the process, while the start byte launches
 * StartUvcService; any other value is ignored.
 */
package com.solteria.carkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.service.StartUvcService;

public class AccStatusReceiver extends BroadcastReceiver {

    public static final String NwdAccAction = "com.nwd.action.ACTION_MCU_STATE_CHANGE";
    public static final byte BOOT_STATE_SHUTDOWN = 0x00;
    public static final byte BOOT_STATE_START = 0x01;
    public static final byte BOOT_STATE_FALSE_SHUTDOWN = 0x02;
    public static final byte BOOT_STATE_DELAY_SHUTDOWN = 0x03;
    private byte mcuState = -1;
    private static final String TAG = AccStatusReceiver.class.getSimpleName();
    private static final boolean DEBUG = false;
    @Override
    public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 0, which equals BOOT_STATE_SHUTDOWN, so such a broadcast
            // is handled as ACC off.
            mcuState = intent.getByteExtra("extra_mcu_state",(byte)0);
            if (mcuState == BOOT_STATE_DELAY_SHUTDOWN ||mcuState == BOOT_STATE_SHUTDOWN ||mcuState ==BOOT_STATE_FALSE_SHUTDOWN ) {//extra_mcu_state为0、2、3时按ACC关闭处理
                Log.e(TAG,"bearlog receiver NwdAccAction : BOOT_STATE_DELAY_SHUTDOWN  0x03  ACC down");
                // The stream is stopped before System.exit(0) because the exit ends the process at
                // once and nothing after it runs.
                UsbDeviceMgr.getInstance().stopSpecStream(4);
                System.exit(0);
            }else if (mcuState == BOOT_STATE_START) {
                Log.e(TAG,"bearlog receiver NwdAccAction : extra_mcu_state = 0x01  ACC on");
                context.startService(new Intent(context, StartUvcService.class));
            }


    }



}
