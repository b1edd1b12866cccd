/*
 * Tests AdasModel directly on a blank 848x480 frame, with the gate opened in setup, by setting
 * engine results and counting processed frames through the result listener. frames(n) paces each
 * test by that count, so every assertion lands after an exact number of processed frames. Result
 * codes are read from the application's broadcasts and sounds from the sound listener. The tests
 * pin down the speed thresholds, how many frames pass before an alert, how often sounds repeat and
 * which codes fire once per event.
 */
package com.drarilio.adas;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;

import com.drarilio.adas.bean.AdasInterfaceImp;
import com.drarilio.data.FcwInfo;
import com.drarilio.data.LdwInfo;
import com.solteria.carkit.SynApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdasModelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> sounds = new ArrayList<>();
    /**
     * Holds one and a half bytes per pixel, 848 × 480 × 3 / 2 = 610560 bytes, and stays all zero
     * for every frame.
     */
    private final byte[] frame = new byte[848 * 480 * 3 / 2];
    private AdasModel model;
    private AdasInterfaceImp engine;
    private int processed;

    /** Behind the gate: the engine installs (its licence check still refuses), the gate is opened. */
    @Before
    public void behindTheGate() {
        model = new AdasModel(app);
        model.init("test", "test");
        engine = model.getAdasInterface();
        // Set after init so that the gate is open in every test, whatever the licence check
        // returned.
        AdasModel.mIsAdasInit = 1;
        // processed rises once for each frame the model reports back; frames() counts on it to
        // know how far processing has come.
        model.setIAdasResultListener(info -> processed++);
        model.setIAdasSoundListener(sounds::add);
    }

    /** Feeds frames until n more are processed (the model takes one per 85 ms). */
    private void frames(int n) throws InterruptedException {
        // Offers the same frame every 5 ms. Offers the model skips do not raise processed, so the
        // loop ends only once n more frames have been reported.
        for (int end = processed + n; processed < end; Thread.sleep(5)) {
            model.processData(frame, 848, 480);
        }
    }

    /**
     * Returns the adasResult extras of every adas.result broadcast sent so far, in the order they
     * were sent.
     */
    private List<Integer> codes() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "action.syncamera.adas.result".equals(i.getAction()))
                .map(i -> i.getIntExtra("adasResult", 0)).collect(Collectors.toList());
    }

    private static FcwInfo.CarInfo car(float dis, float t) {
        return new FcwInfo.CarInfo(400, 200, 80, 60, dis, t);
    }

    @Test
    public void laneDepartureAlertsOncePerDepartureAfterTwentyFramesAboveThirtyKmh() throws Exception {
        LdwInfo ldw = engine.getLdwResults();
        // At speed 5 (18 km/h) a departure lasting 21 frames, followed by its end, must broadcast
        // nothing and play no sound.
        engine.setAdasSpeed(5);
        ldw.setState(1);
        frames(21);
        ldw.setState(0);
        frames(1);
        assertEquals(asList(), codes());
        assertEquals(asList(), sounds);
        engine.setAdasSpeed(10);
        ldw.setState(1);
        // At speed 10, 19 frames give nothing, and 3 more give code 3 and sound 1, so the alert
        // needs more than 19 departing frames in a row.
        frames(19);
        assertEquals(asList(), codes());
        frames(3);
        assertEquals(asList(3), codes());
        assertEquals(asList(1), sounds);
        ldw.setState(0);
        frames(1);
        // A second departure, this time with state 2, brings codes 4, 5 and 6 in total and a
        // second sound 1 after 18 frames.
        ldw.setState(2);
        frames(18);
        ldw.setState(0);
        frames(1);
        assertEquals(asList(3, 4, 5, 6), codes());
        assertEquals(asList(1, 1), sounds);
    }

    @Test
    public void afterReleaseAFocusLossIsIgnoredAndInitStartsTheEngineAgain() {
        // After release, a focus loss must pass without error, and init must return true and build
        // a new engine.
        model.release();
        model.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(model.init("test", "test"));
        assertNotNull(model.getAdasInterface());
    }

    @Test
    public void collisionWarningNeedsTwentyKmhAndRepeatsItsSoundByTimeToCollision() throws Exception {
        FcwInfo fcw = engine.getFcwResults();
        fcw.setCar(car(30, 0.5f));
        fcw.setState(3);
        // At speed 5 only code 9 is sent for the car ahead; at speed 10 the collision code 1 and
        // sound 2 come on the 31st frame.
        engine.setAdasSpeed(5);
        frames(31);
        assertEquals(asList(9), codes());
        engine.setAdasSpeed(10);
        frames(30);
        assertEquals(asList(9), codes());
        frames(1);
        assertEquals(asList(9, 1), codes());
        assertEquals(asList(2), sounds);
        // With the time value raised to 0.8, the next sound 2 comes only on the 39th frame after
        // the change.
        fcw.setCar(car(30, 0.8f));
        frames(38);
        assertEquals(asList(2), sounds);
        frames(1);
        assertEquals(asList(2, 2), sounds);
        // State 2 ends the alert and sends code 2.
        fcw.setState(2);
        frames(1);
        assertEquals(asList(9, 1, 2), codes());
    }

    @Test
    public void carAheadSendsNineOnceAndTenNearerThanFifteenUntilTheRoadIsClear() throws Exception {
        FcwInfo fcw = engine.getFcwResults();
        // A car at distance 20 sends 9 once over 2 frames, and 14.9 adds 10. Clearing the car and
        // then showing one at 10 sends 9 and 10 again, without any sound.
        fcw.setCar(car(20, 2));
        frames(2);
        fcw.setCar(car(14.9f, 2));
        frames(2);
        assertEquals(asList(9, 10), codes());
        fcw.setCar();
        frames(1);
        fcw.setCar(car(10, 2));
        frames(1);
        assertEquals(asList(9, 10, 9, 10), codes());
        assertEquals(asList(), sounds);
    }

    @Test
    public void stopAndGoSpeaksAtAnySpeedUnlessVoiceIsOffAndSendsSevenThenEight() throws Exception {
        engine.setStopGoResults(1);
        frames(2);
        engine.setStopGoResults(0);
        frames(1);
        assertEquals(asList(7, 8), codes());
        assertEquals(asList(3), sounds);
        // With voice_state false, code 7 is still broadcast but sound 3 is not played again.
        SynApplication.sSharedPreferences.edit().putBoolean("voice_state", false).commit();
        engine.setStopGoResults(1);
        frames(1);
        assertEquals(asList(7, 8, 7), codes());
        assertEquals(asList(3), sounds);
    }
}
