/*
 * Plays a clip from the sample card through the same path a user takes: live view, the file list,
 * a tap on the clip, and then BackPlayActivity built from the intent that tap starts. The tests
 * check the shown times, PCM reaching the audio track, pause, seek and Back. They also check that
 * the TF card dialog appears only after the card is unplugged and its DCIM tree deleted, not
 * during a long pause. close tears down whichever controllers were built, newest first, then the
 * USB manager and the plugged card.
 */
package com.solteria.carkit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solteria.carkit.R;
import com.solteria.carkit.TestCamera;
import com.solteria.carkit.host.AndroidHost;
import com.solteria.carkit.manager.UsbDeviceMgr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class BackPlayActivityTest {

    /**
     * The total time shown for this clip is 00:06.
     */
    private static final String CLIP = "MOV_20240518082104_20240518082110.MP4";
    private ActivityController<MainActivity> main;
    private ActivityController<FileListActivity> files;
    private ActivityController<BackPlayActivity> play;
    private File card;

    /** Taps the clip in the normal list and opens the playback it starts, surfaces created. */
    private BackPlayActivity play(String name) throws Exception {
        // The card root is kept so that the pulled-card test can delete its files.
        card = TestCamera.plug(null);
        main = TestCamera.liveView();
        files = FileListActivityTest.openFileList(main);
        FileListActivityTest.waitLoaded();
        Intent intent = FileListActivityTest.tapFile(files.get(), name);
        assertEquals(BackPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(name, intent.getStringExtra("name"));
        // The list is paused and stopped but not destroyed, as it is when playback covers it;
        // close destroys it later.
        files.pause().stop();
        play = Robolectric.buildActivity(BackPlayActivity.class, intent).setup();
        AndroidHost.createSurfaces(play.get());
        return play.get();
    }

    private static String text(BackPlayActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the shown playing time reaches mm:ss. */
    private static boolean waitTime(BackPlayActivity a, String time, long ms) {
        // A plain string comparison works here because the times are zero-padded mm:ss, so "00:02"
        // compares at or above "00:01".
        return AndroidHost.waitFor(ms, () -> text(a, R.id.tv_current_time).compareTo(time) >= 0);
    }

    @After
    public void close() {
        // Any of the three controllers is null if play() stopped before building it.
        for (ActivityController<?> c : new ActivityController<?>[]{play, files, main}) {
            if (c != null) {
                c.pause().stop().destroy();
            }
        }
        UsbDeviceMgr.getInstance().destroy();
        AndroidHost.unplugCamera();
    }

    @Test
    public void playsPausesSeeksWithTimesAndSoundAndGoesBack() throws Exception {
        AtomicInteger pcm = new AtomicInteger();
        // Adds up the size of each PCM buffer written to a shadowed AudioTrack; a total above 0
        // shows that sound was played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.addAndGet(data.length));
        BackPlayActivity a = play(CLIP);
        assertTrue(waitTime(a, "00:02", 10000));
        assertEquals("00:06", text(a, R.id.tv_total_time));
        assertTrue("sound played", AndroidHost.waitFor(5000, () -> pcm.get() > 0));

        // The surface is clicked before the play button. The shown time is read after 1.2 s and
        // must be the same 2.5 s later.
        a.findViewById(R.id.id_sv_camera_backplay).performClick();
        a.findViewById(R.id.iv_play).performClick();
        AndroidHost.run(1200);
        String paused = text(a, R.id.tv_current_time);
        AndroidHost.run(2500);
        assertEquals(paused, text(a, R.id.tv_current_time));

        SeekBar seek = a.findViewById(R.id.seekBar);
        seek.setProgress(4);
        // setProgress alone does not end a drag, so onStopTrackingTouch is called by hand to have
        // the activity act on the new position.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue("plays on from the seek", waitTime(a, "00:06", 8000));

        a.findViewById(R.id.id_iv_camera_backplay_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tfCardDialogOnlyWhenTheCardIsPulled() throws Exception {
        BackPlayActivity a = play(CLIP);
        assertTrue(waitTime(a, "00:01", 10000));
        a.findViewById(R.id.iv_play).performClick();
        String pulled = a.getString(R.string.check_tf_hot_plug);
        // paused: no frames come, but the card is still there
        AndroidHost.run(6000);
        assertFalse(AndroidHost.visibleTexts(a).contains(pulled));

        AndroidHost.unplugCamera();
        try (Stream<Path> walk = Files.walk(new File(card, "DCIM").toPath())) {
            // Reverse order visits the deepest paths first, so each directory is already empty
            // when it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        assertTrue(AndroidHost.waitFor(8000, () -> AndroidHost.visibleTexts(a).contains(pulled)));
    }
}
