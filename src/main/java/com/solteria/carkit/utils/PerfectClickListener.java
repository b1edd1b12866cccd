package com.solteria.carkit.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a second click coming within a second of the last one taken.
 */
public abstract class PerfectClickListener implements View.OnClickListener {
	public static final int MIN_CLICK_DELAY_TIME = 1000;
	/**
	 * Starts 1000 ms back so the first click passes even just after boot, when elapsedRealtime is
	 * near 0.
	 */
	private long mLastClickTime = -MIN_CLICK_DELAY_TIME;

	@Override
	public void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		if (now - mLastClickTime >= MIN_CLICK_DELAY_TIME) {
			// Dropped clicks don't move the mark: of clicks at 5000, 5600 and 6000 ms, the first
			// and last run.
			mLastClickTime = now;
			onNoDoubleClick(v);
		}
	}

	protected abstract void onNoDoubleClick(View v);
}
