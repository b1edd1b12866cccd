/*
 * Checks that MiniWindowService adds a floating overlay and that tapping it brings back
 * MainActivity. The live view is opened and torn down first, then the service is started. The
 * overlay is the window-manager view holding id_float_surface; its surfaces are created before
 * FloatWindowManager must report it showing. The click must start MainActivity, and creating that
 * activity must hide the overlay and remove it from the window manager.
 */
package com.solteria.carkit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.solteria.carkit.R;
import com.solteria.carkit.TestCamera;
import com.solteria.carkit.activity.MainActivity;
import com.solteria.carkit.host.AndroidHost;
import com.solteria.carkit.view.FloatWindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiniWindowServiceTest {

    /**
     * Robolectric's window-manager shadow lists the views added to it.
     */
    private static List<View> windows() {
        WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void floatingWindowShowsTheSecondStreamAndTapReturnsToTheLiveView() throws Exception {
        TestCamera.plug(null);
        // The live view runs a full lifecycle before the service starts.
        TestCamera.liveView().pause().stop().destroy();
        ServiceController<MiniWindowService> service =
                Robolectric.buildService(MiniWindowService.class).create().startCommand(0, 1);
        View window = null;
        // The last added view containing the float surface is taken as the overlay.
        for (View v : windows()) {
            if (v.findViewById(R.id.id_float_surface) != null) {
                window = v;
            }
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(424, params.width);
        // Surfaces for the window's views are created before isShowing is checked.
        AndroidHost.createSurfaces(window);
        assertTrue(FloatWindowManager.getInstance().isShowing());

        window.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Creating MainActivity from that intent must hide the floating window and take it off the
        // window manager.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).create();
        assertFalse(FloatWindowManager.getInstance().isShowing());
        assertFalse(windows().contains(window));
        main.destroy();
        service.destroy();
    }
}
