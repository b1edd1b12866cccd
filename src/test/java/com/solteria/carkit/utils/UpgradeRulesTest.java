package com.solteria.carkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solteria.carkit.customer.img.ImgBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the update checks rest on: which version is newer, which answer names a release. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeRulesTest {

    @Test
    public void versionsCompareByTheirNumbersInOrder() {
        assertTrue(AppUpgrade.compareVersions("TZY_SA_V2.10.0_B20230511_H", "TZY_SA_V2.9.9_B20230511_H") > 0);
        assertTrue(AppUpgrade.compareVersions("TZY_SA_V2.4.1_B20230511_H", "TZY_SA_V2.4.1_B20240101_H") < 0);
        assertEquals(0, AppUpgrade.compareVersions("TZY_SA_V2.04.1_B20230511_H", "TZY_SA_V2.4.1_B20230511_H"));
        assertTrue(AppUpgrade.compareVersions("TZYSUV3.3.5.1", "TZYSUV3.3.5") > 0);
        assertTrue(AppUpgrade.compareVersions("TZYSUV3.3.6-IM23RM0B20240301", "TZYSUV3.3.5-IM23RM0B20200316") > 0);
    }

    @Test
    public void theCameraImageKeyNamesItsSeriesAndResolution() {
        ImgBase img = new ImgBase();
        assertEquals("cdv01_img_sda_720", img.devImgModel("TZYSDAV1.0.2-IM23RM1B20230101"));
        assertEquals("cdv01_img_sd_1080", img.devImgModel("TZYSDV1.0.2-IM23RM0B20230101"));
    }

    @Test
    public void onlyAParsedNewerVersionIsARelease() {
        String current = "TZY_SA_V2.4.1_B20230511_H";
        assertNull(AppUpgrade.newerVersion(null, current));
        assertNull(AppUpgrade.newerVersion("", current));
        assertNull(AppUpgrade.newerVersion("{\"version\":", current));
        assertNull(AppUpgrade.newerVersion("{\"description\":\"a;b\"}", current));
        assertNull(AppUpgrade.newerVersion("{\"version\":\"" + current + "\"}", current));
        assertNull(AppUpgrade.newerVersion("{\"version\":\"TZY_SA_V2.4.0_B20240101_H\"}", current));
        assertEquals("http://h/a.apk", AppUpgrade.newerVersion(
                "{\"version\":\"TZY_SA_V2.4.2_B20240301_H\",\"version_url\":\"http://h/a.apk\"}", current)
                .getVersion_url());
    }
}
