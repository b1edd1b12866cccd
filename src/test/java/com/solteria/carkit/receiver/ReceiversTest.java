/*
 * Drives the app's broadcast receivers with system and head-unit intents and checks the effect on
 * the camera held by UsbDeviceMgr, on MainActivity and on the process. setUp destroys the manager,
 * plugs a fresh test camera and connects it, so each test starts from a connected camera and an
 * empty killed-process record. deliver sends a broadcast and drains the main looper so the
 * receivers have run before any assertion. Exits are caught by a SecurityManager that turns
 * System.exit into an exception, and kills are read from ShadowProcess.
 */
package com.solteria.carkit.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import com.dorvodex.usbcamera.mscCamera;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.TestCamera;
import com.solteria.carkit.activity.MainActivity;
import com.solteria.carkit.activity.WelcomeBgActivity;
import com.solteria.carkit.host.AndroidHost;
import com.solteria.carkit.manager.UsbDeviceMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;
    private UsbDeviceMgr camera;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Destroying first drops any connection an earlier test left before the camera is plugged
        // again.
        UsbDeviceMgr.getInstance().destroy();
        TestCamera.plug(null);
        camera = UsbDeviceMgr.getInstance();
        assertTrue(camera.initMscCamera());
        // Tests assert whether the process was killed, so records from earlier tests are cleared.
        ShadowProcess.clearKilledProcesses();
    }

    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are dispatched on the main looper; idling it runs the receivers before
        // deliver returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes a snapshot and answers the camera's clock (ms) read from its file name. */
    private long cameraClock(TimeZone zone) throws Exception {
        File photos = new File(camera.getUsbPath(), "DCIM/Photo");
        Set<String> before = new HashSet<>(Arrays.asList(photos.list()));
        assertTrue(camera.takePhoto());
        Set<String> after = new HashSet<>(Arrays.asList(photos.list()));
        after.removeAll(before);
        SimpleDateFormat format = new SimpleDateFormat("'IMG_'yyyyMMddHHmmss'.JPG'");
        format.setTimeZone(zone);
        return format.parse(after.iterator().next()).getTime();
    }

    @Test
    public void timeSetSyncsTheCameraClock() throws Exception {
        TimeZone original = TimeZone.getDefault();
        // A zone five hours ahead: before the broadcast the camera clock must differ from now by
        // more than an hour, and after ACTION_TIME_CHANGED it must agree within a minute.
        TimeZone shifted = new SimpleTimeZone(original.getRawOffset() + 5 * 3600000, "shifted");
        try {
            TimeZone.setDefault(shifted);
            assertTrue(Math.abs(cameraClock(shifted) - System.currentTimeMillis()) > 3600000);
            deliver(new Intent(Intent.ACTION_TIME_CHANGED));
            assertTrue(Math.abs(cameraClock(shifted) - System.currentTimeMillis()) < 60000);
        } finally {
            // Restoring the default zone keeps the shift from leaking into later tests.
            TimeZone.setDefault(original);
        }
    }

    /**
     * Thrown from checkExit so a System.exit call surfaces as an exception carrying its status
     * instead of ending the test JVM.
     */
    static class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    @Test
    public void accOffStopsTheStreamsAndExits() {
        AtomicInteger frames = new AtomicInteger();
        mscCamera.getInstance().setCallback(new mscCamera.DataCallback() {
            @Override public void frameCallback(byte[] data, int len, int type) { frames.incrementAndGet(); }
            @Override public void MJframeCallback(byte[] data, int len) { }
        });
        // The empty checkPermission overrides allow everything else; only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new ExitCalled(status); }
        });
        try {
            // ACC states 0, 2 and 3 must each exit with status 0; the stream is restarted every
            // round so each state is tested against a running stream.
            for (byte state : new byte[]{0, 2, 3}) {
                camera.startMainStreamOnly();
                // Frames must be flowing before the broadcast, so the later zero count shows the
                // stream stopped.
                assertTrue(AndroidHost.waitFor(5000, () -> frames.get() > 0));
                try {
                    deliver(new Intent("com.nwd.action.ACTION_MCU_STATE_CHANGE").putExtra("extra_mcu_state", state));
                    fail("no exit on ACC state " + state);
                } catch (ExitCalled e) {
                    assertEquals(0, e.status);
                }
                // The count is reset, 300 ms pass, and no frame may arrive: the stream was stopped
                // along with the exit.
                frames.set(0);
                AndroidHost.run(300);
                assertEquals(0, frames.get());
            }
        } finally {
            // Removing the manager restores normal exits, and clearing the callback stops frames
            // reaching this test's counter.
            System.setSecurityManager(null);
            mscCamera.getInstance().setCallback(null);
        }
    }

    @Test
    public void usbDetachOrEjectReleasesTheCameraAndExits() throws Exception {
        // The two passes cover a USB device detach and a media eject of the camera's own volume;
        // both must disconnect, finish MainActivity and kill the process.
        for (boolean detach : new boolean[]{true, false}) {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
            File root = new File(camera.getUsbPath());
            if (detach) {
                AndroidHost.unplugCamera();
                deliver(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
            } else {
                // Robolectric drops the manifest filter's file scheme: handed over as Android would
                new UsbStatusReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(root)));
            }
            assertFalse(camera.isConnected());
            assertTrue(main.get().isFinishing());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            main.destroy();
            ShadowProcess.clearKilledProcesses();
            // A fresh camera and manager let the second pass start connected again.
            TestCamera.plug(null);
            camera = UsbDeviceMgr.getInstance();
        }
    }

    @Test
    public void ejectingAnotherVolumeKeepsTheAppWhileTheStickHoldsAnAppFolder() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        File root = new File(camera.getUsbPath());
        // only this app's folder, not the older app's
        for (File f : new File(root, "Android/data/com.dorvodex.carkit/files").listFiles()) {
            assertTrue(f.delete());
        }
        // The folder can only be deleted once empty, hence the file loop before it.
        assertTrue(new File(root, "Android/data/com.dorvodex.carkit/files").delete());
        // Ejecting a volume other than the camera's must leave the camera connected, MainActivity
        // open and the process alive.
        new UsbStatusReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(new File("/storage/other"))));
        assertTrue(camera.isConnected());
        assertFalse(main.get().isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        main.destroy();
    }

    @Test
    public void usbDetachBelowAndroid7StillReleasesTheCamera() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            // SDK_INT is forced to 23 so the detach runs as on a release before Android 7; the
            // finally block restores the real value before the assertions.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
            AndroidHost.unplugCamera();
            deliver(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(camera.isConnected());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void usbDetachInASmallWindowGoesBackToTheWelcomePage() {
        // liveView leaves MainActivity in small-window mode, which changes what a detach does.
        ActivityController<MainActivity> main = TestCamera.liveView();
        assertTrue(MainActivity.isSmallWindow);
        AndroidHost.unplugCamera();
        deliver(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        assertFalse(camera.isConnected());
        // In a small window the detach starts WelcomeBgActivity and finishes MainActivity without
        // killing the process, and the stored device version becomes empty.
        assertEquals(WelcomeBgActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("", SynApplication.S_DEV_VERSION);
        main.pause().stop().destroy();
    }

    @Test
    public void shutdownAppReleasesTheCamera() {
        try {
            deliver(new Intent("com.solteria.carkit.shutdownapp"));
            assertFalse(camera.isConnected());
            // Reconnecting must also be refused after this broadcast; the finally block resets the
            // other-use flag to false for later tests.
            assertFalse(UsbDeviceMgr.getInstance().initMscCamera());
        } finally {
            SynApplication.setIsOtherUseUsb(false);
        }
    }
}
