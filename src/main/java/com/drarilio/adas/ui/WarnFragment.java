/*
 * Shows the ADAS warning settings as radio buttons and writes the user's choices back into an
 * AdasConfig. initView binds nine buttons and makes the fragment their single click listener. It
 * then fetches the config from the host activity and checks the button that matches each stored
 * value. onClick keeps each group (three sensitivity levels, plus open/close pairs for LDW, FCW
 * and stop-go) to one checked button and stores the new value. Sensitivity and LDW changes are
 * also copied into static fields on SettingActivity.SoundSetting. initView must run before any
 * click, since it sets mConfig.
 */
package com.drarilio.adas.ui;

import android.view.View;
import android.widget.RadioButton;

import com.drarilio.data.AdasConfig;
import com.solteria.carkit.R;
import com.solteria.carkit.utils.utils;

public class WarnFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Three sensitivity buttons followed by open/close pairs; onClick unchecks the other buttons
     * of a group itself when one is chosen.
     */
    private RadioButton mRbLow, mRbMiddle, mRmHigh, mRbLdwOpen, mRbLdwClose, mRbFcwOpen, mRbFcwClose,
        mRbStopGoOpen, mRbStopGoClose;
    /**
     * Taken from the host activity in initView; every change accepted in onClick is written here.
     */
    private AdasConfig mConfig;


    @Override
    protected void lazyLoad() {

    }

    @Override
    protected int getLayoutId() {
        // Picks a Russian-specific layout when utils.isRu is true for the activity. Both layouts
        // need every rb_warn_* id used in initView, or findViewById returns null and the
        // setOnClickListener calls throw.
        if (utils.isRu(getActivity())) {
            return R.layout.fragment_setting_warning_ru;

        } else {
            return R.layout.fragment_setting_warning;
        }
    }

    @Override
    protected void initView(View rootView) {

        mRbLow = rootView.findViewById(R.id.rb_warn_low);
        mRbMiddle = rootView.findViewById(R.id.rb_warn_middle);
        mRmHigh = rootView.findViewById(R.id.rb_warn_high);
        mRbLdwOpen = rootView.findViewById(R.id.rb_warn_ldw_open);
        mRbLdwClose = rootView.findViewById(R.id.rb_warn_ldw_close);
        mRbFcwOpen = rootView.findViewById(R.id.rb_warn_fcw_open);
        mRbFcwClose = rootView.findViewById(R.id.rb_warn_fcw_close);
        mRbStopGoOpen = rootView.findViewById(R.id.rb_warn_stopgo_open);
        mRbStopGoClose = rootView.findViewById(R.id.rb_warn_stopgo_close);

        mRbLow.setOnClickListener(this);
        mRbMiddle.setOnClickListener(this);
        mRmHigh.setOnClickListener(this);
        mRbLdwOpen.setOnClickListener(this);
        mRbLdwClose.setOnClickListener(this);
        mRbFcwOpen.setOnClickListener(this);
        mRbFcwClose.setOnClickListener(this);
        mRbStopGoOpen.setOnClickListener(this);
        mRbStopGoClose.setOnClickListener(this);


        mConfig = mActivity.getAdasConfig();
        // Sensitivity: 0 = low, 1 = middle, 2 = high
        switch (mConfig.getFcwSensitivity()) {
            case 0:
                mRbLow.setChecked(true);
                break;
            case 1:
                mRbMiddle.setChecked(true);
                break;
            case 2:
                mRmHigh.setChecked(true);
                break;
        }

        // Only 1 counts as enabled; any other stored value, such as 0 or 2, checks the close
        // button. The FCW and stop-go checks below follow the same rule.
        if (mConfig.getIsLdwEnable() == 1) {
            mRbLdwOpen.setChecked(true);
        } else {
            mRbLdwClose.setChecked(true);
        }

        if (mConfig.getIsFcwEnable() == 1) {
            mRbFcwOpen.setChecked(true);
        } else {
            mRbFcwClose.setChecked(true);
        }

        if (mConfig.getIsStopgoEnable() == 1) {
            mRbStopGoOpen.setChecked(true);
        } else {
            mRbStopGoClose.setChecked(true);
        }

    }


    @Override
    public void onClick(View v) {
        // All nine buttons share this handler and are told apart by view id.
        switch (v.getId()) {
            case R.id.rb_warn_low:
                // Acts only when another level was checked, so tapping the level already selected
                // writes nothing. For example, with middle checked, tapping low checks low, clears
                // middle and high, and stores 0.
                if (mRbMiddle.isChecked() || mRmHigh.isChecked()) {
                    mRbLow.setChecked(true);
                    mRbMiddle.setChecked(false);
                    mRmHigh.setChecked(false);
                    mConfig.setFcwSensitivity(0);

                    // The static SoundSetting field below must carry the same 0, 1 or 2 as the config.
                    SettingActivity.SoundSetting.adas_config_fcw_sensitivity = 0;
                }
                break;
            case R.id.rb_warn_middle:
                if (mRmHigh.isChecked() || mRbLow.isChecked()) {
                    mRbLow.setChecked(false);
                    mRbMiddle.setChecked(true);
                    mRmHigh.setChecked(false);
                    mConfig.setFcwSensitivity(1);

                    SettingActivity.SoundSetting.adas_config_fcw_sensitivity = 1;
                }
                break;
            case R.id.rb_warn_high:
                if (mRbMiddle.isChecked() || mRbLow.isChecked()) {
                    mRbLow.setChecked(false);
                    mRbMiddle.setChecked(false);
                    mRmHigh.setChecked(true);
                    mConfig.setFcwSensitivity(2);

                    SettingActivity.SoundSetting.adas_config_fcw_sensitivity = 2;
                }
                break;
            case R.id.rb_warn_ldw_open:
                // Each open/close pair uses the same guard: only a switch from the opposite state
                // writes 1 or 0 to the config.
                if (mRbLdwClose.isChecked()) {
                    mRbLdwOpen.setChecked(true);
                    mRbLdwClose.setChecked(false);
                    mConfig.setIsLdwEnable(1);

                    SettingActivity.SoundSetting.adas_config_ldw_open = 1;
                }
                break;
            case R.id.rb_warn_ldw_close:
                if (mRbLdwOpen.isChecked()) {
                    mRbLdwClose.setChecked(true);
                    mRbLdwOpen.setChecked(false);
                    mConfig.setIsLdwEnable(0);

                    SettingActivity.SoundSetting.adas_config_ldw_open = 0;
                }
                break;
            // Unlike sensitivity and LDW, FCW and stop-go changes are stored only in mConfig.
            case R.id.rb_warn_fcw_open:
                if (mRbFcwClose.isChecked()) {
                    mRbFcwOpen.setChecked(true);
                    mRbFcwClose.setChecked(false);
                    mConfig.setIsFcwEnable(1);
                }
                break;
            case R.id.rb_warn_fcw_close:
                if (mRbFcwOpen.isChecked()) {
                    mRbFcwClose.setChecked(true);
                    mRbFcwOpen.setChecked(false);
                    mConfig.setIsFcwEnable(0);
                }
                break;
            case R.id.rb_warn_stopgo_open:
                if (mRbStopGoClose.isChecked()) {
                    mRbStopGoOpen.setChecked(true);
                    mRbStopGoClose.setChecked(false);
                    mConfig.setIsStopgoEnable(1);
                }
                break;
            case R.id.rb_warn_stopgo_close:
                if (mRbStopGoOpen.isChecked()) {
                    mRbStopGoClose.setChecked(true);
                    mRbStopGoOpen.setChecked(false);
                    mConfig.setIsStopgoEnable(0);
                }
                break;

        }
    }


}
