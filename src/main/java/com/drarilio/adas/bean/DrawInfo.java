package com.drarilio.adas.bean;

import com.drarilio.data.AdasConfig;
import com.drarilio.data.FcwInfo;
import com.drarilio.data.LdwInfo;

/**
 * One frame's ADAS results handed from AdasModel to the overlay: lanes, cars, the engine config
 * and the own speed in m/s.
 */
public class DrawInfo {
    private LdwInfo mLdwResults;
    private FcwInfo mFcwResults;
    private AdasConfig mConfig;
    /**
     * Own speed in m/s. SVDraw multiplies it by 3.6, so 10 m/s shows as 36 km/h. It is drawn only
     * when zero or more, so a negative value hides it.
     */
    private float mSpeed;

    public LdwInfo getLdwResults() {
        return mLdwResults;
    }

    public void setLdwResults(LdwInfo ldwResults) {
        mLdwResults = ldwResults;
    }

    public FcwInfo getFcwResults() {
        return mFcwResults;
    }

    public void setFcwResults(FcwInfo fcwResults) {
        mFcwResults = fcwResults;
    }

    public AdasConfig getConfig() {
        return mConfig;
    }

    public void setConfig(AdasConfig config) {
        mConfig = config;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }
}
