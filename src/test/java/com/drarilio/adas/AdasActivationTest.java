/*
 * Checks that a camera reporting the given firmware version, with no ADAS licence, gets the
 * not-activated dialog while live view is open, a toast instead of settings when the ADAS button
 * is pressed, and no engine or result broadcasts. A second live view opened after the first is
 * destroyed must not show the dialog again, so the count of shown dialogs stays at one across both
 * runs.
 */
package com.drarilio.adas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.Button;

import com.solteria.carkit.R;
import com.solteria.carkit.TestCamera;
import com.solteria.carkit.activity.MainActivity;
import com.solteria.carkit.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdasActivationTest {

    /**
     * A dialog counts once when any TextView in its decor view reads exactly the
     * uuid_no_activation string, because anyMatch stops at the first match; several matching views
     * in one dialog still add only one.
     */
    private static int notActivatedDialogs(Application app) {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (AndroidHost.views(dialog.getWindow().getDecorView()).stream().anyMatch(v ->
                    v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString()
                            .equals(app.getString(R.string.uuid_no_activation)))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void saCameraWithoutLicenceShowsNotActivatedOncePerRunAndTheButtonToasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestCamera.plug("TZYSAV3.3.3-IM23RM0B20190111");
        ActivityController<MainActivity> main = TestCamera.liveView();
        // The dialog appears asynchronously after live view comes up, so the test polls for up to
        // 10 s rather than checking at once.
        assertTrue(AndroidHost.waitFor(10000, () -> notActivatedDialogs(app) == 1));
        Button adas = main.get().findViewById(R.id.id_menu_switch);
        assertEquals("ADAS", adas.getText().toString());
        adas.performClick();
        assertEquals(app.getString(R.string.adas_no_activation), ShadowToast.getTextOfLatestToast());
        // frames flow, but the engine refuses the licence: nothing is processed or sent
        AndroidHost.run(1500);
        // The frames ran for 1.5 s, yet mIsAdasInit is still 0 and no engine object exists, so the
        // licence refusal kept processing off.
        assertEquals(0, AdasModel.mIsAdasInit);
        assertNull(AdasModel.getInstance().getAdasInterface());
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "action.syncamera.adas.result".equals(i.getAction())));
        main.pause().stop().destroy();

        ActivityController<MainActivity> again = TestCamera.liveView();
        AndroidHost.run(3000);
        // ShadowDialog keeps every dialog shown during the test across both activities, so a count
        // of exactly one means the second run added none.
        assertEquals(1, notActivatedDialogs(app));
        again.pause().stop().destroy();
    }
}
