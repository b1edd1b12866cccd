/*
 * Checks StartUvcService: which broadcasts start it, what it does once running and how it ends,
 * plus KillSelfService relaunching a package. setUp destroys the UsbDeviceMgr singleton so each
 * test begins without a connection. nextService polls Robolectric's record of started services for
 * up to the given time and returns null when none appears. The service tests build StartUvcService
 * through a ServiceController and destroy it in finally blocks so its threads and callbacks do not
 * outlive the test.
 */
package com.solteria.carkit.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorvodex.usbcamera.mscCamera;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.TestCamera;
import com.solteria.carkit.activity.WelcomeBgActivity;
import com.solteria.carkit.host.AndroidHost;
import com.solteria.carkit.manager.UsbDeviceMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UsbDeviceMgr.getInstance().destroy();
    }

    private Intent nextService(long millis) {
        // One-element array so the lambda can store what it finds; getNextStartedService also
        // removes that intent from the queue.
        Intent[] next = new Intent[1];
        AndroidHost.waitFor(millis, () -> (next[0] = shadowOf(app).getNextStartedService()) != null);
        return next[0];
    }

    @Test
    public void bootAccOnUsbAttachAndHeadphonesStartTheService() {
        // Boot completion, ACC state 1, a USB attach, a head-unit broadcast and the
        // audio-becoming-noisy broadcast must each start StartUvcService; the trigger's action is
        // the assertion message, naming which one failed.
        Intent[] triggers = {
                new Intent(Intent.ACTION_BOOT_COMPLETED),
                new Intent("com.nwd.action.ACTION_MCU_STATE_CHANGE").putExtra("extra_mcu_state", (byte) 1),
                new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"),
                new Intent("com.syu.ms"),
                new Intent("android.media.AUDIO_BECOMING_NOISY")};
        for (Intent trigger : triggers) {
            app.sendBroadcast(trigger);
            Intent started = nextService(5000);
            assertEquals(trigger.getAction(), StartUvcService.class.getName(),
                    started.getComponent().getClassName());
        }
    }

    @Test
    public void serviceConnectsSyncsTheClockStartsTheStreamsAndAdas() throws Exception {
        // Plugs a camera reporting this device version string before the service starts.
        TestCamera.plug("TZYSAV3.3.3-IM23RM0B20190111");
        SynApplication.initAdasCode = true; // behind the licence gate, as after a verified start
        AtomicInteger h264 = new AtomicInteger();
        AtomicInteger nv21 = new AtomicInteger();
        mscCamera.getInstance().setCallback(new mscCamera.DataCallback() {
            @Override public void frameCallback(byte[] data, int len, int type) { h264.incrementAndGet(); }
            @Override public void MJframeCallback(byte[] data, int len) { nv21.incrementAndGet(); }
        });
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<StartUvcService> service = Robolectric.buildService(StartUvcService.class)
                .create().startCommand(0, 1);
        try {
            // The ADAS service start is awaited for up to 20 s; by then the camera must be
            // connected with its time set and the MJ stream switch on, and both callbacks must
            // then receive frames.
            Intent adas = nextService(20000);
            assertEquals(AdasModelService.class.getName(), adas.getComponent().getClassName());
            UsbDeviceMgr camera = UsbDeviceMgr.getInstance();
            assertTrue(camera.isConnected() && camera.isSetDevTime() && SynApplication.MjStreamSwitch);
            assertTrue(AndroidHost.waitFor(5000, () -> h264.get() > 0 && nv21.get() > 0));
        } finally {
            // Resetting the licence flag and the callback keeps this test's state out of later
            // ones.
            SynApplication.initAdasCode = false;
            mscCamera.getInstance().setCallback(null);
            service.destroy();
        }
    }

    @Test
    public void serviceDestroyedBeforeTheFirstSyncEndsItsThread() {
        ServiceController<StartUvcService> service = Robolectric.buildService(StartUvcService.class)
                .create().startCommand(0, 1);
        // Destroying straight after the start command must end the sync thread; the wait scans all
        // threads for a live StartUvcService.SynTimeThread for up to 5 s.
        service.destroy();
        assertTrue(AndroidHost.waitFor(5000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof StartUvcService.SynTimeThread && t.isAlive())));
    }

    @Test
    public void snapPictureActionSavesTheNewestSnapshot() throws Exception {
        TestCamera.plug(null);
        UsbDeviceMgr camera = UsbDeviceMgr.getInstance();
        assertTrue(camera.initMscCamera());
        ServiceController<StartUvcService> service = Robolectric.buildService(StartUvcService.class).create();
        try {
            assertTrue(camera.takePhoto());
            // Photo names carry their timestamp as yyyyMMddHHmmss, so the last name after sorting
            // is the newest snapshot.
            String[] photos = new File(new File(camera.getUsbPath()), "DCIM/Photo").list();
            Arrays.sort(photos);
            File newest = new File(new File(camera.getUsbPath()), "DCIM/Photo/" + photos[photos.length - 1]);
            File dir = Files.createTempDirectory("snap").toFile();
            // The broadcast names a target directory and file; the service must copy the newest
            // photo there byte for byte and answer with a result broadcast.
            app.sendBroadcast(new Intent("com.tzy.snappicture.action")
                    .putExtra("filepath", dir.getPath()).putExtra("filename", "front.jpg"));
            shadowOf(Looper.getMainLooper()).idle();
            File saved = new File(dir, "front.jpg");
            assertArrayEquals(Files.readAllBytes(newest.toPath()), Files.readAllBytes(saved.toPath()));
            Intent result = null;
            // If several result broadcasts were sent, the last one is checked.
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("com.tzy.snappicture.result".equals(sent.getAction())) {
                    result = sent;
                }
            }
            assertTrue(result.getBooleanExtra("result", false));
            assertEquals(saved.getPath(), result.getStringExtra("filename"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void killSelfServiceRelaunchesTheNamedPackage() {
        Intent intent = new Intent(app, KillSelfService.class).putExtra("PackageName", app.getPackageName());
        ServiceController<KillSelfService> service = Robolectric.buildService(KillSelfService.class, intent)
                .create().startCommand(0, 1);
        // Advancing the main looper by 10 ms runs the work the service posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeBgActivity.class.getName(), launched.getComponent().getClassName());
        // After launching WelcomeBgActivity the service must have stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
