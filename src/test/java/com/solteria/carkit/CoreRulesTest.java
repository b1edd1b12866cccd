/*
 * Checks SynApplication's secToTime and byte2int helpers and SynUsbUtils' filter over shadowed
 * storage volumes.
 */
package com.solteria.carkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.solteria.carkit.utils.SynUsbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** Rules of the core classes that the file lists, playback and the connection rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void clipTimesAndLittleEndianValues() {
        SynApplication app = SynApplication.getInstance();
        // Under an hour the result is mm:ss; 3725 s becomes 01:02:05, that is 1 h, 2 min and 5 s.
        assertEquals("00:59", app.secToTime(59));
        assertEquals("59:59", app.secToTime(3599));
        assertEquals("01:02:05", app.secToTime(3725));
        // The bytes are read least significant first, so 0xC8 gives 200. In the five-byte array
        // the fifth byte is ignored and the value is 0x12345678.
        assertEquals(200, app.byte2int(new byte[]{(byte) 0xC8, 0, 0, 0}));
        assertEquals(0x12345678, app.byte2int(new byte[]{0x78, 0x56, 0x34, 0x12, 0x7F}));
    }

    @Test
    public void onlyMountedRemovableVolumesCanBeTheCamera() {
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // Each row gives a name, a removable flag and a mount state; only the usb volume is both
        // removable and mounted.
        String[][] volumes = {{"internal", "false", Environment.MEDIA_MOUNTED},
                {"ejected", "true", Environment.MEDIA_UNMOUNTED}, {"usb", "true", Environment.MEDIA_MOUNTED}};
        for (String[] v : volumes) {
            shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(v[0], new File("/storage/" + v[0]),
                    v[0], Process.myUserHandle(), v[2]).setIsRemovable(Boolean.parseBoolean(v[1])).build());
        }
        // Only that one volume passes, both as a plain path and as a HomeDirBean.
        assertEquals(Collections.singletonList("/storage/usb"), SynUsbUtils.getUsbPathsList());
        List<SynUsbUtils.HomeDirBean> dirs = SynUsbUtils.getAllExternalStorage(RuntimeEnvironment.getApplication());
        assertEquals("/storage/usb", dirs.get(0).mPath);
        assertEquals(1, dirs.size());
    }
}
