package com.solteria.carkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The camera's settings as last read from it or set on it, kept in preferences so the settings
 * screen can show them without asking the camera again.
 */
public class CameraConfig {
	/**
	 * These key strings are what is saved on the device; renaming one drops its value back to the
	 * default.
	 */
	private static final String PREFS_NAME = "camera_config";
	private static final String RESOLUTION = "resolution";
	private static final String DURTION = "durtion";
	private static final String FREQUENCY = "frequency";
	private static final String GSENSOR = "gsensor";
	private static final String OVERTURN = "overturn";
	private static final String MIRROR = "mirror";
	private static final String TVOUT = "tvout";

	private SharedPreferences mPreferences;

	public CameraConfig(Context context) {
		mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** 0 or 1, the index into the Resolution array. */
	public int getCameraResolution() {
		return mPreferences.getInt(RESOLUTION, 0);
	}

	public void setCameraResolution(int resolution) {
		// apply writes in the background; a get in this process sees the new value at once.
		mPreferences.edit().putInt(RESOLUTION, resolution).apply();
	}

	/** Loop length in minutes: 1, 3 or 5. */
	public int getCameraDurtion() {
		// Defaults to 1 minute; every other setting defaults to 0.
		return mPreferences.getInt(DURTION, 1);
	}

	public void setCameraDurtion(int durtion) {
		mPreferences.edit().putInt(DURTION, durtion).apply();
	}

	/** 0 is 50 Hz, 1 is 60 Hz. */
	public int getCameraFrequency() {
		return mPreferences.getInt(FREQUENCY, 0);
	}

	public void setCameraFrequency(int frequency) {
		mPreferences.edit().putInt(FREQUENCY, frequency).apply();
	}

	/** 0 off, 1 low, 2 middle, 3 high. */
	public int getCameraGsensor() {
		return mPreferences.getInt(GSENSOR, 0);
	}

	public void setCameraGsensor(int gsensor) {
		mPreferences.edit().putInt(GSENSOR, gsensor).apply();
	}

	/** Picture flipped: 1 on, 0 off. */
	public int getCameraOverturn() {
		return mPreferences.getInt(OVERTURN, 0);
	}

	public void setCameraOverturn(int overturn) {
		mPreferences.edit().putInt(OVERTURN, overturn).apply();
	}

	/** Picture mirrored: 1 on, 0 off. */
	public int getCameraMirror() {
		return mPreferences.getInt(MIRROR, 0);
	}

	public void setCameraMirror(int mirror) {
		mPreferences.edit().putInt(MIRROR, mirror).apply();
	}

	public void setCameraTvOut(boolean tvOut) {
		mPreferences.edit().putBoolean(TVOUT, tvOut).apply();
	}
}
