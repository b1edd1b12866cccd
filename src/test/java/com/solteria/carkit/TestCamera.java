package com.solteria.carkit;

import static org.junit.Assert.assertTrue;

import com.solteria.carkit.activity.MainActivity;
import com.solteria.carkit.host.AndroidHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: plugs a copy of the sample card and brings the live view up as a start does. */
public final class TestCamera {

    private TestCamera() {
    }

    /** Plugs a copy of the sample card, reporting the given firmware version (null: the sample's). */
    public static File plug(String version) throws IOException {
        // A copy, so rewriting its configuration leaves the sample itself untouched.
        File root = AndroidHost.plugCamera(AndroidHost.SAMPLE_CARD);
        if (version != null) {
            Path conf = root.toPath().resolve("camera.conf");
            String text = new String(Files.readAllBytes(conf), StandardCharsets.UTF_8);
            // (?m) makes ^ and $ match at each line, so only the version= line is replaced.
            Files.write(conf, text.replaceAll("(?m)^version=.*$", "version=" + version)
                    .getBytes(StandardCharsets.UTF_8));
        }
        return root;
    }

    /** Opens MainActivity, creates its surfaces and waits until its menu is enabled. */
    public static ActivityController<MainActivity> liveView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Needs the surfaces created to start. The enabled record button marks the live view
        // ready.
        AndroidHost.createSurfaces(controller.get());
        assertTrue("live view ready", AndroidHost.waitFor(30000,
                () -> controller.get().findViewById(R.id.id_menu_record).isEnabled()));
        return controller;
    }
}
