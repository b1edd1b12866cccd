/*
 * Opens the ADAS settings screen in the Russian locale and checks that each of its three tabs
 * shows its own controls. Before building it, the application is given a fresh AdasConfig, which
 * the screen expects to find.
 */
package com.solteria.carkit.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.drarilio.adas.ui.SettingActivity;
import com.drarilio.data.AdasConfig;
import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The screens with layouts of their own in Russian open with them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class RussianScreensTest {

    /**
     * The click goes to the icon's parent, and the tab counts as shown once the given view is
     * actually displayed within 2000 ms.
     */
    private static boolean tab(SettingActivity a, int icon, int shown) {
        ((View) a.findViewById(icon).getParent()).performClick();
        return AndroidHost.waitFor(2000, () -> a.findViewById(shown).isShown());
    }

    @Test
    public void adasSettingsShowEachTab() {
        // as behind the licence gate, where the engine's config is kept
        SynApplication.getInstance().setAdasConfig(new AdasConfig());
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity a = settings.get();
        assertTrue(tab(a, R.id.iv_setting_warn, R.id.rb_warn_ldw_open));
        assertTrue(tab(a, R.id.iv_setting_speed, R.id.seekbar_speed));
        assertTrue(tab(a, R.id.iv_setting_sound, R.id.rb_image_open));
        settings.pause().stop().destroy();
    }
}
