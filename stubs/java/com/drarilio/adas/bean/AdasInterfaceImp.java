/*
 * Stand-in for the vendor's ADAS engine interface (com.drarilio.adas.bean.AdasInterfaceImp), a
 * closed engine that can't be had. Its licence verification always refuses: nothing here can
 * verify a licence, so getVerifyResult() is never 1 and init() fails. process() detects nothing;
 * the results are the objects it holds, which tests may set, as are the speed and stop-and-go
 * state. The config is held as the engine holds it: getAdasConfig() hands out a copy, and only
 * setAdasSetting() changes the engine's own.
 */
package com.drarilio.adas.bean;

import android.content.Context;

import com.drarilio.data.AdasConfig;
import com.drarilio.data.FcwInfo;
import com.drarilio.data.LdwInfo;

public class AdasInterfaceImp {

    /** Verification answer of an engine without a licence: anything but 1 refuses. */
    public static final int VERIFY_REFUSED = -1;

    private AdasConfig mConfig = new AdasConfig();
    private LdwInfo mLdwResults = new LdwInfo();
    private FcwInfo mFcwResults = new FcwInfo();
    private float mAdasSpeed = 0;
    private int mStopGoResults = 0;
    private float mVpointX = -1;
    private float mVpointY = -1;

    public AdasInterfaceImp(Context context) {
    }

    public int getVerifyResult() {
        return VERIFY_REFUSED;
    }

    /** 1 when the engine starts, -1 when it fails: without a verified licence it fails. */
    public int init() {
        return getVerifyResult() == 1 ? 1 : -1;
    }

    public void setUserData(String name, String phone, String plate, String remark) {
    }

    /** Detects nothing: the held results stay as they are. */
    public void process(byte[] yuv, int width, int height, int format) {
    }

    public LdwInfo getLdwResults() {
        return mLdwResults;
    }

    public FcwInfo getFcwResults() {
        return mFcwResults;
    }

    public float getAdasSpeed() {
        return mAdasSpeed;
    }

    public int getStopGoResults() {
        return mStopGoResults;
    }

    public AdasConfig getAdasConfig() {
        return mConfig == null ? null : new AdasConfig(mConfig);
    }

    public void setAdasSetting(AdasConfig config) {
        mConfig = config == null ? null : new AdasConfig(config);
    }

    public void setVpoint(float x, float y) {
        mVpointX = x;
        mVpointY = y;
    }

    public float getVpointX() {
        return mVpointX;
    }

    public float getVpointY() {
        return mVpointY;
    }

    public void setLdwResults(LdwInfo results) {
        mLdwResults = results;
    }

    public void setFcwResults(FcwInfo results) {
        mFcwResults = results;
    }

    public void setAdasSpeed(float speed) {
        mAdasSpeed = speed;
    }

    public void setStopGoResults(int stopGo) {
        mStopGoResults = stopGo;
    }

    public void release() {
    }
}
