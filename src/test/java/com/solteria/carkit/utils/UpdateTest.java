/*
 * Runs app and camera-image update checks through the real activities against a local HTTP server
 * that serves a releases directory. serve starts the server on a free port and points the
 * carkit.update.host property at it; tearDown destroys every opened activity, stops the servers,
 * restores the property and clears LATER_UPGRADE. Tests open the live view or the settings screen,
 * tap rows and dialog buttons by their text, then poll dialogs, toasts and started activities
 * through AndroidHost.waitFor. installIntent keeps the first ACTION_VIEW activity start, which
 * assertInstalled checks together with the downloaded bytes.
 */
package com.solteria.carkit.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.TestCamera;
import com.solteria.carkit.activity.MainActivity;
import com.solteria.carkit.activity.SetActivity;
import com.solteria.carkit.host.AndroidHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import updateserver.UpdateServer;

/** App and camera-image updates against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Release files offered by the server; the APK and image read here are compared byte for byte
     * with the downloads.
     */
    private static final File RELEASES = new File("stubs/server/releases");
    /**
     * Settings row indices for clickRow, which adds one for the grid's header.
     */
    private static final int ABOUT_DEVICE = 7, ABOUT_APP = 8;
    /**
     * The host property as it stood before the test, put back in tearDown.
     */
    private final String host = System.getProperty("carkit.update.host");
    /**
     * Kept newest first, since open inserts at index 0, so tearDown destroys later activities
     * before the ones they were opened from.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private UpdateServer server;
    private HttpServer cutServer;
    /**
     * Cached by installIntent once found, so later calls still answer it after the start queue has
     * been drained.
     */
    private Intent install;

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        if (cutServer != null) {
            cutServer.stop(0);
        }
        System.setProperty("carkit.update.host", host);
        // openSettings sets LATER_UPGRADE; clearing it keeps it from carrying into the next test.
        SynApplication.LATER_UPGRADE = false;
    }

    @Test
    public void startShowsTheNotesOfANewerAppAndUpgradeInstallsIt() throws Exception {
        serve(RELEASES);
        TestCamera.plug(null);
        MainActivity main = open(TestCamera.liveView());
        // The start's own check must show a dialog with the newer app's notes; waiting for one
        // note line shows the dialog has been filled.
        assertTrue(AndroidHost.waitFor(15000, () -> AndroidHost.visibleTexts(main)
                .contains("Clock sync after reconnecting")));
        List<String> texts = AndroidHost.visibleTexts(main);
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.upgrade_detect_new_versions)
                + "(TZY_SA_V2.4.2_B20240301_H)"));
        assertTrue(texts.contains("Faster start of the live view"));
        // Tapping the upgrade row of that dialog starts the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_rl_upgrade).performClick();
        assertInstalled(main);
    }

    @Test
    public void startShowsNothingWithoutANewerApp() throws Exception {
        serveNothing();
        TestCamera.plug(null);
        MainActivity main = open(TestCamera.liveView());
        // With no newer release the check still logs a findVersion line under AppUpgrade; the
        // extra 500 ms gives a dialog time to appear before asserting that none did.
        assertTrue(AndroidHost.waitFor(15000, () -> ShadowLog.getLogsForTag("AppUpgrade").stream()
                .anyMatch(log -> log.msg.startsWith("findVersion"))));
        AndroidHost.run(500);
        assertFalse(AndroidHost.visibleTexts(main).stream()
                .anyMatch(t -> t.startsWith(main.getString(R.string.upgrade_detect_new_versions))));
    }

    @Test
    public void aboutAppDownloadsTheApkAndSendsTheInstallIntent() throws Exception {
        serve(RELEASES);
        SetActivity set = openSettings();
        clickRow(set, ABOUT_APP);
        click(set.getString(R.string.check_new_version));
        assertTrue(AndroidHost.waitFor(15000, () -> latestDialogTexts().contains("Clock sync after reconnecting")));
        // The title is the prompt text followed by the version in parentheses.
        assertTrue(latestDialogTexts().contains(set.getString(R.string.dialog_format_title_prompt)
                + "(TZY_SA_V2.4.2_B20240301_H)"));
        click(set.getString(R.string.up_grade));
        assertInstalled(set);
    }

    /** The served APK is downloaded whole and handed to the installer. */
    private void assertInstalled(android.app.Activity activity) throws Exception {
        // Waits for an ACTION_VIEW activity start, which installIntent keeps in install.
        assertTrue(AndroidHost.waitFor(15000, () -> installIntent() != null));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is saved as UsbCamera2.apk in the download directory, whatever its served name,
        // and the intent's data points at that path.
        File apk = new File(SynApplication.getInstance().getDownLoadDir(), "UsbCamera2.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File(RELEASES, "UsbCamera2-2.4.2.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        assertEquals(activity.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutAppSaysNoNetworkWhenTheServerIsDown() throws Exception {
        // This test starts no server, so the check must end in the no-network toast.
        SetActivity set = openSettings();
        clickRow(set, ABOUT_APP);
        click(set.getString(R.string.check_new_version));
        assertTrue(AndroidHost.waitFor(15000, () ->
                set.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void cutDownloadFailsAndKeepsNoFile() throws Exception {
        // Port 0 lets the system choose a free loopback port, read back for the address.
        cutServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String address = "127.0.0.1:" + cutServer.getAddress().getPort();
        // A SOAP envelope whose return element holds JSON naming a newer version, the notes "a;b"
        // and a download URL on this server; the test later waits for "b" as its own dialog text.
        String answer = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<r><return>{\"version\":\"TZY_SA_V9.0.0_B20990101_H\",\"description\":\"a;b\","
                + "\"version_url\":\"http://" + address + "/service/images/cut.apk\"}</return></r>"
                + "</soap:Body></soap:Envelope>";
        cutServer.createContext("/service/services/Service", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // the ping and the download: 1000 bytes announced, 100 sent, then the connection drops;
        // then an error page, whole
        boolean[] errorPage = {false};
        cutServer.createContext("/service/images/", exchange -> {
            exchange.sendResponseHeaders(errorPage[0] ? 404 : 200, errorPage[0] ? 100 : 1000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[100]);
            body.flush();
            exchange.close();
        });
        cutServer.start();
        System.setProperty("carkit.update.host", address);
        SetActivity set = openSettings();
        // Each pass must end in the download-failed toast, with no UsbCamera2.apk left and no
        // install intent.
        for (boolean error : new boolean[]{false, true}) {
            errorPage[0] = error;
            // Resetting toasts keeps the first pass's failure toast from satisfying the second
            // pass.
            ShadowToast.reset();
            clickRow(set, ABOUT_APP);
            click(set.getString(R.string.check_new_version));
            assertTrue(AndroidHost.waitFor(15000, () -> latestDialogTexts().contains("b")));
            click(set.getString(R.string.up_grade));
            assertTrue(AndroidHost.waitFor(15000, () ->
                    set.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast())));
            assertFalse(new File(SynApplication.getInstance().getDownLoadDir(), "UsbCamera2.apk").exists());
            assertNull(installIntent());
        }
    }

    @Test
    public void aboutDeviceFlashesTheNewerImageWithAMovingBar() throws Exception {
        serve(RELEASES);
        SetActivity set = openSettings();
        clickRow(set, ABOUT_DEVICE);
        click(set.getString(R.string.check_new_version));
        assertTrue(AndroidHost.waitFor(15000, () -> latestDialogTexts().contains("Sharper night video")));
        assertTrue(latestDialogTexts().contains(set.getString(R.string.dialog_format_title_prompt)
                + "(TZYSUV3.3.6-IM23RM0B20240301)"));
        click(set.getString(R.string.up_grade));
        byte[] image = Files.readAllBytes(new File(RELEASES, "cardvr_uvc_img-3.3.6.bin").toPath());
        // Distinct progress values seen on the upgrade bar, sorted so the highest is last.
        TreeSet<Integer> seen = new TreeSet<>();
        assertTrue(AndroidHost.waitFor(20000, () -> {
            Dialog bar = ShadowDialog.getLatestDialog();
            // Only a ProgressDialog showing the upgrading hint with max equal to the image length
            // counts; any other dialog just keeps the wait going.
            if (!(bar instanceof ProgressDialog) || !latestDialogTexts().contains(set.getString(R.string.upgradeing_hint))
                    || ((ProgressDialog) bar).getMax() != image.length) {
                return false;
            }
            seen.add(((ProgressDialog) bar).getProgress());
            // The wait ends once the highest progress seen equals the full length.
            return seen.last() == image.length;
        }));
        // subSet(1, length) keeps values from 1 to length−1, so at least two intermediate values
        // must have shown: the bar moved rather than jumping to done.
        assertTrue(seen.toString(), seen.subSet(1, image.length).size() >= 2);
        // The image is saved as cardvr_uvc_img.bin in the download directory and must match the
        // served file.
        assertArrayEquals(image, Files.readAllBytes(
                new File(SynApplication.getInstance().getDownLoadDir(), "cardvr_uvc_img.bin").toPath()));
    }

    @Test
    public void aboutDeviceSaysNoUpdateWithoutANewerImage() throws Exception {
        serveNothing();
        SetActivity set = openSettings();
        clickRow(set, ABOUT_DEVICE);
        click(set.getString(R.string.check_new_version));
        assertTrue(AndroidHost.waitFor(15000, () ->
                set.getString(R.string.no_update).equals(ShadowToast.getTextOfLatestToast())));
    }

    private void serve(File releases) throws Exception {
        // Port 0 lets the server take a free port; getHost gives the address the app's checks will
        // use.
        server = UpdateServer.start(0, releases);
        System.setProperty("carkit.update.host", server.getHost());
    }

    private void serveNothing() throws Exception {
        // A releases.txt with no bytes gives a server with no release to offer.
        File empty = Files.createTempDirectory("releases").toFile();
        Files.write(new File(empty, "releases.txt").toPath(), new byte[0]);
        serve(empty);
    }

    private <T extends android.app.Activity> T open(ActivityController<T> controller) {
        // Inserting at index 0 keeps opened newest first for tearDown.
        opened.add(0, controller);
        return controller.get();
    }

    /** Live view, then the middle menu's settings button; the start's own check is left out. */
    private SetActivity openSettings() throws Exception {
        // Set before the live view opens, since that is where the start's check runs.
        SynApplication.LATER_UPGRADE = true;
        TestCamera.plug(null);
        MainActivity main = open(TestCamera.liveView());
        main.findViewById(R.id.id_middle_set).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetActivity.class.getName(), intent.getComponent().getClassName());
        SetActivity set = open(Robolectric.buildActivity(SetActivity.class, intent).setup());
        GridView grid = set.findViewById(R.id.id_Headrs_GridView);
        // Waits up to 15 s for the grid's adapter, then runs 100 ms more before rows are tapped.
        assertTrue(AndroidHost.waitFor(15000, () -> grid.getAdapter() != null));
        AndroidHost.run(100);
        return set;
    }

    /** Taps a settings row; the grid's position 0 is the header. */
    private static void clickRow(SetActivity set, int row) {
        GridView grid = set.findViewById(R.id.id_Headrs_GridView);
        int position = row + 1;
        // getChildAt takes an index among visible children, so the first visible position is
        // subtracted; position also serves as the id. For ABOUT_APP, 8 becomes position 9.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        AndroidHost.run(100);
    }

    /** Taps the button with that text on the newest dialog showing it. */
    private static void click(String text) {
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        // Walks from the most recently shown dialog backwards, so a matching button on a newer
        // dialog wins over one with the same text beneath it.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                for (View view : AndroidHost.views(dialogs.get(i).getWindow().getDecorView())) {
                    // Only shown TextViews whose text equals the given string match; buttons are
                    // TextViews, so they are covered.
                    if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
                        view.performClick();
                        AndroidHost.run(100);
                        return;
                    }
                }
            }
        }
        // Reached only when no showing dialog had a shown text equal to the given one.
        fail("no button " + text);
    }

    private static List<String> latestDialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog has been shown or the latest one is dismissed.
        if (dialog != null && dialog.isShowing()) {
            for (View view : AndroidHost.views(dialog.getWindow().getDecorView())) {
                if (view instanceof TextView && view.isShown()) {
                    // Trimmed so note lines compare without surrounding whitespace.
                    texts.add(((TextView) view).getText().toString().trim());
                }
            }
        }
        return texts;
    }

    /** The install intent sent so far, or null. */
    private Intent installIntent() {
        Intent next;
        // Drains the started-activity queue until an ACTION_VIEW start turns up and discards the
        // other starts; once install is set, the queue is not read again.
        while (install == null
                && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            install = Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
        }
        return install;
    }
}
