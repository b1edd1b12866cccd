/*
 * Starts the welcome screen with no camera plugged: it must start no other activity and show its
 * TipsTwoDialog. In Chinese the tip carries a help button that closes the tip and opens a
 * TipsThreeDialog with the help text, and the same help dialog opens again after being closed and
 * the tip shown again. With other settings the tip has a different text, no help button, a text
 * size equal to the layout's pixel dimension, and an OK button that closes it.
 */
package com.solteria.carkit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.solteria.carkit.R;
import com.solteria.carkit.host.AndroidHost;
import com.solteria.carkit.view.TipsThreeDialog;
import com.solteria.carkit.view.TipsTwoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The start with no camera plugged. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeBgActivityTest {

    /**
     * Reads the content text shared by both tip dialogs.
     */
    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
    }

    /**
     * Builds the welcome screen, asserts that it started no activity and that its tip dialog is
     * showing, and returns that dialog.
     */
    private TipsTwoDialog start(Application app) {
        WelcomeBgActivity welcome = Robolectric.buildActivity(WelcomeBgActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(welcome.mTipsDialog.isShowing());
        return welcome.mTipsDialog;
    }

    @Test
    @Config(qualifiers = "zh")
    public void dvrNotFoundTipLeadsToHelp() {
        // grantPermissions returns the application, whose resources give the expected texts.
        Application app = AndroidHost.grantPermissions();
        TipsTwoDialog tip = start(app);
        assertEquals(app.getString(R.string.dvr_not_found_two), text(tip));
        tip.findViewById(R.id.btn_need_help).performClick();
        assertFalse(tip.isShowing());
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof TipsThreeDialog && help.isShowing());
        assertEquals(app.getString(R.string.dvr_need_help_tip), text(help));
        // help again, after closing it
        help.findViewById(R.id.btn_ok).performClick();
        // Shows the tip again with the same text, after the help dialog's OK closed it.
        tip.show(app.getString(R.string.dvr_not_found_two));
        tip.findViewById(R.id.btn_need_help).performClick();
        // The same help dialog object, closed before, must be showing again.
        assertTrue(help.isShowing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void otherLanguagesGetTheTipWithoutHelp() {
        Application app = AndroidHost.grantPermissions();
        TipsTwoDialog tip = start(app);
        assertEquals(app.getString(R.string.dvr_not_found_two_ru_en), text(tip));
        // the layout's size in pixels, not scaled again by the density
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.x10),
                ((TextView) tip.findViewById(R.id.tv_content)).getTextSize(), 0);
        // The tip for these settings has no help button at all.
        assertNull(tip.findViewById(R.id.btn_need_help));
        tip.findViewById(R.id.btn_ok).performClick();
        assertFalse(tip.isShowing());
    }
}
