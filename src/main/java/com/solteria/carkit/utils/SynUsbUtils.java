package com.solteria.carkit.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.solteria.carkit.SynApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The removable volumes that the system has mounted: the camera shows up as one of them.
 */
public class SynUsbUtils {

	/** A volume's root folder. */
	public static class HomeDirBean {
		public String mPath;

		public HomeDirBean(String path) {
			mPath = path;
		}
	}

	/** Root paths of the mounted removable volumes, e.g. /storage/1A2B-3C4D. */
	public static ArrayList<String> getUsbPathsList() {
		return getRemovablePaths(SynApplication.getInstance());
	}

	/** The same volumes as getUsbPathsList, as HomeDirBeans. */
	public static List<HomeDirBean> getAllExternalStorage(Context context) {
		List<HomeDirBean> list = new ArrayList<HomeDirBean>();
		for (String path : getRemovablePaths(context)) {
			list.add(new HomeDirBean(path));
		}
		return list;
	}

	private static ArrayList<String> getRemovablePaths(Context context) {
		ArrayList<String> paths = new ArrayList<String>();
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		// getStorageVolumes exists only from Android N, so older systems get an empty list.
		if (storageManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return paths;
		}
		for (StorageVolume volume : storageManager.getStorageVolumes()) {
			// Internal storage and volumes that are not mounted are skipped; only a mounted
			// removable volume has a root to read.
			if (!volume.isRemovable() || !Environment.MEDIA_MOUNTED.equals(volume.getState())) {
				continue;
			}
			String path;
			// getDirectory is from Android R on; it can be null, and such a volume is left out.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				File dir = volume.getDirectory();
				path = dir == null ? null : dir.getPath();
			} else {
				path = volume.getPath();
			}
			if (path != null) {
				paths.add(path);
			}
		}
		return paths;
	}
}
