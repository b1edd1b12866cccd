/*
 * Start-up screen that shows a version label in a 16:9 frame and sends the user on to MainActivity
 * once the USB device reports connected. onStart posts message 1, which either opens MainActivity
 * or shows a device-missing dialog in Chinese or another language. A device listener is set while
 * resumed and cleared in onStop. The activity finishes itself whenever it stops, so it is never
 * returned to.
 */
package com.solteria.carkit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solteria.carkit.Listener.DevConnectListener;
import com.solteria.carkit.R;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.utils.utils;
import com.solteria.carkit.view.TipsTwoDialog;

public class WelcomeBgActivity extends Activity implements DevConnectListener{
    private TextView mTvVersion;
    private RelativeLayout mMainLayout;
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean isSmallWindow;
    private UsbDeviceMgr mUsbDeviceMgr;
    /** 没插设备提示 */
    public TipsTwoDialog mTipsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_bg);
        Display mDisplay = getWindow().getWindowManager().getDefaultDisplay();
        mScreenWidth = mDisplay.getWidth();
        mScreenHeight = mDisplay.getHeight();
        mMainLayout = findViewById(R.id.id_preview_main_welcome);
        RelativeLayout.LayoutParams mMainParams = (RelativeLayout.LayoutParams) mMainLayout
                .getLayoutParams();
        mMainParams.width = mScreenWidth;
        mMainParams.height = mScreenWidth * 9 / 16;
        mMainLayout.setLayoutParams(mMainParams);
        // initInstance takes this activity, so the manager is set up here before any connection
        // check.
        mUsbDeviceMgr = UsbDeviceMgr.initInstance(this);
        mTvVersion = findViewById(R.id.id_tv_version_welcome);
        mTvVersion.setVisibility(View.VISIBLE);
        mTvVersion.setText("TZY_SA_V2.4.1_B20230511_H");
        // Screen widths under 1000 pixels count as small.
        if (mScreenWidth < 1000){
            isSmallWindow = true;
        }else{
            isSmallWindow = false;
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Runs on the main looper because it is built during construction on the main thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Code 1 checks the connection first; code 2 opens MainActivity without checking.
            switch (msg.what) {
                case 1:
                    if(mUsbDeviceMgr != null && mUsbDeviceMgr.isConnected()){
                        startActivity(new Intent(WelcomeBgActivity.this, MainActivity.class));
                    }else{
                        // The dialog is created once and reused for later disconnect messages.
                        if (mTipsDialog == null) {
                            mTipsDialog = new TipsTwoDialog(WelcomeBgActivity.this, R.style.tips_dialog);
                        }
                        // utils.isZh picks the message text; other locales get the alternative
                        // string.
                        if (utils.isZh(WelcomeBgActivity.this)){
                            mTipsDialog.show(getString(R.string.dvr_not_found_two));
                        }else{
                            mTipsDialog.show(getString(R.string.dvr_not_found_two_ru_en));
                        }
                    }
                    break;
                case 2:
                    startActivity(new Intent(WelcomeBgActivity.this, MainActivity.class));
                    break;
            }
        }
    };

    /**
     * Empty body, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUsbDeviceMgr.setDeviceConnectListener(this);
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onDisconnect() {
        // A disconnect reruns the check, which shows the dialog again when no device is connected.
        mHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUsbDeviceMgr.setDeviceConnectListener(null);
        // Finishing on every stop means that opening MainActivity also ends this screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTipsDialog != null) {
            // Dismissing before destruction keeps a showing dialog from outliving its window.
            mTipsDialog.dismiss();
        }
    }
}
