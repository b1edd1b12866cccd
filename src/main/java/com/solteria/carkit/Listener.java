package com.solteria.carkit;

/**
 * Callbacks of the app's parts.
 */
public class Listener {

    /** Told when the camera connects or goes away (UsbDeviceMgr). */
    public interface DevConnectListener {
        void onConnect();

        void onDisconnect();
    }
}
