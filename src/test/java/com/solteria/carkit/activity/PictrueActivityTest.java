/*
 * End-to-end test from the live view through the file list into the picture viewer, using the test
 * camera's card. A copy of the card's photo under a later timestamp gives the picture tab two
 * photos, and tapping the newer one in the list yields the intent that starts PictrueActivity. The
 * viewer is then checked for a loaded drawable, zooming on a double tap, the arrows stopping at
 * both ends, and saving the shown photo into the app's image folder once, with the second save
 * refused.
 */
package com.solteria.carkit.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.TestCamera;
import com.solteria.carkit.host.AndroidHost;
import com.solteria.carkit.view.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PictrueActivityTest {

    private static String name(PictrueActivity a) {
        return ((TextView) a.findViewById(R.id.id_tv_camera_backplay_name)).getText().toString();
    }

    /**
     * Runs the host for 1100 ms before each arrow click so that consecutive taps are far enough
     * apart to be accepted.
     */
    private static void tap(PictrueActivity a, int id) {
        AndroidHost.run(1100); // the arrows take one tap a second
        a.findViewById(id).performClick();
    }

    /**
     * Dispatches two down and up pairs at point 50,50: the first pair has down time t, the second
     * t plus 100, and the four event times are t, t+50, t+100 and t+150.
     */
    private static void doubleTap(PhotoView view) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(i < 2 ? t : t + 100, t + 50 * i, actions[i], 50, 50, 0));
        }
    }

    @Test
    public void showsZoomsStepsAndSavesThePictures() throws Exception {
        File card = TestCamera.plug(null);
        File photo = new File(card, "DCIM/Photo/IMG_20240518082110.JPG");
        // With the copy named later, the viewer opened on it sits at the first position and the
        // original at the last, as the arrow checks below expect.
        Files.copy(photo.toPath(), new File(card, "DCIM/Photo/IMG_20240518090000.JPG").toPath());
        ActivityController<MainActivity> main = TestCamera.liveView();
        ActivityController<FileListActivity> files = FileListActivityTest.openFileList(main);
        files.get().findViewById(R.id.id_tab_pic).performClick();
        // The picture tab gets a longer wait of 20000 ms for the new file to appear in the list.
        assertTrue(AndroidHost.waitFor(20000, () ->
                FileListActivityTest.cells(files.get()).contains("IMG_20240518090000.JPG")));
        Intent intent = FileListActivityTest.tapFile(files.get(), "IMG_20240518090000.JPG");
        assertEquals(PictrueActivity.class.getName(), intent.getComponent().getClassName());
        // The list is paused and stopped while the viewer runs and is only destroyed at the end.
        files.pause().stop();

        ActivityController<PictrueActivity> pic = Robolectric.buildActivity(PictrueActivity.class, intent).setup();
        PictrueActivity a = pic.get();
        // The viewer loads its picture asynchronously, so the title is polled until it shows the
        // tapped file.
        assertTrue(AndroidHost.waitFor(10000, () -> name(a).equals("IMG_20240518090000.JPG")));
        PhotoView view = a.findViewById(R.id.zoom_image_view);
        assertTrue(view.getDrawable().getIntrinsicWidth() > 0);
        doubleTap(view);
        // A scale above 1.5 shows that the double tap zoomed in.
        assertTrue("zoomed", AndroidHost.waitFor(3000, () -> view.getScale() > 1.5f));

        tap(a, R.id.id_btn_left);
        // These two toasts are compared with literal text rather than string resources.
        assertEquals("已经是第一张了", ShadowToast.getTextOfLatestToast());
        tap(a, R.id.id_btn_right);
        assertTrue(AndroidHost.waitFor(10000, () -> name(a).equals("IMG_20240518082110.JPG")));
        tap(a, R.id.id_btn_right);
        assertEquals("已经是最后一张了", ShadowToast.getTextOfLatestToast());

        // The save keeps the file name in the app's image folder; the toast shows the saved path,
        // the bytes must match the card's photo, and saving again gives the file-exists message.
        File saved = new File(SynApplication.getInstance().getImageDir(), "IMG_20240518082110.JPG");
        a.findViewById(R.id.tv_save_big_image).performClick();
        assertEquals(saved.getPath(), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(saved.toPath()));
        a.findViewById(R.id.tv_save_big_image).performClick();
        assertEquals(a.getString(R.string.pic_preview_file_exist), ShadowToast.getTextOfLatestToast());
        pic.pause().stop().destroy();
        files.destroy();
        main.destroy();
    }
}
