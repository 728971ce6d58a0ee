/*
 * Shared base of the parameterized screen tests: screens() yields one run per gallery number, the
 * constructor turns that number into the matching Gallery…_Content class, and the helpers read
 * that gallery's titles, captions and asset files by names built from the same number. Tests start
 * a screen with start or startOnApiLevel, drive it with showPage, longPress and choose, and check
 * it with page, assertShows and nextStarted; showPage and choose idle the main looper themselves
 * before returning.
 */
package com.elvaria.Baby.Knitting.Patterns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ten gallery screens, started as the app starts them, and what their pages show a user.
 */
abstract class GalleryScreens {

    /**
     * The {0,number,#} pattern prints the number without grouping, so runs are named like
     * Gallery195567 rather than Gallery195,567.
     */
    @Parameters(name = "Gallery{0,number,#}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (int i = 0; i < 10; i++) {
            screens.add(new Object[] {195567 + i});
        }
        return screens;
    }

    final Application app = RuntimeEnvironment.getApplication();
    final int gallery;
    final Class<? extends AndromoActivity> screen;

    @SuppressWarnings("unchecked")
    GalleryScreens(int gallery) throws ClassNotFoundException {
        this.gallery = gallery;
        // Resolved by name, so a missing screen class fails every test of that gallery at
        // construction with ClassNotFoundException.
        this.screen = (Class<? extends AndromoActivity>) Class.forName(getClass().getPackage().getName() + ".Gallery" + gallery + "_Content");
    }

    /** Static state of FileProvider and Glide outlives a test. */
    @Before
    public void forgetStaticState() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Drops the Glide singleton, so the next Glide.with or Glide.get builds a new one for this
        // test.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
    }

    ActivityController<? extends AndromoActivity> start(Intent intent) {
        // setClass points whatever action and extras the caller set at this gallery's screen;
        // setup then takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup();
    }

    /** Builds the screen while the platform reports the given API level, then starts it. */
    ActivityController<? extends AndromoActivity> startOnApiLevel(int apiLevel) {
        ActivityController<? extends AndromoActivity> controller;
        // The faked level holds only while the activity object is built; the finally puts back the
        // level Robolectric runs at, even if building throws, so setup and later tests see the
        // real one.
        withApiLevel(apiLevel);
        try {
            controller = Robolectric.buildActivity(screen, new Intent(app, screen));
        } finally {
            withApiLevel(RuntimeEnvironment.getApiLevel());
        }
        return controller.setup();
    }

    static void withApiLevel(int apiLevel) {
        // Overwrites the static Build.VERSION.SDK_INT, so DeviceCapabilities and WallpaperHelper
        // read the new value until it is set back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", apiLevel);
    }

    String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    String title() {
        return string("Gallery" + gallery + "_activity_title");
    }

    String[] photos(String kind) {
        return app.getResources().getStringArray(app.getResources().getIdentifier("Gallery" + gallery + "_photo_" + kind, "array", app.getPackageName()));
    }

    String assetPath(int index) {
        // Folder numbers count from zero at the first gallery: photo 2 of gallery 195570 is
        // Gallery195570/gallery_3/ followed by the third entry of its files array.
        return "Gallery" + gallery + "/gallery_" + (gallery - 195567) + "/" + photos("files")[index];
    }

    byte[] asset(int index) throws IOException {
        return read(app.getAssets().open(assetPath(index)));
    }

    /** The width and height of photo number index. */
    BitmapFactory.Options size(int index) throws IOException {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(app.getAssets().open(assetPath(index)), null, size);
        return size;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ViewPager pager(AndromoActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    static void showPage(AndromoActivity activity, int index) {
        // false jumps straight to the page with no scroll animation; idle then lets the pager
        // attach the page fragments.
        pager(activity).setCurrentItem(index, false);
        idle();
    }

    /** The view of the live page that shows photo number index. */
    View page(AndromoActivity activity, int index) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            // Pages are matched by their shown title rather than by position, since the fragment
            // list holds only the pages the pager keeps alive; with two equal titles the first
            // match wins.
            if (view != null && photos("titles")[index].equals(((TextView) view.findViewById(R.id.title)).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no live page shows photo " + index);
    }

    static View captionPanel(View page) {
        return page.findViewById(R.id.caption_panel);
    }

    /** Waits for Glide, which decodes on its own threads, to put the photo on the page. */
    static GlideBitmapDrawable awaitPhoto(View page) throws InterruptedException {
        ImageView photo = (ImageView) page.findViewById(R.id.photo);
        // Each round sleeps 10 ms for Glide's worker threads and advances the main looper by 10 ms
        // to deliver their result, for at most 1000 rounds, about ten seconds.
        for (int i = 0; i < 1000 && !(photo.getDrawable() instanceof GlideBitmapDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        Drawable drawable = photo.getDrawable();
        assertNotNull("the photo was not loaded", drawable);
        return (GlideBitmapDrawable) drawable;
    }

    /** The page shows photo number index: its image, decoded as GlideConfiguration asks, its title and caption. */
    void assertShows(View page, int index) throws Exception {
        GlideBitmapDrawable photo = awaitPhoto(page);
        BitmapFactory.Options size = size(index);
        // The decoded size can differ from the file's, so only the width-to-height ratio is
        // compared, within 0.05: a 600 by 800 file shown at 300 by 400 gives 0.75 both times.
        assertEquals((float) size.outWidth / size.outHeight, (float) photo.getIntrinsicWidth() / photo.getIntrinsicHeight(), 0.05f);
        assertEquals(Bitmap.Config.ARGB_8888, photo.getBitmap().getConfig());
        assertEquals(photos("titles")[index], ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(photos("captions")[index], ((TextView) page.findViewById(R.id.caption)).getText().toString());
    }

    /** Long-presses the photo of a page and returns the context menu that opens. */
    static AlertDialog longPress(View page) {
        page.findViewById(R.id.photo).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> items(AlertDialog contextMenu) {
        List<String> titles = new ArrayList<String>();
        ListView list = contextMenu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter entry is a MenuItem, so titles come back in menu order, which choose
            // relies on for the click position.
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    void choose(AlertDialog contextMenu, String itemTitleName) {
        // itemTitleName is a string resource name; its text is matched against the item titles and
        // the click goes to that position.
        shadowOf(contextMenu.getListView()).performItemClick(items(contextMenu).indexOf(string(itemTitleName)));
        idle();
    }

    static Intent nextStarted(AndromoActivity activity) {
        // Takes the next started intent off the recorded queue, so each call sees a later one, and
        // null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
