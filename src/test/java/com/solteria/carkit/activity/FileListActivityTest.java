/*
 * Walks the sample card's file list as a user does, and provides helpers that BackPlayActivityTest
 * also uses to reach playback. The flow is to tap the live view's playback entry, build
 * FileListActivity from the intent that tap starts, wait for the loading dialog to close, and then
 * switch tabs and read the shown grid. The test checks each tab's files under date headers, that a
 * re-attached fragment shows the same list, and that the rear tab mirrors the record tab with
 * MOVch1_ names. It also checks that Back returns to a live view that streams again.
 */
package com.solteria.carkit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solteria.carkit.R;
import com.solteria.carkit.TestCamera;
import com.solteria.carkit.host.AndroidHost;
import com.solteria.carkit.view.StickyGridHeadersGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

    /** Taps the live view's playback entry, as a user does, and leaves the live view. */
    static Intent playbackEntry(ActivityController<MainActivity> main) {
        // as a user sees it: the TF card is read
        assertTrue(AndroidHost.waitFor(5000, () ->
                main.get().findViewById(R.id.id_iv_tf_card).getVisibility() == View.VISIBLE));
        // The live view is paused and stopped but not destroyed, so the caller can restart it or
        // destroy it later.
        main.get().findViewById(R.id.id_tv_middle_backplay).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        return intent;
    }

    static ActivityController<FileListActivity> openFileList(ActivityController<MainActivity> main) {
        return Robolectric.buildActivity(FileListActivity.class, playbackEntry(main)).setup();
    }

    static void waitLoaded() {
        // Relies on the latest dialog being the loading one; the list counts as loaded once that
        // dialog is no longer showing.
        assertTrue("list loaded", AndroidHost.waitFor(20000, () -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** The shown tab's grid. */
    static StickyGridHeadersGridView grid(Activity activity) {
        // Returns the first grid in view-tree order that is shown; isShown skips the grids of
        // hidden tabs.
        for (View v : AndroidHost.views(activity.getWindow().getDecorView())) {
            if (v instanceof StickyGridHeadersGridView && v.isShown()) {
                return (StickyGridHeadersGridView) v;
            }
        }
        throw new AssertionError("no grid shown");
    }

    /** Headers (h:text) and file names of the shown tab, top to bottom. */
    static List<String> cells(Activity activity) {
        List<String> cells = new ArrayList<>();
        ViewGroup grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // A header view carries its TextView in its tag. Any other child counts as a file cell
            // when it has a file name view and is shown.
            if (child.getTag() instanceof TextView) {
                cells.add("h:" + ((TextView) child.getTag()).getText());
            } else {
                TextView name = child.findViewById(R.id.id_tv_file_name);
                if (name != null && child.isShown()) {
                    cells.add(name.getText().toString());
                }
            }
        }
        return cells;
    }

    /** Taps the file of that name in the shown tab; answers the activity it starts. */
    static Intent tapFile(Activity activity, String name) {
        StickyGridHeadersGridView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView tv = grid.getChildAt(i).findViewById(R.id.id_tv_file_name);
            if (tv != null && name.equals(tv.getText().toString())) {
                // A child index counts only the visible rows, so the first visible position is
                // added to give the adapter position.
                grid.performItemClick(grid.getChildAt(i), grid.getFirstVisiblePosition() + i, 0);
            }
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static List<String> tab(ActivityController<FileListActivity> files, int id) {
        files.get().findViewById(id).performClick();
        // Waits until the tab is selected and no loading dialog is showing, then runs 200 ms more
        // so the grid can lay out.
        assertTrue(AndroidHost.waitFor(20000, () -> files.get().findViewById(id).isSelected()
                && !ShadowDialog.getLatestDialog().isShowing()));
        AndroidHost.run(200);
        return cells(files.get());
    }

    @Test
    public void everyTabListsItsOwnFilesUnderDateHeaders() throws Exception {
        TestCamera.plug(null);
        ActivityController<MainActivity> main = TestCamera.liveView();
        ActivityController<FileListActivity> files = openFileList(main);
        waitLoaded();
        // The lock tab holds one date header and one clip.
        assertEquals(Arrays.asList("h:2024-05-18", "EMR_20240518081530_20240518081534.MP4"),
                tab(files, R.id.id_tab_lock));
        // the clip that was recording when the list switched the camera to playback comes first
        List<String> record = tab(files, R.id.id_tab_record);
        // The entries from index 2 on are compared, because index 0 is a header and index 1 is the
        // clip just recorded, whose name is not known in advance.
        assertEquals(Arrays.asList("h:2024-05-18", "MOV_20240518082104_20240518082110.MP4",
                "h:2024-05-17", "MOV_20240517184210_20240517184215.MP4"), record.subList(2, 6));
        // Passing the name as the failure message shows the actual entry when it does not start
        // with MOV_.
        assertTrue(record.get(1), record.get(1).startsWith("MOV_"));
        // The clip cell shows the start time and the duration.
        assertTrue(AndroidHost.visibleTexts(files.get()).contains("08:21:04  00:06"));
        // its view made again, as on a return from the back stack, shows the same list
        FragmentManager fm = files.get().getFragmentManager();
        Fragment clips = fm.findFragmentByTag("RecordFragment");
        // Detaching and then attaching the fragment rebuilds its view from the fragment's existing
        // state.
        fm.beginTransaction().detach(clips).commitNow();
        fm.beginTransaction().attach(clips).commitNow();
        AndroidHost.run(200);
        assertEquals(record, cells(files.get()));
        // The photo sits under a header with empty text.
        assertEquals(Arrays.asList("h:", "IMG_20240518082110.JPG"), tab(files, R.id.id_tab_pic));
        assertEquals(Arrays.asList(), tab(files, R.id.id_tab_launch));
        List<String> rear = tab(files, R.id.id_tab_after);
        // The rear list must equal the record list with MOV_ renamed to MOVch1_, including the
        // clip just recorded.
        assertEquals(record.toString().replace("MOV_", "MOVch1_"), rear.toString());
        // Back on the rear tab leaves the list, and the live view below it streams again
        files.get().onBackPressed();
        assertTrue(files.get().isFinishing());
        files.pause().stop().destroy();
        // The record dot's current tag is kept, and streaming counts as resumed once the dot is
        // visible and its tag has changed.
        View dot = main.restart().resume().get().findViewById(R.id.id_record_icon);
        Object tag = dot.getTag();
        assertTrue(AndroidHost.waitFor(20000, () -> dot.getVisibility() == View.VISIBLE && dot.getTag() != tag));
        main.pause().stop().destroy();
    }
}
