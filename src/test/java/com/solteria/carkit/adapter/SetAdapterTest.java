/*
 * Checks that the settings adapter's rows show the camera settings stored through CameraConfig.
 * values builds a new SetAdapter on each call, inflates every row into a throwaway parent and
 * collects each holder's value text, so each check reads what is stored at that moment. The test
 * writes four combinations of resolution, duration, frequency and G-sensor level, then compares
 * all nine value texts in row order.
 */
package com.solteria.carkit.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import com.solteria.carkit.utils.CameraConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetAdapterTest {

    /** The value texts of the rows, as a user reads them. */
    private static List<String> values(Application app) {
        SetAdapter adapter = new SetAdapter(app);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the recycled view makes getView inflate a new row, so its tag holds
            // that row's own ViewHolder.
            View row = adapter.getView(i, null, new FrameLayout(app));
            values.add(((SetAdapter.ViewHolder) row.getTag()).mTvValue.getText().toString());
        }
        return values;
    }

    @Test
    public void rowsShowTheStoredSettingsAsShowSetValueWritesThem() {
        Application app = RuntimeEnvironment.getApplication();
        CameraConfig config = new CameraConfig(app);
        int[][] settings = {{0, 1, 0, 0}, {1, 3, 1, 1}, {1, 5, 0, 2}, {0, 2, 1, 3}};
        String[][] texts = {
                {"1080P (1920×1080)", "1 minute", "50 Hz", "Off"},
                {"720P (1280×720)", "3 minutes", "60 Hz", "Low"},
                {"720P (1280×720)", "5 minutes", "50 Hz", "Medium"},
                {"1080P (1920×1080)", "5 minutes", "60 Hz", "High"}};
        for (int i = 0; i < settings.length; i++) {
            config.setCameraResolution(settings[i][0]);
            config.setCameraDurtion(settings[i][1]);
            config.setCameraFrequency(settings[i][2]);
            config.setCameraGsensor(settings[i][3]);
            String[] t = texts[i];
            // Only rows 0, 3, 4 and 5 carry stored values and the rest are expected empty; for
            // settings {1, 3, 1, 1} the list starts "720P (1280×720)", "", "", "3 minutes", "60
            // Hz", "Low".
            assertEquals(Arrays.asList(t[0], "", "", t[1], t[2], t[3], "", "", ""), values(app));
        }
    }
}
