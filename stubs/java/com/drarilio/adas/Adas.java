/*
 * Stand-in for the vendor's ADAS engine loader (com.drarilio.adas.Adas), a closed engine that
 * can't be had. install() reports the engine prepared at once; the licence is never verified here
 * (see AdasInterfaceImp.getVerifyResult()), so the app's gate stays shut.
 */
package com.drarilio.adas;

import android.content.Context;

public class Adas {

    public interface PrepareListener {
        void onPrepare(boolean success);
    }

    private PrepareListener mPrepareListener;

    public Adas(Context context) {
    }

    public void setPrepareListener(PrepareListener listener) {
        mPrepareListener = listener;
    }

    /**
     * Takes the camera's key and UUID. The real engine checks them against its licence; nothing
     * here can, so they are not kept.
     */
    public void setAdasInfo(String imei, String cipher) {
    }

    public void install() {
        if (mPrepareListener != null) {
            mPrepareListener.onPrepare(true);
        }
    }

    /**
     * The engine's activation record to back up. No activation happens here, so there is none.
     */
    public String getAdasInfo() {
        return null;
    }

    public void release() {
        mPrepareListener = null;
    }
}
