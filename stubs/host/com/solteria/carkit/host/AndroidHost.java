/*
 * Stand-in for the parts of an Android device that the app leans on and Robolectric leaves out:
 * the USB volume of the dash camera (plugged as a removable storage volume), the window system
 * (which creates the surfaces of SurfaceViews) and the main thread's loop running in real time.
 * Used by the start (AppStart) and by the tests. Not part of the app.
 */
package com.solteria.carkit.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

public final class AndroidHost {

    /** The sample TF card kept in the repository. */
    public static final File SAMPLE_CARD = new File("stubs/card");

    private AndroidHost() {
    }

    /** Grants the permissions the user would grant on the first start. */
    public static Application grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return app;
    }

    /**
     * Plugs the camera: a copy of the given card folder (or an empty card when null) becomes a
     * mounted removable volume. Returns the volume's root folder.
     */
    public static File plugCamera(File card) throws IOException {
        Path root = Files.createTempDirectory("usb-volume");
        if (card != null) {
            try (Stream<Path> walk = Files.walk(card.toPath())) {
                for (Path from : (Iterable<Path>) walk::iterator) {
                    Path to = root.resolve(card.toPath().relativize(from).toString());
                    if (Files.isDirectory(from)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        Application app = grantPermissions();
        StorageManager storageManager = app.getSystemService(StorageManager.class);
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("usb",
                root.toFile(), "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).build());
        return root.toFile();
    }

    /** Unplugs every volume. */
    public static void unplugCamera() {
        StorageManager storageManager =
                RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(storageManager).resetStorageVolumeList();
    }

    /**
     * The window system's part: creates a real surface for every SurfaceView on the screen and
     * calls the callbacks that the app registered on its holder.
     */
    public static void createSurfaces(Activity activity) {
        createSurfaces(activity.getWindow().getDecorView());
    }

    /** The same for the SurfaceViews of a window added through the WindowManager. */
    public static void createSurfaces(View root) {
        for (View view : views(root)) {
            if (view instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) view;
                SurfaceHolder fake = shadowOf(surfaceView).getFakeSurfaceHolder();
                SurfaceHolder holder = new RealSurfaceHolder(fake, new Surface(new SurfaceTexture(0)));
                for (SurfaceHolder.Callback callback : new ArrayList<>(
                        shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, 0, 1280, 720);
                }
            }
        }
    }

    /** Runs the main loop in real time for the given time, delivering what threads post. */
    public static void run(long millis) {
        waitFor(millis, () -> false);
    }

    /** Runs the main loop in real time until the condition holds; false when time ran out. */
    public static boolean waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The texts a person sees on the activity's window and on the dialogs shown over it. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                collectTexts(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collectTexts(View root, List<String> texts) {
        for (View view : views(root)) {
            if (view instanceof TextView && view.isShown()) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.toString().trim().length() > 0) {
                    texts.add(text.toString().trim());
                }
            }
        }
    }

    /** Every view of the tree, depth first. */
    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    all.add(group.getChildAt(j));
                }
            }
        }
        return all;
    }

    /** A holder as the window system hands it: Robolectric's, but with a real surface. */
    private static final class RealSurfaceHolder implements SurfaceHolder {
        private final SurfaceHolder fake;
        private final Surface surface;

        RealSurfaceHolder(SurfaceHolder fake, Surface surface) {
            this.fake = fake;
            this.surface = surface;
        }

        @Override public void addCallback(Callback callback) { fake.addCallback(callback); }
        @Override public void removeCallback(Callback callback) { fake.removeCallback(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { fake.setType(type); }
        @Override public void setFixedSize(int width, int height) { fake.setFixedSize(width, height); }
        @Override public void setSizeFromLayout() { fake.setSizeFromLayout(); }
        @Override public void setFormat(int format) { fake.setFormat(format); }
        @Override public void setKeepScreenOn(boolean screenOn) { fake.setKeepScreenOn(screenOn); }
        @Override public android.graphics.Canvas lockCanvas() { return fake.lockCanvas(); }
        @Override public android.graphics.Canvas lockCanvas(android.graphics.Rect dirty) { return fake.lockCanvas(dirty); }
        @Override public void unlockCanvasAndPost(android.graphics.Canvas canvas) { fake.unlockCanvasAndPost(canvas); }
        @Override public android.graphics.Rect getSurfaceFrame() { return fake.getSurfaceFrame(); }
        @Override public Surface getSurface() { return surface; }
    }
}
