/*
 * Exercises SettingActivity's three tabs for warning, speed and sound. Recreating the screen must
 * not duplicate fragments, edits stay in the screen until confirm, confirm writes the preferences
 * and the engine's config, and Back discards the edits. The helpers click a tab label's parent and
 * drain the main looper, send touches at a view's vertical centre, and press each button whose
 * text matches a string resource.
 */
package com.drarilio.adas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarilio.adas.AdasModel;
import com.drarilio.data.AdasConfig;
import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The click goes to the label's parent, and idling the main looper lets the fragment
     * transaction finish before anything is checked.
     */
    private static void tab(SettingActivity screen, int label) {
        ((View) screen.findViewById(label).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x) {
        // Uses the current uptime as the event time and half the view's height as y.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0));
    }

    /**
     * Clicks every button whose text matches, not just the first one.
     */
    private static void press(SettingActivity screen, int text) {
        for (View view : AndroidHost.views(screen.getWindow().getDecorView())) {
            if (view instanceof Button && screen.getString(text).equals(((Button) view).getText().toString())) {
                view.performClick();
            }
        }
    }

    @Test
    public void aRecreatedScreenKeepsOneFragmentPerTab() {
        SynApplication.getInstance().setAdasConfig(new AdasConfig());
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity screen = controller.recreate().get();
        // After recreate there must be exactly three fragments, one per tab; restored fragments
        // must not be added again.
        assertEquals(3, screen.getSupportFragmentManager().getFragments().size());
        tab(screen, R.id.tv_setting_warning_setting);
        // Only the warning tab's views are shown; the sound tab's views exist but stay hidden.
        assertTrue(screen.findViewById(R.id.rb_warn_ldw_open).isShown());
        assertFalse(screen.findViewById(R.id.rb_sound_open).isShown());
        controller.pause().stop().destroy();
    }

    @Test
    public void tabsEditTheConfigAndConfirmSavesThePreferencesAndHandsTheConfigToTheEngine() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored sensitivity of 1 should appear as the middle radio button and reach the
        // engine config on the first frame.
        SynApplication.sSharedPreferences.edit().putInt("adas_fcw_sensitivity", 1).commit();
        AdasModel model = AdasModel.getInstance();
        model.init("test", "test");
        // the first frame pushes the stored settings into the engine's config and hands it on
        model.processData(new byte[848 * 480 * 3 / 2], 848, 480);
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class)).setup().get();

        tab(screen, R.id.tv_setting_warning_setting);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("warn").isVisible());
        assertFalse(screen.getSupportFragmentManager().findFragmentByTag("sound").isVisible());
        // A stored sensitivity of 1 selects rb_warn_middle; adas_ldw_open was not stored, so LDW
        // shows as closed.
        assertTrue(((RadioButton) screen.findViewById(R.id.rb_warn_middle)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.rb_warn_ldw_close)).isChecked());
        screen.findViewById(R.id.rb_warn_high).performClick();
        screen.findViewById(R.id.rb_warn_ldw_open).performClick();
        screen.findViewById(R.id.rb_warn_fcw_close).performClick();

        tab(screen, R.id.tv_setting_speed_setting);
        screen.findViewById(R.id.tv_speed_fcw).performClick();
        SeekBar bar = screen.findViewById(R.id.seekbar_speed);
        // The x of the track's middle between the paddings, so a tap there sets the bar to half
        // its range, which the label then shows as 35.
        float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, middle);
        touch(bar, MotionEvent.ACTION_UP, middle);
        assertEquals(app.getString(R.string.warn_speed, 35),
                ((TextView) screen.findViewById(R.id.tv_speed_warn_speed)).getText().toString());

        tab(screen, R.id.tv_setting_sound_setting);
        screen.findViewById(R.id.rb_sound_close).performClick();
        // The engine config still holds 1 before confirm, so the radio clicks changed only the
        // screen's copy.
        assertEquals(1, model.getAdasConfig().getFcwSensitivity());

        press(screen, R.string.adas_confirm);
        assertEquals(app.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
        assertFalse(SynApplication.sSharedPreferences.getBoolean("voice_state", true));
        // rb_warn_high is saved as 2 and an open LDW as 1.
        assertEquals(2, SynApplication.sSharedPreferences.getInt("adas_fcw_sensitivity", 0));
        assertEquals(1, SynApplication.sSharedPreferences.getInt("adas_ldw_open", 0));
        AdasConfig engine = model.getAdasConfig();
        assertEquals(2, engine.getFcwSensitivity());
        assertEquals(1, engine.getIsLdwEnable());
        assertEquals(0, engine.getIsFcwEnable());
        // The FCW minimum velocity of 35 comes from the seek bar, and the LDW minimum velocity
        // stays at 30.
        assertEquals(35, engine.getFcwMinVelocity());
        assertEquals(30, engine.getLdwMinVelocity());

        // an edit left with Back is not saved by a later visit's confirm
        screen.findViewById(R.id.rb_sound_open).performClick();
        // Back finishes the screen without saving, so the sound-open click is dropped.
        press(screen, R.string.common_back);
        assertTrue(screen.isFinishing());
        // The new screen loads from the stored preferences, so confirming it keeps voice_state
        // false.
        screen = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
        press(screen, R.string.adas_confirm);
        assertFalse(SynApplication.sSharedPreferences.getBoolean("voice_state", true));
    }
}
