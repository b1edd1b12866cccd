package com.solteria.carkit.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Shows the app's short messages; a new message replaces the one still showing. Call it on the UI
 * thread.
 */
public class ToastTool {
	private static ToastTool sToastTool;
	private Toast mToast;

	private ToastTool() {
	}

	public static synchronized ToastTool getToastTool() {
		if (sToastTool == null) {
			sToastTool = new ToastTool();
		}
		return sToastTool;
	}

	/** root is unused: the message is a plain toast. */
	public void ToastShow(Context context, ViewGroup root, String text) {
		show(context, text, Gravity.NO_GRAVITY);
	}

	/** For the full-screen live view (width x height): the message is centred on it. */
	public void ToastShow(Context context, ViewGroup root, String text, int width, int height) {
		// width and height, like root, are unused; only the centring applies.
		show(context, text, Gravity.CENTER);
	}

	private void show(Context context, String text, int gravity) {
		if (mToast != null) {
			// Cancel first so quick messages replace each other instead of queuing.
			mToast.cancel();
		}
		// Application context, so the toast keeps no activity alive.
		mToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
		if (gravity != Gravity.NO_GRAVITY) {
			mToast.setGravity(gravity, 0, 0);
		}
		mToast.show();
	}
}
