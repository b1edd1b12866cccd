/*
 * Drives a live view end to end with the ADAS gate forced open. It installs the engine through
 * init, sets fake lane, car and stop-go results, and checks the broadcast result codes, the audio
 * focus request, what the overlay draws, and that a tap on the overlay sets the vanishing point.
 * Codes arrive through a receiver registered on the application, so the list grows as the model
 * broadcasts them from frames. Clearing the results must then give the ending codes, and the ADAS
 * button must then open SettingActivity instead of toasting.
 */
package com.drarilio.adas;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;

import com.drarilio.adas.bean.AdasInterfaceImp;
import com.drarilio.adas.ui.SVDraw;
import com.drarilio.adas.ui.SettingActivity;
import com.drarilio.data.FcwInfo;
import com.drarilio.data.LdwInfo;
import com.solteria.carkit.R;
import com.solteria.carkit.TestCamera;
import com.solteria.carkit.activity.MainActivity;
import com.solteria.carkit.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdasLiveTest {

    /**
     * Sends a down and then an up at the same point, 10 ms apart, so the view sees one short tap.
     */
    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void liveFramesBehindTheGateAlertDrawAndTakeTheVanishingPoint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> codes = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getIntExtra("adasResult", 0));
            }
        }, new IntentFilter("action.syncamera.adas.result"));
        TestCamera.plug("TZYSAV3.3.3-IM23RM0B20190111");
        ActivityController<MainActivity> main = TestCamera.liveView();
        // behind the gate: the engine installs (its licence check still refuses), the gate is opened
        AdasModel model = AdasModel.getInstance();
        model.init("test", "test");
        AdasInterfaceImp engine = model.getAdasInterface();
        SVDraw overlay = main.get().findViewById(R.id.svdraw);
        // Taps a quarter across and half down the overlay; the vanishing point expected later is
        // (212, 240), which is a quarter of 848 and half of 480.
        float x = overlay.getWidth() / 4f;
        float y = overlay.getHeight() / 2f;
        // This tap comes before mIsAdasInit is set to 1, and the vanishing point is expected to
        // stay at -1.
        tap(overlay, x, y);
        assertEquals(-1f, engine.getVpointX(), 0);
        // The drawn speed later reads "36 km/h", so the value 10 set here is shown as 10 × 3.6.
        engine.setAdasSpeed(10);
        LdwInfo ldw = engine.getLdwResults();
        ldw.setLeft(new LdwInfo.LaneInfo(1, 300, 480, 400, 260));
        ldw.setRight(new LdwInfo.LaneInfo(1, 600, 480, 450, 260));
        ldw.setState(1);
        FcwInfo fcw = engine.getFcwResults();
        fcw.setCar(new FcwInfo.CarInfo(380, 220, 90, 60, 12.5f, 0.5f));
        fcw.setState(3);
        engine.setStopGoResults(1);
        // The gate is opened only after every fake result is in place, so the first processed
        // frame already reads all of them.
        AdasModel.mIsAdasInit = 1;
        // Waits up to 30 s for all the codes these lane, car and stop-go results are expected to
        // broadcast; their order is not checked.
        assertTrue(AndroidHost.waitFor(30000, () -> codes.containsAll(asList(1, 3, 7, 9, 10))));
        // The model itself must be the listener of the last audio focus request.
        assertSame(model, shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener);

        // Draws onto an off-screen 848x480 bitmap so that ShadowCanvas records each text,
        // rectangle and line call.
        Canvas canvas = new Canvas(Bitmap.createBitmap(848, 480, Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        // Exactly two texts are drawn: the car distance 12.5 with "m", and the speed. There is one
        // rectangle and there are four lines.
        assertEquals(asList("12.5m", "36 km/h"), texts);
        assertEquals(1, drawn.getRectPaintHistoryCount());
        assertEquals(4, drawn.getLinePaintHistoryCount());

        // The same tap, now with the gate open, sets the vanishing point.
        tap(overlay, x, y);
        assertEquals(212f, engine.getVpointX(), 0.5f);
        assertEquals(240f, engine.getVpointY(), 0.5f);

        ldw.setState(0);
        fcw.setState(0);
        // Calling setCar() with no arguments clears the car, so the road ahead is empty.
        fcw.setCar();
        engine.setStopGoResults(0);
        // Codes 2, 4 and 8 follow the cleared states. The eight codes 1, 3, 7, 9, 10, 2, 4 and 8
        // are all different, so a list size of 8 means each was sent exactly once.
        assertTrue(AndroidHost.waitFor(10000, () -> codes.containsAll(asList(2, 4, 8))));
        assertEquals(8, codes.size());
        // With the gate open, the same button that toasts in the activation test now starts
        // SettingActivity.
        main.get().findViewById(R.id.id_menu_switch).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.pause().stop().destroy();
    }
}
