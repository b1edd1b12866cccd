/*
 * Edits the LDW and FCW minimum velocities of the activity's AdasConfig with one seek bar shared
 * by both. Two checked text views act as a mode switch. The checked one decides the label range,
 * the offset added to the seek bar progress, and which setter gets the value when a drag ends. LDW
 * covers 30 to 60 and FCW covers 20 to 50, each stored as progress 0 to 30 plus its offset. The
 * view always opens in LDW mode, and values go only into the config object, which the activity's
 * confirm passes on.
 */
package com.drarilio.adas.ui;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarilio.adas.Util;
import com.drarilio.data.AdasConfig;
import com.solteria.carkit.R;
import com.solteria.carkit.utils.utils;

public class SpeedFragment extends BaseFragment implements View.OnClickListener{

    private CheckedTextView mTvLdw ,mTvFcw ;

    private TextView mTvSpeed , mTvLowSpeed,mTvHighSpeed;

    private SeekBar mSeekBar ;

    private float mLdwSpeed ,mFcwSpeed ;

    private AdasConfig mAdasConfig  ;

    @Override
    protected int getLayoutId() {
        if (utils.isRu(getActivity())){
            return R.layout.fragment_setting_speed_ru;
        }else {
            return R.layout.fragment_setting_speed;
        }
    }

    @Override
    protected void initView(View root) {
        // This is the object the activity passes to setAdasConfig in confirm, so the edits made
        // here are the ones confirm sends.
        mAdasConfig = mActivity.getAdasConfig() ;
        mTvLdw = root.findViewById(R.id.tv_speed_ldw);
        mTvFcw = root.findViewById(R.id.tv_speed_fcw);
        mTvSpeed = root.findViewById(R.id.tv_speed_warn_speed);
        mSeekBar = root.findViewById(R.id.seekbar_speed);
        mTvLowSpeed = root.findViewById(R.id.tv_speed_low_speed);
        mTvHighSpeed = root.findViewById(R.id.tv_speed_high_speed);



        // getCompoundDrawables returns left, top, right, bottom, so index 0 is the left icon; both
        // views need a left drawable. The active mode's icon gets text_press and the other gets
        // text_normal.
        Drawable[] img = mTvLdw.getCompoundDrawables();
        Drawable lane = Util.tintDrawable(img[0], getResources().getColor(R.color.text_press));
        mTvLdw.setCompoundDrawablesWithIntrinsicBounds(lane, null, null, null);
        img = mTvFcw.getCompoundDrawables();
        Drawable car = Util.tintDrawable(img[0], getResources().getColor(R.color.text_normal));
        mTvFcw.setCompoundDrawablesWithIntrinsicBounds(car, null, null, null);

        mTvLowSpeed.setText("30");
        mTvHighSpeed.setText("60");
        mTvFcw.setOnClickListener(this);
        mTvLdw.setChecked(true);
        mTvLdw.setOnClickListener(this);
        // Example: a stored LDW minimum of 45 shows 45 and sets progress 15 (45 - 30).
        mTvSpeed.setText(String.format(getString(R.string.warn_speed), mAdasConfig.getLdwMinVelocity()));
        mSeekBar.setProgress(mAdasConfig.getLdwMinVelocity() - 30);
        mSeekBar.setMax(30);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the drag. fromUser is ignored, so setProgress calls from
                // onClick also land here. In FCW mode, progress 12 shows 32.
                if (mTvLdw.isChecked())
                    mTvSpeed.setText(String.format(getString(R.string.warn_speed), progress + 30));
                else
                    mTvSpeed.setText(String.format(getString(R.string.warn_speed), progress + 20));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // These snapshot fields are only assigned and never read.
                mLdwSpeed = mAdasConfig.getLdwMinVelocity();
                mFcwSpeed = mAdasConfig.getFcwMinVelocity();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The config is written once per drag, on release, with the same offset the label
                // uses: LDW progress 22 stores 52.
                if (mTvLdw.isChecked()){
                    mAdasConfig.setLdwMinVelocity(seekBar.getProgress() + 30);

                }else{

                    mAdasConfig.setFcwMinVelocity(seekBar.getProgress() + 20);
                }
            }
        });

    }
    @Override
    protected void lazyLoad() {

    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Switches to LDW: recolors the icons, rebases the seek bar on the LDW value and the
            // 30 to 60 labels, then checks LDW. The label is set again at the end because
            // setProgress can fire onProgressChanged while FCW is still checked, which would apply
            // the +20 offset.
            case R.id.tv_speed_ldw:
                Log.i("Adas", "ldw speed:" + mAdasConfig.getLdwMinVelocity());
                Drawable[] img = mTvLdw.getCompoundDrawables();
                Drawable lane = Util.tintDrawable(img[0], getResources().getColor(R.color.text_press));
                mTvLdw.setCompoundDrawablesWithIntrinsicBounds(lane, null, null, null);
                img = mTvFcw.getCompoundDrawables();
                Drawable car = Util.tintDrawable(img[0], getResources().getColor(R.color.text_normal));
                mTvFcw.setCompoundDrawablesWithIntrinsicBounds(car, null, null, null);
                mSeekBar.setMax(30);
                mSeekBar.setProgress(mAdasConfig.getLdwMinVelocity() - 30);
                mTvLowSpeed.setText("30");
                mTvHighSpeed.setText("60");
                if (mTvFcw.isChecked())
                    mTvFcw.setChecked(false);
                mTvLdw.setChecked(true);
                mTvSpeed.setText(String.format(getString(R.string.warn_speed), mAdasConfig.getLdwMinVelocity()));
                break;
            // Mirror of the LDW case for FCW, with offset 20 and labels 20 to 50: a stored 35
            // gives progress 15.
            case R.id.tv_speed_fcw:
                Log.i("Adas", "fcw speed:" + mAdasConfig.getFcwMinVelocity());
                img = mTvFcw.getCompoundDrawables();
                car = Util.tintDrawable(img[0], getResources().getColor(R.color.text_press));
                mTvFcw.setCompoundDrawablesWithIntrinsicBounds(car, null, null, null);
                img = mTvLdw.getCompoundDrawables();
                lane = Util.tintDrawable(img[0], getResources().getColor(R.color.text_normal));
                mTvLdw.setCompoundDrawablesWithIntrinsicBounds(lane, null, null, null);
                mSeekBar.setMax(30);
                mSeekBar.setProgress(mAdasConfig.getFcwMinVelocity() - 20);
                mTvLowSpeed.setText("20");
                mTvHighSpeed.setText("50");
                if (mTvLdw.isChecked())
                    mTvLdw.setChecked(false);
                mTvFcw.setChecked(true);
                mTvSpeed.setText(String.format(getString(R.string.warn_speed), mAdasConfig.getFcwMinVelocity()));
                break;

        }
    }
}
