package com.solteria.carkit.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities, so that exit and reset can finish them all.
 */
public class ActivityStack {
	private static final ActivityStack sInstance = new ActivityStack();
	private final List<Activity> mActivities = new ArrayList<Activity>();

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		return sInstance;
	}

	public synchronized void addActivity(Activity activity) {
		// Adding an activity twice keeps one entry.
		if (!mActivities.contains(activity)) {
			mActivities.add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	/** Finishes every activity held and empties the stack. */
	public synchronized void finishAllActivity() {
		for (Activity activity : mActivities) {
			// Activities already finishing are skipped, so finish() is not called twice.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// finish() returns before onDestroy, so the list is emptied here; the later
		// removeActivity() calls find nothing.
		mActivities.clear();
	}
}
