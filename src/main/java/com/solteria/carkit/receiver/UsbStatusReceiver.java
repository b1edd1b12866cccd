/*
 * Watches USB device attach and detach, media eject and bad removal, and a com.syu.ms action.
 * Attach and com.syu.ms start StartUvcService after one second unless the camera is already
 * connected. A detach while connected looks for this app's files directory on every external
 * storage volume and resets or exits the app if no volume has it. Eject and bad removal exit the
 * app when the removed volume is part of the manager's current USB path, or when neither this
 * app's nor the older package's directory remains there.
 */
package com.solteria.carkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.solteria.carkit.SynApplication;
import com.solteria.carkit.activity.MainActivity;
import com.solteria.carkit.activity.WelcomeBgActivity;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.service.StartUvcService;
import com.solteria.carkit.utils.SynUsbUtils;

import java.io.File;
import java.util.List;

public class UsbStatusReceiver extends BroadcastReceiver {
    private static final boolean CODE_BUG = false;
    private static final String TAG = UsbStatusReceiver.class.getSimpleName();
    private UsbDeviceMgr mUsbDeviceMgr;
    private boolean isTzyUsb = false;
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The manager is fetched before the null check, so it is set for every branch, including
        // the helpers that read mUsbDeviceMgr.
        mUsbDeviceMgr = UsbDeviceMgr.initInstance(context);
        if (action == null) {
            return;
        }
        if (action.equalsIgnoreCase("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            startService(context);
        } else if (action.equalsIgnoreCase("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
            // A detach is acted on only while the camera is connected.
            if (mUsbDeviceMgr.isConnected()) {
                usbDevDetected(context);
            }
        } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {
            //挂载时不做处理
        } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
            checkOldVersionPath(intent);
        } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
            checkOldVersionPath(intent);
        } else if (action.equalsIgnoreCase("com.syu.ms")) {
            startService(context);
        }
    }

    private void usbDevDetected(Context context) {
        isTzyUsb = false;
        List<SynUsbUtils.HomeDirBean> dirBeanList = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dirBeanList = SynUsbUtils.getAllExternalStorage(context);
        }
        // The list is filled only on Android N or later; below N it stays null, the loop does not
        // run and the app is treated as not found.
        for (int i = 0; dirBeanList != null && i < dirBeanList.size(); i++) {
            if (dirBeanList.get(i).mPath != null) {
                String filesDir = dirBeanList.get(i).mPath + "/Android/data/com.solteria.carkit/files";
                File file = new File(filesDir);
                if (file.exists()) {
                    isTzyUsb = true;
                }
            }

        }
        if (!isTzyUsb) {//不是本应用的U盘，退出app
            UsbDeviceMgr.getInstance().destroy();
            // In small-window mode the default background activity is shown and the app state is
            // reset instead of exiting; NEW_TASK is needed because the context here is not an
            // activity.
            if(MainActivity.isSmallWindow){
                context.startActivity(new Intent(context, WelcomeBgActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));//加载默认背景页
                SynApplication.getInstance().resetApp();
            }else{
                SynApplication.getInstance().exitApp();
            }

        }
    }

    public void startService(Context context) {
        if (mUsbDeviceMgr != null && mUsbDeviceMgr.isConnected()) {//设备已经连接，该intent回调就是过滤掉一些android Usb 连接事件，以免重复初始化
            return;
        }
        // The one-second wait runs on a new thread, so onReceive returns at once instead of
        // blocking the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //延迟一秒初始化
                    Thread.sleep(1000);
                    context.startService(new Intent(context, StartUvcService.class));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 拔出的如果是当前usb路径，就退出app；否则判断当前路径下本app和老版本app的目录是否存在，如果不存在，则退出app
     */
    public void checkOldVersionPath(Intent intent) {
        String currentPath = mUsbDeviceMgr.getUsbPath();
        Uri uri = intent.getData();
        if (uri != null) {
            String path = uri.getPath();
            // Matching uses contains(): for example, a current path of /storage/usb1/data contains
            // a removed path of /storage/usb1, so the app exits.
            if (currentPath != null && currentPath.contains(path)) {
                UsbDeviceMgr.getInstance().destroy();
                SynApplication.getInstance().exitApp();
            }
            if (currentPath != null) {
                File carKitFile = new File(currentPath + "/Android/data/com.solteria.carkit/files");
                File oldAppFile = new File(currentPath + "/Android/data/com.dorvodex.carkit/files");
                if (!carKitFile.exists() && !oldAppFile.exists()) {
                    UsbDeviceMgr.getInstance().destroy();
                    SynApplication.getInstance().exitApp();
                }
            }
        }
    }
}
