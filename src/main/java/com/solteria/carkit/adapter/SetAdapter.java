/*
 * Builds every settings row from the nine titles, reading current values from a CameraConfig made
 * in the constructor, and shows all rows under one camera header. Most rows only display text. The
 * flip and mirror rows also show a switch that sends the new value to the camera through
 * UsbDeviceMgr on a worker thread, then redraws the switch from the stored config. A change made
 * elsewhere reaches the rows only when getView binds them again.
 */
package com.solteria.carkit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solteria.carkit.R;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.utils.CameraConfig;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

/**
 * Rows of the camera settings grid, in SetActivity's order: 0 resolution, 1 flip, 2 mirror,
 * 3 loop length, 4 light frequency, 5 G-sensor, 6 format, 7 about device, 8 about app. Each row's
 * tag is its ViewHolder, which SetActivity.showSetValue fills after a change. Flip and mirror are
 * switched in the row itself.
 */
public class SetAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    /**
     * Row positions used to pick values; they must match the order of TITLES.
     */
    private static final int ROW_RESOLUTION = 0;
    private static final int ROW_OVERTURN = 1;
    private static final int ROW_MIRROR = 2;
    private static final int ROW_DURTION = 3;
    private static final int ROW_FREQUENCY = 4;
    private static final int ROW_GSENSOR = 5;

    /**
     * Its length fixes the row count, so adding a row means adding a title here.
     */
    private static final int[] TITLES = {
            R.string.set_resolution, R.string.set_image_flip, R.string.set_image_mirror,
            R.string.set_video_duration, R.string.set_frequency, R.string.set_gravity_sensor,
            R.string.set_format, R.string.set_about_device, R.string.set_about_app
    };

    private Context mContext;
    private LayoutInflater mInflater;
    private CameraConfig mCameraConfig;
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();

    public SetAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        // The rows show the values read through this config, and switchImage writes back into it.
        this.mCameraConfig = new CameraConfig(context);
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Object getItem(int position) {
        return mContext.getString(TITLES[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.set_adapter_item, parent, false);
            holder = new ViewHolder();
            holder.mTvTitle = convertView.findViewById(R.id.id_tv_set_title);
            holder.mTvValue = convertView.findViewById(R.id.id_tv_set_value);
            holder.mSwitch = convertView.findViewById(R.id.id_sw_set_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mTvTitle.setText(TITLES[position]);
        holder.mTvValue.setText(getSetValue(position));
        // Rows are recycled, so on every bind the switch is shown, checked and given a listener
        // for this position. On other rows it is hidden with its listener cleared, so a reused
        // switch cannot act on the wrong setting.
        if (position == ROW_OVERTURN || position == ROW_MIRROR) {
            holder.mSwitch.setVisibility(View.VISIBLE);
            // Checking the switch here does not fire the click listener, so binding sends nothing
            // to the camera.
            holder.mSwitch.setChecked(getSwitchValue(position) == 1);
            holder.mSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The switch has already toggled when the click arrives, so its new state is
                    // the value to send: checked sends 1, unchecked 0.
                    switchImage(position, holder.mSwitch.isChecked() ? 1 : 0, holder.mSwitch);
                }
            });
        } else {
            holder.mSwitch.setVisibility(View.GONE);
            holder.mSwitch.setOnClickListener(null);
        }
        return convertView;
    }

    private int getSwitchValue(int position) {
        return position == ROW_OVERTURN ? mCameraConfig.getCameraOverturn() : mCameraConfig.getCameraMirror();
    }

    /**
     * Sends flip or mirror to the camera off the UI thread; the stored value changes only when the
     * camera takes it, and the switch then shows the stored value.
     */
    private void switchImage(final int position, final int status, final CompoundButton button) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (position == ROW_OVERTURN) {
                    if (mUsbDeviceMgr.setImageReversal(status)) {
                        mCameraConfig.setCameraOverturn(status);
                    }
                } else {
                    if (mUsbDeviceMgr.setImageMirros(status)) {
                        mCameraConfig.setCameraMirror(status);
                    }
                }
                // Views must be touched on the UI thread, so the reset is posted; when the camera
                // refused, this flips the switch back.
                button.post(new Runnable() {
                    @Override
                    public void run() {
                        button.setChecked(getSwitchValue(position) == 1);
                    }
                });
            }
        }.start();
    }

    /**
     * The value text of a row, the same texts SetActivity.showSetValue writes.
     */
    private String getSetValue(int position) {
        String mes = "";
        if (position == ROW_RESOLUTION) {
            // Resolution 0 shows the HD 1080p text, and any other value the plain 1080p text.
            if (mCameraConfig.getCameraResolution() == 0) {
                mes = mContext.getString(R.string.set_resolution_hd1080p);
            } else {
                mes = mContext.getString(R.string.set_resolution_1080p);
            }
        } else if (position == ROW_DURTION) {
            int cameraDurtion = mCameraConfig.getCameraDurtion();
            // Lengths 1 and 3 get their own texts; every other value, not only 5, shows the
            // five-minute text.
            if (cameraDurtion == 1) {
                mes = mContext.getString(R.string.set_video_duration_1m);
            } else if (cameraDurtion == 3) {
                mes = mContext.getString(R.string.set_video_duration_3m);
            } else {
                mes = mContext.getString(R.string.set_video_duration_5m);
            }
        } else if (position == ROW_FREQUENCY) {
            if (mCameraConfig.getCameraFrequency() == 0) {
                mes = mContext.getString(R.string.set_frequency_50hz);
            } else {
                mes = mContext.getString(R.string.set_frequency_60hz);
            }
        } else if (position == ROW_GSENSOR) {
            int camera_gsensor = mCameraConfig.getCameraGsensor();
            // Only levels 0 to 3 have a text; any other level leaves the row's value blank, as do
            // rows 1, 2 and 6 to 8.
            if (camera_gsensor == 0) {
                mes = mContext.getString(R.string.set_gravity_sensor_off);
            } else if (camera_gsensor == 1) {
                mes = mContext.getString(R.string.set_gravity_sensor_low);
            } else if (camera_gsensor == 2) {
                mes = mContext.getString(R.string.set_gravity_sensor_mid);
            } else if (camera_gsensor == 3) {
                mes = mContext.getString(R.string.set_gravity_sensor_high);
            }
        }
        return mes;
    }

    @Override
    public long getHeaderId(int position) {
        // One header id for all positions puts every row in a single group.
        return 0;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.set_adapter_header, parent, false);
        }
        ((TextView) convertView).setText(R.string.set_header_camera);
        return convertView;
    }

    /**
     * mTvValue is public so code outside the adapter can rewrite a row's value through the tag.
     */
    public static class ViewHolder {
        public TextView mTvValue;
        TextView mTvTitle;
        CompoundButton mSwitch;
    }
}
