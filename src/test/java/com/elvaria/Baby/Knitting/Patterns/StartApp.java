/*
 * Finds the launcher activity through the package manager instead of naming it, builds it by
 * reflection, reads the first child of its content frame as the gallery list and prints its items.
 * Robolectric only records the click on the first item, so the intent that the click issued is
 * fetched and its target is built the same way before that screen's views are printed.
 */
package com.elvaria.Baby.Knitting.Patterns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as a launcher would, prints the galleries it lists, then opens
 * the first one and prints its first photo's title and caption. Run it with the README's start
 * command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limiting the launcher intent to the app's own package keeps resolution from matching
        // launcher entries of other packages.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo;
        @SuppressWarnings("unchecked")
        Activity launcher = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), main).setup().get();
        // This assumes the list is the content frame's first child; a different layout root makes
        // this cast fail.
        ListView galleries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(launcher.getTitle());
        for (int i = 0; i < galleries.getAdapter().getCount(); i++) {
            System.out.println("  " + galleries.getAdapter().getItem(i));
        }

        shadowOf(galleries).performItemClick(0);
        // The item click starts nothing under Robolectric; the intent it issued is taken from the
        // launcher's shadow and launched by hand below.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity gallery = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()), opened).setup().get();
        System.out.println(((AndromoActivity) gallery).getSupportActionBar().getTitle() + ", first photo:");
        System.out.println("  " + ((TextView) gallery.findViewById(R.id.title)).getText());
        System.out.println("  " + ((TextView) gallery.findViewById(R.id.caption)).getText());
    }
}
