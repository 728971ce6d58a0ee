/*
 * Drives each gallery's row through the real launcher: the activity is found by resolving the
 * MAIN/LAUNCHER intent against the manifest, its list is checked for ten titles in gallery order,
 * and the intent its click starts is used to build the gallery screen, which must open at its
 * first photo.
 */
package com.elvaria.Baby.Knitting.Patterns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/** The launcher lists the ten galleries by title, and choosing one opens that gallery. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LauncherTest extends GalleryScreens {

    public LauncherTest(int gallery) throws ClassNotFoundException {
        super(gallery);
    }

    @Test
    public void opensTheChosenGalleryAtItsFirstPhoto() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcherInfo = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        @SuppressWarnings("unchecked")
        Activity launcher = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcherInfo.name), main).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(10, list.getAdapter().getCount());
        // Rows follow gallery numbers from 195567, so gallery 195570 sits at position 3.
        int position = gallery - 195567;
        assertEquals(title(), list.getAdapter().getItem(position));

        shadowOf(list).performItemClick(position);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // Built from the exact intent the launcher started, so the test sees the screen as the
        // launcher opens it.
        AndromoActivity screenShown = Robolectric.buildActivity(screen, opened).setup().get();
        assertEquals(0, pager(screenShown).getCurrentItem());
        assertShows(page(screenShown, 0), 0);
    }
}
