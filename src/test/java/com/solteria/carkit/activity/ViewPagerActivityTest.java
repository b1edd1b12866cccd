/*
 * Starts the image pager with three file beans passed as the images extra and checks that its
 * pages are built lazily. Page 0 shows right away while page 2 does not yet; once the pager moves
 * to page 1, page 2 must appear as well.
 */
package com.solteria.carkit.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solteria.carkit.bean.FileBean;
import com.solteria.carkit.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

    @Test
    public void pagesShowOneByOne() {
        ArrayList<FileBean> images = new ArrayList<>();
        for (String name : new String[]{"IMG_20240518090000.JPG", "IMG_20240518082110.JPG", "IMG_20240517184215.JPG"}) {
            // Only the names differ between the three beans; every other constructor argument is
            // the same for each.
            images.add(new FileBean(name, "", 0, "", "", 0, 3));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class)
                .putExtra("images", images);
        ActivityController<ViewPagerActivity> pager = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup();
        ViewPagerActivity a = pager.get();
        // Each page shows text made from its index, which is how the test tells which pages exist.
        assertTrue(AndroidHost.waitFor(5000, () -> AndroidHost.visibleTexts(a).contains("i am 0")));
        // pages are made as the pager comes near them
        assertFalse(AndroidHost.visibleTexts(a).contains("i am 2"));
        // Moving without smooth scrolling makes page 1 current at once, which brings page 2 within
        // reach.
        a.mPager.setCurrentItem(1, false);
        assertTrue(AndroidHost.waitFor(5000, () -> AndroidHost.visibleTexts(a).contains("i am 2")));
        pager.pause().stop().destroy();
    }
}
