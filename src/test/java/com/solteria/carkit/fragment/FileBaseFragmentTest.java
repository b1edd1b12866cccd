/*
 * Exercises the FileBaseFragment parsers that turn a semicolon-separated listing of file names
 * into FileBean lists. A minimal subclass is attached to a live activity so the fragment has a
 * host before parData, parPicData and parLaunchData are fed listings. describe flattens each bean
 * to one line of text, so the assertions compare names, date, time, duration and type in a single
 * string.
 */
package com.solteria.carkit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solteria.carkit.bean.FileBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileBaseFragmentTest {

    /**
     * Minimal concrete subclass whose onBackKey does nothing, so the base fragment can be
     * instantiated.
     */
    public static class Files extends FileBaseFragment {
        @Override
        public void onBackKey() {
        }
    }

    private static Files attached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Files files = new Files();
        // commitNow attaches the fragment synchronously, so it is attached before the parsers are
        // called.
        activity.getFragmentManager().beginTransaction().add(files, "files").commitNow();
        return files;
    }

    private static List<String> describe(List<FileBean> beans) {
        List<String> out = new ArrayList<>();
        for (FileBean b : beans) {
            // Each bean becomes "name date time duration tType", the fields the assertions
            // compare.
            out.add(b.getFileName() + " " + b.getDate() + " " + b.getTime() + " " + b.getFileDuration()
                    + " t" + b.getFileType());
        }
        return out;
    }

    @Test
    public void clipNamesGiveDateTimeAndLengthNewestFirstOneSectionPerDate() {
        Files files = attached();
        // Entries after the first begin with "-"; the expected names come back without that
        // prefix.
        List<FileBean> clips = files.parData("MOV_20240517235958_20240518000003.MP4;"
                + "-MOVch1_20240518085955_20240518090003.MP4;-MOV_20240518081000_20240518081500.MP4;"
                + "-MOV_20240518085955_20240518090003.MP4;");
        // Newest first. The duration is the end stamp minus the start stamp in seconds: 085955 to
        // 090003 gives 8, 081000 to 081500 gives 300, and 235958 to 000003 across midnight gives
        // 5.
        assertEquals("[MOV_20240518085955_20240518090003.MP4 2024-05-18 08:59:55 8 t0, "
                + "MOV_20240518081000_20240518081500.MP4 2024-05-18 08:10:00 300 t0, "
                + "MOV_20240517235958_20240518000003.MP4 2024-05-17 23:59:58 5 t0]", describe(clips).toString());
        // The two 2024-05-18 clips share a section, while the 2024-05-17 clip gets a different
        // one.
        assertEquals(clips.get(0).getSection(), clips.get(1).getSection());
        assertNotEquals(clips.get(1).getSection(), clips.get(2).getSection());
        // the rear camera's clips are kept apart, for the rear tab
        assertEquals("[MOVch1_20240518085955_20240518090003.MP4 2024-05-18 08:59:55 8 t0]",
                describe(files.getAfterFileList()).toString());

    }

    @Test
    public void picturesAndLaunchFilesShareOneSectionAndEmptyListsGiveNone() {
        Files files = attached();
        List<FileBean> pictures = files.parPicData("IMG_20240517184215.JPG;-IMG_20240518082110.JPG;");
        // Picture beans have empty date and time, duration 0 and type 3; they come back in reverse
        // listing order and in one section, as do the launch files with type 4.
        assertEquals("[IMG_20240518082110.JPG   0 t3, IMG_20240517184215.JPG   0 t3]", describe(pictures).toString());
        assertEquals(pictures.get(0).getSection(), pictures.get(1).getSection());
        List<FileBean> launch = files.parLaunchData("LAU_1.BIN;-LAU_2.BIN;");
        assertEquals("[LAU_2.BIN   0 t4, LAU_1.BIN   0 t4]", describe(launch).toString());
        assertEquals(launch.get(0).getSection(), launch.get(1).getSection());
        // Empty and null listings both give an empty list rather than failing.
        assertTrue(files.parData("").isEmpty());
        assertTrue(files.parData(null).isEmpty());
        assertTrue(files.parPicData("").isEmpty());
        assertTrue(files.parLaunchData(null).isEmpty());
    }
}
