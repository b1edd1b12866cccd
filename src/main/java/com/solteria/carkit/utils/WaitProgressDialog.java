/*
 * Provides a loading dialog that shows an animated image and an optional message. createDialog()
 * builds it with the WaitProgressDialog style, sets the wait_progress_dialog layout and centres
 * the window. setMessage() looks up the message view, so it relies on the layout that
 * createDialog() sets. The animation is started from onWindowFocusChanged, once the window exists.
 */
package com.solteria.carkit.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solteria.carkit.R;

public class WaitProgressDialog extends Dialog{

	public WaitProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	public WaitProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	private Context context = null;

	public static WaitProgressDialog createDialog(Context context){
		// The themed constructor is used, which leaves the context field null.
		WaitProgressDialog waitProgressDialog = new WaitProgressDialog(context, R.style.WaitProgressDialog);
		waitProgressDialog.setContentView(R.layout.wait_progress_dialog);
		WindowManager.LayoutParams windowLayoutParams = waitProgressDialog.getWindow().getAttributes();
		// The gravity is written into the window's own attribute object.
		windowLayoutParams.gravity = Gravity.CENTER;
		return waitProgressDialog;

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	
		// This runs on every focus change, gaining or losing, and restarts the frame animation
		// each time. The image's background must be an AnimationDrawable or the cast fails.
		ImageView imageView = findViewById(R.id.SnaploadingImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
		animationDrawable.start();
	}
 

	public WaitProgressDialog setTitile(String strTitle){

		return this;

	}

	public WaitProgressDialog setMessage(String strMessage){
		TextView tvMsg = findViewById(R.id.id_tv_loadingmsg);
		// A null or empty message hides the text view instead of showing empty text.
		if (tvMsg != null&&strMessage!=null&&!strMessage.isEmpty()){
			tvMsg.setVisibility(View.VISIBLE);
			tvMsg.setText(strMessage);
		}else{
			tvMsg.setVisibility(View.GONE);
		}
		return this;

	}
}
