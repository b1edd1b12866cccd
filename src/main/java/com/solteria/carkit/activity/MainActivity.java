/*
 * Shows the live preview of a USB camera device full-screen, draws ADAS results over it, and
 * offers touch controls for recording, snapshots, file locking, audio, brightness, card formatting
 * and app upgrades. StartStreamThread waits for a connection and a surface, configures the decoder
 * for the reported resolution and starts the stream. dataCallback then queues H.264 frames into
 * mVideoBuf and hands MJPEG frames to mAdasModel, while decodeVideoThread drains the queue into
 * MediaDecoder at a paced rate. After 30 decoded frames, decodeVideoThread sets isReady, which
 * unlocks the buttons, the menu auto-hide and the status loops; DeviceStatusThread polls the
 * device into plain fields every 500 ms, and mHandler re-posts to itself every 500 ms to copy
 * those fields onto the screen. startDecodeAticn and stopDecodeAction bracket all of this and are
 * driven by onStart, onStop and the reverse-camera broadcast.
 */
package com.solteria.carkit.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilio.adas.AdasModel;
import com.drarilio.adas.bean.DrawInfo;
import com.drarilio.adas.ui.SVDraw;
import com.drarilio.adas.ui.SettingActivity;
import com.dorvodex.usbcamera.mscCamera;
import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.adapter.MessageAdapter;
import com.solteria.carkit.customer.ClientVersion;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.service.AdasModelService;
import com.solteria.carkit.service.MiniWindowService;
import com.solteria.carkit.utils.ActivityStack;
import com.solteria.carkit.utils.AppUpgrade;
import com.solteria.carkit.utils.CameraConfig;
import com.solteria.carkit.utils.ImgUpgrade;
import com.solteria.carkit.utils.MediaDecoder;
import com.solteria.carkit.utils.ThemeDialog;
import com.solteria.carkit.utils.ThreadSleepUtil;
import com.solteria.carkit.utils.ToastTool;
import com.solteria.carkit.utils.WaitProgressDialog;
import com.solteria.carkit.utils.utils;
import com.solteria.carkit.view.FloatWindowManager;
import com.solteria.carkit.view.TipsTwoDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Apart from the synchronized initDecoder and delDecoder and the volatile mIsDownloading, state
 * crosses threads without locks: isReady, mIsInitEnd, startDecode, mSurface and the five status
 * booleans are written by workers or surface callbacks and read on the UI thread or by other
 * workers. mVideoBuf is the only queue between frameCallback and decodeVideoThread.
 */
public class MainActivity extends Activity {

    /**
     * Kept false, so startDecodeAticn passes true to ShowOrHideMenuAnimation and the bottom menu
     * appears whenever decoding starts.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Message codes for mHandler's switch; both blocks of constants share one numbering, so a new
     * code must not reuse a value the switch already handles, or its messages land in the other
     * case.
     */
    private static final int MENU_HIDE = 2;
    /**
     * Eight seconds before MENU_HIDE hides the bottom menu; the same delay hides the brightness
     * panel through BRIGHTNESS_MENU.
     */
    private static final long MENU_HIDE_DEFAULT_TIME = 8000L;
    private static final int MENU_HIDE_RESET = 3;
    private static final int WATCH_TF_STATUS = 4;
    private static final int WATCH_RECORD_STATUS = 6;
    private static final int WATCH_LOCK_STATUS = 9;
    private static final int WATCH_AUDIO_STATUS = 11;
    private static final int TAKING_PICTURES_START = 16;
    private static final int TAKING_PICTURES_END = 17;
    private static final int ADAS_DRAW_1 = 55;
    private static final int ADAS_DRAW_2 = 56;
    private static final int BUTTON_ENABLE = 57;
    private static final int IMG_DOWNLOAD_SUCCESS = 27;
    private static final int WATCH_SNAP_STATUS = 26;
    /**
     * Static, so it outlives this instance until onDestroy clears it. SURFACEVIEW_HIDE_BG sets it
     * when the screen is under 600 px wide; it then selects the compact four-button menu and makes
     * BackOnClick start this activity again instead of leaving.
     */
    public static boolean isSmallWindow = false;
    /**
     * Action of the broadcast BackCarReceiver listens for; its boolean "state" extra stops
     * decoding when true and restarts it when false.
     */
    private static final String BACK_CAR_ACITON = "android.intent.action.BACKCAR_WINDOW";

    /**
     * Sent once by StartStreamThread after the stream is configured; its case hides the version
     * label, labels the switch button from the device version, starts DeviceStatusThread and
     * begins the five status loops.
     */
    private static final int GET_DEV_PERMISSIONS = 0;
    /**
     * Used as the request code of the runtime permission request in startDecodeAticn, not as a
     * handler message.
     */
    private static final int POLL_DEV_PERMISSIONS = 1;
    private static final long POLL_DEV_PERMISSIONS_DEFAULT_TIME = 2 * 1000;
    private static final int ACTION_DEAL_DATA = 1;
    private static final int ACTION_CHECK_POINT = 2;
    private static final int TF_CARD_STATUS = 5;
    private static final int RECORD_STATUS = 7;
    private static final int NO_TF_CARD_HINT = 8;
    private static final int GSENSOR_FILE_STATUS = 10;
    private static final int AUDIO_STATUS = 12;
    private static final int CANCEL_WAIT_DIALOG = 13;
    private static final int AUDIO_OFF = 14;
    private static final int AUDIO_ON = 15;
    private static final int LOCK_VIDEO_FILE = 19;
    private static final int SNAP_STATUS = 25;
    private static final int START_RECORD_HINT = 18;
    private static final int FORMAT_TF_CARD = 20;
    private static final int BRIGHTNESS_MENU = 21;
    private static final int DOWNLOAD_SUCCESS = 22;
    private static final int DOWNLOAD_FAILURE = 23;
    private static final int EXIT_DOWNLOAD = 24;
    private static final int TIPS_DIALOG_SHOW = 51;
    private static final int TIPS_DIALOG_HIDE = 52;
    private static final int SURFACEVIEW_HIDE_BG = 53;
    private static final int SET_DEVICE_TIME = 54;
    /**
     * Static flag mirrored from the bottom menu: ShowOrHideMenuAnimation sets it true on show and
     * false on hide.
     */
    public static boolean isTipsShowing = true;
    /**
     * Display size read once in onCreate; passed to every ToastTool call and used by
     * SURFACEVIEW_HIDE_BG to size the preview to the full width.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Resolution code reported by the device; -1 means not yet known and keeps StartStreamThread
     * retrying every 500 ms. 0 selects a 1920x1080 stream at 25 fps, and any other value selects
     * 1280x720 at 30 fps.
     */
    private int resolution = -1;
    private ImageView mIvMiddleSet, mIvMiddleFormat, mIvMiddleBrightnessControl, mIvMiddleBackPlay;
    private UsbDeviceMgr mUsbDeviceMgr;
    private DeviceStatusThread mDeviceStatusThread;
    /**
     * Latest device state, written every 500 ms by DeviceStatusThread while isReady and connected,
     * and read by the handler status loops and by the worker threads behind the buttons. A value
     * can be up to one poll behind the device, and while disconnected the last values are kept.
     */
    private boolean mAudioStatus;
    private boolean mGsensorStatus;
    private boolean mTFCardStatus;
    private boolean mRecordStatus;
    private boolean mSnapStatus;
    private LinearLayout mMiddleLayout;
    private RelativeLayout mMainLayout;
    private RelativeLayout mRlLaterUpgrade;
    private RelativeLayout mRlUpgrade;
    private ImageView mRecordIcon;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; StartStreamThread waits for it to be
     * non-null before it configures the decoder with it.
     */
    private Surface mSurface;
    private Button mMenuMiddle, mMenuBrightness, mMenuBack;
    private CheckBox mMenuRecord, mMenuLock, mMenuVoice;
    private Button mMenuSnap;
    private SurfaceView mSurfaceView;
    private SVDraw mSVDraw;

    /**
     * version
     */
    private String[] describe_array = null;
    private String[] img_describe_array = null;
    private Dialog mUpgradeDialog;
    private TextView mTvUpgradeTitle;
    private ListView mLvUpgradeContent;
    private TextView mTvVersion;
    private AppUpgrade mAppUpgrade;
    private ImgUpgrade mImgUpgrade;
    /**
     * Request code matched in onActivityResult for the overlay permission result.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;   //権限要求コード
    private WaitProgressDialog mWaitProgressDialog;
    /**
     * Brightness adjust
     */
    private SeekBar mBrightnessSeek;
    /**
     * Brightness target as seekbar progress: the device target Y minus 50. With the seekbar max of
     * 70, progress 0..70 covers device values 50..120.
     */
    private int mTargetY = 0;
    /**
     * Gate for frameCallback: while false, incoming H.264 frames are dropped. surfaceCreated and
     * startDecodeAticn set it; surfaceDestroyed and stopDecodeAction clear it.
     */
    private boolean mIsInitEnd;
    /**
     * Queue length sampled by decodeVideoThread right after polling a frame, so the frame being
     * decoded is not counted.
     */
    private int buf_size;
    /**
     * True once decodeVideoThread has fed the decoder an SPS or IDR start frame; until then,
     * frames arriving before isReady are skipped. delDecoder clears it so a new decoder again
     * starts on such a frame.
     */
    private boolean i_frame_flag;
    /**
     * Target frame period in milliseconds, from the stream rate: 1000 / 25 = 40 for 1080p, and
     * 1000 / 30 rounded to 33 for 720p.
     */
    private int code_sleep_time = 33; // 如果上一帧解码和渲染小于33毫秒，就等待
    /**
     * Frames passed from frameCallback to decodeVideoThread. startDecodeAticn replaces it with a
     * new queue each time, so frames still queued from an earlier run are dropped.
     */
    private ConcurrentLinkedQueue<byte[]> mVideoBuf = null;
    /**
     * Only frameCallback writes it, setting it true when the frame counter reaches 4; since
     * frameNO is not reset, later runs start draining at once.
     */
    private boolean startDecode;
    private MediaDecoder mediaDecoder;
    private CameraConfig mCameraConfig;
    private StartStreamThread mStartStreamThread;
    private decodeVideoThread mDecodeVideoThread;
    /**
     * Cleared by startDecodeAticn; while false, MJframeCallback feeds every MJPEG frame to
     * mAdasModel.
     */
    private boolean mStopAdasData;
    /**
     * Volatile because the UI thread clears it (back key on the progress dialog, handler result
     * cases) while the download thread checks it between 1 KB chunks; clearing it is how a
     * download is cancelled.
     */
    private volatile boolean mIsDownloading;
    private boolean isAdasBindSurface = false;
    /**
     * Download progress dialog; downFile creates it only when null, and each download result case
     * cancels and nulls it.
     */
    private ProgressDialog pBar;
    /**
     * ADAS
     */
    private AdasModel mAdasModel;
    /**
     * Connect error times
     */
    private int connectTimes = 0;
    /**
     * Set when the tips dialog is first shown, so TIPS_DIALOG_SHOW opens it at most once per
     * activity instance.
     */
    private boolean isShowingTips = false;
    /**
     * Set true for devices whose version contains "SU", set false for "SA" devices in
     * GET_DEV_PERMISSIONS, and set true again on the first ADAS result. For "SA" devices
     * CameraSwitchOnClick opens the ADAS settings only when it is true, and otherwise shows the
     * not-activated toast.
     */
    private boolean isNoAdasVersion = false;
    boolean isBackCamera = false;

    /**
     * Keeps the screen on, records the display size, closes any floating preview, registers in
     * ActivityStack and gets the UsbDeviceMgr singleton before building views. Streaming is not
     * started here; onStart does that through startDecodeAticn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Display mDisplay = getWindow().getWindowManager().getDefaultDisplay();
        mScreenWidth = mDisplay.getWidth();
        mScreenHeight = mDisplay.getHeight();
        // Any floating preview window still up is released before this full-screen preview is
        // built.
        if (FloatWindowManager.getInstance().isShowing()) {
            FloatWindowManager.getInstance().releasePopupWindow();
        }
        ActivityStack.getInstance().addActivity(MainActivity.this);
        mUsbDeviceMgr = UsbDeviceMgr.initInstance(MainActivity.this);
        // auto delete other version file
        delete();
        initControls();
        // Init CameraConfig Utils
        mCameraConfig = new CameraConfig(this);
        mAppUpgrade = new AppUpgrade(this);
        mImgUpgrade = new ImgUpgrade(this);
        // check version
        if (!SynApplication.LATER_UPGRADE) {
            // The literal is the build string also shown in mTvVersion; the check runs only when
            // it lacks "SYS", which holds for the value as written.
            if (!"TZY_SA_V2.4.1_B20230511_H".contains("SYS")) {
                mAppUpgrade.VersionUpdateTask(new UpdateCheckListener());
            }
        }
    }

    /**
     * Looks up and wires the views; called once from onCreate, before the surface exists, so
     * mCallback rather than this method provides mSurface.
     */
    private void initControls() {
        mMainLayout = findViewById(R.id.id_preview_main);
        mTvVersion = findViewById(R.id.id_tv_version);
        mTvVersion.setVisibility(View.VISIBLE);
        mTvVersion.setText("TZY_SA_V2.4.1_B20230511_H");
        mSurfaceView = findViewById(R.id.id_surface);
        mSurfaceView.getHolder().addCallback(mCallback);
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceView.setOnClickListener(new SurfaceViewOnClick());
        mSVDraw = findViewById(R.id.svdraw);
        mSVDraw.setOnClickListener(new SurfaceViewOnClick());
        // Forwards the point reported by SVDraw to mAdasModel.setVpoint; it relies on mAdasModel
        // having been assigned, which startDecodeAticn does in onStart before the user can touch
        // the view.
        mSVDraw.setVpointListener(new SVDraw.IAdasVpointListener() {
            @Override
            public void setVpoint(float vp_x, float vp_y) {
                mAdasModel.setVpoint(vp_x, vp_y);
            }
        });
        initBottomMenu();
        // Middle Layout
        mMiddleLayout = findViewById(R.id.id_middle_layout);
        mMiddleLayout.setOnClickListener(new MiddleLayoutOnClick());
        mIvMiddleBackPlay = findViewById(R.id.id_middle_backplay);
        mIvMiddleBackPlay.setOnClickListener(new BackPlayOnClick());
        mIvMiddleSet = findViewById(R.id.id_middle_set);
        mIvMiddleSet.setOnClickListener(new SetOnClick());
        mIvMiddleBrightnessControl = findViewById(R.id.id_middle_brightness_control);
        mIvMiddleBrightnessControl.setOnClickListener(new BrightnessControlOnClick());
        mIvMiddleFormat = findViewById(R.id.id_middle_formatting);
        mIvMiddleFormat.setOnClickListener(new FormatOnClick());
        mRecordIcon = findViewById(R.id.id_record_icon);
        mRecordIcon.setTag("1");
        mBrightnessSeek = findViewById(R.id.id_brightness_seek_bar);
        mBrightnessSeek.setOnSeekBarChangeListener(seekBarChange);
        // Widens the seekbar's touch area: a touch on the panel within 50 px above or below the
        // bar is re-issued to the bar, with x clamped to the bar's width and y pinned to its
        // middle. For a bar with left 100, width 400, top 200 and bottom 240, a touch at (50, 180)
        // falls inside 150..290; x becomes -50 and is clamped to 0, so the bar receives a touch at
        // its left end.
        findViewById(R.id.id_rl_brightness_adjust).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 这种方式只适用于本部分控件中，远离seekbar的touch事件
                resetMsgHideBrightnessBar();
                Rect seekRect = new Rect();
                mBrightnessSeek.getHitRect(seekRect);
                if (event.getY() >= (seekRect.top - 50) && event.getY() <= (seekRect.bottom + 50)) {
                    float y = seekRect.top + seekRect.height() / 2;
                    float x = event.getX() - seekRect.left;
                    if (x < 0) {
                        x = 0;
                    } else if (x > seekRect.width()) {
                        x = seekRect.width();
                    }
                    MotionEvent me = MotionEvent.obtain(
                            event.getDownTime(),
                            event.getEventTime(),
                            event.getAction(),
                            x,
                            y,
                            event.getMetaState()
                    );

                    // The bar's own handler returns whether it consumed the event; touches outside
                    // the band fall through with false.
                    return mBrightnessSeek.onTouchEvent(me);
                }
                return false;
            }
        });
        // The text labels under the middle-menu icons get the same listeners, so tapping a label
        // acts like tapping its icon.
        findViewById(R.id.id_tv_middle_backplay).setOnClickListener(new BackPlayOnClick());
        findViewById(R.id.id_tv_middle_set).setOnClickListener(new SetOnClick());
        findViewById(R.id.id_tv_middle_brightness_control).setOnClickListener(new BrightnessControlOnClick());
        findViewById(R.id.id_tv_middle_formatting).setOnClickListener(new FormatOnClick());
    }

    /**
     * Every bottom button except Back starts disabled; BUTTON_ENABLE turns them on once 30 frames
     * have been decoded.
     */
    private void initBottomMenu() {
        mMenuMiddle = findViewById(R.id.id_menu_camera_select);
        mMenuMiddle.setOnClickListener(new MenuOnClick());
        mMenuMiddle.setEnabled(false);
        mMenuRecord = findViewById(R.id.id_menu_record);
        mMenuRecord.setOnClickListener(new RcordOnClick());
        mMenuRecord.setEnabled(false);
        mMenuSnap = findViewById(R.id.id_menu_snap);
        mMenuSnap.setOnClickListener(new SnapOnClick());
        mMenuSnap.setEnabled(false);
        mMenuBrightness = findViewById(R.id.id_menu_switch);
        // This button runs CameraSwitchOnClick, and GET_DEV_PERMISSIONS relabels it as dimming or
        // ADAS from the device version.
        mMenuBrightness.setOnClickListener(new CameraSwitchOnClick());
        mMenuBrightness.setEnabled(false);
        mMenuBack = findViewById(R.id.id_menu_back);
        mMenuBack.setOnClickListener(new BackOnClick());
        mMenuLock = findViewById(R.id.id_menu_lock);
        mMenuLock.setOnClickListener(new LockOnClick());
        mMenuLock.setEnabled(false);
        mMenuVoice = findViewById(R.id.id_menu_voice);
        mMenuVoice.setOnClickListener(new VoiceOnClick());
        mMenuVoice.setEnabled(false);
        LinearLayout mMenuBottomLayout = findViewById(R.id.menu_bottom_layout);
    }

    /**
     * Registers the three listeners on the current mAdasModel; it must run after each reassignment
     * of mAdasModel, as startDecodeAticn does, or results from the new model reach no listener.
     */
    private void prepareAdasListener() {
        mAdasModel.setIAdasFilebackupListener(mIAdasFileBackListener);
        mAdasModel.setIAdasResultListener(mIAdasResultListener);
        mAdasModel.setIAdasSoundListener(mIAdasSoundListener);
    }

    /**
     * Handles the result of the overlay permission screen. On success the full-screen preview
     * hands over to MiniWindowService: the decoder is released, the service started and this
     * activity finished. On refusal only a toast is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "bearlog ### #onActivityResult# ##");
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            String failMsg = getResources().getString(R.string.main_jurisdiction_fail);
            String successMsg = getResources().getString(R.string.main_jurisdiction_success);
            //権限取得の確認
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                //permissionを取得うまくいかなかった場合
                Toast.makeText(MainActivity.this, failMsg, Toast.LENGTH_SHORT).show();
            } else {
                //permissionを取得できた場合
                Toast.makeText(MainActivity.this, successMsg, Toast.LENGTH_SHORT).show();
                delDecoder(); // 释放解码器
                // onStop then runs stopDecodeAction, which finds mediaDecoder already null and
                // skips the release.
                startService(new Intent(getApplicationContext(), MiniWindowService.class));
                finish();
            }
        }
    }

    /**
     * Menu Animation
     */
    private void ShowOrHideMenuAnimation(boolean Show) {
        // Show fades the seven bottom buttons in over 200 ms, sets the global menu flags, lays the
        // buttons out for the small or full window and restarts the 8 s hide timer. Hide removes
        // all seven and the middle menu at once, without animation.
        if (Show) {
            AnimationSet animationSet = new AnimationSet(true);
            // 透明度从0.0渐变到1.0
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            //动画时间毫秒数
            alphaAnimation.setDuration(200);
            animationSet.addAnimation(alphaAnimation);
            SynApplication.isMenuShowing = true;
            isTipsShowing = true;
            mMenuRecord.startAnimation(animationSet);
            mMenuSnap.startAnimation(animationSet);
            mMenuLock.startAnimation(animationSet);
            mMenuBrightness.startAnimation(animationSet);
            mMenuMiddle.startAnimation(animationSet);
            mMenuVoice.startAnimation(animationSet);
            mMenuBack.startAnimation(animationSet);
            // Compact layout for narrow screens: only record, snap, lock and voice stay, with 12
            // sp text; the switch, middle and back buttons are hidden.
            if (isSmallWindow) {
                mMenuRecord.setVisibility(View.VISIBLE);
                mMenuRecord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                mMenuSnap.setVisibility(View.VISIBLE);
                mMenuSnap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                mMenuBrightness.setVisibility(View.GONE);
                mMenuMiddle.setVisibility(View.GONE);
                mMenuLock.setVisibility(View.VISIBLE);
                mMenuLock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                mMenuVoice.setVisibility(View.VISIBLE);
                mMenuVoice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                mMenuBack.setVisibility(View.GONE);
            } else {
                mMenuRecord.setVisibility(View.VISIBLE);
                mMenuSnap.setVisibility(View.VISIBLE);
                mMenuBrightness.setVisibility(View.VISIBLE);
                mMenuMiddle.setVisibility(View.VISIBLE);
                mMenuLock.setVisibility(View.VISIBLE);
                mMenuVoice.setVisibility(View.VISIBLE);
                mMenuBack.setVisibility(View.VISIBLE);
                // The full layout resets the back button's icon and text each time it is shown.
                Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_out);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mMenuBack.setCompoundDrawables(null, drawable, null, null);
                mMenuBack.setText(R.string.menu_drop_out);
            }
            // Each show restarts the hide countdown, so the menu stays up for 8 s after the last
            // show.
            sendMsgResetHideMenu();
        } else {
            // Hiding is refused until isReady, so an early MENU_HIDE or tap leaves the menu up
            // during startup. For example, startDecodeAticn shows the menu and arms an 8 s hide;
            // if 30 frames have not been decoded by then, the hide does nothing and the menu stays
            // until it is shown and hidden again.
            if (!isReady) return;
            SynApplication.isMenuShowing = false;
            isTipsShowing = false;
            mMenuRecord.setVisibility(View.GONE);
            mMenuSnap.setVisibility(View.GONE);
            mMenuBrightness.setVisibility(View.GONE);
            mMenuMiddle.setVisibility(View.GONE);
            mMenuLock.setVisibility(View.GONE);
            mMenuVoice.setVisibility(View.GONE);
            mMenuBack.setVisibility(View.GONE);
            ShowOrHideMiddleMenuAnimation(false);
        }
    }


    /**
     * Middle Menu Animation
     */
    private void ShowOrHideMiddleMenuAnimation(boolean Show) {
        // Show fades in each icon and label of the middle menu but does not touch the container,
        // so callers make mMiddleLayout visible first, as MenuOnClick does through middleMenuShow.
        // Hide only sets the container to GONE and leaves the children visible for the next show.
        if (Show) {
            AnimationSet animationSet = new AnimationSet(true);
            // 透明度从0.0渐变到1.0
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            //动画时间毫秒数
            alphaAnimation.setDuration(200);
            animationSet.addAnimation(alphaAnimation);
            mIvMiddleBackPlay.startAnimation(animationSet);
            mIvMiddleBackPlay.setVisibility(View.VISIBLE);
            findViewById(R.id.id_tv_middle_backplay).startAnimation(animationSet);
            findViewById(R.id.id_tv_middle_backplay).setVisibility(View.VISIBLE);
            mIvMiddleSet.startAnimation(animationSet);
            mIvMiddleSet.setVisibility(View.VISIBLE);
            findViewById(R.id.id_tv_middle_set).startAnimation(animationSet);
            findViewById(R.id.id_tv_middle_set).setVisibility(View.VISIBLE);
            mIvMiddleBrightnessControl.startAnimation(animationSet);
            mIvMiddleBrightnessControl.setVisibility(View.VISIBLE);
            findViewById(R.id.id_tv_middle_brightness_control).startAnimation(animationSet);
            findViewById(R.id.id_tv_middle_brightness_control).setVisibility(View.VISIBLE);
            mIvMiddleFormat.startAnimation(animationSet);
            mIvMiddleFormat.setVisibility(View.VISIBLE);
            findViewById(R.id.id_tv_middle_formatting).startAnimation(animationSet);
            findViewById(R.id.id_tv_middle_formatting).setVisibility(View.VISIBLE);
        } else {
            mMiddleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Arms the 8 s hide only if the menu is showing, judged by the record button. It does not
     * remove an earlier pending MENU_HIDE; sendMsgResetHideMenu does that before coming here.
     */
    private void sendMsgHideMenu() {
        if (mMenuRecord.getVisibility() == View.VISIBLE)
            mHandler.sendEmptyMessageDelayed(MENU_HIDE, MENU_HIDE_DEFAULT_TIME);
    }

    /**
     * Restarts the countdown: the pending hide is removed, and MENU_HIDE_RESET makes the handler
     * call sendMsgHideMenu, which arms a new hide if the menu is visible.
     */
    private void sendMsgResetHideMenu() {
        mHandler.removeMessages(MENU_HIDE);
        mHandler.sendEmptyMessage(MENU_HIDE_RESET);
    }

    /**
     * brightness adjust
     **/
    private void sendMsgHideBrightnessBar() {
        // Arms the 8 s auto-hide of the brightness panel, but only while the panel is visible.
        if (findViewById(R.id.id_rl_brightness_adjust).getVisibility() == View.VISIBLE) {
            mHandler.sendEmptyMessageDelayed(BRIGHTNESS_MENU, MENU_HIDE_DEFAULT_TIME);
        }
    }

    /**
     * Called on each touch and progress change, so the panel stays up for 8 s after the last
     * interaction.
     */
    private void resetMsgHideBrightnessBar() {
        mHandler.removeMessages(BRIGHTNESS_MENU);
        sendMsgHideBrightnessBar();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Sets only the middle container's visibility; ShowOrHideMiddleMenuAnimation(true) is needed
     * afterwards to fade in its items.
     */
    private void middleMenuShow(boolean isShow) {
        findViewById(R.id.id_middle_layout).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts decoding each time the activity becomes visible and registers the reverse-camera and
     * system-dialog receivers; onStop unregisters both and stops decoding, so the two methods must
     * stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "bearlog ### #onStart# ##");
        startDecodeAticn();
        // register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BACK_CAR_ACITON);
        backCarReceiver = new BackCarReceiver();
        registerReceiver(backCarReceiver, intentFilter);
        registerHomeKeyReceiver(this);
        // startDecodeAticn has already assigned mAdasModel from SynApplication.AdasInstance(), so
        // this fallback applies only when that returned null.
        if (mAdasModel == null) {
            mAdasModel = AdasModel.getInstance();
        }
    }

    /**
     * Recreated on each onStart and unregistered in onStop.
     */
    private BackCarReceiver backCarReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        isBackBtn = false;
        Log.e(TAG, "bearlog ### #onResume# ##");
    }

    /**
     * Shows the placeholder background, requests missing permissions, swaps in the application's
     * ADAS model with this activity's listeners, and starts decodeVideoThread and
     * StartStreamThread. Called from onStart and when BackCarReceiver reports the reverse state
     * off.
     */
    public void startDecodeAticn() {
        mSurfaceView.setBackgroundResource(R.drawable.camera_bg);
        // 显示播放画面
        SynApplication.isShowing = true;
        // Permissions are only requested here, not awaited; streaming starts right away whatever
        // the answer. They are asked in one request: a second one while the first is pending is
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Location is requested as a coarse plus fine pair whenever coarse is missing; write
            // storage is added on its own check.
            ArrayList<String> permissions = new ArrayList<>();
            //检查位置权限
            int checkPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            int checkExternalStoragePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]),
                        POLL_DEV_PERMISSIONS);
            }
        }
        // Cleared while this activity displays the stream and set back to true in onStop.
        SynApplication.MjStreamSwitch = false;
        mAdasModel = SynApplication.AdasInstance();
        prepareAdasListener();
        mStopAdasData = false;
        mIsInitEnd = true;
        // A fresh queue per start; decodeVideoThread and frameCallback read the field each time,
        // so both move to the new queue together.
        mVideoBuf = new ConcurrentLinkedQueue<>();
        // The null checks keep a second call, such as two reverse-off broadcasts in a row, from
        // starting duplicate threads; stopDecodeAction nulls both fields so the next start creates
        // new ones.
        if (mDecodeVideoThread == null) {
            mDecodeVideoThread = new decodeVideoThread();
            mDecodeVideoThread.start();
        }
        if (mStartStreamThread == null) {
            mStartStreamThread = new StartStreamThread();
            mStartStreamThread.start();
        }
        ShowOrHideMenuAnimation(!DEBUG);
        sendMsgHideMenu();
    }

    /**
     * Resets the startup frame counter so the next run again needs 30 frames before isReady, and
     * restarts the voice-tap count.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "bearlog ### #onPause# ##");
        i_frame_num = 0;
        mOtherUseUsbTaps = 0;
    }

    /**
     * Stops everything startDecodeAticn began: clears all pending handler messages, stops the
     * stream and status threads and the main camera stream, releases the decoder, and resets
     * isReady and mIsInitEnd so input is refused and frameCallback drops frames.
     */
    public void stopDecodeAction() {
        // Removing every message also ends the self-reposting status loops and SET_DEVICE_TIME
        // retries, and drops any pending menu or brightness hide.
        mHandler.removeCallbacksAndMessages(null);
        // 预览断开
        if (mStartStreamThread != null) {
            // The interrupt breaks a sleep in progress and the flag ends the loop at its next
            // check; a thread already past its loop finishes on its own.
            mStartStreamThread.interrupt();
            mStartStreamThread.stopStreamThread();
            mStartStreamThread = null;
        }
        if (mDeviceStatusThread != null) {
            mDeviceStatusThread.stopDeviceStatusThread();
            mDeviceStatusThread.interrupt();
            mDeviceStatusThread = null;
        }
        if (mDecodeVideoThread != null) {
            mDecodeVideoThread.stopdecodeVideoThread();
            mDecodeVideoThread.interrupt();
            mDecodeVideoThread = null;
        }
        mUsbDeviceMgr.stopSpecStream(mscCamera.Main_Camera_Stream);
        // Release Decoder
        if (mediaDecoder != null) {
            delDecoder();
        }
        // i_frame_num is not cleared here, only in onPause, so a restart from BackCarReceiver
        // without a pause begins with the earlier count.
        isReady = false;
        mIsInitEnd = false;
        stopProgressDialog();
        // Status
        removeTFStatusMsg();
        removeRecordStatus();
        removeLockMsg();
        removeVoiceMsg();
        removeSnapMsg();
    }

    /**
     * Runs stopDecodeAction after unregistering the home receiver, then sets MjStreamSwitch back
     * to true and starts AdasModelService once the preview is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SynApplication.isShowing = false;
        // unregister broadcast receiver
        unregisterHomeKeyReceiver(this);
        stopDecodeAction();
        unregisterReceiver(backCarReceiver);
        Log.e(TAG, "bearlog ### #onStop# ##");
        // Normally already null, since stopDecodeAction has just stopped and cleared the status
        // thread.
        if (mDeviceStatusThread != null) {
            mDeviceStatusThread.stopDeviceStatusThread();
            mDeviceStatusThread.interrupt();
            mDeviceStatusThread = null;
        }
        SynApplication.MjStreamSwitch = true;
        startService(new Intent(this, AdasModelService.class));
    }

    /**
     * Clears the static small-window flag, so the next instance starts in the full layout until
     * SURFACEVIEW_HIDE_BG measures again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "bearlog ### #onDestroy# ##");
        isSmallWindow = false;
        ActivityStack.getInstance().removeActivity(this);
    }

    /**
     * 初始化解码器
     *
     * @param surface
     * @param width
     * @param height
     * @return
     */
    private synchronized boolean initDecoder(Surface surface, int width, int height) {
        // Creates a decoder only when none exists. If one is still present the call returns false
        // and the old decoder, configured for its earlier size, stays in use; the callers in
        // StartStreamThread ignore the result. Synchronized with delDecoder so one thread cannot
        // release while another creates.
        if (mediaDecoder == null) {
            mediaDecoder = new MediaDecoder();
            return mediaDecoder.initVideoDecoder(surface, width, height);
        } else {
            return false;
        }
    }

    /**
     * Releases and nulls the decoder and clears i_frame_flag, so the next decoder again waits for
     * an SPS or IDR frame.
     */
    private synchronized void delDecoder() {
        if (mediaDecoder != null) {
            i_frame_flag = false;
            mediaDecoder.releaseVideoDecode();
            mediaDecoder = null;
        }
    }

    /**
     * One link of a self-reposting loop. Before isReady it posts WATCH_TF_STATUS, whose case calls
     * this again, checking readiness every 500 ms. Once ready it posts TF_CARD_STATUS with
     * mTFCardStatus boxed at send time; that case shows the value and calls this again, so the
     * icon shows a value up to about 500 ms old on top of the poll delay.
     */
    private void sendTFStatusMsg() {
        if (isReady) {
            Message message = Message.obtain();
            message.what = TF_CARD_STATUS;
            message.obj = mTFCardStatus;
            mHandler.sendMessageDelayed(message, 500);
        } else {
            mHandler.sendEmptyMessageDelayed(WATCH_TF_STATUS, 500);
        }
    }

    /**
     * Both codes are removed because the loop is in one of its two states at any moment; removing
     * just one would leave the other to restart it.
     */
    private void removeTFStatusMsg() {
        mHandler.removeMessages(TF_CARD_STATUS);
        mHandler.removeMessages(WATCH_TF_STATUS);
    }

    /**
     * Same two-state loop as sendTFStatusMsg, carrying mRecordStatus; the RECORD_STATUS case also
     * blinks the record icon on each pass.
     */
    private void sendRecordStatus() {
        if (isReady) {
            Message message = Message.obtain();
            message.what = RECORD_STATUS;
            message.obj = mRecordStatus;
            mHandler.sendMessageDelayed(message, 500);
        } else {
            mHandler.sendEmptyMessageDelayed(WATCH_RECORD_STATUS, 500);
        }
    }

    private void removeRecordStatus() {
        mHandler.removeMessages(RECORD_STATUS);
        mHandler.removeMessages(WATCH_RECORD_STATUS);
    }

    /**
     * Same loop, carrying mGsensorStatus under GSENSOR_FILE_STATUS, which drives the lock button
     * and lock icon.
     */
    private void sendLockMsg() {
        if (isReady) {
            Message message = Message.obtain();
            message.what = GSENSOR_FILE_STATUS;
            message.obj = mGsensorStatus;
            mHandler.sendMessageDelayed(message, 500);
        } else {
            mHandler.sendEmptyMessageDelayed(WATCH_LOCK_STATUS, 500);
        }
    }

    private void removeLockMsg() {
        mHandler.removeMessages(GSENSOR_FILE_STATUS);
        mHandler.removeMessages(WATCH_LOCK_STATUS);
    }

    /**
     * Same loop, carrying mAudioStatus; unlike the others, the AUDIO_STATUS case does not recheck
     * isReady before updating.
     */
    private void sendVoiceMsg() {
        if (isReady) {
            Message message = Message.obtain();
            message.what = AUDIO_STATUS;
            message.obj = mAudioStatus;
            mHandler.sendMessageDelayed(message, 500);
        } else {
            mHandler.sendEmptyMessageDelayed(WATCH_AUDIO_STATUS, 500);
        }
    }

    private void removeVoiceMsg() {
        mHandler.removeMessages(AUDIO_STATUS);
        mHandler.removeMessages(WATCH_AUDIO_STATUS);
    }

    /**
     * Same readiness wait as sendTFStatusMsg, posting mSnapStatus under SNAP_STATUS once ready.
     */
    private void sendSnapMsg() {
        if (isReady) {
            Message message = Message.obtain();
            message.what = SNAP_STATUS;
            message.obj = mSnapStatus;
            mHandler.sendMessageDelayed(message, 500);
        } else {
            mHandler.sendEmptyMessageDelayed(WATCH_SNAP_STATUS, 500);
        }
    }

    private void removeSnapMsg() {
        mHandler.removeMessages(SNAP_STATUS);
        mHandler.removeMessages(WATCH_SNAP_STATUS);
    }

    /**
     * Shows the single shared wait dialog; a call while one is already up does nothing, so each
     * path that opens it must reach stopProgressDialog to clear the field.
     */
    private void startProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(this);
            mWaitProgressDialog.setMessage("");
            mWaitProgressDialog.show();

        }
    }

    /**
     * Dismisses and nulls the shared dialog; does nothing when none is showing.
     */
    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }

    /**
     * Starts or stops recording from the last polled state. Starting dismisses the wait dialog as
     * soon as the device call returns. Stopping leaves the saving dialog up until the
     * RECORD_STATUS case sees recording off and calls stopProgressDialog, normally within one or
     * two 500 ms passes. Without a TF card the worker posts NO_TF_CARD_HINT, which dismisses the
     * dialog.
     */
    private void RecordSwitch() {
        if (mRecordStatus) { // 正在录像
            // 显示Save等待框
            if (mWaitProgressDialog == null) {
                mWaitProgressDialog = WaitProgressDialog.createDialog(this);
                mWaitProgressDialog.setMessage(getString(R.string.saving_video));
                mWaitProgressDialog.show();
            }
        } else {
            // 显示Start等待框
            if (mWaitProgressDialog == null) {
                mWaitProgressDialog = WaitProgressDialog.createDialog(this);
                mWaitProgressDialog.setMessage(getString(R.string.start_video));
                mWaitProgressDialog.show();
            }
        }
        // The device calls run on a separate thread so the UI thread does not wait on USB I/O;
        // mRecordStatus is read again there, so a poll landing in between can change which branch
        // runs.
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (!mTFCardStatus) {
                    mHandler.sendEmptyMessage(NO_TF_CARD_HINT);
                    return;
                }
                if (mRecordStatus) { // 正在录像
                    // Stop Recording
                    mUsbDeviceMgr.stopRecord();
                } else {
                    // Start Recording
                    mUsbDeviceMgr.startRecord();
                    mHandler.sendEmptyMessage(CANCEL_WAIT_DIALOG);
                }
            }
        }.start();
    }

    /**
     * Toggles the mic: muteMic(0) when audio is reported on, muteMic(1) when off. No wait dialog
     * is opened here, so CANCEL_WAIT_DIALOG only closes one left by another action.
     */
    private void VoiceSwitch() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (!mTFCardStatus) {
                    mHandler.sendEmptyMessage(NO_TF_CARD_HINT);
                    return;
                }
                if (mAudioStatus) {
                    mUsbDeviceMgr.muteMic(0);
                } else {
                    mUsbDeviceMgr.muteMic(1);
                }
                mHandler.sendEmptyMessage(CANCEL_WAIT_DIALOG);
            }
        }.start();
    }

    /**
     * TAKING_PICTURES_START disables the snap button before the blocking takePhoto call;
     * TAKING_PICTURES_END carries its boolean result, shows a success or failure toast and enables
     * the button again.
     */
    private void SnapSwitch() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (!mTFCardStatus) {
                    mHandler.sendEmptyMessage(NO_TF_CARD_HINT);
                    return;
                }
                mHandler.sendEmptyMessage(TAKING_PICTURES_START);
                Message message = Message.obtain();
                message.what = TAKING_PICTURES_END;
                message.obj = mUsbDeviceMgr.takePhoto();
                mHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Locks the current recording file; it needs a card and recording on, otherwise a hint toast
     * is shown. After setLockManual, the GSENSOR_FILE_STATUS loop shows the lock icon and disables
     * the lock button once the device reports the lock.
     */
    private void LockSwitch() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (!mTFCardStatus) {
                    mHandler.sendEmptyMessage(NO_TF_CARD_HINT);
                    return;
                }
                // 只有录像时才能锁定
                if (!mRecordStatus) {
                    mHandler.sendEmptyMessage(START_RECORD_HINT);
                    return;
                }
                // GSENSOR
                mUsbDeviceMgr.setLockManual();
                mHandler.sendEmptyMessage(LOCK_VIDEO_FILE);
            }
        }.start();
    }

    /**
     * Shows the wait dialog and hides the status bar before formatting on a worker; FORMAT_TF_CARD
     * reports the boolean result as a toast and then brings back the menu and the status bar.
     */
    private void FormatCard() {
        startProgressDialog();
        findViewById(R.id.id_ll_state).setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (!mTFCardStatus) {
                    mHandler.sendEmptyMessage(NO_TF_CARD_HINT);
                    return;
                }
                Message message = Message.obtain();
                message.what = FORMAT_TF_CARD;
                message.obj = mUsbDeviceMgr.FormatCard();
                mHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Created as a field initializer on the UI thread, so each case runs there, and it is how the
     * workers change views. It overrides dispatchMessage, calls super first and then switches on
     * what.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case ACTION_DEAL_DATA:
                    break;
                // Reached once streaming is set up. "SU" is tested before "SA", so a version
                // containing both gets the dimming button. The status thread is started only if
                // none is running; each of the five loops then waits for isReady before showing
                // values.
                case GET_DEV_PERMISSIONS:
                    // Hide Version
                    mTvVersion.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(mUsbDeviceMgr.getDevVersion()) &&
                            mUsbDeviceMgr.getDevVersion().indexOf("SU") != -1) {
                        // Brightness control menu
                        isNoAdasVersion = true;
                        Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_brightness);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mMenuBrightness.setCompoundDrawables(null, drawable, null, null);
                        mMenuBrightness.setText(getString(R.string.menu_dimming));
                    } else if (!TextUtils.isEmpty(mUsbDeviceMgr.getDevVersion()) &&
                            mUsbDeviceMgr.getDevVersion().indexOf("SA") != -1) {
                        isNoAdasVersion = false;
                        Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_adas);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mMenuBrightness.setCompoundDrawables(null, drawable, null, null);
                        mMenuBrightness.setText("ADAS");
                    }

                    // 启动状态线程
                    if (mDeviceStatusThread == null) {
                        mDeviceStatusThread = new DeviceStatusThread();
                        mDeviceStatusThread.start();
                    }
                    sendRecordStatus();
                    sendLockMsg();
                    sendVoiceMsg();
                    sendTFStatusMsg();
                    sendSnapMsg();
                    break;
                case WATCH_TF_STATUS:
                    sendTFStatusMsg();
                    break;
                case WATCH_RECORD_STATUS:
                    sendRecordStatus();
                    break;
                case WATCH_LOCK_STATUS:
                    sendLockMsg();
                    break;
                case WATCH_AUDIO_STATUS:
                    sendVoiceMsg();
                    break;
                case WATCH_SNAP_STATUS:
                    sendSnapMsg();
                    break;

                case TF_CARD_STATUS:
                    // Returning without calling sendTFStatusMsg ends this loop; the next
                    // GET_DEV_PERMISSIONS starts it again.
                    if (!isReady) return;
                    if ((Boolean) msg.obj) {
                        findViewById(R.id.id_iv_tf_card).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.id_iv_tf_card).setVisibility(View.GONE);
                    }
                    sendTFStatusMsg();
                    break;
                case RECORD_STATUS:
                    if (!isReady) return;
                    if (mTFCardStatus) {
                        if ((Boolean) msg.obj) {
                            mRecordIcon.setVisibility(View.VISIBLE);
                            // While recording, each 500 ms pass swaps the icon's background by its
                            // tag: tag "1" shows green and sets "0", the next pass shows red and
                            // sets "1", so the icon blinks with a one-second cycle.
                            if (mRecordIcon.getTag() == "1") {
                                mRecordIcon.setBackgroundResource(R.drawable.record_icon_green);
                                mRecordIcon.setTag("0");
                            } else {
                                mRecordIcon.setBackgroundResource(R.drawable.record_icon_red);
                                mRecordIcon.setTag("1");
                            }
                            mMenuRecord.setChecked(true);
                            Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_recoder_two);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            mMenuRecord.setCompoundDrawables(null, drawable, null, null);
                        } else {
                            mMenuRecord.setChecked(false);
                            Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_recoder);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            mMenuRecord.setCompoundDrawables(null, drawable, null, null);
                            mRecordIcon.setVisibility(View.GONE);
                            // Recording seen as off closes the saving dialog opened by
                            // RecordSwitch.
                            stopProgressDialog();
                        }
                    } else {
                        // Without a card the button is shown as not recording, whatever the device
                        // reported.
                        mMenuRecord.setChecked(false);
                        Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_recoder);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mMenuRecord.setCompoundDrawables(null, drawable, null, null);
                        mRecordIcon.setVisibility(View.GONE);
                    }
                    sendRecordStatus();
                    break;
                case NO_TF_CARD_HINT:
                    ToastTool.getToastTool().ToastShow(MainActivity.this, null,
                            getString(R.string.please_insert_tf_card), mScreenWidth, mScreenHeight);
                    stopProgressDialog();
                    // A format refused here hid the status bar.
                    findViewById(R.id.id_ll_state).setVisibility(View.VISIBLE);
                    break;
                // While recording, a locked file shows the lock icon and disables the button until
                // the device reports unlocked; in every other state the button is re-enabled and
                // the icon hidden. Each branch re-posts the loop.
                case GSENSOR_FILE_STATUS:
                    if (!isReady) return;
                    if (mTFCardStatus) {
                        if (mRecordStatus) {
                            if ((Boolean) msg.obj) {
                                mMenuLock.setChecked(true);
                                Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_lock_two);
                                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                mMenuLock.setCompoundDrawables(null, drawable, null, null);
                                mMenuLock.setEnabled(false);
                                findViewById(R.id.id_lock_icon).setVisibility(View.VISIBLE);
                            } else {
                                mMenuLock.setChecked(false);
                                Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_lock);
                                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                mMenuLock.setCompoundDrawables(null, drawable, null, null);
                                mMenuLock.setEnabled(true);
                                findViewById(R.id.id_lock_icon).setVisibility(View.GONE);
                            }
                            sendLockMsg();
                        } else {
                            mMenuLock.setChecked(false);
                            Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_lock);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            mMenuLock.setCompoundDrawables(null, drawable, null, null);
                            mMenuLock.setEnabled(true);
                            findViewById(R.id.id_lock_icon).setVisibility(View.GONE);

                            sendLockMsg();
                        }
                    } else {
                        mMenuLock.setChecked(false);
                        Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_lock);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mMenuLock.setCompoundDrawables(null, drawable, null, null);
                        mMenuLock.setEnabled(true);
                        findViewById(R.id.id_lock_icon).setVisibility(View.GONE);
                        sendLockMsg();
                    }
                    break;
                // No isReady check here, unlike the other status cases. With no card the voice
                // button is shown off and the mic label hidden; otherwise the label shows the open
                // or closed mic image.
                case AUDIO_STATUS:
                    if (!mTFCardStatus) {
                        mMenuVoice.setChecked(false);
                        Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_voice);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mMenuVoice.setCompoundDrawables(null, drawable, null, null);
                        findViewById(R.id.id_audio_icon).setVisibility(View.GONE);
                        sendVoiceMsg();
                        return;
                    }
                    if ((Boolean) msg.obj) {
                        mMenuVoice.setChecked(true);
                        Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_voice_check);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mMenuVoice.setCompoundDrawables(null, drawable, null, null);
                        findViewById(R.id.id_audio_icon).setVisibility(View.VISIBLE);
                        findViewById(R.id.id_audio_icon).setBackgroundResource(R.drawable.camera_mic_label_green);
                    } else {
                        mMenuVoice.setChecked(false);
                        Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_voice);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mMenuVoice.setCompoundDrawables(null, drawable, null, null);
                        findViewById(R.id.id_audio_icon).setVisibility(View.VISIBLE);
                        findViewById(R.id.id_audio_icon).setBackgroundResource(R.drawable.camera_close_mic_label_green);
                    }
                    sendVoiceMsg();
                    break;
                case CANCEL_WAIT_DIALOG:
                    stopProgressDialog();
                    break;
                case AUDIO_OFF:
                    if ((Boolean) msg.obj) {
                        mMenuVoice.setChecked(true);
                        Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_voice_check);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mMenuVoice.setCompoundDrawables(null, drawable, null, null);
                    }
                    stopProgressDialog();
                    break;
                case AUDIO_ON:
                    if ((Boolean) msg.obj) {
                        mMenuVoice.setChecked(false);
                        Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_voice);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mMenuVoice.setCompoundDrawables(null, drawable, null, null);
                    }
                    stopProgressDialog();
                    break;
                case START_RECORD_HINT:
                    ToastTool.getToastTool().ToastShow(MainActivity.this, null,
                            getString(R.string.please_on_video), mScreenWidth, mScreenHeight);
                    stopProgressDialog();
                    break;
                case TAKING_PICTURES_START:
                    mMenuSnap.setEnabled(false);
                    break;
                case ADAS_DRAW_1:
                    // adas 回调结果在UI线程中绘制
                    if (mSVDraw != null) {
                        DrawInfo drawInfo = (DrawInfo) msg.obj;
                        mSVDraw.drawResult(drawInfo);
                    }
                    break;
                case ADAS_DRAW_2:
                    if (mSVDraw != null) {
                        // 重置adas画布，建立校准点
                        mSVDraw.setCheckpoint();
                    }
                    break;
                // Enables the six buttons disabled in initBottomMenu; the back button was left
                // enabled there.
                case BUTTON_ENABLE:
                    mMenuMiddle.setEnabled(true);
                    mMenuRecord.setEnabled(true);
                    mMenuSnap.setEnabled(true);
                    mMenuBrightness.setEnabled(true);
                    mMenuLock.setEnabled(true);
                    mMenuVoice.setEnabled(true);
                    break;
                case TAKING_PICTURES_END:
                    if ((Boolean) msg.obj) {
                        ToastTool.getToastTool().ToastShow(MainActivity.this, null,
                                getString(R.string.capture_success), mScreenWidth, mScreenHeight);
                    } else {
                        ToastTool.getToastTool().ToastShow(MainActivity.this, null,
                                getString(R.string.capture_failed), mScreenWidth, mScreenHeight);
                    }
                    mMenuSnap.setEnabled(true);
                    stopProgressDialog();
                    break;
                case LOCK_VIDEO_FILE:
                    stopProgressDialog();
                    break;
                case FORMAT_TF_CARD:
                    if ((Boolean) msg.obj) {
                        ToastTool.getToastTool().ToastShow(MainActivity.this, null,
                                getString(R.string.format_successfully), mScreenWidth, mScreenHeight);
                    } else {
                        ToastTool.getToastTool().ToastShow(MainActivity.this, null,
                                getString(R.string.format_failed), mScreenWidth, mScreenHeight);
                    }
                    stopProgressDialog();
                    ShowOrHideMenuAnimation(true);
                    findViewById(R.id.id_ll_state).setVisibility(View.VISIBLE);
                    break;
                case BRIGHTNESS_MENU:
                    findViewById(R.id.id_rl_brightness_adjust).setVisibility(View.GONE);
                    break;
                case MENU_HIDE:
                    ShowOrHideMenuAnimation(false);
                    break;
                case MENU_HIDE_RESET:
                    sendMsgHideMenu();
                    break;
                // A failed download closes the progress dialog, clears the flag and deletes the
                // partial file.
                case DOWNLOAD_FAILURE:
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }
                    mIsDownloading = false;
                    ToastTool.getToastTool().ToastShow(MainActivity.this, null,
                            getString(R.string.download_failed), mScreenWidth, mScreenHeight);
                    delete();
                    break;
                // Cancelled download: the same clean-up without a toast.
                case EXIT_DOWNLOAD:
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }
                    mIsDownloading = false;
                    delete();
                    break;
                // The file is kept and handed to the package installer by update().
                case DOWNLOAD_SUCCESS:
                    mIsDownloading = false;
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }
                    update();
                    ToastTool.getToastTool().ToastShow(MainActivity.this, null,
                            getString(R.string.download_completed), mScreenWidth, mScreenHeight);
                    break;
                case IMG_DOWNLOAD_SUCCESS:
                    // update img
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }
                    mIsDownloading = false;
                    ToastTool.getToastTool().ToastShow(MainActivity.this, null,
                            getString(R.string.download_completed), mScreenWidth, mScreenHeight);
                    break;
                case TIPS_DIALOG_SHOW:
                    // The "DVR not found" tip, as WelcomeBgActivity shows it, once.
                    if (!isShowingTips) {
                        isShowingTips = true;
                        new TipsTwoDialog(MainActivity.this, R.style.tips_dialog).show(getString(
                                utils.isZh(MainActivity.this) ? R.string.dvr_not_found_two : R.string.dvr_not_found_two_ru_en));
                    }
                    break;
                // Removes the placeholder and sizes the preview to the full screen width at 16:9:
                // a 1024 px wide screen gives 1024 * 9 / 16 = 576 px. Narrower than 600 px
                // switches to the small-window layout. The ADAS overlay follows the "image_state"
                // preference, default true. Posted for many frames in a row, so visibility is
                // changed only when it differs.
                case SURFACEVIEW_HIDE_BG:
                    mSurfaceView.setBackgroundResource(0);
                    RelativeLayout.LayoutParams previewLp = (RelativeLayout.LayoutParams) mMainLayout.getLayoutParams();
                    previewLp.width = mScreenWidth;
                    previewLp.height = previewLp.width * 9 / 16;
                    if (mScreenWidth < 600) {
                        isSmallWindow = true;
                    } else {
                        isSmallWindow = false;
                    }
                    mMainLayout.setLayoutParams(previewLp);
                    boolean isADAS = SynApplication.sSharedPreferences.getBoolean("image_state", true);
                    if (isADAS) {
                        if (mSVDraw.getVisibility() != View.VISIBLE) {
                            mSVDraw.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mSVDraw.getVisibility() != View.GONE) {
                            mSVDraw.setVisibility(View.GONE);
                        }
                    }
                    break;
                // Retries every 10 s until the device reports its time set, running each
                // synchronousTime call on a new thread; first posted 500 ms after the stream is
                // configured.
                case SET_DEVICE_TIME:
                    if (!mUsbDeviceMgr.isSetDevTime()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mUsbDeviceMgr.synchronousTime();
                            }
                        }).start();
                        mHandler.sendEmptyMessageDelayed(SET_DEVICE_TIME, 10000);
                    }
                    break;
                case 8888:
                    mAdasModel.testPlaySounds();
                    Toast.makeText(MainActivity.this, "前车起步", Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessageDelayed(8888, 8 * 1000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set by decodeVideoThread after 30 decoded frames and cleared by stopDecodeAction; gates most
     * button handlers, the menu hide and the status loops.
     */
    private boolean isReady = false;

    /**
     * Tracks the preview surface. On create it may paint the placeholder bitmap directly, then
     * publishes the surface and lets frames in; on destroy it blocks frames and withdraws the
     * surface. surfaceChanged is ignored.
     */
    SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.e(TAG, "bearlog surfaceCreated");
            // Only when utils.checkDeviceType() returns 2 is camera_bg drawn straight into the
            // surface, scaled to the view's full size.
            if (utils.checkDeviceType() == 2) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_bg);
                Canvas canvas = holder.lockCanvas();
                // lockCanvas returns null when the surface cannot be locked, in which case nothing
                // is drawn.
                if (canvas != null) {
                    canvas.drawBitmap(bitmap, null,
                            new RectF(0, 0, mSurfaceView.getWidth(), mSurfaceView.getHeight()), null);
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            mIsInitEnd = true;
            mSurface = holder.getSurface();
            mSVDraw.surfaceCreated(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }


        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.e(TAG, "bearlog surfaceDestroyed");
            mIsInitEnd = false;
            mSurface = null;
        }
    };

    /**
     * Scratch copy of the first five bytes of a frame, used by decodeVideoThread to test for a
     * start code and NAL type.
     */
    byte[] buff = new byte[5];
    /**
     * Frames decoded since the start frame; drives the 10 and 30 frame steps and is reset only in
     * onPause.
     */
    private int i_frame_num = 0;
    int frameNO = 0;
    int mjFrameNO = 0;
    long start_time = 0;
    long end_time = 0;
    /**
     * Receives both streams from the camera library. frameCallback queues H.264 frames for
     * decodeVideoThread; MJframeCallback passes MJPEG frames to the ADAS model at a fixed 848x480.
     */
    mscCamera.DataCallback dataCallback = new mscCamera.DataCallback() {
        @Override
        public void frameCallback(byte[] data, int width, int height) {
            frameNO++;
            // Logs one frame length in 90, about every 3 s at 30 fps.
            if (frameNO % 90 == 0) {
                Log.w(TAG, "bearlog 264 frame callback length:" + data.length);
            }
            // frameNO was counted before this check, so frames dropped while no surface exists
            // still advance it.
            if (!mIsInitEnd) {
                return;
            }
            if (start_time == 0) {
                start_time = System.currentTimeMillis();
            } else {
                end_time = System.currentTimeMillis();
                start_time = end_time;
            }
            mVideoBuf.add(data);
            // Decoding is enabled when the fourth frame arrives; frameNO is never reset, so on
            // later starts it is already past 4 and startDecode is already true.
            if (frameNO == 4) {
                startDecode = true;
            }
        }

        @Override
        public void MJframeCallback(final byte[] data, int t) {
            mjFrameNO++;
            if (mjFrameNO % 90 == 0) {
                Log.w(TAG, "bearlog mjpeg frame callback length:" + data.length);
            }
            // ADAS gets the frame while mStopAdasData is false, and also whenever the floating
            // window shows.
            if (!mStopAdasData && mAdasModel != null) {
                mAdasModel.processData(data, 848, 480);
            }
            if (FloatWindowManager.getInstance().isShowing() && mAdasModel != null) {
                mAdasModel.processData(data, 848, 480);
            }
        }
    };

    private AdasModel.IAdasFileBackListener mIAdasFileBackListener = new AdasModel.IAdasFileBackListener() {
        @Override
        public void backUp(String path) {
        }
    };

    private int adasDataListenerNo = 0;

    /**
     * Called with each ADAS result and passes drawing to the UI thread through mHandler. If SVDraw
     * is not drawing, ADAS_DRAW_2 resets its canvas and checkpoint; otherwise ADAS_DRAW_1 carries
     * the DrawInfo to be drawn. The first result also relabels the switch button as ADAS and sets
     * isNoAdasVersion.
     */
    private AdasModel.IAdasResultListener mIAdasResultListener = new AdasModel.IAdasResultListener() {
        @Override
        public void onResult(DrawInfo drawInfo) {
            adasDataListenerNo++;
            // 绘制交给Handler在UI线程中执行
            if (!mSVDraw.isDraw()) {
                Message message = mHandler.obtainMessage();
                message.what = ADAS_DRAW_2;
                mHandler.sendMessage(message);
            } else if (mSVDraw.isDraw()) {
                Message message = mHandler.obtainMessage();
                message.what = ADAS_DRAW_1;
                message.obj = drawInfo;
                mHandler.sendMessage(message);
            }
            // 收到ADAS结果后，将菜单按钮切换为ADAS
            if (!isNoAdasVersion) {
                // The flag is set inside the posted runnable, so several results arriving before
                // it runs each post one; each repeats the same relabel.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isNoAdasVersion = true;
                        Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_adas);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mMenuBrightness.setCompoundDrawables(null, drawable, null, null);
                        mMenuBrightness.setText("ADAS");
                    }
                });
            }
        }
    };

    private AdasModel.IAdasSoundListener mIAdasSoundListener = new AdasModel.IAdasSoundListener() {
        @Override
        public void sound(int soundId) {
            Log.d(TAG, "bearlog adas  mIAdasSoundListener -> soundID : " + soundId);
        }
    };

    // 版本回调信息
    class UpdateCheckListener implements AppUpgrade.OnUpdateCheckListener {
        @Override
        public void getVersionInfo(final ClientVersion clientVersion) {
            // A null description leaves describe_array unchanged, so no dialog appears unless an
            // earlier check filled it. For example "Fix A;Fix B" gives two rows in the dialog
            // list; the dialog itself is built on the UI thread.
            String description = clientVersion.getDescription();
            final String version = clientVersion.getVersion();
            String AppUrl = clientVersion.getVersion_url();
            // Release notes are split on ';'; a description without ';' is one note.
            if (description != null) {
                describe_array = description.split(";");
            }
            if (describe_array == null) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initUpgradeDialog(version, AppUrl);
                }
            });
        }

        @Override
        public void isNewestVerison() {

        }
    }

    // 弹框控件
    private void initUpgradeDialog(String version, final String AppUrl) {
        // Built only when no dialog is held, so repeated version callbacks do not stack dialogs.
        // The later button records the deferral in SynApplication.LATER_UPGRADE; the upgrade
        // button closes the dialog and starts downFile with the reported URL. Only these buttons
        // clear mUpgradeDialog, through canceUpgradeDialog.
        if (mUpgradeDialog == null) {
            mUpgradeDialog = new Dialog(this, R.style.dialog_upgrade_full);
            mUpgradeDialog.setCanceledOnTouchOutside(true);
            mUpgradeDialog.setCancelable(true);
            // 设置窗口特征：底部对齐
            Window window = mUpgradeDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            // 设置窗口出场和离场动画
            window.setWindowAnimations(R.style.upgrade_animation);
            View view = View.inflate(this, R.layout.upgrade_dialog, null);
            mTvUpgradeTitle = view.findViewById(R.id.id_tv_upgrade_title);
            mTvUpgradeTitle.setText(getString(R.string.upgrade_detect_new_versions) + "(" + version + ")");

            // ListView
            mLvUpgradeContent = view.findViewById(R.id.id_lv_upgrade_content);
            if (describe_array != null) {
                MessageAdapter adapter = new MessageAdapter(this, Arrays.asList(describe_array));
                mLvUpgradeContent.setAdapter(adapter);
            }

            // 取消
            mRlLaterUpgrade = view.findViewById(R.id.id_rl_later_upgrade);
            mRlLaterUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SynApplication.LATER_UPGRADE = true;
                    canceUpgradeDialog();
                }
            });

            mRlUpgrade = view.findViewById(R.id.id_rl_upgrade);
            mRlUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    canceUpgradeDialog();
                    downFile(AppUrl);
                }
            });
            window.setContentView(view);
            // 设置窗口宽度为充满全屏
            window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
            mUpgradeDialog.show();
        }
    }

    // 下载升级文件: the APK goes to UsbCamera2.apk in the download folder, as SetActivity's does.
    private void downFile(final String url) {
        // Reuses a progress dialog that is still open. Back on the dialog clears mIsDownloading,
        // which the download loop treats as a cancel; onKey returns false, so the dialog still
        // handles the key itself.
        if (pBar == null) {
            pBar = new ProgressDialog(this);
            pBar.setCanceledOnTouchOutside(false);
            pBar.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        mIsDownloading = false;
                    }
                    return false;
                }
            });
            pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pBar.setTitle(getString(R.string.upgrade_downloading));
            pBar.setMessage(getString(R.string.upgrade_please_wait));
            pBar.setProgress(0);
            pBar.show();
        }
        // Set before the thread starts, so the thread never overwrites a cancel that arrives after
        // it begins.
        mIsDownloading = true;
        new Thread() {
            // Downloads into UsbCamera2.apk in 1 KB chunks and reports one of three outcomes:
            // DOWNLOAD_SUCCESS, DOWNLOAD_FAILURE, or EXIT_DOWNLOAD when cancelled. The stream,
            // file and client are closed through utils.endDownload in the finally block.
            public void run() {
                HttpClient client = new DefaultHttpClient();
                boolean completed = false;
                boolean cancelled = false;
                InputStream is = null;
                FileOutputStream fileOutputStream = null;
                try {
                    HttpResponse response = client.execute(new HttpGet(url));
                    HttpEntity entity = response.getEntity();
                    // getContentLength is -1 when the server sends no length; the cast to int
                    // keeps -1, and the completion check then accepts any byte count.
                    int length = (int) entity.getContentLength();
                    pBar.setMax(length);
                    is = entity.getContent();
                    if (is != null) {
                        fileOutputStream = new FileOutputStream(new File(SynApplication.getInstance()
                                .getDownLoadDir(), "UsbCamera2.apk"));
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        while ((ch = is.read(buf)) != -1) {
                            // The cancel flag is checked before each write, so at most one more
                            // chunk is read after a cancel; the partial file is removed when
                            // EXIT_DOWNLOAD runs delete().
                            if (!mIsDownloading) {
                                cancelled = true;
                                mHandler.sendEmptyMessage(EXIT_DOWNLOAD);
                                break;
                            }
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            pBar.setProgress(count);
                        }
                        // Success needs no cancel, a matching length when one is known, and HTTP
                        // 200. With a length of 2048 and two 1024-byte reads, count is 2048 and
                        // the download succeeds if the status was 200; an error page with status
                        // 404 is written to the file but reported as a failure, and
                        // DOWNLOAD_FAILURE deletes it.
                        completed = !cancelled && mIsDownloading && (length < 0 || count == length)
                                && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
                        fileOutputStream.close();
                    }
                    if (completed) {
                        mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
                    } else if (!cancelled) {
                        // A cancelled download already posted EXIT_DOWNLOAD inside the loop, so
                        // nothing more is sent.
                        mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
                } finally {
                    utils.endDownload(client, fileOutputStream, is);
                }
            }
        }.start();
    }

    private void canceUpgradeDialog() {
        if (mUpgradeDialog != null) {
            mUpgradeDialog.cancel();
            mUpgradeDialog = null;
        }
    }

    /**
     * Hides both menus (the bottom one only once isReady) and asks for confirmation; only the OK
     * button formats, and cancel just closes the dialog.
     */
    class FormatOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ShowOrHideMiddleMenuAnimation(false);
            ShowOrHideMenuAnimation(false);
            new ThemeDialog(MainActivity.this).builder()
                    .setTitle(getString(R.string.dialog_format_title_prompt))
                    .setMsg(getString(R.string.dialog_format_msg_content))
                    .setPositiveButton(getString(R.string.dialog_btn_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FormatCard();
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_btn_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
        }
    }

    /**
     * Opens the brightness panel: the device's target Y is read on a worker, since it is a device
     * call, and shown as seekbar progress; the panel is then made visible on the UI thread with
     * its 8 s auto-hide. A device value of 85 gives progress 35 out of 70. Tapping again while the
     * panel is open hides it.
     */
    class BrightnessControlOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (findViewById(R.id.id_rl_brightness_adjust).getVisibility() == View.GONE) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mTargetY = mUsbDeviceMgr.getTargetY() - 50;
                        mBrightnessSeek.setMax(70);
                        mBrightnessSeek.setProgress(mTargetY);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.id_rl_brightness_adjust).setVisibility(View.VISIBLE);
                                ShowOrHideMiddleMenuAnimation(false);
                                ShowOrHideMenuAnimation(false);
                                sendMsgHideBrightnessBar();
                            }
                        });
                    }
                }).start();
            } else {
                findViewById(R.id.id_rl_brightness_adjust).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides both menus before opening SetActivity.
     */
    class SetOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ShowOrHideMenuAnimation(false);
            ShowOrHideMiddleMenuAnimation(false);
            startActivity(new Intent(MainActivity.this, SetActivity.class));
        }
    }

    /**
     * Playback needs a card; without one the hint toast is shown instead. It does not wait for
     * isReady.
     */
    class BackPlayOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!mTFCardStatus) {
                mHandler.sendEmptyMessage(NO_TF_CARD_HINT);
                return;
            }
            ShowOrHideMiddleMenuAnimation(false);
            startActivity(new Intent(MainActivity.this, FileListActivity.class));
        }
    }

    /**
     * Opens the middle menu if it is closed, making the container visible before fading in its
     * items, and restarts the bottom-menu hide timer; a tap while the middle menu is open only
     * restarts the timer.
     */
    class MenuOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!isReady) return;
            sendMsgResetHideMenu();
            if (findViewById(R.id.id_middle_layout).getVisibility() == View.GONE) {
                middleMenuShow(true);
                ShowOrHideMiddleMenuAnimation(true);
            }
        }
    }

    /**
     * A tap on the middle menu's backdrop closes it.
     */
    class MiddleLayoutOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!isReady) return;
            ShowOrHideMiddleMenuAnimation(false);
        }
    }

    /**
     * Acts by device version: "SU" devices toggle the brightness panel exactly as
     * BrightnessControlOnClick does; "SA" devices open the ADAS settings when isNoAdasVersion is
     * true and otherwise show the not-activated toast. An empty or other version only restarts the
     * menu hide timer.
     */
    class CameraSwitchOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!isReady) return;
            String version = mUsbDeviceMgr.getDevVersion();
            if (!TextUtils.isEmpty(version) && version.indexOf("SU") != -1) {
                if (findViewById(R.id.id_rl_brightness_adjust).getVisibility() == View.GONE) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mTargetY = mUsbDeviceMgr.getTargetY() - 50;
                            mBrightnessSeek.setMax(70);
                            mBrightnessSeek.setProgress(mTargetY);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.id_rl_brightness_adjust).setVisibility(View.VISIBLE);
                                    ShowOrHideMiddleMenuAnimation(false);
                                    ShowOrHideMenuAnimation(false);
                                    sendMsgHideBrightnessBar();
                                }
                            });
                        }
                    }).start();
                } else {
                    findViewById(R.id.id_rl_brightness_adjust).setVisibility(View.GONE);
                }
            } else if (!TextUtils.isEmpty(version) && version.indexOf("SA") != -1) {
                if (isNoAdasVersion) {
                    startActivity(new Intent(MainActivity.this, SettingActivity.class));
                } else {
                    ToastTool.getToastTool().ToastShow(MainActivity.this, null,
                            getString(R.string.adas_no_activation), mScreenWidth, mScreenHeight);
                }
            }
            sendMsgResetHideMenu();
        }
    }

    /**
     * In the small window it starts this same activity through an explicit component intent.
     * Otherwise it exits the whole app when no device manager exists or no device is connected, or
     * stops the stream and status threads and finishes, leaving decoding to be stopped by onStop's
     * stopDecodeAction.
     */
    class BackOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (isSmallWindow) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName("com.solteria.carkit", "com.solteria.carkit.activity.MainActivity"));
                startActivity(intent);
            } else {
                if (mUsbDeviceMgr == null) {
                    SynApplication.getInstance().exitApp();
                    return;
                }
                if (!mUsbDeviceMgr.isConnected()) {
                    SynApplication.getInstance().exitApp();
                    return;
                }
                // 预览断开
                if (mStartStreamThread != null) {
                    mStartStreamThread.interrupt();
                    mStartStreamThread.stopStreamThread();
                    mStartStreamThread = null;
                }
                if (mDeviceStatusThread != null) {
                    mDeviceStatusThread.stopDeviceStatusThread();
                    mDeviceStatusThread.interrupt();
                    mDeviceStatusThread = null;
                }
                finish();
            }
        }
    }

    /**
     * Ignored before isReady; restarts the menu timer and takes a picture in the background.
     */
    class SnapOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!isReady) return;
            sendMsgResetHideMenu();
            SnapSwitch();
        }
    }

    /**
     * The checkbox look flips at once, before the device answers; the GSENSOR_FILE_STATUS loop
     * corrects it on a later pass if the lock did not happen.
     */
    class LockOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!isReady) return;
            sendMsgResetHideMenu();
            LockSwitch();
            if (mMenuLock.isChecked()) {
                mMenuLock.setChecked(false);
                Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_lock);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mMenuLock.setCompoundDrawables(null, drawable, null, null);
            } else {
                mMenuLock.setChecked(true);
                Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_lock_two);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mMenuLock.setCompoundDrawables(null, drawable, null, null);
            }
        }
    }

    /**
     * RecordSwitch reads mRecordStatus, not the checkbox, so the flip after it only changes the
     * look; the RECORD_STATUS loop brings the checkbox back in line with the device within a pass
     * or two.
     */
    class RcordOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!isReady) return;
            sendMsgResetHideMenu();
            RecordSwitch();
            if (mMenuRecord.isChecked()) {
                mMenuRecord.setChecked(false);
                Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_recoder);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mMenuRecord.setCompoundDrawables(null, drawable, null, null);
            } else {
                mMenuRecord.setChecked(true);
                Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_recoder_two);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mMenuRecord.setCompoundDrawables(null, drawable, null, null);
            }
        }
    }

    /**
     * Toggles the bottom menu, using the record button's visibility as the menu's state.
     */
    class SurfaceViewOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!isReady) return;
            if (mMenuRecord.getVisibility() == View.VISIBLE) {
                ShowOrHideMenuAnimation(false);
            } else {
                ShowOrHideMenuAnimation(true);
            }
        }
    }

    /**
     * Counts taps before the isReady check, so taps during startup count too. From the third tap
     * since the last onPause, each tap calls SynApplication.setIsOtherUseUsb(false); taps 1 and 2
     * change nothing there.
     */
    class VoiceOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mOtherUseUsbTaps += 1;
            if (mOtherUseUsbTaps >= 3) {
                SynApplication.setIsOtherUseUsb(false);
            }
            if (!isReady) return;
            sendMsgResetHideMenu();
            VoiceSwitch();
            if (mMenuVoice.isChecked()) {
                mMenuVoice.setChecked(false);
                Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_voice);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mMenuVoice.setCompoundDrawables(null, drawable, null, null);
            } else {
                mMenuVoice.setChecked(true);
                Drawable drawable = getResources().getDrawable(R.drawable.selector_main_bottom_menu_voice_check);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mMenuVoice.setCompoundDrawables(null, drawable, null, null);
            }
        }
    }

    private int mOtherUseUsbTaps = 0;

    /**
     * Connects and configures the stream, then ends. While the device is absent or the surface
     * missing it retries every second; once both are there it checks the version, switches mode
     * and polls the resolution every 500 ms until known. With the resolution known it sets up the
     * decoder and stream, initialises ADAS for "SA" devices, and posts SET_DEVICE_TIME and
     * GET_DEV_PERMISSIONS.
     */
    class StartStreamThread extends Thread {
        private boolean isrun;

        public void stopStreamThread() {
            isrun = false;
        }

        @Override
        public void run() {
            super.run();
            isrun = true;
            while (isrun) {
                // A connected device with no surface yet waits a second without counting a
                // failure.
                if (!mUsbDeviceMgr.isConnected()
                        || mSurface == null) {
                    if (!mUsbDeviceMgr.isConnected()) {
                        connectTimes += 1;
                        mUsbDeviceMgr.initMscCamera();
                        // connectTimes is never reset, so the tip is posted on the second failed
                        // attempt and each one after; isShowingTips makes the dialog appear once
                        // even though the message repeats.
                        if (connectTimes > 1) {
                            if (!isShowingTips) {
                                mHandler.sendEmptyMessage(TIPS_DIALOG_SHOW);
                            }
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt during the wait, as sent by stopDecodeAction, ends the
                        // loop.
                        isrun = false;
                    }
                } else {
                    // A version without "TZY" shows the tip and ends the thread. The field still
                    // references the finished thread, so startDecodeAticn will not start another
                    // until stopDecodeAction clears it.
                    if (mUsbDeviceMgr.getDevVersion().indexOf("TZY") == -1) {
                        mHandler.sendEmptyMessage(TIPS_DIALOG_SHOW);
                        return;
                    }
                    SynApplication.S_DEV_VERSION = mUsbDeviceMgr.getDevVersion();
                    mUsbDeviceMgr.swtich2NormalMode();
                    resolution = mUsbDeviceMgr.getResolution();
                    mUsbDeviceMgr.startRecord();

                    if (resolution != -1) {
                        // Clearing the flag makes this the last pass; the rest of the block still
                        // runs.
                        isrun = false;
                        // 1.重新配置解码器
                        if (resolution == 0) {
                            code_sleep_time = 40;
                            initDecoder(mSurface, 1920, 1080);
                            // 2.停预览
                            mUsbDeviceMgr.stopSpecStream(4);
                            // 3.播预览
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                isrun = false;
                                return;
                            }
                            mUsbDeviceMgr.startStream(dataCallback, null, 1920, 1080, 25);
                            mUsbDeviceMgr.changeCameraStream(mscCamera.Mjpeg_Stream);

                        } else {
                            // 推流帧率为30
                            code_sleep_time = 33;
                            // 1.重新配置解码器
                            initDecoder(mSurface, 1280, 720);
                            // 2.停预览
                            mUsbDeviceMgr.stopSpecStream(4);
                            // 3.播预览
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                isrun = false;
                                return;
                            }
                            mUsbDeviceMgr.startStream(dataCallback, null, 1280, 720, 30);
                            mUsbDeviceMgr.changeCameraStream(mscCamera.Mjpeg_Stream);
                        }
                        // init ADAS
                        if (mUsbDeviceMgr.getDevVersion().indexOf("SA") != -1) {
                            if (!SynApplication.initAdasCode) {
                                String key = mUsbDeviceMgr.getKeyValue();
                                if (key != null) {
                                    if (!key.equals("ffffffffffffffffffffffffffffffff")
                                            && !key.equals("00000000000000000000000000000000")
                                            && !key.equals("")) {
                                        String uuid = mUsbDeviceMgr.getAdasUUID();
                                        if (uuid != null && !uuid.equals("") && uuid.length() > 50) {
                                            mAdasModel.init(key, uuid);
                                        } else {
                                            String uuidRetry = mUsbDeviceMgr.getAdasUUID();
                                            if (uuidRetry != null && !uuidRetry.equals("") && uuidRetry.length() > 50) {
                                                mAdasModel.init(key, uuidRetry);
                                            } else {
                                                if (!SynApplication.isTipsAdas) {
                                                    SynApplication.isTipsAdas = true;
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            new ThemeDialog(MainActivity.this).builder()
                                                                    .setTitle(getString(R.string.dialog_format_title_prompt))
                                                                    .setMsg(getString(R.string.adas_no_activation))
                                                                    .setPositiveButton(getString(R.string.dialog_btn_ok), new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {

                                                                        }
                                                                    })
                                                                    .setNegativeButton(getString(R.string.dialog_btn_cancel), new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {

                                                                        }
                                                                    })
                                                                    .setCancelable(false)
                                                                    .show();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (!SynApplication.isTipsAdas) {
                                        SynApplication.isTipsAdas = true;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new ThemeDialog(MainActivity.this).builder()
                                                        .setTitle(getString(R.string.dialog_format_title_prompt))
                                                        .setMsg(getString(R.string.uuid_no_activation))
                                                        .setPositiveButton(getString(R.string.dialog_btn_ok), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {

                                                            }
                                                        })
                                                        .setNegativeButton(getString(R.string.dialog_btn_cancel), new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {

                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .show();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        // The time sync is queued 500 ms out; GET_DEV_PERMISSIONS runs right away
                        // to label the buttons and start the status loops.
                        mHandler.sendEmptyMessageDelayed(SET_DEVICE_TIME, 500);
                        // 4.显示图标
                        mHandler.sendEmptyMessage(GET_DEV_PERMISSIONS);
                    } else {
                        // Resolution still -1: wait 500 ms and repeat the whole connected pass,
                        // including another mode switch and startRecord call.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            isrun = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Polls the device every 500 ms into the five status fields while isReady and connected, and
     * idles at the same rate otherwise. It stops when its flag is cleared or an interrupt is seen
     * at the top of the loop.
     */
    class DeviceStatusThread extends Thread {
        private boolean isrun;

        public void stopDeviceStatusThread() {
            isrun = false;
        }

        @Override
        public void run() {
            super.run();
            isrun = true;
            while (isrun) {
                if (!isInterrupted()) {
                    if (!isReady) {
                        ThreadSleepUtil.sleep(500);
                        continue;
                    }
                    // While disconnected the fields keep their last values rather than being
                    // reset.
                    if (mUsbDeviceMgr != null && mUsbDeviceMgr.isConnected()) {
                        mTFCardStatus = mUsbDeviceMgr.GetTFCardStatus();
                        mGsensorStatus = mUsbDeviceMgr.GetGsensorStatus();
                        mRecordStatus = mUsbDeviceMgr.GetVideoStatus();
                        mAudioStatus = mUsbDeviceMgr.GetAudioStatus();
                        mSnapStatus = mUsbDeviceMgr.GetSnapShotStatus();
                    }
                    ThreadSleepUtil.sleep(500);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Any progress change, including the one set when the panel opens, restarts the 8 s hide
     * timer. Only releasing the thumb writes to the device, with 50 added back: progress 35
     * becomes target 85.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {
        //SeekBar进度改变事件
        public void onProgressChanged(SeekBar seekBar,
                                      int progress, boolean fromUser) {
            resetMsgHideBrightnessBar();
        }

        //开始拖动
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        //停止拖动
        public void onStopTrackingTouch(SeekBar seekBar) {
            int targetDest = seekBar.getProgress() + 50;
            // 设置ISPY值
            new BrightnessAdjustThread(targetDest).start();
        }
    };

    /**
     * Created on the UI thread, where the constructor opens the wait dialog; run writes the value
     * on this thread and closes the dialog from the UI thread.
     */
    class BrightnessAdjustThread extends Thread {
        int value = 0;

        public BrightnessAdjustThread(int value) {
            startProgressDialog();
            this.value = value;
        }

        @Override
        public void run() {
            super.run();
            mUsbDeviceMgr.setTargetY(value);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressDialog();
                }
            });
        }
    }

    private boolean isBackBtn = false;

    // 删除下载的升级文件
    void delete() {
        // Removes both possible download files if present; called in onCreate and after a failed
        // or cancelled download.
        File file = new File(SynApplication.getInstance().getDownLoadDir(),
                "UsbCamera2.apk");
        if (file.exists())
            file.delete();
        File imgFile = new File(SynApplication.getInstance().getDownLoadDir(),
                "cardvr_uvc_img.bin");
        if (imgFile.exists())
            imgFile.delete();
    }

    // 更新(安装)
    void update() {
        // Opens the downloaded APK with the package installer in a new task. Any exception, such
        // as no activity accepting the intent, is caught and discarded, so a failed launch is
        // silent.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(
                    Uri.fromFile(new File(SynApplication.getInstance()
                            .getDownLoadDir(), "UsbCamera2.apk")),
                    "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Drains mVideoBuf into MediaDecoder in three phases. Before isReady and before a start frame,
     * frames are skipped until an SPS or IDR frame arrives; before isReady after it, each frame is
     * decoded and counted until 30 flips isReady; after that, decoding continues with backlog
     * trimming. Each decode is paced to code_sleep_time, less the time it took.
     */
    class decodeVideoThread extends Thread {
        /**
         * Own timing fields, separate from the activity's start_time and end_time of the same
         * names.
         */
        private boolean isrun = true;
        private long start_time = 0;
        private long end_time = 0;
        private long diff_time = 0;

        public void stopdecodeVideoThread() {
            isrun = false;
        }

        @Override
        public void run() {
            super.run();
            // startDecodeAticn has just made a new queue, so this normally clears little; it drops
            // anything queued before the thread began.
            if (mVideoBuf != null)
                mVideoBuf.clear();
            Log.e(TAG, "bearlog mDecodeVideoThread run...");

            while (isrun) {
                if (!isInterrupted()) {
                    if (startDecode) {
                        // An empty queue is retried at once, without sleeping.
                        if (mVideoBuf == null || mVideoBuf.isEmpty()
                                || isInterrupted()) {
                            continue;
                        }
                        byte[] frame = mVideoBuf.poll();
                        // one read per frame: the UI thread may release and null the field meanwhile
                        MediaDecoder mediaDecoder = MainActivity.this.mediaDecoder;
                        if (!isReady) {
                            if (!i_frame_flag) {
                                // The test matches the 00 00 00 01 start code followed by an SPS
                                // header (low five bits equal to 7) or the exact byte 0x65, an IDR
                                // slice. A header of 0x67 gives 0x67 & 0x1f = 7 and starts
                                // decoding; 0x41 gives type 1 and is skipped.
                                System.arraycopy(frame, 0, buff, 0, 5);
                                // 等待H264 SPS(NAL类型7)或I帧(0x65)开始解码
                                if (
                                        (buff[0] == 0 && buff[1] == 0 && buff[2] == 0 && buff[3] == 1 && (buff[4] & 0x1f) == 7) ||
                                                (buff[0] == 0 && buff[1] == 0 && buff[2] == 0 && buff[3] == 1 && buff[4] == 101)
                                ) {
                                    // The placeholder comes off as soon as the first decodable
                                    // frame is found.
                                    mHandler.sendEmptyMessage(SURFACEVIEW_HIDE_BG);
                                    i_frame_flag = true;
                                    i_frame_num++;
                                    start_time = System.currentTimeMillis();
                                    if (mediaDecoder != null) {
                                        mediaDecoder.startVideoDecode(frame, frame.length, 1000);
                                    }
                                    end_time = System.currentTimeMillis();
                                    diff_time = end_time - start_time;
                                    // Pacing: with code_sleep_time 33 and a 12 ms decode, the
                                    // thread sleeps 21 ms; a decode of 33 ms or longer does not
                                    // sleep at all.
                                    if (code_sleep_time - diff_time > 0) {
                                        ThreadSleepUtil.sleep(code_sleep_time - diff_time);
                                    }
                                    continue;
                                } else {
                                    continue;
                                }
                            } else {
                                // Counts frames decoded since the start frame. At 10 the
                                // placeholder background is removed. At 30 the controls are
                                // enabled and isReady flips, which moves decoding of the next
                                // frames to the steady-state branch below.
                                i_frame_num++;
                                if (i_frame_num >= 10) {
                                    mHandler.sendEmptyMessage(SURFACEVIEW_HIDE_BG);
                                }
                                if (i_frame_num >= 30) {// 30帧以上才可操作界面
                                    mHandler.sendEmptyMessage(BUTTON_ENABLE);
                                    isReady = true;
                                }
                                start_time = System.currentTimeMillis();
                                if (mediaDecoder != null) {
                                    mediaDecoder.startVideoDecode(frame, frame.length, 500);
                                }
                                end_time = System.currentTimeMillis();
                                diff_time = end_time - start_time;
                                if (code_sleep_time - diff_time > 0) {
                                    ThreadSleepUtil.sleep(code_sleep_time - diff_time);
                                }
                                continue;
                            }
                        }
                        if (isReady) {
                            start_time = System.currentTimeMillis();
                            buf_size = mVideoBuf.size();
                            // 缓存积压过多时丢弃，只保留SPS帧继续解码
                            if (buf_size > 20) {
                                // For example, 25 frames waiting behind a P-frame are all cleared
                                // and that frame is dropped too; the next frame polled is decoded
                                // normally, since the queue is short again. If the frame in hand
                                // is an SPS, it is decoded after the clear.
                                mVideoBuf.clear();
                                System.arraycopy(frame, 0, buff, 0, 5);
                                if ((buff[0] == 0 && buff[1] == 0 && buff[2] == 0 && buff[3] == 1 && (buff[4] & 0x1f) == 7)) {
                                } else {
                                    Log.d(TAG, "bearlog mVideoBuf > " + 20 + " " + " --> " + buf_size);
                                    continue;
                                }
                            }
                            if (mediaDecoder != null) {
                                // The counter climbs to 21 here, then the background-removal
                                // message is posted for each frame; after warm-up the count is
                                // already past 20, so in practice this posts every time.
                                if (i_frame_num > 20) {
                                    mHandler.sendEmptyMessage(SURFACEVIEW_HIDE_BG);
                                } else {
                                    i_frame_num++;
                                }
                                mediaDecoder.startVideoDecode(frame, frame.length, -1);
                            }
                            end_time = System.currentTimeMillis();
                            diff_time = end_time - start_time;
                            // Backlog compensation: 6 or more queued frames add 5 ms to the
                            // measured time, shortening the sleep; 4 or fewer subtract 1,
                            // lengthening it. With 33 ms pacing and a 10 ms decode, a backlog of 8
                            // sleeps 18 ms, a backlog of 5 sleeps 23 ms and a backlog of 2 sleeps
                            // 24 ms.
                            if (buf_size >= 6) {
                                diff_time = diff_time + 5;
                            }
                            if (buf_size <= 4) {
                                diff_time = diff_time - 1;
                            }
                            if (code_sleep_time - diff_time > 0) {
                                ThreadSleepUtil.sleep(code_sleep_time - diff_time);
                            }
                        }
                    } else {
                        // startDecode 标志未给定
                        ThreadSleepUtil.sleep(10);
                        continue;
                    }
                } else {
                    // interrupt
                    break;
                }
            }
        }
    }

    /**
     * Receives BACK_CAR_ACITON broadcasts while the activity is started: state true stops
     * decoding, and false or a missing extra restarts it through startDecodeAticn.
     */
    private class BackCarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "bearlog BackCarReceiver ....... ");
            boolean isBackCar = intent.getBooleanExtra("state", false);
            if (isBackCar) {
                stopDecodeAction();
            } else {
                startDecodeAticn();
            }
        }
    }

    /**
     * A new receiver per registration; unregisterHomeKeyReceiver unregisters whichever was created
     * last.
     */
    private void registerHomeKeyReceiver(Context context) {
        mHomeKeyReceiver = new HomeWatcherReceiver();
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(mHomeKeyReceiver, homeFilter);
    }

    private void unregisterHomeKeyReceiver(Context context) {
        if (null != mHomeKeyReceiver) {
            context.unregisterReceiver(mHomeKeyReceiver);
        }
    }

    private HomeWatcherReceiver mHomeKeyReceiver = null;

    /**
     * Reads the reason extra of ACTION_CLOSE_SYSTEM_DIALOGS; each recognised reason falls into an
     * empty branch, so receiving it changes nothing.
     */
    public class HomeWatcherReceiver extends BroadcastReceiver {
        private static final String LOG_TAG = "HomeReceiver";
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        private static final String SYSTEM_DIALOG_REASON_ASSIST = "assist";
        private static final String SYSTEM_DIALOG_REASON_LOCK = "lock";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // 各原因目前均不做处理
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason) ||
                        SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
                } else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
