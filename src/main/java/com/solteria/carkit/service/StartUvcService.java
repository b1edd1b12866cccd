/*
 * Brings up the USB camera. Each start launches a SynTimeThread, at most once per service
 * instance. After two seconds the thread initialises the camera until it connects and sets the
 * device time if needed. It then reads the resolution, starts the main stream, switches it to
 * MJPEG and posts message 0 to the main-thread handler. The handler turns on the MJPEG switch and
 * calls initAdas, which starts AdasModelService only for a device whose version contains SA and
 * that has a usable key and UUID.
 */
package com.solteria.carkit.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.dorvodex.usbcamera.mscCamera;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.receiver.SnapPictureReceiver;
import com.solteria.carkit.utils.ThreadSleepUtil;

public class StartUvcService extends Service {
    private static final String TAG = StartUvcService.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int Case_InitAdas = 0x99;
    public static final int CMD_GET_ASTERN_STATE = 0x4e;
    private static final int SEEK_MIN = 50;
    private UsbDeviceMgr mUsbDeviceMgr;
    private SynTimeThread mSynTimeThread;
    public static boolean isTipsShowing = false;
    private HandlerThread mHandlerThread;

    /**
     * Created without a looper, so it binds to the thread that builds the service, which is the
     * main thread; initAdas and its startService calls therefore run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 0:
                    // The sync thread sends a Boolean in obj with what 0, so the cast holds; other
                    // what values fall through to default.
                    boolean result = (boolean) msg.obj;
                    if (result) {//时间同步成功，才能初始化ADAS等其他功能
                        SynApplication.MjStreamSwitch = true;
                        initAdas();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private SnapPictureReceiver mSnapPictureReceiver = new SnapPictureReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG,"bearlog service onCreate");
        mHandlerThread = new HandlerThread("InitAdas");
        mHandlerThread.start();
        // The receiver is registered here once per instance and unregistered in onDestroy; onStart
        // runs on every start, so registering there would register it more than once.
        registerSnapPictureReceiver();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG,"bearlog service onBind");
        return null;
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.e(TAG,"bearlog service onStart");
        mHandler.sendEmptyMessage(2);
        // onStart runs on every startService call, and several receivers issue one, so this guard
        // keeps a single sync thread per service instance.
        if(mSynTimeThread == null){//同步时间的线程只启动一次
            mSynTimeThread = new SynTimeThread();
            mSynTimeThread.start();//开启时间同步线程
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSnapPictureReceiver != null) {
            unregisterReceiver(mSnapPictureReceiver);
        }
        if(mSynTimeThread!=null){
            // The interrupt ends the initial two-second sleep through its catch and fails the
            // loop's isInterrupted check; clearing isrun also stops the loop between passes.
            mSynTimeThread.interrupt();
            mSynTimeThread.stopSynTimeThread();
            mSynTimeThread = null;
        }
        if(mHandlerThread!= null){
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }

    public StartUvcService() {
        mUsbDeviceMgr = UsbDeviceMgr.initInstance(SynApplication.getInstance());
    }

    public void initAdas() {
        String softVersion = mUsbDeviceMgr.getDevVersion();
        //版本号含SA的为带adas功能的摄像头
        if (!TextUtils.isEmpty(softVersion) && softVersion.indexOf("SA") != -1) {
            // When initAdasCode is false, a key and UUID are read from the camera; a null or
            // invalid key, or a UUID that is null, empty or at most 50 characters long, leaves
            // ADAS off. When it is true, the service is started without reading them again.
            if (!SynApplication.initAdasCode) {
                //to get key value and uuid
                String key = mUsbDeviceMgr.getKeyValue();
                if(key == null){
                    return;//读不到key，则不初始化adas
                }
                if (key.equals("ffffffffffffffffffffffffffffffff") || key.equals("00000000000000000000000000000000")
                        || key != null && key.equals("")) {
                    //无效的key，不初始化adas
                } else {
                    String uuid = mUsbDeviceMgr.getAdasUUID();
                    if(uuid == null){
                        return;
                    }
                    if (uuid != null && !uuid.equals("")) {
                        // For example, a 36-character UUID fails this test and ADAS stays off,
                        // while a 64-character UUID passes.
                        if (uuid.length() > 50) {
                            //to set key value and uuid
                            SynApplication.AdasInstance().init(key, uuid);
                            Intent adasIntent = new Intent(this, AdasModelService.class);
                            startService(adasIntent);//start adas...
                        }
                    }
                }
            }else{
                Intent adasIntent = new Intent(this, AdasModelService.class);
                startService(adasIntent);//start adas ...
            }
        }
    }

    public void registerSnapPictureReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tzy.snappicture.action");
        registerReceiver(mSnapPictureReceiver, intentFilter);
    }

    class SynTimeThread extends Thread {
        private boolean resulut;

        public void stopSynTimeThread(){
            isrun = false;
        }
        private boolean isrun;
        @Override
        public void run() {
            super.run();

            try {
                Thread.sleep(2000);//延迟2秒再执行时间同步
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;// the service was destroyed
            }
            // isrun is set only after the initial wait, so a stop request during that wait depends
            // on the interrupt from onDestroy.
            isrun = true;
            while (isrun && this.isInterrupted()==false) {
                // Until the camera connects, each pass retries initMscCamera and then waits two
                // seconds.
                if (!mUsbDeviceMgr.isConnected()) {
                    mUsbDeviceMgr.initMscCamera();
                    ThreadSleepUtil.sleep(2000);
                    continue;
                }
                // Both branches do the same stream setup and post success. This one covers a
                // device whose time was already set; the other sets the time now and retries every
                // second on failure.
                if (mUsbDeviceMgr.isSetDevTime()) {//已经同步过时间了
                    mUsbDeviceMgr.getResolution();
                      mUsbDeviceMgr.startMainStreamOnly();
                    mUsbDeviceMgr.changeCameraStream(mscCamera.Mjpeg_Stream);
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = true;
                    mHandler.sendMessage(message);
                    break;
                } else {//没有同步过
                    resulut = mUsbDeviceMgr.synchronousTime();
                    if (!resulut) {
                        ThreadSleepUtil.sleep(1000);
                    } else {//同步成功了，就不再执行while循环，本来就是只需要执行一次,
                        mUsbDeviceMgr.getResolution();
                          mUsbDeviceMgr.startMainStreamOnly();
                        mUsbDeviceMgr.changeCameraStream(mscCamera.Mjpeg_Stream);
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = resulut;
                        mHandler.sendMessage(message);
                        isrun = false;//同步成功，循环条件满足，退出
                        ThreadSleepUtil.sleep(500);
                        break;
                    }
                }
            }
        }
    }
}
