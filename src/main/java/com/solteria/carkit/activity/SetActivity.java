/*
 * Settings screen for a USB camera. It loads the device's settings into a CameraConfig on a worker
 * thread, builds a grid of setting items, and on each tap opens a dialog. The dialog writes the
 * chosen value to the device through UsbDeviceMgr; only if the device accepts it is the value
 * stored in CameraConfig and shown in the tapped item's label. It also formats the camera's card
 * by polling the device, and checks for new app or device-image versions. A chosen update is
 * downloaded on a worker thread that reports back through mHandler messages, which then install
 * the APK or flash the image. Workers share one wait dialog: each worker's constructor shows it
 * and runOnUiThread dismisses it, and leaving the foreground stops any format poll and finishes
 * the activity.
 */
package com.solteria.carkit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.dorvodex.usbcamera.mscCamera;
import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.adapter.SetAdapter;
import com.solteria.carkit.customer.ClientVersion;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.utils.ActivityStack;
import com.solteria.carkit.utils.AppUpgrade;
import com.solteria.carkit.utils.CameraConfig;
import com.solteria.carkit.utils.ImgUpgrade;
import com.solteria.carkit.utils.ThemeDialog;
import com.solteria.carkit.utils.ThemeHintDialog;
import com.solteria.carkit.utils.ThreadSleepUtil;
import com.solteria.carkit.utils.ToastTool;
import com.solteria.carkit.utils.UpdateDialog;
import com.solteria.carkit.utils.WaitProgressDialog;
import com.solteria.carkit.utils.utils;
import com.solteria.carkit.view.StickyGridHeadersGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SetActivity extends Activity {
    private static final String TAG = SetActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Values for msg.what, posted by the download thread and handled in mHandler; each handled
     * case cancels pBar and clears mIsDownloading.
     */
    private static final int DOWNLOAD_SUCCESS = 1;
    private static final int DOWNLOAD_FAILURE = 2;
    private static final int EXIT_DOWNLOAD = 3;
    private static final int IMG_DOWNLOAD_SUCCESS = 4;
    /**
     * Grid positions compared with the clicked item's position in onSetItemClick and showSetValue.
     */
    private int IMAGE_RESOLUTION = 0;
    private int CAMERA_OVERTURN = 1;
    private int CAMERA_IMAGE_MIRROR = 2;
    private int IMAGE_DURTION = 3;
    private int CAMERA_FREQUENCY = 4;
    private int CAMERA_GSENSOR = 5;
    private int CAMERA_FORMATTING = 6;
    private int CAMERA_ABOUT = 7;
    private int CAMERA_ABOUT_APP = 8;
    private StickyGridHeadersGridView mGridHeadersGridView;
    /**
     * True while a download runs. The download thread reads it after each buffer, and the back key
     * on pBar or a handler message clears it. It is volatile because the UI thread writes it and
     * the worker reads it.
     */
    private volatile boolean mIsDownloading;
    /**
     * Download progress dialog. downFile only creates one while it is null, and every download
     * message cancels and nulls it, so the next download builds a fresh one.
     */
    private ProgressDialog pBar;
    /**
     * Image-flash progress dialog; it also guards devUpgrade, whose work only runs while this is
     * null.
     */
    private ProgressDialog mUpgradeBar;
    /**
     * Single wait dialog shared by all worker threads; see startProgressDialog.
     */
    private WaitProgressDialog mWaitProgressDialog;


    private CameraConfig mCameraConfig;
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    /**
     * Running format poll, or null; FormatCard sets it, and it is cleared when the poll finishes
     * or in onPause.
     */
    private ForMatTFCardThread mForMatTFCardThread;
    private AppUpgrade mAppUpgrade;
    private ImgUpgrade mImgUpgrade;

    /**
     * The Handler is created with the activity on the main thread, so its messages run there; the
     * download thread uses it to touch dialogs and start installs. super.dispatchMessage runs
     * first, then the switch acts on msg.what.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case DOWNLOAD_SUCCESS:
                    mIsDownloading = false;
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }
                    // APK download finished: hand the downloaded file to the package installer.
                    update();
                    ToastTool.getToastTool().ToastShow(SetActivity.this, null, getString(R.string.download_completed));
                    break;
                case DOWNLOAD_FAILURE:
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }
                    mIsDownloading = false;
                    ToastTool.getToastTool().ToastShow(SetActivity.this, null, getString(R.string.download_failed));
                    // Failure removes both possible download targets, since the message does not
                    // say which type was being fetched.
                    delete(new File(SynApplication.getInstance().getDownLoadDir(), "UsbCamera2.apk"));
                    delete(new File(SynApplication.getInstance().getDownLoadDir(), "cardvr_uvc_img.bin"));
                    break;
                // Sent when the user cancels mid-download; same cleanup as a failure, but without
                // a toast.
                case EXIT_DOWNLOAD:
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }
                    mIsDownloading = false;
                    delete(new File(SynApplication.getInstance().getDownLoadDir(), "UsbCamera2.apk"));
                    delete(new File(SynApplication.getInstance().getDownLoadDir(), "cardvr_uvc_img.bin"));
                    break;
                case IMG_DOWNLOAD_SUCCESS:
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }
                    mIsDownloading = false;
                    ToastTool.getToastTool().ToastShow(SetActivity.this, null, getString(R.string.download_completed));
                    // Image download finished: flash it onto the camera.
                    devUpgrade();
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Lines of the last app update description, split on ';', kept between checks.
     */
    private String[] describe_array = null;
    private String[] img_describe_array = null;

    /**
     * Called from GetDevConfigThread on the UI thread once CameraConfig has been filled. The click
     * listener passes the clicked cell view so the dialogs can later redraw that cell's label.
     */
    private void initControl() {
        mGridHeadersGridView = findViewById(R.id.id_Headrs_GridView);
        mGridHeadersGridView.setAdapter(new SetAdapter(this));
        mGridHeadersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                onSetItemClick(position, view);
            }
        });
        findViewById(R.id.id_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        ActivityStack.getInstance().addActivity(this);
        // Removes downloads left from an earlier run, so a stale or partial file is not picked up.
        delete(new File(SynApplication.getInstance().getDownLoadDir(), "UsbCamera2.apk"));
        delete(new File(SynApplication.getInstance().getDownLoadDir(), "cardvr_uvc_img.bin"));
        mAppUpgrade = new AppUpgrade(this);
        mImgUpgrade = new ImgUpgrade(this);
        mCameraConfig = new CameraConfig(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads device settings each time the screen is shown; the thread's constructor shows
        // the wait dialog before it starts.
        new GetDevConfigThread().start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Asks a running format poll to stop; the thread exits at its next loop check.
        if (mForMatTFCardThread != null) {
            mForMatTFCardThread.stopForMatTFCardThread();
            mForMatTFCardThread = null;
        }
        // The screen closes whenever it leaves the foreground, so it is rebuilt from scratch when
        // opened again.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onSetItemClick(int position, final View argView) {
        // Each branch opens a dialog for one setting; positions with no branch do nothing.
        if (position == IMAGE_RESOLUTION) {
            final String dev_verison = mUsbDeviceMgr.getDevVersion();
            if (!TextUtils.isEmpty(dev_verison)) {
                // No dialog is shown when the device version contains RM1, or when the app version
                // literal contains FT or TZY. With an empty device version, this check is skipped
                // and the dialog opens.
                if (dev_verison.indexOf("RM1") != -1 ||
                        "TZY_SA_V2.4.1_B20230511_H".indexOf("FT") != -1
                                || "TZY_SA_V2.4.1_B20230511_H".indexOf("TZY") != -1) {
                    return;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.set_resolution));
            // The stored resolution index preselects the radio entry, so CameraConfig values must
            // follow the order of R.array.Resolution.
            builder.setSingleChoiceItems(R.array.Resolution, mCameraConfig.getCameraResolution(),
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // Resolution is set on a worker thread while the wait dialog is up;
                            // that thread dismisses this choice dialog when done.
                            new setResolutionThread(which, argView, dialog).start();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else if (position == IMAGE_DURTION) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.set_video_duration));
            // Maps stored duration 1, 3 or anything else to dialog index 0, 1 or 2. For example, a
            // stored 3 preselects index 1, and an unexpected 4 falls to index 2.
            int which_tmp = (mCameraConfig.getCameraDurtion() == 1 ? 0 : (mCameraConfig.getCameraDurtion() == 3 ? 1 : 2));
            builder.setSingleChoiceItems(R.array.Durtion, which_tmp,
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Inverse mapping: index 0, 1, 2 becomes 1, 3, 5. CameraConfig is
                            // updated only if the device accepts the value, so on failure
                            // showSetValue redraws the old label.
                            int duration = (which == 0 ? 1 : (which == 1 ? 3 : 5));
                            if (mUsbDeviceMgr.setRecordDurtion(duration)) {
                                mCameraConfig.setCameraDurtion(duration);
                            }
                            showSetValue(IMAGE_DURTION, argView);
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else if (position == CAMERA_FREQUENCY) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.set_frequency));
            builder.setSingleChoiceItems(R.array.Frequency, mCameraConfig.getCameraFrequency(),
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The frequency index is sent unchanged, and the config is updated
                            // only on device success.
                            if (mUsbDeviceMgr.setFreq(which)) {
                                mCameraConfig.setCameraFrequency(which);
                            }
                            showSetValue(CAMERA_FREQUENCY, argView);
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else if (position == CAMERA_GSENSOR) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.set_gravity_sensor));
            builder.setSingleChoiceItems(R.array.Gsensor, mCameraConfig.getCameraGsensor(),
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The sensor index is sent unchanged, and the config is updated only
                            // on device success.
                            if (mUsbDeviceMgr.setGsensorStatus(which)) {
                                mCameraConfig.setCameraGsensor(which);
                            }
                            showSetValue(CAMERA_GSENSOR, argView);
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else if (position == CAMERA_FORMATTING) {
            // Formatting only starts after confirmation; Cancel does nothing.
            new ThemeDialog(this).builder().setTitle(getString(R.string.dialog_format_title_prompt))
                    .setMsg(getString(R.string.dialog_format_msg_content))
                    .setPositiveButton(getString(R.string.dialog_btn_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FormatCard();
                        }
                    }).setNegativeButton(getString(R.string.dialog_btn_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();
        } else if (position == CAMERA_ABOUT) {
            // An empty string is used instead of null, so the message never ends in the text
            // "null".
            String dev_verison = mUsbDeviceMgr.getDevVersion();
            if (TextUtils.isEmpty(dev_verison)) {
                dev_verison = "";
            }
            new ThemeHintDialog(this).builder().setTitle(getString(R.string.dialog_format_title_prompt))
                    .setMsg(getString(R.string.dev_version) + dev_verison)
                    .setPositiveButton(getString(R.string.check_new_version), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checks for a new device image in the background; a found update
                            // leads to downFile with type 1.
                            new CheckImgUpgradeThread().start();
                        }
                    }).show();
        } else if (position == CAMERA_ABOUT_APP) {
            new ThemeHintDialog(this).builder().setTitle(getString(R.string.dialog_format_title_prompt))
                    .setMsg(getString(R.string.app_version) + "TZY_SA_V2.4.1_B20230511_H")
                    .setPositiveButton(getString(R.string.check_new_version), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checks for a new app version in the background; a found update leads
                            // to downFile with type 0.
                            new CheckAppUpgradeThread().start();
                        }
                    }).show();
        }
    }

    /**
     * Synchronized and null-guarded, so repeated confirmations start at most one format thread at
     * a time.
     */
    private synchronized void FormatCard() {
        if (mForMatTFCardThread == null) {
            mForMatTFCardThread = new ForMatTFCardThread();
            mForMatTFCardThread.start();
        }
    }

    /**
     * Redraws the value label of the tapped cell from CameraConfig, so the label shows what was
     * stored, not what was chosen. The view's tag must be a SetAdapter.ViewHolder.
     */
    private void showSetValue(int position, View argView) {
        SetAdapter.ViewHolder holder = (SetAdapter.ViewHolder) argView.getTag();
        String mes = "";
        if (position == IMAGE_RESOLUTION) {
            // Value 0 maps to the hd1080p label; any other value maps to the 1080p label.
            if (mCameraConfig.getCameraResolution() == 0) {
                mes = getString(R.string.set_resolution_hd1080p);
            } else {
                mes = getString(R.string.set_resolution_1080p);
            }
        } else if (position == IMAGE_DURTION) {
            int cameraDurtion = mCameraConfig.getCameraDurtion();
            if (cameraDurtion == 1) {
                mes = getString(R.string.set_video_duration_1m);
            } else if (cameraDurtion == 3) {
                mes = getString(R.string.set_video_duration_3m);
            } else {
                mes = getString(R.string.set_video_duration_5m);
            }
        } else if (position == CAMERA_FREQUENCY) {
            if (mCameraConfig.getCameraFrequency() == 0) {
                mes = getString(R.string.set_frequency_50hz);
            } else {
                mes = getString(R.string.set_frequency_60hz);
            }
        } else if (position == CAMERA_GSENSOR) {
            // Values 0 to 3 map to off, low, mid and high; any other value leaves the label empty.
            int camera_gsensor = mCameraConfig.getCameraGsensor();
            if (camera_gsensor == 0) {
                mes = getString(R.string.set_gravity_sensor_off);
            } else if (camera_gsensor == 1) {
                mes = getString(R.string.set_gravity_sensor_low);
            } else if (camera_gsensor == 2) {
                mes = getString(R.string.set_gravity_sensor_mid);
            } else if (camera_gsensor == 3) {
                mes = getString(R.string.set_gravity_sensor_high);
            }
        }
        holder.mTvValue.setText(mes);
    }

    private class GetDevConfigThread extends Thread {

        /**
         * Runs on the constructing thread (the UI thread, from onResume), so the wait dialog is up
         * before run starts.
         */
        private GetDevConfigThread() {
            startProgressDialog();
        }

        @Override
        public void run() {
            super.run();
            // Device settings are read only while SynApplication.isFirstConnect is true, and the
            // flag is cleared below, so later visits reuse the values kept in CameraConfig.
            if (SynApplication.isFirstConnect == true) {
                int resolution = mUsbDeviceMgr.GetDevResolution();
                mCameraConfig.setCameraResolution(resolution);
                int durtion = mUsbDeviceMgr.GetRecordLength();
                mCameraConfig.setCameraDurtion(durtion);
                int frequency = mUsbDeviceMgr.GetFrequence();
                mCameraConfig.setCameraFrequency(frequency);
                int cameraGsensor = mUsbDeviceMgr.getGsensorValueStatus();
                mCameraConfig.setCameraGsensor(cameraGsensor);
                int overTurn = mUsbDeviceMgr.getImageReversalStatus();
                mCameraConfig.setCameraOverturn(overTurn);
                int mirror = mUsbDeviceMgr.getImageMirrorStatus();
                mCameraConfig.setCameraMirror(mirror);
                int tv_out = mUsbDeviceMgr.getTvOutStatus();
                // TV-out is stored as a boolean, and only 1 counts as on.
                mCameraConfig.setCameraTvOut(tv_out == 1);
                 SynApplication.isFirstConnect = false;
            }
            // Runs whether or not the device was read, so the wait dialog closes and the grid is
            // built on every pass.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressDialog();
                    initControl();
                }
            });
        }
    }

    /**
     * Creates the wait dialog only if none exists, so overlapping workers share one; the first
     * stopProgressDialog call closes it for all of them.
     */
    private void startProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(this);
            mWaitProgressDialog.setMessage("");
            mWaitProgressDialog.show();
        }
    }

    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }

    /**
     * Opens the downloaded APK with the package-archive MIME type in a new task. Any exception,
     * such as no activity handling the intent, is swallowed.
     */
    void update() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(
                    Uri.fromFile(new File(SynApplication.getInstance().getDownLoadDir(),
                            "UsbCamera2.apk")), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Does nothing for a null or absent file; the result of File.delete is ignored.
     */
    void delete(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Shows a progress dialog and flashes the downloaded image to the device. This runs at most
     * once per activity instance, since mUpgradeBar is set here and not cleared in this class.
     */
    private void devUpgrade() {
        if (mUpgradeBar == null) {
            mUpgradeBar = new ProgressDialog(this);
            mUpgradeBar.setCanceledOnTouchOutside(false);
            mUpgradeBar.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }
            });
            mUpgradeBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mUpgradeBar.setTitle(getString(R.string.upgradeing_hint));
            mUpgradeBar.setMessage(getString(R.string.upgrade_please_wait));
            mUpgradeBar.setProgressNumberFormat("");
            mUpgradeBar.setProgress(0);
            mUpgradeBar.show();
            // Each progress report is posted to the UI thread, which sets max to total and
            // progress to i; for example, 512 of 2048 fills a quarter of the bar.
            mUsbDeviceMgr.setDevUpgrade(new mscCamera.DevUpgradeCallback() {

                @Override
                public void UpgradeCallback(final int i, final int total) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mUpgradeBar.setMax(total);
                            mUpgradeBar.setProgress(i);
                        }
                    });
                }
            });
            // This is the path downFile writes for any type other than 0.
            mUsbDeviceMgr.devPgrade(
                    SynApplication.getInstance().getDownLoadDir() + "/" + "cardvr_uvc_img.bin");
        }
    }

    /**
     * Downloads url on a new thread into the download dir, saving the APK for type 0 and the image
     * for any other type. It reports through mHandler: DOWNLOAD_SUCCESS or IMG_DOWNLOAD_SUCCESS on
     * success, EXIT_DOWNLOAD on cancel, and DOWNLOAD_FAILURE otherwise.
     */
    private void downFile(final String url, final int type) {
        if (pBar == null) {
            pBar = new ProgressDialog(this);
            pBar.setCanceledOnTouchOutside(false);
            // Back clears mIsDownloading so the thread stops at its next buffer; returning false
            // still lets the dialog handle the key itself.
            pBar.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        mIsDownloading = false;
                    }
                    return false;
                }
            });
            pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pBar.setTitle(getString(R.string.upgrade_downloading));
            pBar.setMessage(getString(R.string.upgrade_please_wait));
            pBar.setProgress(0);
            pBar.show();
        }
        // Set before the thread starts, so the loop's first check sees an active download.
        mIsDownloading = true;
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                int length = 0;
                InputStream is = null;
                FileOutputStream fileOutputStream = null;
                boolean completed = false;
                boolean cancelled = false;
                try {
                    HttpResponse response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // The content length is negative when unknown, and the completion check
                    // accepts that.
                    length = (int) entity.getContentLength();
                    pBar.setMax(length);
                    is = entity.getContent();

                    if (is != null) {
                        // Type 0 writes the APK name and every other type the image name; an old
                        // copy is removed first.
                        File file = new File(SynApplication.getInstance().getDownLoadDir(),
                                type == 0 ? "UsbCamera2.apk" : "cardvr_uvc_img.bin");
                        if (file.exists()) {
                            delete(file);
                        }

                        fileOutputStream = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        // Reads up to 1024 bytes per pass. Cancel is checked after each read, so
                        // the block read just before a cancel is not written.
                        while ((ch = is.read(buf)) != -1) {
                            if (!mIsDownloading) {
                                cancelled = true;
                                mHandler.sendEmptyMessage(EXIT_DOWNLOAD);
                                break;
                            }
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            pBar.setProgress(count);
                        }
                        // Success needs no cancel, mIsDownloading still set, HTTP 200, and a byte
                        // count equal to the content length (or an unknown length). For example,
                        // length 3000 read as 1024+1024+952 gives count 3000 and passes, while a
                        // stream cut at 2048 fails. A back press after the last read yields
                        // failure, not cancel.
                        completed = !cancelled && mIsDownloading && (length < 0 || count == length)
                                && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }

                    // A non-200 response with a body still writes the file, but lands on
                    // DOWNLOAD_FAILURE here, which deletes it.
                    if (completed) {
                        if (type == 0) {
                            mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
                        } else {
                            mHandler.sendEmptyMessage(IMG_DOWNLOAD_SUCCESS);
                        }
                    } else if (!cancelled) {
                        mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
                } finally {
                    // Client and streams go to utils.endDownload on every path, including after
                    // exceptions, when either stream may still be null.
                    utils.endDownload(client, fileOutputStream, is);
                }
            }
        }.start();
    }

    /**
     * Receives the result of the device image check; both callbacks post to the UI thread before
     * showing anything.
     */
    class ImgUpdateCheckListener implements ImgUpgrade.OnImgUpdateCheckListener {
        @Override
        public void isNewestVerison() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastTool.getToastTool().ToastShow(SetActivity.this, null, getString(R.string.no_update));
                }
            });
        }

        @Override
        public void getImgVersionInfo(final ClientVersion clientversion) {
            final String describe = clientversion.getDescription();
            final String versionName = clientversion.getVersion();
            final String AppUrl = clientversion.getVersion_url();
            // A null description keeps any array from an earlier check; if there is none, the
            // check ends without a dialog.
            if (describe != null) {
                img_describe_array = describe.split(";");
            }
            if (img_describe_array == null) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new UpdateDialog(SetActivity.this).builder()
                            .setTitle(getString(R.string.dialog_format_title_prompt) + "(" + versionName + ")")
                            .setMsg(Arrays.asList(img_describe_array))
                            .setNegativeButton(getString(R.string.up_grade), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Downloads the device image (type 1), which is flashed once
                                    // the download succeeds.
                                    downFile(AppUrl, 1);
                                }
                            }).setPositiveButton(getString(R.string.dialog_btn_cancel),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }).show();
                }
            });
        }
    }

    /**
     * Same flow as ImgUpdateCheckListener, but for the app; choosing upgrade downloads the APK
     * (type 0), which is then installed.
     */
    class UpdateCheckListener implements AppUpgrade.OnUpdateCheckListener {

        @Override
        public void isNewestVerison() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastTool.getToastTool().ToastShow(SetActivity.this, null, getString(R.string.no_update));
                }
            });
        }

        @Override
        public void getVersionInfo(final ClientVersion clientversion) {
            final String describe = clientversion.getDescription();
            final String versionName = clientversion.getVersion();
            final String AppUrl = clientversion.getVersion_url();
            // A null description keeps any array from an earlier check; if there is none, the
            // check ends without a dialog.
            if (describe != null) {
                describe_array = describe.split(";");
            }
            if (describe_array == null) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new UpdateDialog(SetActivity.this).builder()
                            .setTitle(getString(R.string.dialog_format_title_prompt) + "(" + versionName + ")")
                            .setMsg(Arrays.asList(describe_array))
                            .setNegativeButton(getString(R.string.up_grade), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downFile(AppUrl, 0);
                                }
                            }).setPositiveButton(getString(R.string.dialog_btn_cancel),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }).show();
                }
            });
        }
    }

    /**
     * Sends the chosen resolution index to the device off the UI thread and stores it only if the
     * device accepts it. Then, on the UI thread, it redraws the cell, closes the wait dialog and
     * dismisses the choice dialog.
     */
    class setResolutionThread extends Thread {
        private int which;
        private View argView;
        private DialogInterface dialog;

        public setResolutionThread(int which, View argView, DialogInterface dialog) {
            // Called on the UI thread from the dialog click, so the wait dialog shows before the
            // device call runs.
            startProgressDialog();
            this.which = which;
            this.argView = argView;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            super.run();
            if (mUsbDeviceMgr.setRecordResolution(which)) {
                mCameraConfig.setCameraResolution(which);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSetValue(IMAGE_RESOLUTION, argView);
                    stopProgressDialog();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Stops a device stream, sends the format command, then polls the status every 500 ms until it
     * differs from the in-progress code or isrun is cleared.
     */
    class ForMatTFCardThread extends Thread {
        // set before start, so a stop from onPause is never overwritten
        private volatile boolean isrun = true;

        ForMatTFCardThread() {
            startProgressDialog();
        }

        public void stopForMatTFCardThread() {
            isrun = false;
        }

        @Override
        public void run() {
            super.run();
            mUsbDeviceMgr.stopSpecStream(4);
            mUsbDeviceMgr.FormatCard();
            while (isrun) {
                final int formatingStatus = mUsbDeviceMgr.CheckForMatTFCardStatus();
                // 160: still formatting, 161: done, 163: no TF card
                if (formatingStatus != 160) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any status other than the two known results is reported as a failed
                            // format.
                            if (formatingStatus == 161) {
                                ToastTool.getToastTool().ToastShow(SetActivity.this, null, getString(R.string.format_successfully));
                            } else if (formatingStatus == 163) {
                                ToastTool.getToastTool().ToastShow(SetActivity.this, null, getString(R.string.please_insert_tf_card));
                            } else {
                                ToastTool.getToastTool().ToastShow(SetActivity.this, null, getString(R.string.format_failed));
                            }
                            stopProgressDialog();
                            mForMatTFCardThread = null;// done: a later format starts anew
                        }
                    });
                    // Ends the loop at once; the posted runnable later clears mForMatTFCardThread
                    // so that FormatCard can start a new one.
                    isrun = false;
                    break;
                }

                ThreadSleepUtil.sleep(500L);
            }
        }
    }

    /**
     * Checks connectivity with ping, then runs the image version check with
     * ImgUpdateCheckListener; without network it shows a toast instead. The wait dialog is closed
     * afterwards in either case.
     */
    class CheckImgUpgradeThread extends Thread {
        CheckImgUpgradeThread() {
            startProgressDialog();
        }

        @Override
        public void run() {
            super.run();
            if (SynApplication.getInstance().ping()) {
                Log.d(TAG, "bearlog CheckImgUpgradeThread start...");
                mImgUpgrade.ImgVersionUpdateTask(new ImgUpdateCheckListener());
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastTool.getToastTool().ToastShow(SetActivity.this, null, getString(R.string.no_network));
                    }
                });
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressDialog();
                }
            });
        }
    }

    class CheckAppUpgradeThread extends Thread {
        CheckAppUpgradeThread() {
            startProgressDialog();
        }

        @Override
        public void run() {
            super.run();
            if (SynApplication.getInstance().ping()) {
                // Builds whose app version literal contains SYS skip the online check and report
                // no update.
                if ("TZY_SA_V2.4.1_B20230511_H".indexOf("SYS") != -1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastTool.getToastTool().ToastShow(SetActivity.this, null, getString(R.string.no_update));
                        }
                    });
                } else {
                    mAppUpgrade.VersionUpdateTask(new UpdateCheckListener());
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastTool.getToastTool().ToastShow(SetActivity.this, null, getString(R.string.no_network));
                    }
                });
            }
            // Closes the wait dialog on every path once the check call returns.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressDialog();
                }
            });
        }
    }
}
