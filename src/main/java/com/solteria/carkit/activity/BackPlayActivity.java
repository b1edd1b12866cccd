/*
 * Plays a recorded file from a USB camera device. It puts the device in playback mode, takes audio
 * focus and starts two worker threads. StartStream reads the file's resolution and duration, waits
 * for the surface, builds the decoder and audio track, then starts the device stream with
 * dataCallback. Each packet goes to MediaDecoder, and audio the decoder hands back through
 * AudioData is queued for AudioDecodeThread to write to the AudioTrack. SurplusTimeThread moves
 * the seek bar forward once per second and marks the end of the file. Handler messages hide the
 * menu, close the wait dialog and poll whether packets still arrive. mPlayStatu true means paused,
 * and mWaitAudio with mAudioLock parks the audio thread.
 */
package com.solteria.carkit.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvodex.usbcamera.mscCamera;
import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.utils.ActivityStack;
import com.solteria.carkit.utils.AudioMgr;
import com.solteria.carkit.utils.MediaDecoder;
import com.solteria.carkit.utils.ThemeHintDialog;
import com.solteria.carkit.utils.ThreadSleepUtil;
import com.solteria.carkit.utils.WaitProgressDialog;
import com.solteria.carkit.utils.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements AudioCallBack so the decoder's audio output lands in AudioData, and the focus
 * listener so a full focus loss pauses playback.
 */
public class BackPlayActivity extends Activity implements MediaDecoder.AudioCallBack, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = BackPlayActivity.class.getSimpleName();


    /**
     * Stays false until the first packet that starts with an SPS or IDR start code; until then
     * every packet is dropped.
     */
    boolean i_frame_flag;
    /**
     * Counts packets from the first key packet on; reaching 20 sets isReady.
     */
    private int frame_num;

    private WaitProgressDialog mWaitProgressDialog;
    private RelativeLayout mMainLayout;
    private ImageView mIvBack;
    private TextView mTvName, mTvTotalTime, mTvCurrentTime;
    private SurfaceView mSurfaceView;
    private Surface mSurface;
    private SeekBar mSeekBar;
    private ImageView mPlaySwitch;
    private SurplusTimeThread mSurplusTimeThread;
    private StartStream mStartStream;
    private AudioDecodeThread mAudioDecodeThread;
    private AudioTrack mAudioTrack;

    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    private String mFileName;
    /**
     * mDuration starts from the intent extra, and StartStream overwrites it from the file info
     * when that has at least 12 bytes; it is the seek bar's max, so progress units match it.
     */
    private int mDuration, mFileType, mCurrentTime;
    /**
     * mIsInitEnd is true only while the surface exists; mShowPreview turns true on the first
     * packet after that; mAudioCodec records whether the audio decoder initialised.
     */
    private boolean mIsInitEnd, mShowPreview, mPlayStatu, mAudioCodec;
    /**
     * Menu auto-hide delay in milliseconds, passed to showMenu.
     */
    private static final int DefaultTimeOut = 8 * 1000;
    /**
     * 0 selects 1920x1080 at 25 for both device and decoder; any other value selects 1280x720 at
     * 30. It stays 1 if the file info is missing or short.
     */
    private int resolution = 1;

    /**
     * Created during field setup on the UI thread, so every case below runs on the UI thread and
     * may touch views.
     */
    private Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                // Sent by dataCallback once a decoder exists; closing the dialog also starts the
                // packet-polling chain.
                case CLOSE_WAIT_DIALOG:
                    stopProgressDialog();
                    isCloseDialog = true;
                    checkTFState();

                    break;
                case MENU_OUT:
                    hideMenu();
                    break;
                // Each tick clears isTFCard, and every arriving packet sets it again, so the
                // following CMD_TF_STATE can tell whether packets came in meanwhile.
                case CHECK_TF_STATE:
                    isTFCard = false;
                    checkTFState();
                    break;
                case CMD_TF_STATE:
                    // The dialog needs three things together: no packet since the last reset,
                    // playback not at its end, and the device reporting no card. Removing both
                    // messages ends the polling chain so the dialog shows only once.
                    if (!isTFCard && !isPlayEnd && !mUsbDeviceMgr.getTFCardStatusForce()) {
                        mHandler.removeMessages(CHECK_TF_STATE);
                        mHandler.removeMessages(CMD_TF_STATE);
                        new ThemeHintDialog(BackPlayActivity.this).builder().setTitle(getString(R.string.dialog_format_title_prompt)).
                                setMsg(getString(R.string.check_tf_hot_plug)).
                                setPositiveButton(getString(R.string.menu_drop_out), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        SynApplication.getInstance().exitApp();
                                    }
                                }).show();
                    }
                    break;
            }
        }
    };


    /**
     * Schedules the next reset in 2 s, so the chain repeats on its own. The 3 s check is only
     * queued when isTFCard is already false. isTFCard starts true, so the first call from
     * CLOSE_WAIT_DIALOG queues only the reset.
     */
    private void checkTFState() {
        mHandler.sendEmptyMessageDelayed(CHECK_TF_STATE, 2 * 1000);
        if (!isTFCard) {
            mHandler.sendEmptyMessageDelayed(CMD_TF_STATE, 3 * 1000);
        }
    }

    /**
     * Written from the UI thread and read by the audio thread, hence volatile.
     */
    private volatile boolean mWaitAudio;
    /**
     * Filled by AudioData on the decoder's callback thread and drained by the audio thread; the
     * concurrent queue lets both run without a lock.
     */
    private ConcurrentLinkedQueue<byte[]> mAudioQueue = null;
    private AudioMgr mAudioMgr;

    //线程等待
    private Object mAudioLock = new Object();

    /**
     * The threads start here, but StartStream only builds the decoder after surfaceCreated.
     * Surface creation comes after onCreate returns, so the queue created at the end already
     * exists before AudioData can be called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_play);
        ActivityStack.getInstance().addActivity(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        mFileName = getIntent().getStringExtra("name");
        // getInt returns 0 when the key is absent; the value is provisional until the file info is
        // read.
        mDuration = getIntent().getExtras().getInt("duration");
        mFileType = getIntent().getExtras().getInt("type");
        // Switches the device mode before StartStream asks it for the file info.
        mUsbDeviceMgr.switch2PlaybackMode();
        initControl();

        //2代机
        if (utils.checkDeviceType() == 2) {
            // These three broadcasts ask the music, Bluetooth A2DP and video players to stop or
            // mute.
            sendBroadcast(new Intent("com.nwd.music.stop"));

            sendBroadcast(new Intent("com.bt.ACTION_A2DP_MUTE"));

            sendBroadcast(new Intent("com.nwd.video.stop"));
        }


        mAudioMgr = SynApplication.getAudioMgrInstance();
        // Passes this activity as the listener, so focus changes arrive in onAudioFocusChange.
        mAudioMgr.requestFocusForBackPlay(this);


        if (mSurplusTimeThread == null) {
            mSurplusTimeThread = new SurplusTimeThread();
            mSurplusTimeThread.start();
        }
        if (mStartStream == null) {
            // The StartStream constructor shows the wait dialog, and it runs here on the UI
            // thread.
            mStartStream = new StartStream();
            mStartStream.start();
        }


        hideMenu();
        MediaDecoder.setAudioCallBack(this);
        mAudioQueue = new ConcurrentLinkedQueue<>();
    }

    // 重写onAudioFocusChange
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.w(TAG, "bearlog onAudioFocusChange focusChange:" + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // 焦点丢失了，你可以做释放音频资源的操作并停止播放
                Log.w(TAG, "bearlog onAudioFocusChange AUDIOFOCUS_LOSS");
                mAudioMgr.abandonFocus(this);
                // With mWaitAudio set, the audio thread blocks on mAudioLock until a play, replay or
                // seek calls notifyAll.
                mWaitAudio = true;
                mUsbDeviceMgr.pausePlayback();
                mPlaySwitch.setBackgroundResource(R.drawable.play_btn_play);
                // paused, whether it was playing or already paused
                mPlayStatu = true;
                // isRemove is false, so a hide that is already pending is left in place.
                showMenu(DefaultTimeOut, false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.w(TAG, "bearlog onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.w(TAG, "bearlog onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.w(TAG, "bearlog onAudioFocusChange AUDIOFOCUS_GAIN");
                // 获得焦点了，按照正常状态播放就行
                break;
            default:
                break;
        }
    }

    /**
     * Sizes the player to the full screen width at 16:9. For example, a width of 1280 gives 1280 *
     * 9 / 16 = 720.
     */
    private void initControl() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        mMainLayout = findViewById(R.id.id_main_layout);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMainLayout.getLayoutParams();
        layoutParams.width = mScreenWidth;
        layoutParams.height = layoutParams.width * 9 / 16;
        mMainLayout.setLayoutParams(layoutParams);

        mIvBack = findViewById(R.id.id_iv_camera_backplay_back);
        mIvBack.setOnClickListener(new BackOnClick());

        mTvName = findViewById(R.id.id_tv_camera_backplay_name);
        mTvName.setText(mFileName);
        mSurfaceView = findViewById(R.id.id_sv_camera_backplay);
        mSurfaceView.getHolder().addCallback(mCallback);
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceView.setOnClickListener(new SurfaceOnClick());

        mSeekBar = findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mTvTotalTime = findViewById(R.id.tv_total_time);
        mTvCurrentTime = findViewById(R.id.tv_current_time);
        mPlaySwitch = findViewById(R.id.iv_play);
        mPlaySwitch.setOnClickListener(new PlaySwitchOnClick());

        // Taps on the title bar or bottom menu restart the 8 s hide timer, so the menu stays up
        // while in use.
        findViewById(R.id.id_rl_play_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(DefaultTimeOut, true);
            }
        });
        findViewById(R.id.id_ll_bottom_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(DefaultTimeOut, true);
            }
        });

        // Widens the seek bar's touch target. Touches within 50 px above or below its hit rect are
        // forwarded with x shifted to the bar's left edge and clamped, and y pinned to its middle.
        // With left 100 and width 600, a touch at x 50 becomes 0 and one at x 800 becomes 600.
        findViewById(R.id.id_ll_seek_main).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Rect seekBarRect = new Rect();
                mSeekBar.getHitRect(seekBarRect); // 获取seekbar的矩形区域

                if (event.getY() < seekBarRect.top - 50 ||
                        event.getY() > seekBarRect.bottom + 50) {
                    // Returning false leaves touches farther away to other views.
                    return false;
                }

                float y = seekBarRect.top + seekBarRect.height() / 2;
                float x = event.getX() - seekBarRect.left;

                if (x < 0) {
                    x = 0;
                } else if (x > seekBarRect.width()) {
                    x = seekBarRect.width();
                }

                // 构造一个新的事件传递给Seekbar
                // 进度的调整，我们可以只关心x的变化，而y值在这里随便改变，
                // 因为x的变化决定了最终SeekBar的位置。
                MotionEvent me = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                        event.getAction(), x, y, event.getMetaState());
                // Returning the seek bar's result keeps the container receiving the move and up
                // events of the same gesture.
                return mSeekBar.onTouchEvent(me);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        // Registered here and unregistered in onStop, so the pair matches across the visible
        // lifetime.
        intentFilter.addAction(BACK_CAR_ACITON);
        backCarReceiver = new BackCarReceiver();
        registerReceiver(backCarReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        mAudioMgr.abandonFocus(this);
        super.onPause();
        // Leaving the foreground always ends the activity, so onStop and onDestroy follow and no
        // resume path has to rebuild playback.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAudioMgr.abandonFocus(this);
        // Clearing all messages stops the menu timer and the packet-polling chain before the
        // device stream stops.
        mHandler.removeCallbacksAndMessages(null);
        mUsbDeviceMgr.stopPlayback();
        // With mIsInitEnd false, frameCallback returns early, so packets still arriving are not
        // handed to a decoder being released.
        mIsInitEnd = false;
        if (mediaDecoder != null) {
            delDecoder();
        }
        // Clears StartAudioDecode and wakes the audio thread so it can exit.
        stopAudioThread();
        mIsInitEnd = false;
        if (mediaDecoder != null) {
            delDecoder();
        }
        unregisterReceiver(backCarReceiver);
    }

    /**
     * The threads are stopped only by clearing their flags; StartStream may already have ended
     * after starting the stream.
     */
    @Override
    protected void onDestroy() {
        mAudioMgr.abandonFocus(this);
        super.onDestroy();
        if (mSurplusTimeThread != null) {
            mSurplusTimeThread.stopSurplusTimeThread();
            mSurplusTimeThread = null;
        }
        if (mStartStream != null) {
            mStartStream.stopStartStream();
            mStartStream = null;
        }
        ActivityStack.getInstance().removeActivity(this);
    }

    /**
     * Ends playback when the reverse-camera broadcast carries state true; false or a missing extra
     * is ignored.
     */
    private class BackCarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            boolean state = bundle.getBoolean("state", false);
            if (state) {
                BackPlayActivity.this.finish();
            }
        }
    }

    private static final String BACK_CAR_ACITON = "android.intent.action.BACKCAR_WINDOW";
    private BackCarReceiver backCarReceiver;

    /**
     * Packets of 8 bytes or less are dropped. The first accepted one sets StartAudioDecode, which
     * switches the audio thread from 33 ms polling to draining the queue.
     */
    @Override
    public void AudioData(byte[] data_) {
        if (data_ != null && data_.length > 8) {
            StartAudioDecode = true;
            mAudioQueue.add(data_);
        }
    }

    private boolean StartAudioDecode;

    /**
     * initMedia creates mAudioTrack before starting this thread, so play runs once on a live
     * track. Each pass first waits out a pause, then moves one queued buffer to the track.
     */
    class AudioDecodeThread extends Thread {
        private byte[] audio_buff;
        private boolean isrun;

        public void stopAudioDecodeThread() {
            this.isrun = false;
        }

        public void run() {
            super.run();
            this.isrun = true;
            if (mAudioTrack != null) {
                mAudioTrack.play();
            }
            while (this.isrun) {
                // mWaitAudio is checked again under the lock, where play, replay and seek clear it
                // before notifyAll, so no wake is missed; an interrupt also wakes it.
                if (mWaitAudio) {
                    synchronized (mAudioLock) {
                        try {
                            if (mWaitAudio) mAudioLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (StartAudioDecode) {
                    if (mAudioQueue != null) {
                        // poll returns null on an empty queue, and the loop then goes straight
                        // round without sleeping.
                        audio_buff = mAudioQueue.poll();
                    }
                    if (audio_buff != null) {
                        // one read: delDecoder on the UI thread may release and null the field; a
                        // released track refuses the write
                        AudioTrack audioTrack = BackPlayActivity.this.mAudioTrack;
                        if (audioTrack != null) {
                            // In stream mode this write blocks until the track has room, which
                            // paces the loop to the playback rate.
                            audioTrack.write(audio_buff, 0, audio_buff.length);
                        }
                    }
                } else {
                    // Polling step used until the first audio packet arrives.
                    ThreadSleepUtil.sleep(33);
                }
            }
        }

    }

    /**
     * A hidden menu fades in over 200 ms and a hide is scheduled. When it is already shown,
     * isRemove true cancels the pending hide first, so the 8 s restart; false only adds another
     * hide, so the earliest one still fires.
     */
    private void showMenu(int delayMillis, boolean isRemove) {
        if (findViewById(R.id.id_ll_bottom_menu).getVisibility() == View.GONE) {
            AnimationSet animationSet = new AnimationSet(true);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(200);
            animationSet.addAnimation(alphaAnimation);

            mPlaySwitch.setVisibility(View.VISIBLE);
            mPlaySwitch.startAnimation(animationSet);
            findViewById(R.id.id_rl_play_title).setVisibility(View.VISIBLE);
            findViewById(R.id.id_ll_bottom_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.id_rl_play_title).startAnimation(animationSet);
            findViewById(R.id.id_ll_bottom_menu).startAnimation(animationSet);

            mHandler.sendEmptyMessageDelayed(MENU_OUT, delayMillis);
        } else {
            if (isRemove) {
                mHandler.removeMessages(MENU_OUT);
            }
            mHandler.sendEmptyMessageDelayed(MENU_OUT, delayMillis);
        }
    }

    /**
     * Hides only when shown; cancelling pending hides stops a stale one from acting later.
     */
    private void hideMenu() {
        if (findViewById(R.id.id_ll_bottom_menu).getVisibility() == View.VISIBLE) {
            mHandler.removeMessages(MENU_OUT);
            findViewById(R.id.id_rl_play_title).setVisibility(View.GONE);
            findViewById(R.id.id_ll_bottom_menu).setVisibility(View.GONE);
            mPlaySwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Handles three cases: replay after the end, pause, and resume. The replay case returns early
     * and leaves mPlayStatu as it was, which is still false (playing) when the end was reached.
     */
    class PlaySwitchOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showMenu(DefaultTimeOut, true);

            // playAgain is set by SurplusTimeThread once progress passes the duration.
            if (playAgain) {
                mAudioMgr.requestFocusForBackPlay(BackPlayActivity.this);

                mPlaySwitch.setBackgroundResource(R.drawable.play_btn_pause);
                playAgain = false;
                mHandler.removeMessages(CHECK_TF_STATE);
                mHandler.removeMessages(CMD_TF_STATE);
                isPlayEnd = false;
                // Replay is a seek to 0. The stale audio is dropped, the audio thread woken and
                // packet polling restarted.
                mUsbDeviceMgr.setSeekPlayTime(0);
                mSeekBar.setProgress(0);

                if (mAudioQueue != null) {
                    mAudioQueue.clear();
                }

                synchronized (mAudioLock) {
                    mWaitAudio = false;
                    mAudioLock.notifyAll();
                }
                checkTFState();
                return;
            }

            if (!mPlayStatu) {
                // Setting the flag without the lock is enough, because the audio thread checks it
                // again under the lock before waiting.
                mWaitAudio = true;
                mUsbDeviceMgr.pausePlayback();
                mPlaySwitch.setBackgroundResource(R.drawable.play_btn_play);
            } else {

                // Resuming takes focus again, since a full focus loss gave it up.
                mAudioMgr.requestFocusForBackPlay(BackPlayActivity.this);
                mUsbDeviceMgr.resumePlayback();
                synchronized (mAudioLock) {
                    mWaitAudio = false;
                    mAudioLock.notifyAll();
                }
                mPlaySwitch.setBackgroundResource(R.drawable.play_btn_pause);
            }
            // Flips between playing (false) and paused (true); SurplusTimeThread counts only while
            // false.
            mPlayStatu = !mPlayStatu;
        }
    }

    /**
     * Toggles the menu. Showing passes false, so no pending hide is cancelled.
     */
    class SurfaceOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (findViewById(R.id.id_ll_bottom_menu).getVisibility() == View.VISIBLE) {
                hideMenu();
            } else {
                showMenu(DefaultTimeOut, false);
            }
        }
    }

    class BackOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            BackPlayActivity.this.finish();
        }
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // The seek is sent only when the finger lifts, with progress in the seek bar's units,
        // which are those of mDuration. A seek always leaves the player marked as playing and
        // wakes the audio thread, even if it was paused.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mHandler.removeMessages(CHECK_TF_STATE);
            mHandler.removeMessages(CMD_TF_STATE);
            isPlayEnd = false;
            showMenu(DefaultTimeOut, true);
            int progress = seekBar.getProgress();
            mUsbDeviceMgr.setSeekPlayTime(progress);
            // Drops audio queued from the old position so it is not played after the jump.
            if (mAudioQueue != null) {
                mAudioQueue.clear();
            }
            mPlayStatu = false;
            synchronized (mAudioLock) {
                mWaitAudio = false;
                mAudioLock.notifyAll();
            }
            mPlaySwitch.setBackgroundResource(R.drawable.play_btn_pause);

            checkTFState();
        }
    };


    private int mScreenHeight, mScreenWidth;

    /**
     * Each tick reads the bar, adds one and shows it if it is still within mDuration. For example,
     * with duration 60, progress 59 becomes 60 and is shown, while progress 60 gives 61 and takes
     * the end branch.
     */
    class SurplusTimeThread extends Thread {
        private boolean isrun;

        public SurplusTimeThread() {
        }

        public void stopSurplusTimeThread() {
            this.isrun = false;
        }

        public void run() {
            super.run();
            this.isrun = true;
            while (this.isrun) {
                // Idle until the first packet sets mShowPreview, and while paused.
                if (mShowPreview && !mPlayStatu) {
                    mCurrentTime = mSeekBar.getProgress();
                    mCurrentTime++;
                    if (mCurrentTime <= mDuration) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playAgain = false;
                                mPlaySwitch.setBackgroundResource(R.drawable.play_btn_pause);
                                mTvCurrentTime.setText(SynApplication.getInstance().secToTime(mCurrentTime));
                                mSeekBar.setProgress(mCurrentTime);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isPlayEnd = true;
                                mPlaySwitch.setBackgroundResource(R.drawable.play_btn_play);

                                // At the end the tick keeps firing each second; playAgain makes
                                // the menu show only once.
                                if (!playAgain) {
                                    playAgain = true;
                                    showMenu(DefaultTimeOut, false);
                                }
                            }
                        });
                    }
                    // One second per tick, so the bar advances one unit per second; the idle poll
                    // is 500 ms.
                    ThreadSleepUtil.sleep(1000);
                } else {
                    ThreadSleepUtil.sleep(500);
                }
            }
        }
    }

    /**
     * Scratch buffers for the 4-byte resolution and duration fields passed to byte2int.
     */
    private byte[] res_buf = new byte[4];
    private byte[] durtion_buf = new byte[4];

    /**
     * Runs once. It reads the file info, polls every 50 ms until the surface is ready, then sets
     * up decoding and starts the device stream. After that its loop ends.
     */
    class StartStream extends Thread {
        private boolean isrun;

        StartStream() {
            startProgressDialog();
        }

        public void stopStartStream() {
            this.isrun = false;
        }

        public void run() {
            super.run();
            this.isrun = true;
            byte[] playbackFileInfo = mUsbDeviceMgr.GetFileInfo(mFileName, mFileType);
            // Bytes 0 to 3 give the resolution and bytes 8 to 11 the duration; bytes 4 to 7 are
            // not read. With null or fewer than 12 bytes, the intent duration and resolution 1 are
            // kept.
            if (playbackFileInfo != null && playbackFileInfo.length >= 12) {

                System.arraycopy(playbackFileInfo, 0, res_buf, 0, 4);
                resolution = SynApplication.getInstance().byte2int(res_buf);

                System.arraycopy(playbackFileInfo, 8, durtion_buf, 0, 4);
                mDuration = SynApplication.getInstance().byte2int(durtion_buf);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTvTotalTime.setText(SynApplication.getInstance().secToTime(mDuration));
                        mSeekBar.setMax(mDuration);
                    }
                });
            }
            while (this.isrun) {
                if (!mIsInitEnd || mSurface == null) {
                    ThreadSleepUtil.sleep(50);
                } else {
                    initMedia();

                    // The size and frame-rate pairs match the decoder sizes chosen in initMedia.
                    if (resolution == 0)
                        mUsbDeviceMgr.initPlayback(1920, 1080, 25);
                    else
                        mUsbDeviceMgr.initPlayback(1280, 720, 30);

                    // Registers dataCallback, so packets start arriving on the device's thread
                    // from here on.
                    mUsbDeviceMgr.setPlaybackFile(mFileName, mFileType, dataCallback, null);
                    this.isrun = false;
                }
            }
        }
    }

    /**
     * surfaceCreated publishes the surface and sets mIsInitEnd, which releases StartStream.
     * surfaceDestroyed clears both before freeing the decoder, so later packets are dropped.
     */
    final SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void surfaceCreated(SurfaceHolder holder) {
            mSurface = holder.getSurface();
            mIsInitEnd = true;
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            mIsInitEnd = false;
            mSurface = null;
            if (mediaDecoder != null)
                delDecoder();
        }
    };

    /**
     * Set once frame_num reaches 20; from then on video decodes with a timeout of -1 instead of
     * 1000.
     */
    boolean isReady;
    private MediaDecoder mediaDecoder;

    private int buf_size;

    /**
     * Runs on the StartStream thread. The decoder and track are built once, and later calls reuse
     * them while they are set. The track's rate is 16000 when S_DEV_VERSION contains "UAN",
     * otherwise 8000, mono 16-bit, with four times the minimum buffer size.
     */
    private void initMedia() {
        if (mediaDecoder == null) {
            mediaDecoder = new MediaDecoder();
            if (resolution == 0)
                mediaDecoder.initVideoDecoder(mSurface, 1920, 1080);
            else
                mediaDecoder.initVideoDecoder(mSurface, 1280, 720);

            // mAudioCodec only decides whether audio is decoded on the first key packet; later
            // audio packets are decoded either way.
            if (mediaDecoder.initAudioDecoder())
                mAudioCodec = true;
        }

        buf_size = AudioTrack.getMinBufferSize(SynApplication.S_DEV_VERSION.contains("UAN") ? 16000 : 8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if (mAudioTrack == null) {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    SynApplication.S_DEV_VERSION.contains("UAN") ? 16000 : 8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    buf_size * 4,
                    AudioTrack.MODE_STREAM);
        }


        startAudioThread();
    }

    /**
     * Set by the first CLOSE_WAIT_DIALOG handled; messages already queued before that still run.
     */
    private boolean isCloseDialog;
    private static final int CLOSE_WAIT_DIALOG = 0;
    private static final int MENU_OUT = 1;
    private static final int CHECK_TF_STATE = 2;
    private static final int CMD_TF_STATE = 3;
    /**
     * Holds a copy of the first five bytes of a packet for the key-frame test.
     */
    byte[] buff = new byte[5];
    private static final boolean CODE_BUG = false;


    /**
     * Starts a thread only when none exists; stopAudioThread clears the field so a later call
     * could start a new one.
     */
    private void startAudioThread() {
        if (mAudioDecodeThread == null) {
            mAudioDecodeThread = new AudioDecodeThread();
            mAudioDecodeThread.start();
        }
    }

    /**
     * The thread may be blocked in mAudioLock.wait; interrupt wakes it so it can see isrun false and
     * end.
     */
    private void stopAudioThread() {
        StartAudioDecode = false;
        if (mAudioDecodeThread != null) {
            mAudioDecodeThread.stopAudioDecodeThread();
            mAudioDecodeThread.interrupt();
            mAudioDecodeThread = null;
        }
    }

    /**
     * Clears the queue first so no stale audio is written. The decoders and track are then
     * released and the fields nulled. Because of the null checks, repeat calls from
     * surfaceDestroyed and onStop do nothing.
     */
    private void delDecoder() {
        if (mAudioQueue != null)
            mAudioQueue.clear();

        if (mediaDecoder != null) {
            mediaDecoder.releaseVideoDecode();
            mediaDecoder.releaseAudioDecode();
            mediaDecoder = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Creates at most one dialog; stopProgressDialog clears the field so a new one can be made.
     */
    private void startProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(this);
            mWaitProgressDialog.setMessage("");
            mWaitProgressDialog.show();
        }
    }

    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }

    /**
     * Called once per packet from the device. cmd 4 is handled as audio and any other value as
     * video. isTFCard is set before the init check, so packets count for polling even while no
     * surface exists.
     */
    mscCamera.DataCallback dataCallback = new mscCamera.DataCallback() {

        @Override
        public void frameCallback(byte[] data, int size, int cmd) {
            isTFCard = true;
            if (!mIsInitEnd)
                return;

            mShowPreview = true;
            // one read per packet: the UI thread may release and null the field meanwhile
            MediaDecoder mediaDecoder = BackPlayActivity.this.mediaDecoder;
            if (mediaDecoder != null) {
                if (!isReady) {
                    // Before the first key packet, a packet is kept only if it opens with a 4-byte
                    // start code followed by NAL type 7 (SPS) or the byte 0x65 (IDR). Otherwise it
                    // is dropped.
                    if (!i_frame_flag) {
                        System.arraycopy(data, 0, buff, 0, 5);

                        // wait for an SPS or IDR frame before starting to decode
                        if ((data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1 && ((data[4] & 0x1F) == 7)) ||
                                (buff[0] == 0 && buff[1] == 0 && buff[2] == 0 && buff[3] == 1 && buff[4] == (byte) 0x65)) {
                            if (true) {
                                mShowPreview = true;
                                i_frame_flag = true;
                                frame_num++;

                                // An audio packet that matches the key pattern also counts as the
                                // first key packet.
                                if (cmd == 4) {
                                    if (mAudioCodec) {
                                        if (mediaDecoder != null) {
                                            if (SynApplication.S_DEV_VERSION.contains("UAN")){
                                                startAdtsAudioDecode(data);
                                            }else {
                                                mediaDecoder.startAudioDecode(data);
                                            }
                                        }
                                    }
                                } else {
                                    mediaDecoder.startVideoDecode(data, size, 1000);
                                }

                            }
                        }
                    }else {
                        frame_num++;
                        // After 20 packets following the first key frame, decoding switches from a
                        // 1000 timeout to -1. The packet that sets isReady is decoded here only.
                        if (frame_num >= 20)
                            isReady = true;

                        if (cmd == 4) {
                            if (mediaDecoder != null) {
                                if (SynApplication.S_DEV_VERSION.contains("UAN")){
                                    startAdtsAudioDecode(data);
                                }else {
                                    mediaDecoder.startAudioDecode(data);
                                }
                            }
                        } else {
                            mediaDecoder.startVideoDecode(data, size, 1000);
                        }
                    }
                } else {
                    if (cmd == 4) {
                        if (mediaDecoder != null) {
                            if (SynApplication.S_DEV_VERSION.contains("UAN")){
                                startAdtsAudioDecode(data);
                            }else {
                                mediaDecoder.startAudioDecode(data);
                            }
                        }
                    } else {
                        mediaDecoder.startVideoDecode(data, size, -1);
                    }
                }

                // Sent for each packet while a decoder exists, including dropped ones, until the
                // handler sets isCloseDialog.
                if (!isCloseDialog)
                    mHandler.sendEmptyMessage(CLOSE_WAIT_DIALOG);
            }
        }

        // Packets from this callback are ignored.
        @Override
        public void MJframeCallback(byte[] data, int size) {

        }

    };
    /**
     * Starts true so the first check after the dialog closes does not report a missing card.
     */
    private boolean isTFCard = true;
    private boolean isPlayEnd, playAgain;

    /**
     * Strips a 7-byte ADTS header. The 13-bit frame length sits at header bits 30 to 42 and counts
     * the header itself. For example, a length of 369 yields a 362-byte payload read from offset
     * 7. Lengths below 7 or beyond the packet are dropped, and bytes after the first frame are
     * ignored.
     */
    private void startAdtsAudioDecode(byte[] data) {
        MediaDecoder mediaDecoder = this.mediaDecoder;// one read, as in frameCallback
        if (data == null || data.length < 7 || mediaDecoder == null) {
            return;
        }
        byte[] temp = new byte[7];
        System.arraycopy(data, 0, temp, 0, temp.length);
        String info = bytes2BinaryStr(temp);
        info = info.substring(30, 43);
        int frameLength = Integer.parseInt(info, 2);
        if (frameLength < 7 || frameLength > data.length) {
            return;
        }
        byte[] AAC = new byte[frameLength - 7];
        System.arraycopy(data, 7, AAC, 0, AAC.length);
        mediaDecoder.startAudioDecode(AAC);
    }

    /**
     * Turns each byte into eight '0' or '1' characters, high nibble first; for example 0xA5 gives
     * "10100101". Masking with 0x0F0 removes sign extension, so negative bytes map correctly, and
     * 7 bytes give 56 characters.
     */
    public String bytes2BinaryStr( byte[] bArr) {
        String binary = "";
        for (byte b : bArr) {
            int bit8 = (b & 0x0F0) >> 4;
            binary += binaryArray[bit8];
            int bit4 = b & 0x0F;
            binary += binaryArray[bit4];
        }
        return binary;
    }
    /**
     * Indexed by a nibble value from 0 to 15.
     */
    private String[] binaryArray = { "0000", "0001", "0010", "0011", "0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011", "1100", "1101", "1110", "1111" };

    /**
     * 二进制转十进制算法
     *
     * @param binary 二进制数据
     * @return 十进制数据
     */
    public int BinaryToDecimal(int binary) {
        int decimalNum = 0;
        int binary2 = binary;
        int i = 0;
        while (binary2 != 0) {
            int dec = binary2 % 10;// 取出2进制最后1位
            decimalNum = decimalNum + dec * (int) Math.pow(2, i);
            binary2 /= 10;
            ++i;
        }
        return decimalNum;
    }
}
