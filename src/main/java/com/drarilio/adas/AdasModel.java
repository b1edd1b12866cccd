/*
 * Runs lane-departure, forward-collision and stop-and-go detection on camera frames, and turns the
 * results into sounds, broadcasts and listener callbacks. A lazily created singleton owns an Adas
 * engine, whose prepare callback creates the AdasInterfaceImp. init() loads sounds and installs
 * the engine. processData() is then fed frames: it first finishes verification-gated
 * initialization, then runs detection with runs more than 85 ms apart. Per-alert flags make each
 * sound and broadcast fire once per event. Audio focus is taken per sound and given back 1.2 s
 * after the last one.
 */
package com.drarilio.adas;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.drarilio.adas.bean.AdasInterfaceImp;
import com.drarilio.adas.bean.DrawInfo;
import com.drarilio.data.AdasConfig;
import com.drarilio.data.FcwInfo;
import com.drarilio.data.LdwInfo;
import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.utils.AudioMgr;
import com.solteria.carkit.utils.utils;

import java.util.HashMap;

public class AdasModel implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = AdasModel.class.getSimpleName();

    /**
     * Created on first getInstance() call with the application context; the constructor is public,
     * so other instances are still possible.
     */
    private static AdasModel mAdasModel;

    private AudioMgr mAudioMgr;

    private Adas mAdas;

    private boolean DEBUG = false;

    /**
     * Wall-clock time of the last detection run, used to keep runs more than 85 ms apart.
     */
    private long mLastTime = 0;

    private FcwInfo mFcwResults;
    private LdwInfo mLdwResults;
    /**
     * Set to 1 while an event is active. For lanes this blocks repeat beeps until the state leaves
     * left or right; the collision value is only written here.
     */
    private int mLdwBeep = 0;
    private int mFcwBeep = 0;

    /**
     * Counts detection runs since the last lane or collision alert, pacing repeat alerts; both
     * grow on every run, not only during events.
     */
    private long mLdwCnt = 0;
    private long mFcwCnt = 0;

    //1:开启前车起步  0：关闭前车起步
    private int mStgBeep = 0;

    private AdasInterfaceImp mAdasInterfaceImp;

    /**
     * Static, so it is shared by every instance: init() resets it to 0, processData() sets it from
     * the interface's init result, and release() sets it to -1.
     */
    public static int mIsAdasInit = 0;
    private AdasConfig mAdasconfig;
    private IAdasSoundListener mAdasSoundListener;
    private IAdasFileBackListener mAdasFileBackupListener;
    private IAdasResultListener mAdasResultListener;


    /**
     * Compared with km/h limits divided by 3.6, so it is in metres per second; 30 km/h becomes
     * about 8.33. Stays -1 until the first detection run.
     */
    private float mAdasSpeed = -1;
    /**
     * Each pair of flags makes the paired broadcasts fire once when a car appears or comes near,
     * and clears when no car is seen.
     */
    private boolean isHaveFrontCar = false;
    private boolean isNearFrontCar = false;

    private String mImei;
    private String mCipher;
    private Context mContext;
    private SoundPool mSoundPool;
    /**
     * Keys 0 to 4 hold loaded sound ids: 0 for collision, 1 for lane departure, and 2 to 4 for
     * stop-and-go in Chinese, Russian or any other language.
     */
    private HashMap<Integer, Integer> mSoundMap = new HashMap<>();
    /**
     * One instance is reused, so the result listener gets the same object each run, overwritten by
     * the next run.
     */
    private DrawInfo mDrawInfo = new DrawInfo();
    /**
     * True whenever the config reports calibration as not credible, and false once it is.
     */
    private boolean mIsCalibration = true;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so delayed focus
     * release runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Set once the stored sensitivity and lane switch are applied; release() does not clear it, so
     * they are applied only once per instance.
     */
    private boolean isSetedAdas = false;
    public void setIAdasFilebackupListener(IAdasFileBackListener adasFileBackupListener) {
        mAdasFileBackupListener = adasFileBackupListener;
    }

    public void setIAdasResultListener(IAdasResultListener resultListener) {
        mAdasResultListener = resultListener;
    }

    public void setIAdasSoundListener(IAdasSoundListener listener) {
        mAdasSoundListener = listener;
    }

    public static synchronized AdasModel getInstance() {
        if (mAdasModel == null) {
            mAdasModel = new AdasModel(SynApplication.getInstance());
        }
        return mAdasModel;
    }

    /**
     * Builds the engine at once, but the detection interface only appears later, when the engine
     * reports a successful prepare.
     */
    public AdasModel(final Context context) {
        mAdas = new Adas(context);
        mAdas.setPrepareListener(mPrepareListener);
        mContext = context;

    }

    private final Adas.PrepareListener mPrepareListener = new Adas.PrepareListener() {
        @Override
        public void onPrepare(boolean success) {
            // On failure the interface stays null, so processData() returns early and the setters
            // below cannot be used.
            if (success) {
                mAdasInterfaceImp = new AdasInterfaceImp(mContext);
            }
        }
    };

    /**
     * Returns false on an empty IMEI before any sound or engine work, but the init state has
     * already been reset to 0.
     */
    public boolean init(String imei, String cipher) {
        mImei = imei;
        mCipher = cipher;
        mIsAdasInit = 0;
        if (TextUtils.isEmpty(imei)) {
            return false;
        }
        mAudioMgr = SynApplication.getAudioMgrInstance();

        // Releasing the old pool lets init() be called again without keeping two pools alive.
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        // Allows up to 10 streams at once on the music stream.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        mSoundMap.put(0, mSoundPool.load(mContext, R.raw.ring_two, 1));
        mSoundMap.put(1, mSoundPool.load(mContext, R.raw.ring_one, 1));
        mSoundMap.put(2, mSoundPool.load(mContext, R.raw.start_go_zh, 1));
        mSoundMap.put(3, mSoundPool.load(mContext, R.raw.start_go_ru, 1));
        mSoundMap.put(4, mSoundPool.load(mContext, R.raw.start_go_en, 1));

        if (mAdas == null) {// released: a new engine
            mAdas = new Adas(mContext);
            mAdas.setPrepareListener(mPrepareListener);
        }
        // The credentials must be set before install(), which starts the engine and later fires
        // the prepare listener.
        mAdas.setAdasInfo(mImei, mCipher);
        mAdas.install();
        SynApplication.initAdasCode = true;
        return true;
    }

    /**
     * Requires a successful prepare, because this and the next two methods dereference the
     * interface without a null check.
     */
    public void setVpoint(float x, float y) {
        mAdasInterfaceImp.setVpoint(x, y);
    }

    public void setAdasConfig(AdasConfig adconfig) {
        mAdasInterfaceImp.setAdasSetting(adconfig);
    }

    public AdasConfig getAdasConfig() {
        return mAdasInterfaceImp.getAdasConfig();
    }

    /**
     * Releases the engine and the sound pool, then gives audio focus back. Sets the init state to
     * -1, so processData() will not run detection again until init() is called.
     */
    public void release() {
        if (mAdasInterfaceImp != null) {
            mAdasInterfaceImp.release();
            mAdasInterfaceImp = null;
        }
        if (mAdas != null) {
            mAdas.release();
            mAdas = null;
        }
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        // Removing the pending delayed release first means focus is given back exactly once, here,
        // rather than again after teardown.
        mHandler.removeCallbacks(mAudioMgrRunnable);
        mAudioMgrRunnable.run();// now, while mAudioMgr is still set
        SynApplication.initAdasCode = false;
        mAudioMgr = null;
        mIsAdasInit = -1;
    }

    public void testPlaySounds() {
        if (mAudioMgr != null && mSoundPool != null) {
            if (mAudioMgr.requestFocus(this)) {
                mSoundPool.play(mSoundMap.get(2), 1, 1, 0, 0, 1);

            }
        }
    }

    /**
     * Call per camera frame. A frame only triggers detection when the interface exists,
     * initialization has succeeded and more than 85 ms have passed; other frames are dropped.
     */
    public void processData(byte[] yuv, int dw, int dh) {
        if (mAdasInterfaceImp == null) {
            return;
        }

        // Copies the stored FCW sensitivity and lane-warning switch (default 0) into the engine
        // config once, as soon as a config is available.
        if (!isSetedAdas) {
            mAdasconfig = mAdasInterfaceImp.getAdasConfig();
            if(mAdasconfig != null) {
                int sensitivity = SynApplication.sSharedPreferences.getInt("adas_fcw_sensitivity", 0);
                int isOpen = SynApplication.sSharedPreferences.getInt("adas_ldw_open", 0);
                mAdasconfig.setFcwSensitivity(sensitivity);
                mAdasconfig.setIsLdwEnable(isOpen);
                SynApplication.getInstance().setAdasConfig(mAdasconfig);
                isSetedAdas = true;
                Log.e(TAG, "bearlog mAdasconfig init sensitivity:" + sensitivity + "  isOpen:" + isOpen);
            }
        }


        //0：初始化未开始 ；1：初始化成功；-1：初始化失败。


        if (mAdasInterfaceImp.getVerifyResult() == 1 && mIsAdasInit == 0) {
            // The frame that triggers initialization is not analysed; if init returns -1, neither
            // branch runs again until init() resets the state.
            mIsAdasInit = mAdasInterfaceImp.init();
            mAdasInterfaceImp.setUserData("123", "13812341234", "123", "123");

            // The backup listener gets the engine info once, right after interface initialization.
            if (mAdasFileBackupListener != null) {
                mAdasFileBackupListener.backUp(mAdas.getAdasInfo());
            }
        } else if (System.currentTimeMillis() - mLastTime > 85 && mIsAdasInit == 1) {
            // Stamping before processing keeps the spacing measured from the start of each run.
            mLastTime = System.currentTimeMillis();
            mAdasInterfaceImp.process(yuv, dw, dh, 2);
            mLdwResults = mAdasInterfaceImp.getLdwResults();
            mFcwResults = mAdasInterfaceImp.getFcwResults();
            mAdasconfig = mAdasInterfaceImp.getAdasConfig();
            mAdasSpeed = mAdasInterfaceImp.getAdasSpeed();

            if (mAdasconfig != null) {
                // Calibration is marked done only while the config calls it credible, and falls
                // back to pending as soon as it is not.
                if (mAdasconfig.getIsCalibCredible() == 1) {
                    if (mIsCalibration) {
                        mIsCalibration = false;
                    }
                } else {
                    mIsCalibration = true;
                }

            }
            mLdwCnt++;
            mFcwCnt++;
            // 车道偏离：1 左偏，2 右偏
            if (mLdwResults != null && (mLdwResults.getState() == 1 || mLdwResults.getState() == 2)) {
                // Lane beeps need more than 20 runs since the last one and a fresh event. The beep
                // flag is set even below 30 km/h, so a slow departure stays silent until the car
                // returns to its lane.
                if (mLdwBeep == 0 && mLdwCnt > 20) {
                    mLdwCnt = 0;
                    mLdwBeep = 1;
                    if (mAdasSpeed > 30f / 3.6f) {//>30km/h
                        if (SynApplication.sSharedPreferences.getBoolean("voice_state", true)) {
                            if (mAudioMgr.requestFocus(this)) {
                                mSoundPool.play(mSoundMap.get(1), 1, 1, 0, 0, 1);
                                if (DEBUG)
                                    Log.e(TAG, "lucky_adasModel-------人声---车道偏离");
                                if (mAdasSoundListener != null) {
                                    mAdasSoundListener.sound(1);
                                }
                                abandonFocus();
                            }
                        }
                        // Left and right departures each send their own broadcast and set a flag,
                        // so the matching end broadcast follows once the state clears.
                        if (mLdwResults.getState() == 1) {
                            if (DEBUG) {
                                Log.e(TAG, "lucky_adasModel-------发给示例科技T3---车道偏离1");
                            }
                            isLeftStatus = true;
                            sendAdasResultBroadcast(3);
                        } else if (mLdwResults.getState() == 2) {
                            if (DEBUG) {
                                Log.e(TAG, "lucky_adasModel-------发给示例科技T3---车道偏离2");
                            }
                            isRightStatus = true;
                            sendAdasResultBroadcast(5);
                        }
                    }
                }
            } else {
                // Any state other than left or right, or no result at all, ends the lane event and
                // re-arms the beep.
                if (isLeftStatus) {
                    sendAdasResultBroadcast(4);
                    isLeftStatus = false;
                }
                if (isRightStatus) {
                    sendAdasResultBroadcast(6);
                    isRightStatus = false;
                }
                mLdwBeep = 0;
            }


            if (mFcwResults != null && mFcwResults.getCarNum() > 0) {
                if (!isHaveFrontCar) {
                    isHaveFrontCar = true;
                    sendAdasResultBroadcast(9);
                }
                // Only the first car in the array is checked against the 15.0 distance, and only
                // once until no car is seen.
                if (mFcwResults.getCar()[0].getDis() < 15.0f && !isNearFrontCar) {
                    isNearFrontCar = true;
                    sendAdasResultBroadcast(10);
                }
            } else {
                isHaveFrontCar = false;
                isNearFrontCar = false;
            }


            // 前车碰撞预警
            if (mFcwResults != null && mFcwResults.getState() == 3) {
                // The repeat gap grows with the square of the first car's time value. For example,
                // 0.5 gives 15, which is raised to 30 runs, 1 gives 60 runs and 2 gives 240 runs.
                float delay = 60 * mFcwResults.getCar()[0].getT() * mFcwResults.getCar()[0].getT();
                if (delay < 30) {
                    delay = 30;
                }
                // The counter resets even below 20 km/h, so the next warning waits a full gap
                // whatever the speed.
                if (mFcwCnt > delay) {
                    mFcwCnt = 0;
                   if (mAdasSpeed > 20f / 3.6f) {//>20km/h
                        if (SynApplication.sSharedPreferences.getBoolean("voice_state", true)) {
                            if (mAudioMgr.requestFocus(this)) {
                                mSoundPool.play(mSoundMap.get(0), 1, 1, 0, 0, 1);
                                if (DEBUG)
                                    Log.e(TAG, "lucky_adasModel-------人声---注意车距1");
                                if (mAdasSoundListener != null) {
                                    mAdasSoundListener.sound(2);
                                }
                                abandonFocus();
                            }
                        }
                       // The collision-start broadcast fires once per warning episode; states 0 to
                       // 2 send the end broadcast and clear the flag.
                       if (!isCarWarm) {
                           if (DEBUG)
                               Log.e(TAG, "lucky_adasModel-------发给示例科技T3---注意车距0");
                           sendAdasResultBroadcast(1);
                           isCarWarm = true;
                       }
                    }
                }
                mFcwBeep = 1;
            } else if ((mFcwResults != null && (mFcwResults.getState() == 0 || mFcwResults.getState() == 1 || mFcwResults.getState() == 2))) {
               if (isCarWarm) {
                    sendAdasResultBroadcast(2);
                    isCarWarm = false;
               }
                mFcwBeep = 0;
            }


            // Publishes speed and stop-and-go state to application-wide fields on every detection
            // run.
            SynApplication.adasSpeed = mAdasInterfaceImp.getAdasSpeed();
            SynApplication.stopGoResults = mAdasInterfaceImp.getStopGoResults();

            // The sound is picked by the context's language. The beep flag is set before the voice
            // check, so each stop-and-go event gets at most one sound attempt.
            if (mAdasInterfaceImp.getStopGoResults() == 1) {
                if (mStgBeep == 0) {
                    mStgBeep = 1;
                    if (SynApplication.sSharedPreferences.getBoolean("voice_state", true)) {
                        if (mAudioMgr.requestFocus(this)) {
                            if (utils.isZh(mContext)) {
                                mSoundPool.play(mSoundMap.get(2), 1, 1, 0, 0, 1);
                            } else if (utils.isRu(mContext)) {
                                mSoundPool.play(mSoundMap.get(3), 1, 1, 0, 0, 1);
                            } else {
                                mSoundPool.play(mSoundMap.get(4), 1, 1, 0, 0, 1);
                            }
                            if (DEBUG)
                                Log.e(TAG, "lucky_adasModel-------人声---前车起步");
                            if (mAdasSoundListener != null) {
                                mAdasSoundListener.sound(3);
                            }
                            abandonFocus();
                        }
                    }
                    if(!isStopGo) {
                        if (DEBUG)
                            Log.e(TAG, "lucky_adasModel-------发给示例科技T3---前车起步0");
                        isStopGo = true;
                        sendAdasResultBroadcast(7);
                    }
                }
            } else {
                // The end broadcast is sent only if a start broadcast went out, then the sound is
                // re-armed.
                if (isStopGo) {
                    isStopGo = false;
                    sendAdasResultBroadcast(8);
                }
                mStgBeep = 0;
            }
            if (mLdwResults != null) {
                if (mLdwResults.getLeft().getIsCredible() == 1 || mLdwResults.getRight().getIsCredible() == 1) {
                    mLdwResults.getState();
                }
            }
            // The listener gets the lane, collision, config and speed values of this run in the
            // shared DrawInfo.
            if (mAdasResultListener != null) {
                mDrawInfo.setLdwResults(mLdwResults);
                mDrawInfo.setConfig(mAdasconfig);
                mDrawInfo.setFcwResults(mFcwResults);
                mDrawInfo.setSpeed(mAdasSpeed);
                if (mAdasResultListener != null && null != mDrawInfo) {
                    mAdasResultListener.onResult(mDrawInfo);
                }
            }

        }
    }

    /**
     * Gives up audio focus if a manager is still set; it is posted with a delay after sounds and
     * also run directly by release().
     */
    private Runnable mAudioMgrRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAudioMgr != null) {
                mAudioMgr.abandonFocus(AdasModel.this);
            }
        }
    };

    private boolean isTipsed = false;
    private boolean isCarWarm = false;
    private boolean isStopGo = false;
    private boolean isLeftStatus = false;
    private boolean isRightStatus = false;

    /**
     * Each new sound cancels the pending release and reposts it, so focus is held until 1.2 s
     * after the most recent sound.
     */
    private void abandonFocus() {
        mHandler.removeCallbacks(mAudioMgrRunnable);
        mHandler.postDelayed(mAudioMgrRunnable, 1200);
    }


    /**
     * Transient losses, with or without ducking, are ignored; only a permanent loss gives focus
     * back.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mAudioMgr != null) {// null once released
                    mAudioMgr.abandonFocus(this);
                }
                break;
        }
    }


    /**
     * Null before a successful prepare and after release().
     */
    public AdasInterfaceImp getAdasInterface() {
        return mAdasInterfaceImp;
    }

    /**
     * Checks the interface, its config and verification only; it does not look at the init state.
     */
    public boolean adasRunning() {
        return mAdasInterfaceImp != null && mAdasInterfaceImp.getAdasConfig() != null && mAdasInterfaceImp.getVerifyResult() == 1;
    }



    //adas 接口
    public interface IAdasSoundListener {
        /**
         * processData() passes 1 for lane departure, 2 for collision and 3 for stop-and-go.
         */
        void sound(int id);
    }


    public interface IAdasFileBackListener {
        void backUp(String path);
    }

    public interface IAdasResultListener {
        /**
         * Receives the shared DrawInfo, which the next detection run overwrites.
         */
        void onResult(DrawInfo results);
    }

    /**
     * Sends an implicit broadcast with the code as an int extra; nothing is sent without a
     * context.
     */
    private void sendAdasResultBroadcast(int adasResult) {
        if (mContext != null) {
            Log.e(TAG, "bearlog sendAdasResultBroadcast isTipsed:" + isTipsed + "  adasResult:" + adasResult);
            Intent intent = new Intent("action.syncamera.adas.result");
            intent.putExtra("adasResult", adasResult);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Starts a text-to-speech service in a fixed package with the message as its raw text; a null
     * context skips it.
     */
    public static void speechAdasResult(Context context, String message) {
        Intent ttsIntent = new Intent("com.syu.execute_tts");
        ttsIntent.putExtra("raw_text", message);
        ttsIntent.setPackage("com.syu.voice");
        if (context != null) {
            Log.e(TAG, "bearlog sendAdasResToTTS.....");
            context.startService(ttsIntent);
        }
    }

}
