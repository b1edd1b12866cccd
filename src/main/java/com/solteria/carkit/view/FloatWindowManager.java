/*
 * Keeps at most one floating preview window for the whole process. showPopupWindow inflates and
 * adds it, and its surface callbacks switch the camera to its MJPEG stream, send that stream to
 * the surface while the surface lives, and detach it when the surface goes. Show and release are
 * synchronized on the single instance, and mShowing is volatile so the frame thread sees their
 * changes.
 */
package com.solteria.carkit.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.dorvodex.usbcamera.mscCamera;
import com.solteria.carkit.R;
import com.solteria.carkit.activity.MainActivity;
import com.solteria.carkit.manager.UsbDeviceMgr;

/**
 * The small floating window over other apps that shows the camera's second (848x480) stream.
 * MiniWindowService shows it, a tap on it opens MainActivity, and MainActivity closes it.
 */
public class FloatWindowManager {

    private static final int MJ_WIDTH = 848;
    private static final int MJ_HEIGHT = 480;

    /**
     * getInstance creates this lazily under the class lock, and it is never cleared, so show and
     * release always act on the same fields.
     */
    private static FloatWindowManager sInstance;

    private WindowManager mWindowManager;
    private View mFloatView;
    /**
     * Read from the camera's frame thread (MainActivity's MJPEG callback).
     */
    private volatile boolean mShowing = false;

    private FloatWindowManager() {
    }

    public static synchronized FloatWindowManager getInstance() {
        if (sInstance == null) {
            sInstance = new FloatWindowManager();
        }
        return sInstance;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public synchronized void showPopupWindow(Context context) {
        // A second show while the window is up adds nothing, so the window is never doubled.
        if (mShowing) {
            return;
        }
        // The application context lets the window outlive the activity or service that asked for
        // it.
        final Context appContext = context.getApplicationContext();
        mWindowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        mFloatView = LayoutInflater.from(appContext).inflate(R.layout.float_window, null);
        SurfaceView surfaceView = mFloatView.findViewById(R.id.id_float_surface);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                UsbDeviceMgr usbDeviceMgr = UsbDeviceMgr.getInstance();
                // Without a connected camera, nothing is routed here, and the surface stays empty
                // until it is created again.
                if (usbDeviceMgr.isConnected()) {
                    usbDeviceMgr.changeCameraStream(mscCamera.Mjpeg_Stream);
                    usbDeviceMgr.setMjpegPreviewDisplay(holder.getSurface(), MJ_WIDTH, MJ_HEIGHT);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                UsbDeviceMgr usbDeviceMgr = UsbDeviceMgr.getInstance();
                if (usbDeviceMgr.isConnected()) {
                    // A null surface stops frames going to a surface that is about to be released.
                    usbDeviceMgr.setMjpegPreviewDisplay(null, MJ_WIDTH, MJ_HEIGHT);
                }
            }
        });
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, MainActivity.class);
                // Starting an activity from a non-activity context needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From Android O, windows over other apps must use the overlay type, which needs the
        // draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        // The window is half the stream size, 424 by 240 pixels, keeping its aspect, and sits at
        // the top right. FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        params.width = MJ_WIDTH / 2;
        params.height = MJ_HEIGHT / 2;
        mWindowManager.addView(mFloatView, params);
        // This is set only after addView returns, so a failed add leaves the manager not showing.
        mShowing = true;
    }

    public synchronized void releasePopupWindow() {
        if (mFloatView != null && mWindowManager != null) {
            mWindowManager.removeView(mFloatView);
        }
        mFloatView = null;
        mShowing = false;
    }
}
