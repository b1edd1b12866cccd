package com.drarilio.ts;

// Vehicle signals pushed in by the head unit; AdasRemoteSettingService rebroadcasts each one.
interface IAdasBinderInterface {
    void setCorneringLight(int value);
    void setBackSignal(int value);
    void setHeadLight(int value);
}
