/*
 * Opens live view on the sample card's own version and checks the version read, that snap is
 * enabled, that the surface placeholder background is removed and that the device clock is set
 * within 5 s.
 */
package com.solteria.carkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solteria.carkit.activity.MainActivity;
import com.solteria.carkit.host.AndroidHost;
import com.solteria.carkit.manager.UsbDeviceMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    @Test
    public void liveViewReadsTheVersionSyncsTheClockAndDropsThePlaceholder() throws Exception {
        TestCamera.plug(null);
        ActivityController<MainActivity> main = TestCamera.liveView();
        // plug(null) leaves the sample card's version as it is, so this is the version read from
        // the card.
        assertEquals("TZYSUV3.3.5-IM23RM0B20200316", SynApplication.S_DEV_VERSION);
        assertTrue(main.get().findViewById(R.id.id_menu_snap).isEnabled());
        assertNull(main.get().findViewById(R.id.id_surface).getBackground());
        assertTrue("clock synced", AndroidHost.waitFor(5000, UsbDeviceMgr.getInstance()::isSetDevTime));
        main.pause().stop().destroy();
    }
}
