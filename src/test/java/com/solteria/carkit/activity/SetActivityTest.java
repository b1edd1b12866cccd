/*
 * Tests the settings grid against the test camera. setUp plugs the camera, requires initMscCamera
 * to succeed and marks the next opening as a first connection. Helpers find a grid row by its
 * title text, read its value, and click it as a grid item, returning the newest dialog. Tests
 * check that values are read from the camera once per connection, that dialogs and switches change
 * the camera and the shown value, and that formatting shows a wait dialog and ends with a toast
 * depending on whether the card is present.
 */
package com.solteria.carkit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.TestCamera;
import com.solteria.carkit.host.AndroidHost;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.utils.WaitProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class SetActivityTest {
    private Application app;
    private UsbDeviceMgr camera;
    private ActivityController<SetActivity> set;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestCamera.plug(null);
        camera = UsbDeviceMgr.getInstance();
        assertTrue(camera.initMscCamera());
        // The flag is set for every test, so each starts as a first connection whatever an earlier
        // test left in it.
        SynApplication.isFirstConnect = true;
    }

    @After
    public void tearDown() {
        close();
    }

    private void open() {
        set = Robolectric.buildActivity(SetActivity.class).setup();
        GridView grid = set.get().findViewById(R.id.id_Headrs_GridView);
        // Waits until more than nine rows are laid out, because row only searches rows that exist
        // as children of the grid.
        assertTrue(AndroidHost.waitFor(10000, () -> grid.getChildCount() > 9));
    }

    private void close() {
        if (set != null) {
            set.pause().stop().destroy();
            set = null;
        }
    }

    /**
     * Matches the title text against the string resource; a title that is not among the laid-out
     * rows fails with an AssertionError naming it.
     */
    private View row(int title) {
        GridView grid = set.get().findViewById(R.id.id_Headrs_GridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.id_tv_set_title);
            if (text != null && text.getText().toString().equals(app.getString(title))) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + app.getString(title));
    }

    private String value(int title) {
        return ((TextView) row(title).findViewById(R.id.id_tv_set_value)).getText().toString();
    }

    /**
     * performItemClick with the row's position runs the grid's item click handler; the dialog
     * returned is simply the newest one, which is older than the click if the click opened none.
     */
    private Dialog tap(int title) {
        GridView grid = set.get().findViewById(R.id.id_Headrs_GridView);
        View row = row(title);
        grid.performItemClick(row, grid.getPositionForView(row), 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void readsTheCamerasValuesOncePerConnection() {
        camera.setRecordDurtion(5);
        open();
        assertEquals(app.getString(R.string.set_video_duration_5m), value(R.string.set_video_duration));
        close();
        camera.setRecordDurtion(1);
        open();
        assertEquals(app.getString(R.string.set_video_duration_5m), value(R.string.set_video_duration));
        close();
        SynApplication.getInstance().resetApp();
        open();
        assertEquals(app.getString(R.string.set_video_duration_1m), value(R.string.set_video_duration));
    }

    /**
     * Picks the item in the dialog the row opens, waits for the dialog to close, then checks the
     * value read back from the camera and the row's new text.
     */
    private void choose(int title, int item, IntSupplier onCamera, int expected, int text) {
        Dialog dialog = tap(title);
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        shadowOf((AlertDialog) dialog).clickOnItem(item);
        assertTrue(AndroidHost.waitFor(5000, () -> !dialog.isShowing()));
        assertEquals(expected, onCamera.getAsInt());
        assertEquals(app.getString(text), value(title));
    }

    @Test
    public void loopFrequencyAndGsensorDialogsSetTheCamera() {
        open();
        // Item 0 of the length dialog sets 1 and shows 1 minute, item 1 of frequency sets 1 and
        // shows 60 Hz, and item 3 of the G-sensor dialog sets 3 and shows high.
        choose(R.string.set_video_duration, 0, camera::GetRecordLength, 1, R.string.set_video_duration_1m);
        choose(R.string.set_frequency, 1, camera::GetFrequence, 1, R.string.set_frequency_60hz);
        choose(R.string.set_gravity_sensor, 3, camera::getGsensorValueStatus, 3, R.string.set_gravity_sensor_high);
        // The resolution row opens no dialog, so the newest dialog stays the closed one from
        // before.
        Dialog last = ShadowDialog.getLatestDialog();
        assertSame(last, tap(R.string.set_resolution));
        assertFalse(last.isShowing());
    }

    @Test
    public void flipAndMirrorSwitchesSetTheCamera() {
        open();
        CompoundButton flip = row(R.string.set_image_flip).findViewById(R.id.id_sw_set_value);
        CompoundButton mirror = row(R.string.set_image_mirror).findViewById(R.id.id_sw_set_value);
        // Each value is 0 or 1, so 1 minus the old value is the flipped one, and a switch ends
        // checked exactly when the old value was 0.
        int flipped = camera.getImageReversalStatus();
        int mirrored = camera.getImageMirrorStatus();
        flip.performClick();
        mirror.performClick();
        assertTrue(AndroidHost.waitFor(5000, () -> camera.getImageReversalStatus() == 1 - flipped
                && camera.getImageMirrorStatus() == 1 - mirrored));
        assertEquals(flipped == 0, flip.isChecked());
        assertEquals(mirrored == 0, mirror.isChecked());
    }

    /**
     * Confirming the format must show a WaitProgressDialog, and by the time a new toast arrives
     * within 10000 ms the wait dialog must be gone; the toast text is returned.
     */
    private String formatAndWait() {
        int shown = ShadowToast.shownToastCount();
        tap(R.string.set_format).findViewById(R.id.btn_pos).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof WaitProgressDialog && wait.isShowing());
        assertTrue(AndroidHost.waitFor(10000, () -> ShadowToast.shownToastCount() > shown));
        assertFalse(wait.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void formatFromSettingsFollowsTheProgressCodes() {
        File dcim = new File(camera.getUsbPath(), "DCIM");
        open();
        assertEquals(app.getString(R.string.format_successfully), formatAndWait());
        // After a successful format the Movie folder still exists but holds no files.
        assertEquals(0, new File(dcim, "Movie").list().length);
        close();
        // Renaming DCIM away fakes a pulled card; formatting then ends with the insert-card toast,
        // and the finally block restores the folder.
        File pulled = new File(camera.getUsbPath(), "DCIM.pulled");
        assertTrue(dcim.renameTo(pulled));
        try {
            open();
            assertEquals(app.getString(R.string.please_insert_tf_card), formatAndWait());
        } finally {
            assertTrue(pulled.renameTo(dcim));
        }
    }
}
