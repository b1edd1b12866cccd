/*
 * Robolectric tests that drive the live-view screen against the test camera, whose storage is a
 * folder on disk with Movie, Event and Photo under DCIM. setUp plugs the camera and keeps the
 * manager singleton and the card folder. Most tests open the live view through liveView, press
 * buttons, send broadcasts or call the manager directly, then use await until the screen or the
 * DCIM files catch up. tearDown closes whatever activity is left in main, so a test that destroys
 * its activity itself must set main to null. A pulled card is faked by renaming DCIM, and a
 * finally block renames it back so later tests still see a card.
 */
package com.solteria.carkit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.solteria.carkit.R;
import com.solteria.carkit.TestCamera;
import com.solteria.carkit.host.AndroidHost;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.view.TipsTwoDialog;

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
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The qualifiers give every test here a 1280 by 720 dp screen, so the layouts for that size are
 * used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class MainActivityTest {
    private Application app;
    private UsbDeviceMgr camera;
    /**
     * The card's root folder as the camera manager reports it; every file check below looks under
     * its DCIM folder.
     */
    private File card;
    /**
     * Null until a test opens the live view, and set back to null by any test that destroys the
     * activity itself, because tearDown relies on that.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The camera is plugged before the manager and its USB path are read, so card names the
        // plugged card's folder.
        TestCamera.plug(null);
        camera = UsbDeviceMgr.getInstance();
        card = new File(camera.getUsbPath());
    }

    @After
    public void tearDown() {
        if (main != null) {
            // Pause, stop and destroy run in lifecycle order, and only when the test left an
            // activity in main.
            main.pause().stop().destroy();
        }
    }

    /**
     * The visible TF card icon is the sign that the screen has found the card; buttons are pressed
     * only after it, since several of them only toast about the card without one.
     */
    private void liveView() {
        main = TestCamera.liveView();
        await(() -> view(R.id.id_iv_tf_card).getVisibility() == View.VISIBLE);
    }

    private View view(int id) {
        return main.get().findViewById(id);
    }

    /**
     * Polls through AndroidHost.waitFor for at most 10000 ms and fails the test if the condition
     * never turns true.
     */
    private void await(BooleanSupplier condition) {
        assertTrue(AndroidHost.waitFor(10000, condition));
    }

    /**
     * The toast count is read before the click so that a toast shown earlier is not taken for the
     * one the click causes; the text returned is that of the newest toast.
     */
    private String toastAfterClick(int id) {
        int shown = ShadowToast.shownToastCount();
        view(id).performClick();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * A missing folder makes File.list return null, which becomes an empty set, for example after
     * a format or while DCIM is renamed away.
     */
    private Set<String> files(String folder) {
        String[] names = new File(card, "DCIM/" + folder).list();
        return new HashSet<>(Arrays.asList(names == null ? new String[0] : names));
    }

    @Test
    public void welcomeOpensTheLiveViewWhenTheCameraIsConnected() {
        ActivityController<WelcomeBgActivity> welcome = Robolectric.buildActivity(WelcomeBgActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        welcome.pause().stop().destroy();
    }

    @Test
    public void formatFromTheMiddleMenuEmptiesTheCardAndTheLists() {
        // Goes through the middle menu's format entry, checks the confirmation text, confirms it,
        // then waits for the success toast, for all three DCIM folders to be empty, and for the
        // file list to show nothing on the default, lock and picture tabs.
        liveView();
        view(R.id.id_menu_camera_select).performClick();
        view(R.id.id_middle_formatting).performClick();
        assertTrue(AndroidHost.visibleTexts(main.get()).contains(main.get().getString(R.string.dialog_format_msg_content)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        await(() -> main.get().getString(R.string.format_successfully).equals(ShadowToast.getTextOfLatestToast()));
        await(() -> files("Movie").isEmpty() && files("Event").isEmpty() && files("Photo").isEmpty());
        ActivityController<FileListActivity> list = FileListActivityTest.openFileList(main);
        FileListActivityTest.waitLoaded();
        assertEquals(Arrays.asList(), FileListActivityTest.cells(list.get()));
        assertEquals(Arrays.asList(), FileListActivityTest.tab(list, R.id.id_tab_lock));
        assertEquals(Arrays.asList(), FileListActivityTest.tab(list, R.id.id_tab_pic));
        list.pause().stop().destroy();
        // The live view is only destroyed here and main is cleared, so tearDown does not run the
        // lifecycle on it a second time.
        main.destroy();
        main = null;
    }

    @Test
    public void aCameraWithoutTheMakersVersionGetsTheNotFoundTip() throws Exception {
        camera.destroy(); // a live view of an earlier test has read the version
        AndroidHost.unplugCamera();
        // The camera is plugged with this version string, and the test expects the live view to
        // answer with the not-found tip.
        TestCamera.plug("XYZSUV1.0.0");
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            AndroidHost.createSurfaces(main.get());
            await(() -> ShadowDialog.getLatestDialog() instanceof TipsTwoDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(AndroidHost.visibleTexts(main.get()).contains(app.getString(R.string.dvr_not_found_two_ru_en)));
        } finally {
            // The finally block closes the activity and resets the manager even when an assertion
            // fails, so the next test starts from a fresh camera.
            main.pause().stop().destroy();
            main = null;
            UsbDeviceMgr.getInstance().destroy(); // the next test's camera is the maker's again
        }
    }

    @Test
    public void recordButtonStopsAndRestartsRecording() {
        liveView();
        await(() -> camera.GetVideoStatus() && view(R.id.id_record_icon).getVisibility() == View.VISIBLE);
        Set<String> before = files("Movie");
        view(R.id.id_menu_record).performClick();
        await(() -> !camera.GetVideoStatus() && view(R.id.id_record_icon).getVisibility() == View.GONE);
        assertEquals(before.size() + 2, files("Movie").size());
        view(R.id.id_menu_record).performClick();
        await(() -> camera.GetVideoStatus() && view(R.id.id_record_icon).getVisibility() == View.VISIBLE);
    }

    @Test
    public void snapButtonTakesAPicture() {
        // Comparing the folder before and after the snap isolates the new file, which must be the
        // only one and be named like IMG_20240518082110.JPG: IMG_, 14 digits, .JPG.
        liveView();
        Set<String> before = files("Photo");
        assertEquals(app.getString(R.string.capture_success), toastAfterClick(R.id.id_menu_snap));
        Set<String> after = files("Photo");
        after.removeAll(before);
        assertEquals(1, after.size());
        assertTrue(after.iterator().next().matches("IMG_\\d{14}\\.JPG"));
    }

    @Test
    public void lockButtonKeepsTheCurrentClip() {
        liveView();
        await(() -> camera.GetVideoStatus());
        Set<String> before = files("Event");
        view(R.id.id_menu_lock).performClick();
        await(() -> view(R.id.id_lock_icon).getVisibility() == View.VISIBLE);
        view(R.id.id_menu_record).performClick();
        await(() -> files("Event").size() == before.size() + 2);
    }

    @Test
    public void micButtonSwitchesTheCamerasMic() {
        liveView();
        CheckBox voice = (CheckBox) view(R.id.id_menu_voice);
        // The camera's state is read first, and the checkbox must agree with it before any click;
        // two clicks then turn the mic away from that state and back again.
        boolean on = camera.GetAudioStatus();
        await(() -> voice.isChecked() == on);
        voice.performClick();
        await(() -> camera.GetAudioStatus() != on && voice.isChecked() != on);
        voice.performClick();
        await(() -> camera.GetAudioStatus() == on && voice.isChecked() == on);
    }

    @Test
    public void statusIconsFollowTheCamera() {
        liveView();
        View dot = view(R.id.id_record_icon);
        Object tag = dot.getTag();
        // The tag is compared by reference, so this waits until a later update has replaced the
        // dot's tag object while the dot is visible.
        await(() -> dot.getVisibility() == View.VISIBLE && dot.getTag() != tag);
        camera.setLockManual();
        await(() -> view(R.id.id_lock_icon).getVisibility() == View.VISIBLE);
        camera.muteMic(0);
        await(() -> !((CheckBox) view(R.id.id_menu_voice)).isChecked());
        camera.muteMic(1);
        camera.stopRecord();
        await(() -> dot.getVisibility() == View.GONE && view(R.id.id_lock_icon).getVisibility() == View.GONE);
        File dcim = new File(card, "DCIM");
        File pulled = new File(card, "DCIM.pulled");
        // Renaming DCIM away plays a pulled card; the finally block puts it back even if the icon
        // never hides.
        assertTrue(dcim.renameTo(pulled));
        try {
            await(() -> view(R.id.id_iv_tf_card).getVisibility() == View.GONE);
        } finally {
            assertTrue(pulled.renameTo(dcim));
        }
    }

    @Test
    public void buttonsNeedATfCardAndLockNeedsRecording() {
        liveView();
        camera.stopRecord();
        await(() -> view(R.id.id_record_icon).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.please_on_video), toastAfterClick(R.id.id_menu_lock));
        File dcim = new File(card, "DCIM");
        File pulled = new File(card, "DCIM.pulled");
        assertTrue(dcim.renameTo(pulled));
        try {
            await(() -> view(R.id.id_iv_tf_card).getVisibility() == View.GONE);
            String insert = app.getString(R.string.please_insert_tf_card);
            for (int id : new int[]{R.id.id_menu_record, R.id.id_menu_snap, R.id.id_menu_lock,
                    R.id.id_menu_voice}) {
                assertEquals(insert, toastAfterClick(id));
            }
            view(R.id.id_menu_camera_select).performClick();
            view(R.id.id_middle_formatting).performClick();
            int shown = ShadowToast.shownToastCount();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
            await(() -> ShadowToast.shownToastCount() > shown);
            assertEquals(insert, ShadowToast.getTextOfLatestToast());
            // After the refused format the state area is still visible.
            assertEquals(View.VISIBLE, view(R.id.id_ll_state).getVisibility());
        } finally {
            assertTrue(pulled.renameTo(dcim));
        }
    }

    @Test
    public void brightnessBarSetsTheCamerasTargetY() {
        liveView();
        SeekBar bar = (SeekBar) view(R.id.id_brightness_seek_bar);
        view(R.id.id_menu_switch).performClick();
        await(() -> view(R.id.id_rl_brightness_adjust).getVisibility() == View.VISIBLE);
        assertEquals(70, bar.getMax());
        assertEquals(camera.getTargetY() - 50, bar.getProgress());
        for (int progress : new int[]{70, 0}) {
            bar.setProgress(progress);
            // setProgress is not a touch, so the stop-tracking callback, which a lifted finger
            // would fire, is called directly to make the screen send the value.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            await(() -> camera.getTargetY() == progress + 50);
        }
    }

    @Test
    public void menuHidesAfterEightSecondsAndATapTogglesIt() {
        liveView();
        View picture = view(R.id.id_surface);
        View record = view(R.id.id_menu_record);
        if (record.getVisibility() == View.VISIBLE) {
            picture.performClick();
        }
        assertEquals(View.GONE, record.getVisibility());
        picture.performClick();
        assertEquals(View.VISIBLE, record.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
        assertEquals(View.VISIBLE, record.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, record.getVisibility());
    }

    @Test
    public void reverseGearStopsAndRestartsThePreview() {
        liveView();
        View dot = view(R.id.id_record_icon);
        View picture = view(R.id.id_surface);
        assertNull(picture.getBackground());
        app.sendBroadcast(new Intent("android.intent.action.BACKCAR_WINDOW").putExtra("state", true));
        shadowOf(Looper.getMainLooper()).idle();
        Object tag = dot.getTag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(tag, dot.getTag());
        app.sendBroadcast(new Intent("android.intent.action.BACKCAR_WINDOW").putExtra("state", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(picture.getBackground());
        await(() -> picture.getBackground() == null && dot.getTag() != tag);
    }
}
