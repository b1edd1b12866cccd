/*
 * Feeds MJPEG frames from the USB camera into the ADAS model. On each start it takes the shared
 * model from SynApplication. When the MJPEG stream switch is on and no tip is showing, it attaches
 * result, backup and sound listeners to the model and registers a frame callback with the camera.
 * Each MJPEG frame then goes to processData.
 */
package com.solteria.carkit.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.drarilio.adas.AdasModel;
import com.drarilio.adas.bean.DrawInfo;
import com.dorvodex.usbcamera.mscCamera;
import com.solteria.carkit.SynApplication;

public class AdasModelService extends Service {
    private String TAG = AdasModelService.class.getSimpleName();

    private AdasModel mAdasModel;
    private AdasModel.IAdasResultListener mIAdasResultListener = new AdasModel.IAdasResultListener() {
        @Override
        public void onResult(DrawInfo drawInfo) {
        }
    };

    private AdasModel.IAdasFileBackListener mAdasFileBackupListener = new AdasModel.IAdasFileBackListener() {
        @Override
        public void backUp(String type) {
        }
    };
    private AdasModel.IAdasSoundListener mAdasSoundListener = new AdasModel.IAdasSoundListener() {
        @Override
        public void sound(int type) {
        }
    };

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The model is fetched only on the first start and kept for later starts and for the frame
        // callback, which reads this field.
        if (mAdasModel == null) {
            mAdasModel = SynApplication.AdasInstance();
        }
        if (SynApplication.MjStreamSwitch && !SynApplication.isShowing) {//mj码流开关打开，且没有在画面上显示tips
            mAdasModel.setIAdasResultListener(mIAdasResultListener);
            mAdasModel.setIAdasFilebackupListener(mAdasFileBackupListener);
            mAdasModel.setIAdasSoundListener(mAdasSoundListener);
            Log.e(TAG,"bearlog AdasModelService setCallback(dataCallback ...");
              mscCamera.getInstance().setCallback(dataCallback);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Only MJPEG frames are used; the length argument is not passed on, so processData receives
     * the whole array with the fixed size of 848 by 480.
     */
    mscCamera.DataCallback dataCallback = new mscCamera.DataCallback() {
        @Override
        public void frameCallback(byte[] yuvFrame, int length, int frameType) {

        }
        @Override
        public void MJframeCallback(byte[] mjFrame, int length) {
            //传入 宽  高
            mAdasModel.processData(mjFrame, 848, 480);
        }

    };
}
