/*
 * Keeps one process-wide mscCamera behind a lazily built singleton. It first finds a storage path
 * on attached USB media for which the camera's initFd succeeds, then forwards settings, live
 * streaming, playback, file reading, recording and photo commands to the camera. initMscCamera
 * runs from the constructor and can be called again; it sets mConnected, and most commands check
 * that flag, answering false, -1, null or an empty string while it is clear. Each successful
 * connect, and destroy, sends a broadcast with an isConnected extra, and destroy drops the
 * singleton so the next getInstance builds and probes afresh. Static Action* methods pass device
 * status on to a single registered listener, and snapshot saving reports its outcome through a
 * second broadcast carrying an error code.
 */
package com.solteria.carkit.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.dorvodex.usbcamera.mscCamera;
import com.solteria.carkit.Listener.DevConnectListener;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.utils.SynUsbUtils;
import com.solteria.carkit.utils.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UsbDeviceMgr {
    private static final String TAG = "UsbDeviceMgr";
    private static final boolean DEBUG = false;

    /**
     * Static so that the context and the connect listener outlive destroy, which clears only
     * ourInstance; a rebuilt instance keeps using the same context and listener.
     */
    private static  UsbDeviceMgr ourInstance;
    private static  Context mContext;
    private static DevConnectListener mDevConnectListener;



    public static final String DEFAULT_USBFS = "/dev/bus/usb";


    /**
     * -1 means not yet read. getResolution and GetDevResolution fill it from the camera once while
     * connected and keep it afterwards. The stream methods map 0 to 1920x1080 at 25 fps and every
     * other value to 1280x720 at 30 fps.
     */
    private int resolution = -1;

    /**
     * Cached device version, fetched again on each call while it is still null or empty.
     */
    private String devVersion = null;

    /**
     * Set only after synchronousTime succeeds and never cleared in this class, even by destroy.
     */
    private boolean mIsSetDevTime = false;


    /**
     * File-type codes handed to the camera; getSnapFilename passes TYPE_PIC when it opens the
     * snapshot file.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_NORMAL_AFTER = 2;
    public static final int TYPE_PIC = 3;
    public static final int TYPE_LAUNCH = 4;

    /**
     * Public and static so the static Action* relays can reach it without an instance; each
     * setUsbCameraActionListener call replaces the previous listener.
     */
    public static UsbCameraActionListener mListener;
    private mscCamera mUsbCamera;
    private boolean mConnected = false;
    /**
     * Changed only by swtich2NormalMode and switch2PlaybackMode; startPlayback switches the camera
     * mode without touching this flag.
     */
    private boolean mPlaybackMode = false;
    /**
     * Volatile because the timer thread started by remoteTakeShortVideo clears it, while other
     * threads read it through isRecordingShortVideo without a lock.
     */
    private volatile boolean mIsRecordingShortVideo = false;

    /**
     * Used only to throttle logging: synFileNO counts skipped roots and initNO counts failed
     * probes. Both only grow and are never reset.
     */
    private int synFileNO = 0;
    private int initNO = 0;
    /**
     * Null until a connect succeeds. After that it is empty when the first pass connected, or
     * otherwise the storage root whose probe worked.
     */
    private String mUsbPath;

    /**
     * Only the first call, or the first call after destroy has cleared ourInstance, stores the
     * given context. Later calls return the existing instance and ignore their argument.
     */
    public static UsbDeviceMgr initInstance(Context context) {
        if (ourInstance == null) {
            mContext = context;
            ourInstance = new UsbDeviceMgr(context);
        }
        return ourInstance;
    }

    /**
     * When no context was ever stored, the application instance is used instead, so this also
     * works before initInstance.
     */
    public static UsbDeviceMgr getInstance() {
        if (ourInstance == null) {
            if (mContext == null) mContext = SynApplication.getInstance();
            ourInstance = new UsbDeviceMgr(mContext);
        }
        return ourInstance;
    }

    /**
     * The listener is kept in a static field. In this class, only destroy calls it, through
     * onDisconnect.
     */
    public void setDeviceConnectListener(DevConnectListener connectListener) {
        mDevConnectListener = connectListener;
    }

    /**
     * Probes at once, so building the singleton already tries to connect. If the probe fails,
     * mConnected stays false and a later initMscCamera call can retry.
     */
    private UsbDeviceMgr(Context context) {
        Log.e(TAG, "bearlog UsbDeviceMgr contruct...new UsbDeviceMgr");
        mUsbCamera = mscCamera.getInstance();
        initMscCamera();
    }





    public boolean isConnected() {
        return mConnected;
    }

    public boolean isSetDevTime() {
        return mIsSetDevTime;
    }

    public boolean isPlaybackMode() {
        return mPlaybackMode;
    }

    public boolean isRecordingShortVideo() {
        return mIsRecordingShortVideo;
    }

    /**
     * Tries three kinds of location in order and stops at the first path for which initFd
     * succeeds: the gsj.log file under the com.dorvodex.carkit folder, then the com.solteria.carkit
     * files folder, then debug.log variants. Returns false at once if another user holds the USB
     * key, and true without probing if already connected.
     */
    public synchronized boolean initMscCamera() {
        // Checked first, so while another user holds the key, no other app is killed and no path
        // is probed.
        if(SynApplication.getIshOtherUseUsbKey()){
            return false;
        }

        // Runs on every call that gets past the key check, even when the camera is already
        // connected.
        utils.killOtherApp(mContext);

        // Once connected, repeated calls return here without probing again or sending another
        // broadcast.
        if (mConnected) {
            Log.e(TAG, "bearlog msc is alraedy Inited");
            return true;
        }

        ArrayList<String> usbPathsList = SynUsbUtils.getUsbPathsList();
        boolean result = false;

        for (String path : usbPathsList) {
            // Only this pass hands initFd a file path rather than a folder, and only this pass
            // records an empty mUsbPath on success.
            String usbPath = path + "/Android/data/com.dorvodex.carkit/files/gsj.log";
            result = mscCamera.getInstance().initFd(0, 0, 0, usbPath);
            if (result){
                mConnected = true;
                mUsbPath = "";
                // Each success path sets the flag, records the path and broadcasts
                // isConnected=true before returning.
                sendToAdasBroadcast(mContext, mConnected);
                Log.e(TAG, "bearlog mscInit usbPath = " + usbPath);
                return true;
            }
        }


        for (String path : usbPathsList) {
            String usbPathTemp = path + "/Android/data/com.solteria.carkit/files";

            result = mscCamera.getInstance().initFd(0, 0, 0, usbPathTemp);
            if (result) {
                mConnected = true;
                mUsbPath = path;
                sendToAdasBroadcast(mContext, mConnected);
                Log.e(TAG, "bearlog mscInit usbPath0 = " + usbPathTemp);
                return true;
            }
        }


        // This pass is skipped for a root unless debug.log already exists in its
        // com.dorvodex.carkit files folder.
        for (String path : usbPathsList) {

            String usbPath = path + "/Android/data/com.dorvodex.carkit/files";
            File file = new File(usbPath + "/debug.log");
            if (!file.exists()) {
                // Counts once per skipped root per call. For example, with two roots and neither
                // holding debug.log, the counter rises by 2 per call, so the line is logged every
                // 300 calls.
                synFileNO ++;
                if( synFileNO % 600 == 0){
                      Log.d(TAG, "bearlog fileSynDebug() !exists--->>>continue");
                }
                continue;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the app's own external files folders are tried first; the fallback
                // below still uses the com.dorvodex.carkit folder.
                File[] dirs = mContext.getExternalFilesDirs(null);
                // getExternalFilesDirs can return null entries for volumes that are not available,
                // hence the null and exists checks.
                for (File dir : dirs) {
                    if (dir != null && dir.exists()) {
                        String appPath = dir.getPath();
                        File ff = new File(appPath + "/debug.log");
                        if (!ff.exists()) {
                            // A missing marker file is created and filled with 4096 zero bytes.
                            // Any error is swallowed, and the probe below still runs.
                            try {
                                ff.createNewFile();
                                try (FileOutputStream fos = new FileOutputStream(ff)) {
                                    byte[] bb = new byte[4096];
                                    fos.write(bb, 0, bb.length);
                                    fos.flush();
                                }
                            } catch (Exception e) {
                            }
                        }
                        // On success, mUsbPath records the storage root from the outer loop, not
                        // the app folder that was actually probed.
                        result = mscCamera.getInstance().initFd(0, 0, 0, appPath);
                        if (result) {
                            mConnected = true;
                            mUsbPath = path;
                            sendToAdasBroadcast(mContext, mConnected);
                            Log.e(TAG, "bearlog mscInit usbPath1 = " + appPath);
                            return true;
                        }
                    }
                }
            }

            // Same create-and-fill step as above, but for debug.log in the root's own folder,
            // which is then probed directly.
            File ff = new File(usbPath + "/debug.log");

            if (!ff.exists()) {
                try {
                    ff.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(ff)) {
                        byte[] bb = new byte[4096];
                        fos.write(bb, 0, bb.length);
                        fos.flush();
                    }
                } catch (Exception e) {
                }
            }
            result = mscCamera.getInstance().initFd(0, 0, 0, usbPath);
            if (result) {
                mConnected = true;
                mUsbPath = path;
                sendToAdasBroadcast(mContext, mConnected);
                Log.e(TAG, "bearlog mscInit usbPath2 = " + usbPath);
                return true;
            }
        }



        // Every success returns early, so result is always false here. The failure is logged once
        // per 50 failed calls.
        initNO++;
        if( initNO % 50 == 0){
            Log.w(TAG, "bearlog mscInit result = " + result);
        }
        return result;
    }

    public String getUsbPath() {
        return mUsbPath;
    }


    /**
     * Does nothing when not connected, so an instance that never connected stays the singleton.
     * Otherwise it releases the camera, broadcasts the disconnect, tells the listener and clears
     * ourInstance. The next getInstance then builds and probes a new instance, while callers
     * holding the old reference keep a disconnected object.
     */
    public synchronized void destroy() {
        if (mConnected) {
            Log.e(TAG, "bearlog onDestroy:");
            mConnected = false;
            mUsbCamera.release();
            sendToAdasBroadcast(mContext, mConnected);
            if( mDevConnectListener != null){
                mDevConnectListener.onDisconnect();
            }
            ourInstance = null;
        }
    }

    /**
     * Reads the device only while the cache is still -1. When disconnected, it returns the cached
     * value, which is -1 if it was never read.
     */
    public synchronized int getResolution() {
        if (mConnected && resolution == -1) {
            resolution = mUsbCamera.getResolution();
        }
        return resolution;
    }

    public synchronized String getDevVersion() {
        if (mConnected) {
            // An empty answer is cached too, but it is treated like null and fetched again on the
            // next connected call.
            if (devVersion == null || devVersion.equals("")) {
                devVersion = mUsbCamera.getDevVersion();
                Log.e(TAG, "bearlog ------ ------ DevVersion " + " <<<<< " + devVersion + " >>>>>>>>");
            }
        }
        return devVersion;
    }

    /**
     * The setters from here on share one pattern: the call is forwarded only while connected, and
     * the camera's own boolean is returned; otherwise they return false.
     */
    public synchronized boolean setRecordResolution(int resolution) {
        if (mConnected) {
            return mUsbCamera.setRes(resolution);
        }
        return false;
    }

    public synchronized boolean setRecordDurtion(int durtion) {
        if (mConnected) {
            return mUsbCamera.setRecordLength(durtion);
        }
        return false;
    }

    public synchronized boolean setGsensorStatus(int status) {
        if (mConnected) {
            return mUsbCamera.setGsensorStatus(status);
        }
        return false;
    }

    public synchronized boolean setImageMirros(int status) {
        if (mConnected) {
            return mUsbCamera.setImageMirros(status);
        }
        return false;
    }

    public synchronized boolean setImageReversal(int status) {
        if (mConnected) {
            return mUsbCamera.setImageReversal(status);
        }
        return false;
    }

    public synchronized boolean setTvOut(int status) {
        if (mConnected) {
            return mUsbCamera.setTvOut(status);
        }
        return false;
    }

    /**
     * The status getters return -1 when disconnected; callers must tell that apart from real
     * device values.
     */
    public synchronized int getGsensorValueStatus() {
        if (mConnected) {
            return mUsbCamera.getGsensorValueStatus();
        }
        return -1;
    }

    public synchronized int getImageMirrorStatus() {
        if (mConnected) {
            return mUsbCamera.getImageMirrorStatus();
        }
        return -1;
    }

    public synchronized int getImageReversalStatus() {
        if (mConnected) {
            return mUsbCamera.getImageReversalStatus();
        }
        return -1;
    }

    /**
     * Unlike the other getters, this one reports 0 rather than -1 when disconnected.
     */
    public synchronized int getRemainingPlayTime() {
        if (mConnected) {
            return mUsbCamera.getLeftPlayTime();
        }
        return 0;

    }

    public synchronized int getTvOutStatus() {
        if (mConnected) {
            return mUsbCamera.getTvOutStatus();
        }
        return -1;
    }



    public synchronized boolean setFreq(int freq) {
        if (mConnected) {
            return mUsbCamera.setFreq(freq);
        }
        return false;
    }

    /**
     * The flag is cleared before changeMode, so it reads false even if the camera refuses the
     * switch.
     */
    public synchronized boolean swtich2NormalMode() {
        if (mConnected) {
            mPlaybackMode = false;
            return mUsbCamera.changeMode(mscCamera.MODE_NORMAL);
        }
        return false;
    }

    /**
     * The flag is set, and the live stream stopped with its callbacks cleared, before the mode
     * change. The nested stopStream call takes the same monitor again, which Java's reentrant
     * locking allows.
     */
    public synchronized boolean switch2PlaybackMode() {
        if (mConnected) {
            mPlaybackMode = true;
            stopStream();
            return mUsbCamera.changeMode(mscCamera.MODE_PLAYBACK);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when disconnected.
     */
    public synchronized String getFileName(int FileType, int index) {
        String fileName = "";
        if (mConnected) {
            fileName = mUsbCamera.getFileName(FileType, index);
        }
        return fileName;
    }



    /**
     * Forwards to the camera without checking mConnected, unlike the surrounding getters.
     */
    public synchronized int getFileNum(int FileType) {
        return mUsbCamera.getFileNum(FileType);
    }

    /**
     * Returns null when disconnected; otherwise it passes on whatever the camera gives back.
     */
    public synchronized byte[] GetFileInfo(String filename, int type) {
        if (mConnected)
            return mUsbCamera.GetFileInfo(filename, type);
        return null;
    }



    /**
     * Reads the resolution first, going to the device if it is not cached, and sets no callback.
     * Example: 0 starts 1920x1080 at 25 fps; 1 starts 1280x720 at 30 fps; any other value,
     * including -1 from a device that would not answer, is logged and also gets 1280x720 at 30
     * fps. It returns true whenever connected.
     */
    public synchronized boolean startMainStreamOnly() {
        Log.v(TAG, "bearlog startMainStreamOnly, mConnected:" + mConnected);
        if (mConnected) {
            int width = 0;
            int height = 0;
            int fps = 0;
            resolution = getResolution();
            if (resolution == 0) {
                width = 1920;
                height = 1080;
                fps = 25;
                mUsbCamera.startStream(width, height, fps);
            } else if (resolution == 1) {
                width = 1280;
                height = 720;
                fps = 30;
                mUsbCamera.startStream(width, height, fps);
            } else {
                Log.e(TAG,"bearlog startMainStreamOnly, resolution : " + resolution);
                width = 1280;
                height = 720;
                fps = 30;
                mUsbCamera.startStream(width, height, fps);
            }
            return true;
        }
        return false;
    }

    /**
     * Frame size and rate come from the cached resolution field without asking the device, so a -1
     * cache gives 1280x720 at 30 fps. The data callback is installed before the stream starts, and
     * a null error callback leaves any earlier one in place.
     */
    public synchronized boolean startStream(mscCamera.DataCallback dataCallback, mscCamera.DataErrorCallback dataErrorCallback,int w,int h,int fps) {
        Log.w(TAG, "bearlog startStream, mConnected:" + mConnected);
        boolean result = false;
        if (mConnected) {
            result = true;
            int width = 1280;
            int height = 720;
            int fps2 = 30;
            if (resolution == 0) {
                width = 1920;
                height = 1080;
                fps2 = 25;
            }
            mUsbCamera.setCallback(dataCallback);
            if( dataErrorCallback != null)
                mUsbCamera.setErrorCallback(dataErrorCallback);
            mUsbCamera.startStream(width, height, fps2);
        }
        return result;
    }

    public void setDevUpgrade(mscCamera.DevUpgradeCallback devUpgradeCallback) {
        mUsbCamera.setDevUpgradeCallback(devUpgradeCallback);
    }


    /**
     * Returns true whenever connected, whatever the camera did. Both callbacks are cleared after
     * the stream is stopped.
     */
    public synchronized boolean stopStream() {
        boolean result = false;
        if (mConnected) {
            Log.w(TAG, "bearlog stopStream, mConnected:" + mConnected);
            result = true;
            mUsbCamera.stopSpecStream(0x04);
            mUsbCamera.setCallback(null);
            mUsbCamera.setErrorCallback(null);

        }
        return result;
    }

    public synchronized boolean startRecord() {
        if (mConnected) {
            return mUsbCamera.startRecord();
        }
        return false;
    }

    public synchronized boolean stopRecord() {
        if (mConnected) {
            return mUsbCamera.stopRecord();
        }
        return false;
    }

    public synchronized boolean muteMic(int mute) {
        if (mConnected) {
            return mUsbCamera.audioCtrl(mute);
        }
        return false;
    }

    public synchronized boolean takePhoto() {
        if (mConnected) {
            return mUsbCamera.snapshot();
        }
        return false;
    }

    /**
     * Only hands the playback size and rate to the camera; true just means connected.
     */
    public synchronized boolean initPlayback(int width, int height, int fps) {
        boolean result = false;
        if (mConnected) {
            result = true;
            mUsbCamera.setWidHeighFps(width, height, fps);
        }
        return result;
    }

    /**
     * Installs the callbacks before starting the file, so the result here is playFile's own
     * answer.
     */
    public synchronized boolean setPlaybackFile(String path, int fileType, mscCamera.DataCallback dataCallback, mscCamera.DataErrorCallback dataErrorCallback) {
        boolean result = false;
        if (mConnected) {
            mUsbCamera.setCallback(dataCallback);
            if( dataErrorCallback != null)
                mUsbCamera.setErrorCallback(dataErrorCallback);
            result = mUsbCamera.playFile(path, fileType);
        }
        return result;
    }

    /**
     * The order differs from startStream: the mode is changed and the stream started before the
     * callbacks are set, and mPlaybackMode is left unchanged.
     */
    public synchronized boolean startPlayback(int width, int height, int fps, mscCamera.DataCallback dataCallback, mscCamera.DataErrorCallback dataErrorCallback) {
        boolean result = false;
        if (mConnected) {
            result = true;
            mUsbCamera.changeMode(mscCamera.MODE_PLAYBACK);
            mUsbCamera.startStream(width, height, fps);
            mUsbCamera.setCallback(dataCallback);
            if( dataErrorCallback != null)
                mUsbCamera.setErrorCallback(dataErrorCallback);
        }
        return result;
    }

    /**
     * Pause and resume report true whenever connected; the camera's own outcome is not returned.
     */
    public synchronized boolean pausePlayback() {
        boolean result = false;
        if (mConnected) {
            result = true;
            mUsbCamera.pausePlayFile();
        }
        return result;
    }

    public synchronized boolean resumePlayback() {
        boolean result = false;
        if (mConnected) {
            result = true;
            mUsbCamera.resumePlayFile();
        }
        return result;
    }

    /**
     * The camera's result is discarded, so true only means connected. getSnapFilename calls the
     * camera directly when it needs the real answer.
     */
    public synchronized boolean OpenReadFile(String path, int type) {
        boolean result = false;
        if (mConnected) {
            result = true;
            mUsbCamera.OpenReadFile(path, type);
        }
        return result;
    }

    /**
     * -1 when disconnected, otherwise the length the camera reports for the opened file.
     */
    public synchronized int OpenReadFileLength(String path, int type) {
        int length = -1;
        if (mConnected) {
            length = mUsbCamera.OpenReadFileLength(path, type);
        }
        return length;
    }

    /**
     * Returns null when disconnected; getSnapFilename treats null as a read failure.
     */
    public synchronized byte[] ReadFileData(int length) {
        byte[] data = null;
        if (mConnected) {
            data = mUsbCamera.ReadFileData(length);
        }
        return data;
    }

    public synchronized void CloseReadFile() {
        if (mConnected) {
            mUsbCamera.CloseReadFile();
        }
    }

    public synchronized boolean GetSnapShotStatus() {
        if (mConnected) {
            return mUsbCamera.GetSnapShotStatus();
        }
        return false;
    }

    public synchronized boolean getSDNeedFormat() {
        if (mConnected) {
            return mUsbCamera.getSDNeedFormat();
        }
        return false;
    }

    public synchronized boolean setTargetY(int target) {
        if (mConnected) {
            return mUsbCamera.setTargetY(target);
        }
        return false;
    }

    public synchronized int getTargetY() {
        if (mConnected) {
            return mUsbCamera.getTargetY();
        }
        return -1;
    }

    public synchronized void setLockManual() {
        if (mConnected) {
            mUsbCamera.setLockManual();
        }
    }

    /**
     * Stops the file and then clears both callbacks; returns true whenever connected.
     */
    public synchronized boolean stopPlayback() {
        boolean result = false;
        if (mConnected) {
            result = true;
            mUsbCamera.stopPlayFile();
            mUsbCamera.setCallback(null);
            mUsbCamera.setErrorCallback(null);

        }
        return result;
    }

    public synchronized boolean synchronousTime() {
        // The pattern yields 14 digits sliced at fixed positions: characters 0-3 are the year, 4-5
        // the one-based month, 6-7 the day, 8-9 the 24-hour hour, 10-11 the minute and 12-13 the
        // second.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        String szTime = timeFormat.format(date);
        boolean result = SynCameraTime(Integer.parseInt(szTime.substring(0, 4)), Integer.parseInt(szTime.substring(4, 6)),
                Integer.parseInt(szTime.substring(6, 8)), Integer.parseInt(szTime.substring(8, 10)),
                Integer.parseInt(szTime.substring(10, 12)), Integer.parseInt(szTime.substring(12, 14)));
        // SynCameraTime returns false when disconnected, so the flag is set only after a connected
        // device accepted the time.
        if (result) {
            mIsSetDevTime = true;
        }
        Log.e(TAG, "bearlog synchronousTime result -> " + result);
        return result;
    }

    /**
     * Returns true once the format command is issued; the camera's outcome is not checked.
     */
    public synchronized boolean FormatCard() {
        if (mConnected) {
            mUsbCamera.formatCard();
            return true;
        }
        return false;
    }

    public synchronized boolean SynCameraTime(int year, int month, int day, int hour, int minute, int second) {
        if (mConnected) {
            return mUsbCamera.setTime(year, month, day, hour, minute, second);
        }
        return false;
    }

    public synchronized boolean GetVideoStatus() {
        if (mConnected) {
            return mUsbCamera.getVideoStatus();
        }
        return false;
    }

    public synchronized boolean GetAudioStatus() {
        if (mConnected) {
            return mUsbCamera.getAudioStatus();
        }
        return false;
    }

    public synchronized boolean GetTFCardStatus() {
        if (mConnected) {
            return mUsbCamera.getTFCardStatus();
        }
        return false;
    }

    public synchronized boolean GetGsensorStatus() {
        if (mConnected) {
            return mUsbCamera.getGsensorStatus();
        }
        return false;
    }

    /**
     * Same caching as getResolution: the device is read only while the cache holds -1.
     */
    public synchronized int GetDevResolution() {
        if (mConnected) {
            if (resolution == -1) {
                resolution = mUsbCamera.getResolution();

            }
        }
        return resolution;
    }

    public synchronized int GetRecordLength() {
        if (mConnected) {
            return mUsbCamera.getRecordLength();
        }
        return -1;
    }

    public synchronized int GetFrequence() {
        if (mConnected) {
            return mUsbCamera.getFrequence();
        }
        return -1;
    }

    public synchronized boolean setSeekPlayTime(int time) {
        if (mConnected) {
            return mUsbCamera.setSeekPlayingTime(time);
        }
        return false;
    }

    public synchronized int CheckForMatTFCardStatus() {
        if (mConnected) {
            return mUsbCamera.CheckForMatTFCardStatus();
        }
        return -1;
    }


    private boolean isGetStatus;

    public void setisGetStatus(boolean isGetStatus) {
        this.isGetStatus = isGetStatus;
    }

    /**
     * An interrupt ends the wait early after printing the stack trace, and the caller carries on.
     */
    private void sleepThread(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setUsbCameraActionListener(UsbCameraActionListener listener) {
        mListener = listener;
    }

    public interface UsbCameraActionListener {
        void onTFCardStatus(boolean tFCardStatus);

        void onGsensorStatus(boolean gsensorStatus);

        void onBootRun(boolean bootRun);

        void onRecordStatus(boolean recordStatus);

        void onSnapShotStatus(boolean snapShotStatus);

        void onAudioStatus(boolean audioStatus);
    }

    /**
     * The static relays are no-ops while no listener is registered. Each one forwards a single
     * boolean to the listener method with the matching name.
     */
    public static void ActionTFCardStatus(boolean tFCardStatus) {
        if (mListener != null) {
            mListener.onTFCardStatus(tFCardStatus);
        }
    }

    public static void ActionGsensorStatus(boolean gisnsorStatus) {
        if (mListener != null) {
            mListener.onGsensorStatus(gisnsorStatus);
        }
    }

    public static void ActionBootRun(boolean bootRun) {
        if (mListener != null) {
            mListener.onBootRun(bootRun);
        }
    }

    public static void ActionRecordStatus(boolean recordStatus) {
        if (mListener != null) {
            mListener.onRecordStatus(recordStatus);
        }
    }

    /**
     * Despite its name, this relay forwards to onAudioStatus like the other Action* methods.
     */
    public static void AudioStatus(boolean audioStatus) {
        if (mListener != null) {
            mListener.onAudioStatus(audioStatus);
        }
    }

    public static void ActionSnapShotStatus(boolean snapShotStatus) {
        if (mListener != null) {
            mListener.onSnapShotStatus(snapShotStatus);
        }
    }

    /**
     * Returns right after starting, false when the camera refuses to start; a background thread
     * stops the recording after timeLength seconds. The method is not synchronized, and the flag
     * is also cleared from that thread.
     */
    public boolean remoteTakeShortVideo(String path, final int timeLength) {
        boolean result = false;
        // A return of 0 from nwdRecordVideoStart counts as started; the size and rate are fixed at
        // 1280x720 and 30 fps.
        if (mConnected && mscCamera.getInstance().nwdRecordVideoStart(path, 1280, 720, 30, timeLength) == 0) {
            result = true;
            mIsRecordingShortVideo = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // timeLength * 1000 is computed as an int before it is widened to long, so 10
                    // seconds becomes 10000 ms, and values above 2147483 overflow.
                    sleepThread(timeLength * 1000);
                    mscCamera.getInstance().nwdRecordVideoStop();
                    mIsRecordingShortVideo = false;
                }
            }).start();
        }
        return result;
    }

    /**
     * Returns an empty string when disconnected, otherwise whatever nwdTakePhoto returns.
     */
    public synchronized String remoteTakePhoto() {
        if (mConnected) {
            return mscCamera.getInstance().nwdTakePhoto();
        }
        return "";
    }

    /**
     * This method and the pass-through commands below it reach the camera without checking
     * mConnected.
     */
    public synchronized boolean changeCameraStream(int streamType) {
        return mUsbCamera.changeCameraStream(streamType);
    }

    public synchronized String getKeyValue() {
        return mUsbCamera.getKeyValue();
    }

    public synchronized String getAdasUUID() {
        return mUsbCamera.getAdasUUID();
    }

    public synchronized void devPgrade(String path){
        mUsbCamera.devPgrade(path);
    }

    /**
     * Not synchronized, so it can run at the same time as the locked commands.
     */
    public int setMjpegPreviewDisplay(Surface surface, int fps, int widthHeight){
        return mUsbCamera.setMjpegPreviewDisplay(surface, fps, widthHeight);
    }

    public synchronized void stopSpecStream(int streamType) {
        if (isConnected()) {
            mUsbCamera.stopSpecStream(streamType);
        }
    }

    public synchronized boolean getTFCardStatusForce(){
        return mUsbCamera.getTFCardStatusForce();
    }

    public synchronized void setDevCMD(int cmd){
        mUsbCamera.setDevCMD(cmd);
    }

    public synchronized void setDevIntCMD(int cmd, int value){
        mUsbCamera.setDevIntCMD(cmd, value);
    }

    public synchronized int getDevIntCMD(int cmd){
        return mUsbCamera.getDevIntCMD(cmd);
    }


    /**
     * Sends an implicit broadcast holding only the connection state; it is used on each connect
     * and in destroy.
     */
    public void sendToAdasBroadcast(Context context,boolean isConnected){
        Intent intent = new Intent("com.dorvodex.usbcamera.initcamera");
        intent.putExtra("isConnected",isConnected);
        context.sendBroadcast(intent);
    }


    /**
     * Copies the camera's latest snapshot to pictruePath/filename in four steps: open, read the
     * whole file, save it, then close. It reports each outcome through sendSnapResultBroadcast.
     * The method itself is not synchronized, but the ReadFileData and CloseReadFile wrappers it
     * uses are.
     */
    public void getSnapFilename(String pictruePath, String filename) {
        if (!mConnected) {
            Log.e(TAG, "bearlog camera is not connected !!!");
            sendSnapResultBroadcast(mContext, false, -1, null);
            return;
        }
        if (pictruePath == null || filename == null) {
            Log.e(TAG, "bearlog snap picture filepath is null !!!");
            sendSnapResultBroadcast(mContext, false, -2, null);
            return;
        }

        String snapFileName = mUsbCamera.getSnapFileName();
        if (snapFileName != null) {
            // Calls the camera directly rather than the OpenReadFile wrapper, because the wrapper
            // returns only the connection state.
            boolean bopen = mUsbCamera.OpenReadFile(snapFileName, TYPE_PIC);

            if (!bopen) {
                Log.e(TAG, "bearlog OpenReadFile failed !!!");
                sendSnapResultBroadcast(mContext, false, -3, null);
                // The read file is closed even after a failed open.
                CloseReadFile();
                return;
            }
            // Length 0 is passed straight to ReadFileData. Every failure below closes the read
            // file too.
            byte[] bytes = ReadFileData(0);
            if (bytes == null) {
                sendSnapResultBroadcast(mContext, false, -6, null);
                Log.e(TAG, "bearlog ReadFileData failed !!!");
                CloseReadFile();
                return;
            }
            try {
                // A "/" is always appended, so a pictruePath already ending in a slash gives a
                // doubled separator.
                utils.saveFile(pictruePath + "/", filename, bytes);
            } catch (Exception e) {
                sendSnapResultBroadcast(mContext, false, -4, null);
                Log.e(TAG, "bearlog saveFile failed !!!");
                e.printStackTrace();
                CloseReadFile();
                return;
            }
            Log.e(TAG, "bearlog startJPG Stream  !!!!! bytes.length = " + bytes.length);
            // Closed before the success broadcast, which carries the full saved path.
            CloseReadFile();
            sendSnapResultBroadcast(mContext, true, 0, pictruePath + "/" + filename);

        } else {
            // A null snapshot name skips opening entirely, so there is nothing to close here.
            sendSnapResultBroadcast(mContext, false, -5, null);
        }
    }

    /**
     * 发送拍照结果广播
     * @param result 拍照结果, true:成功，false:失败
     * @param errorid 拍照出错原因
     *                -1:Camera未连接
     *                -2:保存照片路径或文件名为空
     *                -3:OpenReadFile()失败
     *                -4:保存图片文件失败
     *                -5:照片文件名为空
     *                -6:ReadFileData()失败
     * @param filename 照片文件名(完整路径及文件名)
     */
    public void sendSnapResultBroadcast(Context context,boolean result, int errorid, String filename) {
        Log.e(TAG, "bearlog sendSnapResultBroadcast result: " + result + "   errorID:" + errorid);
        // The filename extra is null for every failure and holds the saved path only on success.
        Intent intent = new Intent("com.tzy.snappicture.result");
        intent.putExtra("result", result);
        intent.putExtra("errorid", errorid);
        intent.putExtra("filename", filename);
        context.sendBroadcast(intent);
    }
}
