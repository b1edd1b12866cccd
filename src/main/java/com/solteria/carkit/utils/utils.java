package com.solteria.carkit.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.HttpClient;

/**
 * Small helpers: the UI language, the head unit's type, the older camera app, saving a file.
 */
public class utils {
	/** The older app that opens the same camera; it must let go of it before this app opens it. */
	private static final String OTHER_APP_PACKAGE = "com.dorvodex.carkit";
	/** Second-generation head units, made by the maker whose broadcasts (com.nwd.*) the app sends. */
	private static final String SECOND_GEN_MAKER = "nwd";

	public static boolean isZh(Context context) {
		return isLanguage(context, "zh");
	}

	public static boolean isRu(Context context) {
		return isLanguage(context, "ru");
	}

	public static boolean isEh(Context context) {
		// True for English ("en").
		return isLanguage(context, "en");
	}

	private static boolean isLanguage(Context context, String language) {
		// Only the language is compared: zh_CN and zh_TW both count as zh.
		Locale locale = context.getResources().getConfiguration().locale;
		return locale != null && language.equals(locale.getLanguage());
	}

	/** 2 on a second-generation head unit (its maker in Build), else 1. */
	public static int checkDeviceType() {
		// Compared ignoring case, against both the maker and the brand.
		if (SECOND_GEN_MAKER.equalsIgnoreCase(Build.MANUFACTURER) || SECOND_GEN_MAKER.equalsIgnoreCase(Build.BRAND)) {
			return 2;
		}
		return 1;
	}

	/** Stops the older camera app's background process, which would hold the camera. */
	public static void killOtherApp(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Needs the KILL_BACKGROUND_PROCESSES permission and touches only a background process;
		// one in the foreground keeps running.
		am.killBackgroundProcesses(OTHER_APP_PACKAGE);
	}

	/** Writes bytes to dir/name, making dir when missing; throws when it can't. */
	public static void saveFile(String dir, String name, byte[] bytes) throws IOException {
		File folder = new File(dir);
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		// An existing file of that name is overwritten; the stream is closed even when the write
		// fails.
		FileOutputStream fos = new FileOutputStream(new File(folder, name));
		try {
			fos.write(bytes);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * Ends a download: its connection first, so closing a cut-off body reads no more of it, then
	 * its streams (null ones skipped); a failing close is ignored.
	 */
	public static void endDownload(HttpClient client, Closeable... streams) {
		// client must be non-null; streams may be empty or hold nulls.
		client.getConnectionManager().shutdown();
		for (Closeable stream : streams) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
