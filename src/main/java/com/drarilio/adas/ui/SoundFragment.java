/*
 * Shows two on/off radio pairs, one for voice and one for image, and records each change in the
 * host activity's SoundSetting static fields. The buttons start from the saved preference values.
 * Nothing is saved here; the activity's confirm does that.
 */
package com.drarilio.adas.ui;

import android.view.View;
import android.widget.RadioButton;

import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.utils.utils;

public class SoundFragment extends BaseFragment implements View.OnClickListener{
    private RadioButton mRbClose ;
    private RadioButton mRbOpen ;
    private RadioButton mRbImageOpen ;
    private RadioButton mRbImageClose ;

    @Override
    protected int getLayoutId() {
        if (utils.isRu(getActivity())){
            return R.layout.fragment_setting_sound_ru;
        }else {
            return R.layout.fragment_setting_sound;
        }
    }

    @Override
    protected void initView(View root) {
        mRbClose = root.findViewById(R.id.rb_sound_close);
        mRbOpen = root.findViewById(R.id.rb_sound_open);
        mRbImageOpen = root.findViewById(R.id.rb_image_open);
        mRbImageClose = root.findViewById(R.id.rb_image_close);

        mRbClose.setOnClickListener(this);
        mRbOpen.setOnClickListener(this);
        mRbImageOpen.setOnClickListener(this);
        mRbImageClose.setOnClickListener(this);


        // Reads the same keys and true defaults that SettingActivity.onCreate loads into
        // SoundSetting, so the buttons and the static fields agree when the view is built.
        if (SynApplication.sSharedPreferences.getBoolean("image_state",true)){
            mRbImageOpen.setChecked(true);
            mRbImageClose.setChecked(false);
        }else {
            mRbImageOpen.setChecked(false);
            mRbImageClose.setChecked(true);
        }

        if (SynApplication.sSharedPreferences.getBoolean("voice_state",true)){
            mRbOpen.setChecked(true);
            mRbClose.setChecked(false);
        }else {
            mRbOpen.setChecked(false);
            mRbClose.setChecked(true);
        }

    }
    /**
     * No deferred loading is done; all state is set in initView.
     */
    @Override
    protected void lazyLoad() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rb_sound_open: //语音开关
                // Each case acts only when the other button of its pair is checked, so clicking
                // the option already selected changes nothing. Both buttons are set by hand to
                // keep the pair exclusive, and then the matching static flag follows.
                if (mRbClose.isChecked()) {
                    mRbOpen.setChecked(true);
                    mRbClose.setChecked(false);
                    mActivity.getSoundSetting().isOpen=true;
                }
                break;
            case R.id.rb_sound_close: //语音开关
                if (mRbOpen.isChecked()) {
                    mRbClose.setChecked(true);
                    mRbOpen.setChecked(false);
                    mActivity.getSoundSetting().isOpen=false;
                }
                break;

            case R.id.rb_image_open: //图像开关
                if (mRbImageClose.isChecked()) {
                    mRbImageOpen.setChecked(true);
                    mRbImageClose.setChecked(false);
                    mActivity.getSoundSetting().isImageOpen=true;
                }
                break;
            case R.id.rb_image_close:
                if (mRbImageOpen.isChecked()) {
                    mRbImageClose.setChecked(true);
                    mRbImageOpen.setChecked(false);
                    mActivity.getSoundSetting().isImageOpen=false;
                }
                break;
        }
    }

}
