package com.solteria.carkit;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.drarilio.adas.AdasModel;
import com.drarilio.data.AdasConfig;
import com.solteria.carkit.utils.ActivityStack;
import com.solteria.carkit.utils.AudioMgr;
import com.solteria.carkit.utils.WebserviceServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The application: shared preferences, the flags that the screens and services share, the
 * download and image folders, exit and reset, and the ADAS config handed to the engine.
 */
public class SynApplication extends Application {
    private static final String TAG = SynApplication.class.getSimpleName();
    private static final String PREFS_NAME = "carkit";
    private static final int PING_TIMEOUT = 5000;

    /**
     * Set in onCreate. Before that, getInstance() returns null and getAudioMgrInstance() would
     * build with null.
     */
    private static SynApplication sInstance;
    private static AudioMgr sAudioMgr;
    /**
     * volatile, so a write from one thread is seen by others without locking.
     */
    private static volatile boolean sIsOtherUseUsb = false;

    /**
     * Null until onCreate runs.
     */
    public static SharedPreferences sSharedPreferences;

    /** Set when the user picks "later" in the update dialog; no more checks in this run. */
    public static boolean LATER_UPGRADE = false;
    public static boolean isMenuShowing = false;
    /** True while MainActivity shows the live view. */
    public static boolean isShowing = false;
    /** True while the second (848x480) stream may feed ADAS in the background. */
    public static boolean MjStreamSwitch = false;
    /** True once the ADAS engine has been initialised with a key. */
    public static boolean initAdasCode = false;
    /** The "not activated" dialog is shown at most once per run. */
    public static boolean isTipsAdas = false;
    /** Device values are read into CameraConfig once per connection. */
    public static boolean isFirstConnect = true;
    /** Version string of the connected camera. */
    public static String S_DEV_VERSION = "";
    public static float adasSpeed = 0;
    public static int stopGoResults = 0;

    private AdasConfig mAdasConfig;

    public static SynApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sSharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The one ADAS model of the process. */
    public static AdasModel AdasInstance() {
        return AdasModel.getInstance();
    }

    /**
     * synchronized, so concurrent first calls build only one AudioMgr.
     */
    public static synchronized AudioMgr getAudioMgrInstance() {
        if (sAudioMgr == null) {
            sAudioMgr = new AudioMgr(sInstance);
        }
        return sAudioMgr;
    }

    /** Set when another app takes the camera's USB volume; the camera is then not opened. */
    public static void setIsOtherUseUsb(boolean isOtherUseUsb) {
        sIsOtherUseUsb = isOtherUseUsb;
    }

    public static boolean getIshOtherUseUsbKey() {
        return sIsOtherUseUsb;
    }

    /** Folder for downloaded APKs and camera images, made on demand. */
    public String getDownLoadDir() {
        return makeDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Folder where pictures read off the camera are saved, made on demand. */
    public String getImageDir() {
        return makeDir(Environment.DIRECTORY_PICTURES);
    }

    private String makeDir(String type) {
        File dir = getExternalFilesDir(type);
        // getExternalFilesDir returns null when external storage is unavailable. The folder is
        // then made under internal storage with the same name.
        if (dir == null) {
            dir = new File(getFilesDir(), type);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /** True when the update server answers over HTTP. Blocks: call it off the UI thread. */
    public boolean ping() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(WebserviceServer.imgPingUrl()).openConnection();
            // Each timeout is 5 s. Expiry throws and lands in the catch as false.
            connection.setConnectTimeout(PING_TIMEOUT);
            connection.setReadTimeout(PING_TIMEOUT);
            int code = connection.getResponseCode();
            Log.d(TAG, "bearlog ping code:" + code);
            // Any HTTP status counts as reachable, 404 or 500 included. Only a failure to connect
            // or read gives false.
            return code > 0;
        } catch (Exception e) {
            Log.w(TAG, "bearlog ping failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                // In finally, so the connection is released on every path.
                connection.disconnect();
            }
        }
    }

    /** Finishes every activity and ends the process. */
    public void exitApp() {
        ActivityStack.getInstance().finishAllActivity();
        // The process dies right after the finish() calls, so those activities' onDestroy may not
        // run.
        Process.killProcess(Process.myPid());
    }

    /** Finishes every activity and forgets the camera, keeping the process. */
    public void resetApp() {
        ActivityStack.getInstance().finishAllActivity();
        // The next connection reads the device values into CameraConfig again.
        isFirstConnect = true;
        S_DEV_VERSION = "";
    }

    /** mm:ss under an hour, HH:mm:ss from an hour. */
    public String secToTime(int time) {
        // Example: 3725 s is 1 h 2 min 5 s, giving 01:02:05; 125 s gives 02:05.
        int hour = time / 3600;
        int minute = time % 3600 / 60;
        int second = time % 60;
        if (hour > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }

    /** Little-endian int from the first four bytes. */
    public int byte2int(byte[] res) {
        // Masking each byte with 0xff stops sign extension. Bytes 01 00 00 00 give 1, and FF FF FF
        // FF give -1. Needs at least four bytes.
        return (res[0] & 0xff) | ((res[1] & 0xff) << 8) | ((res[2] & 0xff) << 16) | ((res[3] & 0xff) << 24);
    }

    /** Keeps the config and hands it to the engine once the engine is up. */
    public void setAdasConfig(AdasConfig adasConfig) {
        mAdasConfig = adasConfig;
        AdasModel adasModel = AdasModel.getInstance();
        // Before the engine interface exists, the config is only kept here for getAdasConfig(). A
        // null config replaces the kept copy but leaves the engine's as it was.
        if (adasConfig != null && adasModel.getAdasInterface() != null) {
            adasModel.setAdasConfig(adasConfig);
        }
    }

    public AdasConfig getAdasConfig() {
        return mAdasConfig;
    }
}
