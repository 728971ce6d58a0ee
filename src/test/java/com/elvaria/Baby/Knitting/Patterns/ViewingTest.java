/*
 * Each test runs once per gallery screen: the constructor hands the index to the GalleryScreens
 * base, whose helpers start the screen, turn its pager and fetch pages and caption panels. Caption
 * state is checked both on pages that existed when the menu item was clicked and on pages made
 * afterwards, because pages made later must pick the state up as well.
 */
package com.elvaria.Baby.Knitting.Patterns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Browsing, the starting photo, captions, the context menu, the action bar and wallpaper switched
 * off, on every gallery screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ViewingTest extends GalleryScreens {

    public ViewingTest(int gallery) throws ClassNotFoundException {
        super(gallery);
    }

    @Test
    public void browsesItsPhotosAndKeepsTheCaptionsOfThePagesItMovesTo() throws Exception {
        AndromoActivity screen = start(new Intent()).get();
        // The test expects each gallery to hold three photos, so indexes 0 to 2 cover every page.
        assertEquals(3, pager(screen).getAdapter().getCount());
        for (int index = 0; index < 3; index++) {
            showPage(screen, index);
            assertShows(page(screen, index), index);
        }
        // The first page is gone now; hidden captions must reach it when it is made again.
        shadowOf(screen).clickMenuItem(R.id.captions);
        showPage(screen, 0);
        assertEquals(View.GONE, captionPanel(page(screen, 0)).getVisibility());
    }

    @Test
    public void opensAtTheIndexPositionExtraOrElseAtTheFirstPhoto() throws Exception {
        // Each pair is an index_position extra and the page it should open on. The value -1 is out
        // of range and falls back to the first photo, as a missing extra does below.
        int[][] extraAndPage = {{2, 2}, {-1, 0}, {0, 0}};
        for (int[] pair : extraAndPage) {
            AndromoActivity screen = start(new Intent().putExtra("index_position", pair[0])).get();
            assertEquals(pair[1], pager(screen).getCurrentItem());
            assertShows(page(screen, pair[1]), pair[1]);
        }
        assertEquals(0, pager(start(new Intent()).get()).getCurrentItem());
    }

    @Test
    public void captionsItemHidesAndShowsTheCaptionsOfEveryPageAndSurvivesRecreation() throws Exception {
        ActivityController<? extends AndromoActivity> controller = start(new Intent());
        AndromoActivity screen = controller.get();
        shadowOf(screen).clickMenuItem(R.id.captions);
        // Page 0 is on screen and page 1 is already built beside it, so both exist before any
        // scrolling.
        View current = captionPanel(page(screen, 0));
        View next = captionPanel(page(screen, 1));
        assertEquals(View.GONE, current.getVisibility());
        // Only the visible panel fades out; the neighbouring panel is hidden at once, with no
        // animation.
        assertTrue(current.getAnimation() instanceof AlphaAnimation);
        assertEquals(View.GONE, next.getVisibility());
        assertNull(next.getAnimation());

        showPage(screen, 2);
        // Page 2 is made after the click, so it has to read the hidden state instead of receiving
        // it.
        assertEquals(View.GONE, captionPanel(page(screen, 2)).getVisibility());

        screen = controller.recreate().get();
        // Recreation rebuilds the pager, and idling lets queued work run so its pages exist before
        // they are read.
        idle();
        assertEquals(View.GONE, captionPanel(page(screen, 2)).getVisibility());
        assertEquals(View.GONE, captionPanel(page(screen, 1)).getVisibility());
        // A second click shows the panels again, and only the current page fades.
        shadowOf(screen).clickMenuItem(R.id.captions);
        assertEquals(View.VISIBLE, captionPanel(page(screen, 2)).getVisibility());
        assertTrue(captionPanel(page(screen, 2)).getAnimation() instanceof AlphaAnimation);
        assertEquals(View.VISIBLE, captionPanel(page(screen, 1)).getVisibility());
    }

    @Test
    public void longPressOnThePhotoOpensTheContextMenu() throws Exception {
        AndromoActivity screen = start(new Intent()).get();
        AlertDialog contextMenu = longPress(page(screen, 0));
        assertEquals(string("photo_context_menu_title"), shadowOf(contextMenu).getTitle().toString());
        assertEquals(Arrays.asList(string("photo_context_menu_wallpaper"), string("photo_context_menu_share")), items(contextMenu));
    }

    @Test
    public void actionBarShowsTheGalleryTitleAndUpReturnsToTheLauncher() throws Exception {
        AndromoActivity screen = start(new Intent()).get();
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals(title(), actionBar.getTitle().toString());
        // The up arrow is a display-option bit, so it is tested with a mask.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // Up starts the launcher screen and finishes this one, rather than only going back.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void offersNoWallpaperItemWhereWallpaperIsSwitchedOff() throws Exception {
        // This API level is the case where the wallpaper option is absent; captions and share
        // remain in the options menu, and share remains in the long-press menu.
        AndromoActivity screen = startOnApiLevel(4).get();
        Menu options = shadowOf(screen).getOptionsMenu();
        assertNull(options.findItem(R.id.set_as_wallpaper));
        assertNotNull(options.findItem(R.id.captions));
        assertNotNull(options.findItem(R.id.share));
        assertEquals(Arrays.asList(string("photo_context_menu_share")), items(longPress(page(screen, 0))));
    }
}
