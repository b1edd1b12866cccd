/*
 * Hosts the ADAS settings screen: three tab handlers decide which of three fragments is visible in
 * one container and recolor the matching tab icon. The voice and image switches and two stored
 * integers live in the static fields of SoundSetting. onCreate loads them from the application's
 * shared preferences, the sound fragment edits the two switches, and only confirm writes them
 * back. The speed fragment edits the AdasConfig object exposed by getAdasConfig, which confirm
 * passes to the application's setAdasConfig. backs closes the screen without saving anything.
 */
package com.drarilio.adas.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Toast;

import com.drarilio.adas.Util;
import com.drarilio.data.AdasConfig;
import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.utils.utils;

public class SettingActivity extends FragmentActivity {

    private CheckedTextView mTvSound;
    private CheckedTextView mTvWarn;
    private CheckedTextView mTvSpeed;
    private ImageView mIvSound;
    private ImageView mIvWarn;
    private ImageView mIvSpeed;

    /**
     * Selected tab: 0 for sound, 1 for warning, 2 for speed. Each tab handler sets it, and
     * onCreate resets it to 0 because the sound tab is always shown first.
     */
    private int index = 0;

    private Fragment mSoundFragment;
    private Fragment mWarnFragment;
    private Fragment mSpeedFragment;

    /**
     * Taken from the application in onCreate. The speed fragment reads and changes it through
     * getAdasConfig, and confirm hands it back.
     */
    private AdasConfig mAdasConfig ;

    private SoundSetting mSoundSetting;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mAdasConfig = SynApplication.getInstance().getAdasConfig() ;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The Russian layout is picked when utils.isRu holds. Both layouts must supply the view
        // ids looked up below, or findViewById returns null for the missing ones.
        if (utils.isRu(this)){
            setContentView(R.layout.activity_adas_setting_ru);
        }else {
            setContentView(R.layout.activity_adas_setting);
        }
        mTvSound = findViewById(R.id.tv_setting_sound_setting);
        mTvWarn = findViewById(R.id.tv_setting_warning_setting);
        mTvSpeed = findViewById(R.id.tv_setting_speed_setting);
        mIvSound = findViewById(R.id.iv_setting_sound);
        mIvWarn = findViewById(R.id.iv_setting_warn);
        mIvSpeed = findViewById(R.id.iv_setting_speed);

        index = 0;
        //声音参数初始化
        mSoundSetting=new SoundSetting();

        // Defaults apply when a key was never saved: voice and image on, voice_type false, and
        // both integers 0. SoundFragment reads the same two image and voice keys with the same
        // true default, so its buttons start out matching these fields.
        SoundSetting.isOpen=SynApplication.sSharedPreferences.getBoolean("voice_state",true);
        SoundSetting.isImageOpen=SynApplication.sSharedPreferences.getBoolean("image_state", true);
        SoundSetting.type=SynApplication.sSharedPreferences.getBoolean("voice_type",false);
        SoundSetting.adas_config_fcw_sensitivity=SynApplication.sSharedPreferences.getInt("adas_fcw_sensitivity",0);
        SoundSetting.adas_config_ldw_open=SynApplication.sSharedPreferences.getInt("adas_ldw_open",0);

        // The fragments are made on the first create; a re-create (savedInstanceState not null)
        // finds the restored ones under their tags.
        FragmentManager fm = getSupportFragmentManager();
        mSoundFragment = savedInstanceState == null ? new SoundFragment() : fm.findFragmentByTag("sound");
        mWarnFragment = savedInstanceState == null ? new WarnFragment() : fm.findFragmentByTag("warn");
        mSpeedFragment = savedInstanceState == null ? new SpeedFragment() : fm.findFragmentByTag("speed");

        FragmentTransaction ft = fm.beginTransaction();
        if (savedInstanceState == null) {
            // All three fragments share R.id.container. Tabs switch them with show and hide rather
            // than replace, so each fragment keeps its views and state across tab changes.
            ft.add(R.id.container, mSoundFragment, "sound");
            ft.add(R.id.container, mWarnFragment, "warn");
            ft.add(R.id.container, mSpeedFragment, "speed");
        }
        // 显示然后隐藏
        ft.show(mSoundFragment);
        ft.hide(mWarnFragment);
        ft.hide(mSpeedFragment);
        ft.commit();
        mTvSound.setChecked(true);

        // mutate gives each icon its own drawable state, so tinting it does not recolor other uses
        // of the same resource. The selected tab gets focus_color and the others text_normal.
        mIvSound.setImageDrawable(Util.tintDrawable(getResources().getDrawable(R.drawable.voice).mutate(), getResources().getColor(R.color.focus_color)));
        mIvWarn.setImageDrawable(Util.tintDrawable(getResources().getDrawable(R.drawable.warn).mutate(), getResources().getColor(R.color.text_normal)));
        mIvSpeed.setImageDrawable(Util.tintDrawable(getResources().getDrawable(R.drawable.speed).mutate(), getResources().getColor(R.color.text_normal)));
    }

    /**
     * Each of the three tab handlers sets index, the checked text, the icon tints and the fragment
     * visibility together. A change to one tab's handling has to be mirrored in the other two to
     * keep the screen consistent.
     */
    public void soundSetting(View view){
        index = 0;
        mTvSound.setChecked(true);
        mTvSpeed.setChecked(false);
        mTvWarn.setChecked(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // 显示然后隐藏
        ft.show(mSoundFragment);
        ft.hide(mWarnFragment);
        ft.hide(mSpeedFragment);
        ft.commit();

        mIvSound.setImageDrawable(Util.tintDrawable(getResources().getDrawable(R.drawable.voice).mutate(), getResources().getColor(R.color.focus_color)));
        mIvWarn.setImageDrawable(Util.tintDrawable(getResources().getDrawable(R.drawable.warn).mutate(), getResources().getColor(R.color.text_normal)));
        mIvSpeed.setImageDrawable(Util.tintDrawable(getResources().getDrawable(R.drawable.speed).mutate(), getResources().getColor(R.color.text_normal)));
    }

    public void warningSetting(View view){
        index = 1;
        mTvSound.setChecked(false);
        mTvSpeed.setChecked(false);
        mTvWarn.setChecked(true);
        mIvWarn.setImageDrawable(Util.tintDrawable(getResources().getDrawable(R.drawable.warn).mutate(), getResources().getColor(R.color.focus_color)));
        mIvSound.setImageDrawable(Util.tintDrawable(getResources().getDrawable(R.drawable.voice).mutate(), getResources().getColor(R.color.text_normal)));
        mIvSpeed.setImageDrawable(Util.tintDrawable(getResources().getDrawable(R.drawable.speed).mutate(), getResources().getColor(R.color.text_normal)));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(mSoundFragment);
        // 显示然后隐藏
        ft.show(mWarnFragment);
        ft.hide(mSpeedFragment);
        ft.commit();
    }

    public void speedSetting(View view){
        index = 2;
        mTvSound.setChecked(false);
        mTvSpeed.setChecked(true);
        mTvWarn.setChecked(false);
        mIvWarn.setImageDrawable(Util.tintDrawable(getResources().getDrawable(R.drawable.warn).mutate(), getResources().getColor(R.color.text_normal)));
        mIvSound.setImageDrawable(Util.tintDrawable(getResources().getDrawable(R.drawable.voice).mutate(), getResources().getColor(R.color.text_normal)));
        mIvSpeed.setImageDrawable(Util.tintDrawable(getResources().getDrawable(R.drawable.speed).mutate(), getResources().getColor(R.color.focus_color)));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(mSoundFragment);
        // 显示然后隐藏
        ft.hide(mWarnFragment);
        ft.show(mSpeedFragment);
        ft.commit();
    }

    /**
     * Saves the five SoundSetting values under the same keys onCreate reads. commit writes
     * synchronously, before the toast appears. The fragments never write preferences, so leaving
     * through backs drops their edits on the next onCreate reload.
     */
    public void confirm(View view){
        SharedPreferences.Editor editor = SynApplication.sSharedPreferences.edit();
        editor.putBoolean("image_state", SoundSetting.isImageOpen);
        editor.putBoolean("voice_type", SoundSetting.type);
        editor.putBoolean("voice_state", SoundSetting.isOpen);
        editor.putInt("adas_fcw_sensitivity", SoundSetting.adas_config_fcw_sensitivity);
        editor.putInt("adas_ldw_open", SoundSetting.adas_config_ldw_open);
        editor.commit();
        // Passes the config edited by the speed fragment to the application.
        SynApplication.getInstance().setAdasConfig(mAdasConfig);
        Toast.makeText(this, getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
    }

    public void backs(View view){
        finish();
    }

    public SoundSetting getSoundSetting() {
        return mSoundSetting;
    }
    public AdasConfig getAdasConfig() {
        return mAdasConfig ;
    }
    /**
     * All fields are static, so the instance returned by getSoundSetting and the class name reach
     * the same values. They stay in memory for the process until onCreate reloads them.
     */
    static class SoundSetting{
        public static boolean type;//男声， 女声
        public static boolean isOpen;//语音开关
        public static  int adas_config_fcw_sensitivity;//设置危险警告系统测距
        public static  boolean isImageOpen;//图像开关

        public static  int adas_config_ldw_open;//设置车道偏移系统的开启关闭
    }
}
