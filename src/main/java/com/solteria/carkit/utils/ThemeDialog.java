/*
 * Builds a two-button confirm dialog in steps. builder inflates the layout with every part hidden,
 * each setter reveals or records its part, and show lays out the buttons from what was set before
 * displaying the dialog. Calls chain on the same instance, and builder must come first because
 * every setter writes to views that builder creates.
 */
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteria.carkit.R;

/**
 * Confirm dialog with a title, a message and two buttons; a button runs its listener and then
 * closes the dialog.
 */
public class ThemeDialog {
	private Context mContext;
	private Dialog dialog;
	private LinearLayout lLayout_bg;
	private TextView txt_title;
	private TextView txt_msg;
	private Display display;
	private Button btn_neg;
	private Button btn_pos;
	private ImageView img_line;

	private boolean showPosBtn = false;
	private boolean showNegBtn = false;

	/**
	 * Keeps the default display so builder can size the dialog to the screen.
	 */
	public ThemeDialog(Context context) {
		this.mContext = context;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
	}

	public ThemeDialog builder() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.theme_dialog, null);
		lLayout_bg = view.findViewById(R.id.lLayout_theme_bg);
		txt_title = view.findViewById(R.id.txt_title);
		txt_title.setVisibility(View.GONE);
		txt_msg = view.findViewById(R.id.txt_msg);
		txt_msg.setVisibility(View.GONE);
		btn_neg = view.findViewById(R.id.btn_neg);
		btn_neg.setVisibility(View.GONE);
		btn_pos = view.findViewById(R.id.btn_pos);
		btn_pos.setVisibility(View.GONE);
		img_line = view.findViewById(R.id.img_line);
		img_line.setVisibility(View.GONE);

		dialog = new Dialog(mContext, R.style.AlertDialogStyle);
		dialog.setContentView(view);

		// The card takes 60% of the display width and wraps its content height; for example, a
		// 1280 px wide display gives a 768 px card.
		lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public ThemeDialog setTitle(String title) {
		txt_title.setText(title);
		txt_title.setVisibility(View.VISIBLE);
		return this;
	}

	public ThemeDialog setMsg(String msg) {
		txt_msg.setText(msg);
		txt_msg.setVisibility(View.VISIBLE);
		return this;
	}

	public ThemeDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	/**
	 * This only records the flag; the button becomes visible in setLayout at show time. The
	 * listener runs before dismiss, so the dialog is still open while it runs.
	 */
	public ThemeDialog setPositiveButton(String text, final View.OnClickListener listener) {
		showPosBtn = true;
		btn_pos.setText(text);
		btn_pos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	public ThemeDialog setNegativeButton(String text, final View.OnClickListener listener) {
		showNegBtn = true;
		btn_neg.setText(text);
		btn_neg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	private void setLayout() {
		// With both buttons set, they get the left and right half backgrounds with the divider
		// between them. A single button takes the full-width background, and with neither set, no
		// button is shown.
		if (showPosBtn && showNegBtn) {
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_right_selector);
			btn_neg.setVisibility(View.VISIBLE);
			btn_neg.setBackgroundResource(R.drawable.alertdialog_left_selector);
			img_line.setVisibility(View.VISIBLE);
		} else if (showPosBtn) {
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_single_selector);
		} else if (showNegBtn) {
			btn_neg.setVisibility(View.VISIBLE);
			btn_neg.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}
	}

	/**
	 * Button visibility is settled here, so a button set after show stays hidden.
	 */
	public void show() {
		setLayout();
		dialog.show();
	}
}
