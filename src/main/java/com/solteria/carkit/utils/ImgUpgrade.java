/*
 * Looks up a newer image for the camera now attached. The camera's own version string supplies
 * both the model and the ID sent to the server, and AppUpgrade.newerVersion judges the answer
 * against that same string. Each call starts a new thread, and the listener hears the outcome on
 * that thread, not on the UI thread.
 */
package com.solteria.carkit.utils;

import android.content.Context;
import android.util.Log;

import com.solteria.carkit.SynApplication;
import com.solteria.carkit.customer.ClientVersion;
import com.solteria.carkit.customer.img.ImgBase;

/**
 * Asks the update server, on its own thread, for a camera image newer than the connected
 * camera's version (SynApplication.S_DEV_VERSION).
 */
public class ImgUpgrade {
    private static final String TAG = ImgUpgrade.class.getSimpleName();

    public ImgUpgrade(Context context) {
    }

    public interface OnImgUpdateCheckListener {
        void getImgVersionInfo(ClientVersion clientVersion);

        void isNewestVerison();
    }

    public void ImgVersionUpdateTask(final OnImgUpdateCheckListener listener) {
        new Thread("ImgUpgrade") {
            @Override
            public void run() {
                String devVersion = SynApplication.S_DEV_VERSION;
                ImgBase img = new ImgBase();
                String cameraType = img.devImgModel(devVersion);
                String clientId = img.devImgID(devVersion);
                String answer = new WebwerviceClient().findCammerVersion(cameraType, clientId, devVersion);
                Log.d(TAG, "findCammerVersion " + cameraType + " " + clientId + ": " + answer);
                // Empty, unparsable, version-less or not-newer answers all come back null and end
                // in isNewestVerison, so a failed lookup reads as up to date.
                ClientVersion version = AppUpgrade.newerVersion(answer, devVersion);
                if (version != null) {
                    listener.getImgVersionInfo(version);
                } else {
                    listener.isNewestVerison();
                }
            }
        }.start();
    }
}
