/*
 * The start: stands in for Android's launcher. Plugs the camera stand-in's card as a USB volume
 * (a copy of stubs/card, or the folder named by -Dcard=...; -Dcard=none plugs nothing), launches
 * the activity of the launcher intent as Android does, creates the surfaces as the window system
 * would, and prints each screen that opens with its visible texts until the live view is ready.
 * Run it as the README says (mvn test -Dtest=AppStart ...). Not part of the app.
 */
package com.solteria.carkit.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String card = System.getProperty("card", AndroidHost.SAMPLE_CARD.getPath());
        Application app = AndroidHost.grantPermissions();
        if (!"none".equals(card)) {
            System.out.println("USB camera plugged: card " + AndroidHost.plugCamera(new File(card)));
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            AndroidHost.createSurfaces(activity);
            AndroidHost.run(1000);
            print(activity, "opened");
            View record = activity.findViewById(R.id.id_menu_record);
            if (record != null) {
                boolean ready = AndroidHost.waitFor(30000, record::isEnabled);
                print(activity, ready ? "live view ready, menu enabled" : "live view NOT ready after 30 s");
                System.out.println("   camera version: " + SynApplication.S_DEV_VERSION);
                return;
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void print(Activity activity, String state) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + state + ")");
        for (String text : AndroidHost.visibleTexts(activity)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
