/*
 * Builds and shows a modal update prompt from the update_app layout. The constructor keeps the
 * default display. builder() inflates the view, hides every part and wraps it in a Dialog, so it
 * must run before any setter or show(), which all use the views and dialog it creates. Each setter
 * fills in its part, raises a flag and returns the same instance for chaining. show() runs
 * setLayout(), which reads the flags to decide which parts and button backgrounds appear, then
 * shows the dialog.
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
import android.widget.ListView;
import android.widget.TextView;

import com.solteria.carkit.R;
import com.solteria.carkit.adapter.MessageAdapter;

import java.util.List;

public class UpdateDialog {
	private Context mContext;
	private Dialog dialog;
	private LinearLayout lLayout_bg;
	private TextView txt_title;
	private Display display;
	private Button btn_neg;
	private Button btn_pos;
	private ListView mlistView;
	private ImageView img_line;

	/**
	 * These flags are set by the setters and read only in setLayout(), so what is visible is
	 * decided when show() runs, not when a setter is called.
	 */
	private boolean showTitle = false;
	private boolean showMsg = false;
	private boolean showPosBtn = false;
	private boolean showNegBtn = false;

	public UpdateDialog(Context context) {
		this.mContext = context;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Kept only so builder() can size the dialog relative to the screen width.
		display = windowManager.getDefaultDisplay();
	}

	public UpdateDialog builder() {
		// The view is inflated with no parent; its width is set explicitly further down instead.
		View view = LayoutInflater.from(mContext).inflate(R.layout.update_app,null);
		lLayout_bg = view.findViewById(R.id.lLayout_update_bg);
		txt_title = view.findViewById(R.id.txt_title);
		// Every part starts GONE, so after setLayout() only the parts a setter asked for, or the
		// fallbacks, are visible.
		txt_title.setVisibility(View.GONE);
		mlistView=view.findViewById(R.id.id_lv_txt_msg);
		mlistView.setVisibility(View.GONE);
		btn_neg = view.findViewById(R.id.btn_neg);
		btn_neg.setVisibility(View.GONE);
		btn_pos = view.findViewById(R.id.btn_pos);
		btn_pos.setVisibility(View.GONE);
		img_line = view.findViewById(R.id.img_line);
		img_line.setVisibility(View.GONE);

		dialog = new Dialog(mContext, R.style.AlertDialogStyle);
		dialog.setContentView(view);

		// Width is 60% of the display width, truncated; for example a 1080-pixel display gives
		// (int)(648.0) = 648 pixels, while the height wraps the content.
		lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.6),ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public UpdateDialog setTitle(String title) {
		showTitle = true;
		// An empty title falls back to the default title string; any other value, null included,
		// is passed to setText as is.
		if ("".equals(title)) {
			txt_title.setText(mContext.getResources().getString(R.string.update_dialog_title));
		} else {
			txt_title.setText(title);
		}
		return this;
	}

	public UpdateDialog setMsg(List<String> messageList) {
		// The flag is raised even when the list is null, so the list view is shown in that case
		// but is left without a new adapter.
		showMsg = true;
		
		if (!"".equals(messageList)&& messageList!=null) {
			mlistView.setAdapter(new MessageAdapter(mContext,messageList));
		}
		return this;
	}

	public UpdateDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	/**
	 * An empty text falls back to the default OK string. The listener must be non-null, because
	 * the click wrapper calls it unconditionally and then dismisses the dialog.
	 */
	public UpdateDialog setPositiveButton(String text, final View.OnClickListener listener) {
		showPosBtn = true;
		if ("".equals(text)) {
			btn_pos.setText(mContext.getResources().getString(R.string.update_dialog_ok));
		} else {
			btn_pos.setText(text);
		}
		btn_pos.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						listener.onClick(v);
						dialog.dismiss();
					}
				});
		return this;
	}

	/**
	 * Mirrors setPositiveButton: an empty text uses the default cancel string, and the wrapper
	 * calls the listener before dismissing.
	 */
	public UpdateDialog setNegativeButton(String text, final View.OnClickListener listener) {
		showNegBtn = true;
		if ("".equals(text)) {
			btn_neg.setText(mContext.getResources().getString(R.string.update_dialog_cancel));
		} else {
			btn_neg.setText(text);
		}	
		btn_neg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						listener.onClick(v);
						dialog.dismiss();
					}
				});
		return this;
	}
	

	private void setLayout() {
		// With neither a title nor a message requested, a default prompt string is shown in the
		// title view so the dialog is never blank.
		if (!showTitle && !showMsg) {
			txt_title.setText(mContext.getResources().getString(R.string.update_dialog_prompt));
			txt_title.setVisibility(View.VISIBLE);
		}

		if (showTitle) {
			txt_title.setVisibility(View.VISIBLE);
		}
		if (showMsg) {
			mlistView.setVisibility(View.VISIBLE);
		}

		// Exactly one of the four button branches below matches a given pair of flags. With no
		// button requested, a positive button with the default OK text is shown that only
		// dismisses the dialog.
		if (!showPosBtn && !showNegBtn) {
			btn_pos.setText(mContext.getResources().getString(R.string.update_dialog_ok));
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_single_selector);
			btn_pos.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}

		// With both buttons, they get left and right backgrounds and the divider image is shown
		// between them; with one button, that button gets the single full-width background.
		if (showPosBtn && showNegBtn) {
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_right_selector);
			btn_neg.setVisibility(View.VISIBLE);
			btn_neg.setBackgroundResource(R.drawable.alertdialog_left_selector);
			img_line.setVisibility(View.VISIBLE);
		}

		if (showPosBtn && !showNegBtn) {
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}

		if (!showPosBtn && showNegBtn) {
			btn_neg.setVisibility(View.VISIBLE);
			btn_neg.setBackgroundResource(R.drawable. alertdialog_single_selector);
		}
	}

	public void show() {
		// The layout has to be settled before the dialog is shown, so setLayout() runs first.
		setLayout();
		dialog.show();
	}
	
}
