/*
 * Shows one picture at a time from a list of files passed in the launching intent. Each picture's
 * bytes are read from the USB device on a background thread and decoded on the UI thread. The
 * intent supplies the list under "images" and the starting index under "code", and the left and
 * right buttons move that index and start a new read. Each read raises a wait dialog when its
 * thread is built and dismisses it when the read ends. The last bytes read are kept so the save
 * label can write them into the app's image folder under the file's name.
 */
package com.solteria.carkit.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.bean.FileBean;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.utils.ActivityStack;
import com.solteria.carkit.utils.PerfectClickListener;
import com.solteria.carkit.utils.ToastTool;
import com.solteria.carkit.utils.WaitProgressDialog;
import com.solteria.carkit.view.PhotoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PictrueActivity extends Activity{
	private static final String TAG = "PictrueActivity";
	private static final boolean CODE_BUG = false;
	/**
	 * Ends with a separator so a file name can be appended directly, e.g. image dir plus "/" plus
	 * "a.jpg".
	 */
	private String mPath = SynApplication.getInstance().getImageDir() + "/";
	private ImageView mIvPreview;
	private ImageView mBtnLeft,mBtnRight;
	private TextView mTvSavaStr;
	private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
	/**
	 * Bytes of the picture last read from the device; set by the reader thread, cleared when a new
	 * read is built, and written out by save.
	 */
	private byte[] mByteImg;
	private ArrayList<FileBean> mDatas;
	/**
	 * Index into mDatas of the picture shown or being loaded; the arrow buttons keep it between 0
	 * and mDatas.size()-1.
	 */
	private int code;
	private RelativeLayout mMainLayout;
	private int mScreenWidth;
	private int mScreenHeight;
	private WaitProgressDialog mWaitProgressDialog;
	private ImageView mBackImg;
	private TextView mTvNameStr;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pictrue);
		Display mDisplay = getWindow().getWindowManager().getDefaultDisplay();
		mScreenWidth = mDisplay.getWidth();
		mScreenHeight = mDisplay.getHeight();
		mMainLayout = findViewById(R.id.id_rl_main);
		RelativeLayout.LayoutParams mMainParams = (RelativeLayout.LayoutParams) mMainLayout.getLayoutParams();
		mMainParams.width = mScreenWidth;
		// Keeps a 16:9 frame sized from the screen width, e.g. 1280 wide gives 720 high.
		mMainParams.height = mScreenWidth * 9 / 16;
		mMainLayout.setLayoutParams(mMainParams);
		ActivityStack.getInstance().addActivity(this);
		Bundle bundle = getIntent().getExtras();
		// Extras must hold both the list and an index inside it, since mDatas.get(code) below uses
		// that index directly.
		mDatas = (ArrayList<FileBean>) bundle.getSerializable("images");
		code = bundle.getInt("code");
		// Views must be bound before the first read, because its UI callback writes to the name
		// label and the preview.
		initcontrol();
		new PicDataThread(mDatas.get(code).getFileName()).start();
	}

	private void initcontrol() {
		mIvPreview = (PhotoView) findViewById(R.id.zoom_image_view);
		mBtnLeft = findViewById(R.id.id_btn_left);
		mBtnRight = findViewById(R.id.id_btn_right);
		mBtnLeft.setOnClickListener(new PerfectClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
					// At the first index only a toast is shown; e.g. with three pictures, left
					// from 1 reads index 0, and left again stays at 0.
					if (code == 0) {
						ToastTool.getToastTool().ToastShow(PictrueActivity.this, null,"已经是第一张了");// 第一张了
					} else {
						code--;
						new PicDataThread(mDatas.get(code).getFileName()).start();
					}
			}
		});
		mBtnRight.setOnClickListener(new PerfectClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
					// Mirror of the left button: with three pictures, index 2 is the last and
					// stops here.
					if (code == mDatas.size()-1) {
						ToastTool.getToastTool().ToastShow(PictrueActivity.this, null,"已经是最后一张了");// 最后一张了
					} else {
						code++;
						new PicDataThread(mDatas.get(code).getFileName()).start();
					}
			}
		});
		mBackImg = findViewById(R.id.id_iv_camera_backplay_back);// 返回
		mBackImg.setOnClickListener(new PerfectClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
				PictrueActivity.this.finish();
			}
		});
		mTvNameStr = findViewById(R.id.id_tv_camera_backplay_name);// 文件名
		mTvSavaStr = findViewById(R.id.tv_save_big_image);
		mTvSavaStr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Saves whatever mByteImg holds now under the name at the current index; while
					// a read is in flight it is null and save reports failure.
					String path = mPath +mDatas.get(code).getFileName();
					savaImg(mByteImg,path);
			}
		});
	}
	/**
	 * 保存图片
	 * 
	 * @param mByteImg
	 * @param mPath
	 */
	private void savaImg(byte[] mByteImg,String mPath) {
		try {
			if (mByteImg != null) {
				File file = new File(mPath);
				// An existing file is never overwritten; only a toast about the existing file is
				// shown.
				if (!file.exists()) {
					try (FileOutputStream out = new FileOutputStream(file)) {
						out.write(mByteImg);
						out.flush();
					}
					Toast.makeText(this,mPath , Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(
							this,
							getString(R.string.pic_preview_file_exist),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this,
						getString(R.string.pic_preview_file_sava_failure),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Any I/O failure, such as an unwritable folder, ends here with a generic failure
			// toast.
			e.printStackTrace();
			Toast.makeText(PictrueActivity.this,getResources().getString(R.string.common_fail_path), Toast.LENGTH_SHORT).show();
		}
	}
	
	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 does not change the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();

	}
	
	private void preImage(byte[] bytes) {
		Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		mIvPreview.setImageBitmap(bm);
		// Compares the view's current laid-out height, not the bitmap's, with the display height
		// to choose cropping or fitting.
		if (mIvPreview.getHeight() > getWindowManager().getDefaultDisplay().getHeight()) {
			mIvPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			mIvPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
	
	/**
	 * Reads one picture from the device per instance; the constructor runs on the caller's thread,
	 * so the dialog and field updates there happen on the UI thread.
	 */
	class PicDataThread extends Thread {
		private String image_path;

		public PicDataThread(String image_path) {
			startProgressDialog();
			this.image_path = image_path;
			// the shown image's bytes are no longer the named one's: no save until this read
			mByteImg = null;
		}

		@Override
		public void run() {
			super.run();
			// Open, length and read all go through the device manager, and CloseReadFile is
			// reached whether or not opening succeeded.
			if (mUsbDeviceMgr.OpenReadFile(image_path, UsbDeviceMgr.TYPE_PIC)) {
				int fileSize = mUsbDeviceMgr.OpenReadFileLength(image_path, UsbDeviceMgr.TYPE_PIC);
				int position = 0;
				if (fileSize > 0) {
					// Reads once from offset 0 and takes the result as the whole picture.
					byte[] bytes = mUsbDeviceMgr.ReadFileData(position);
					mByteImg = bytes;
					if (bytes != null) {
						// View updates must run on the UI thread, so the name and preview are
						// posted there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mTvNameStr.setText(image_path);
								preImage(bytes);
							}
						});
					}
				}
			}
			mUsbDeviceMgr.CloseReadFile();
			// Posted after close whatever the outcome, so the wait dialog from the constructor is
			// dismissed even when the read fails.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressDialog();
				}
			});
		}

	}
	
	/**
	 * 等待圈
	 */
	private void startProgressDialog() {
		// Only one dialog exists at a time; a read started while one is shown adds no second
		// dialog, and the first read to finish dismisses it.
		if (mWaitProgressDialog == null) {
			mWaitProgressDialog = WaitProgressDialog.createDialog(this);
			mWaitProgressDialog.setMessage("");
			mWaitProgressDialog.show();
		}
	}

	/**
	 * 结束等待圈
	 */
	private void stopProgressDialog() {
		if (mWaitProgressDialog != null) {
			mWaitProgressDialog.dismiss();
			// Cleared so the next start creates a fresh dialog.
			mWaitProgressDialog = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the dialog when the screen leaves the foreground; a read still running then
		// finds it null and skips dismissing.
		stopProgressDialog();
	}
}
