package com.solteria.carkit.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteria.carkit.R;

/**
 * Notice dialog with a title, a message and one button, which runs its listener and then closes
 * the dialog.
 */
public class ThemeHintDialog {
	private Context mContext;
	private Dialog dialog;
	private LinearLayout lLayout_bg;
	private TextView txt_title;
	private TextView txt_msg;
	private Display display;
	private Button btn_pos;

	public ThemeHintDialog(Context context) {
		this.mContext = context;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
	}

	public ThemeHintDialog builder() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.theme_dialog, null);
		lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_theme_bg);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		txt_title.setVisibility(View.GONE);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		txt_msg.setVisibility(View.GONE);
		btn_pos = (Button) view.findViewById(R.id.btn_pos);
		btn_pos.setBackgroundResource(R.drawable.alertdialog_single_selector);
		view.findViewById(R.id.btn_neg).setVisibility(View.GONE);
		view.findViewById(R.id.img_line).setVisibility(View.GONE);

		dialog = new Dialog(mContext, R.style.AlertDialogStyle);
		dialog.setContentView(view);

		lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public ThemeHintDialog setTitle(String title) {
		txt_title.setText(title);
		txt_title.setVisibility(View.VISIBLE);
		return this;
	}

	public ThemeHintDialog setMsg(String msg) {
		txt_msg.setText(msg);
		txt_msg.setVisibility(View.VISIBLE);
		return this;
	}

	public ThemeHintDialog setPositiveButton(String text, final View.OnClickListener listener) {
		btn_pos.setText(text);
		btn_pos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		dialog.show();
	}
}
