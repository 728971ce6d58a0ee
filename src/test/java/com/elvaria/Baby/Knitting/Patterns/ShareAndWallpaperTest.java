/*
 * Runs the sharing and wallpaper paths of each gallery screen from both the options menu and the
 * photo's context menu, and checks what the screen hands to the system: the chooser intents, the
 * copied files, the media-store records and broadcasts, the permission requests and dialogs, and
 * the toasts. Permission state, API level and the readability of assets are set per test.
 */
package com.elvaria.Baby.Knitting.Patterns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing, setting the wallpaper, the permission rationale and the fallbacks, on every gallery
 * screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = UnreadableAssets.class)
public class ShareAndWallpaperTest extends GalleryScreens {

    /**
     * The one permission asked for before a photo is saved for the wallpaper.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public ShareAndWallpaperTest(int gallery) throws ClassNotFoundException {
        super(gallery);
    }

    @After
    public void makeAssetsReadable() {
        // UnreadableAssets.folder is static, so without this reset a test that makes a gallery's
        // assets unreadable would affect the tests after it.
        UnreadableAssets.folder = "";
    }

    @Test
    public void sharesACopyOfThePhotoFromTheOptionsAndTheContextMenu() throws Exception {
        AndromoActivity screen = start(new Intent()).get();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared(nextStarted(screen), 0);

        showPage(screen, 1);
        choose(longPress(page(screen, 1)), "photo_context_menu_share");
        assertShared(nextStarted(screen), 1);

        // A photo that cannot be copied shares nothing from either menu, and the screen stays.
        UnreadableAssets.folder = "Gallery" + gallery + "/";
        // Both attempts run before the check; as nextStarted takes the next queued intent, null
        // means neither menu started anything.
        shadowOf(screen).clickMenuItem(R.id.share);
        choose(longPress(page(screen, 1)), "photo_context_menu_share");
        assertNull(nextStarted(screen));
    }

    private void assertShared(Intent chooser, int index) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(string("share_using"), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(app.getPackageName() + ".provider", stream.getAuthority());
        // The file is named by digits alone, such as 1234.jpg, and lives in the app's files
        // directory, as the last check shows.
        assertTrue(stream.getLastPathSegment().matches("\\d+\\.jpg"));
        // Reads through the provider rather than the file, proving the Uri resolves to a
        // byte-for-byte copy of the asset.
        assertArrayEquals(asset(index), read(app.getContentResolver().openInputStream(stream)));
        assertTrue(new File(app.getFilesDir(), stream.getLastPathSegment()).exists());
    }

    @Test
    public void setsThePhotoAsWallpaperThroughTheSetAsChooserWithThePermissionHeld() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        AndromoActivity screen = start(new Intent()).get();
        shadowOf(screen).clickMenuItem(R.id.set_as_wallpaper);
        assertSetAs(nextStarted(screen), "wallpaper.jpg", 0);

        showPage(screen, 2);
        choose(longPress(page(screen, 2)), "photo_context_menu_wallpaper");
        // The second saved copy is expected as wallpaper1.jpg beside the first wallpaper.jpg in
        // the same folder.
        assertSetAs(nextStarted(screen), "wallpaper1.jpg", 2);
    }

    private void assertSetAs(Intent chooser, String fileName, int index) throws Exception {
        // The copy lands in the app's own folder under the public Pictures directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Baby Knitting Patterns/" + fileName);
        assertArrayEquals(asset(index), read(new FileInputStream(copy)));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(copy.getAbsolutePath(), scan.getData().getPath());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(copy.getAbsolutePath(), inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.DATA));

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(string("set_as_chooser_title"), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The Uri handed over is the media-store row of the copy, not a file Uri.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Masking with both flags and comparing to both requires the read and write grants
        // together; either alone fails.
        assertEquals(grants, attach.getFlags() & grants);
    }

    @Test
    public void asksForThePermissionAndSetsTheWallpaperOnlyWhenItIsGranted() throws Exception {
        AndromoActivity screen = start(new Intent()).get();
        shadowOf(screen).clickMenuItem(R.id.set_as_wallpaper);
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // The permission dialog is recorded as a started activity, and nextStarted consumes it, so
        // the null below checks only what the results start.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(screen).getAction());

        // A denial, then an empty grant array as the system reports a cancelled request; neither
        // may start anything.
        screen.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        screen.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[0]);
        assertNull(nextStarted(screen));

        // The app-level grant is made before reporting success, so a check of the permission state
        // agrees with the result.
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSetAs(nextStarted(screen), "wallpaper.jpg", 0);
    }

    @Test
    public void explainsThePermissionFirstAndAsksOnlyFromThePositiveButton() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        AndromoActivity screen = start(new Intent()).get();

        shadowOf(screen).clickMenuItem(R.id.set_as_wallpaper);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string("file_save_permission_request"), ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // The negative button dismisses the dialog and asks for nothing; the second click shows
        // the rationale again, and only its positive button sends the request.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(rationale.isShowing());
        assertNull(shadowOf(screen).getLastRequestedPermission());

        shadowOf(screen).clickMenuItem(R.id.set_as_wallpaper);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
    }

    @Test
    public void fallsBackToThePickerElseToWallpaperManagerWhenNoAppTakesTheChooser() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // With activity checking on, starting an intent no registered activity handles throws, so
        // the set-as chooser finds no taker; the picker registered next is the only handler of
        // ACTION_SET_WALLPAPER.
        shadowOf(app).checkActivities(true);
        ComponentName picker = new ComponentName("com.android.wallpaperpicker", "com.android.wallpaperpicker.Picker");
        IntentFilter setWallpaper = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        setWallpaper.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, setWallpaper);
        AndromoActivity screen = start(new Intent()).get();

        shadowOf(screen).clickMenuItem(R.id.set_as_wallpaper);
        // At the test's own API level the picker fallback exists, so the system picker is started.
        assertEquals(Intent.ACTION_SET_WALLPAPER, nextStarted(screen).getAction());

        setWallpaperBeforeKitKat(screen);
        assertNull(nextStarted(screen));
        // Below KitKat there is no picker, so the photo is streamed to WallpaperManager at full
        // size instead of any intent being started.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        BitmapFactory.Options photo = size(0);
        assertEquals(photo.outWidth, wallpaper.getWidth());
        assertEquals(photo.outHeight, wallpaper.getHeight());
        // Success is not toasted when the bitmap is set, only when the system reports the change.
        assertEquals(0, ShadowToast.shownToastCount());
        screen.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertEquals(string("wallpaper_set_successfully"), ShadowToast.getTextOfLatestToast());
        screen.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // The second change broadcast adds no toast, so the count stays at 1: the screen reacts
        // only to the first change after setting.
        assertEquals(1, ShadowToast.shownToastCount());

        // An asset that cannot be read, though the media store still knows its earlier copy.
        UnreadableAssets.folder = "Gallery" + gallery + "/";
        // Every query on the images table now returns this cursor: it always has a first row, maps
        // any column to 0 and reads 7 from it.
        shadowOf(app.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return 0;
            }

            @Override
            public int getInt(int column) {
                return 7;
            }

            @Override
            public void close() {
            }
        });
        setWallpaperBeforeKitKat(screen);
        assertEquals(string("failed_to_set_wallpaper"), ShadowToast.getTextOfLatestToast());
        screen.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // Two toasts in all, the earlier success and this failure; the change broadcast after a
        // failure adds no success toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** Chooses the wallpaper item where the system has no picker to fall back on. */
    private static void setWallpaperBeforeKitKat(AndromoActivity screen) {
        // Level 18 is below KitKat, so WallpaperHelper reports no fallback, yet at or above
        // Gingerbread, so the chooser is still tried first and the wallpaper is not disabled.
        withApiLevel(18);
        try {
            shadowOf(screen).clickMenuItem(R.id.set_as_wallpaper);
        } finally {
            withApiLevel(RuntimeEnvironment.getApiLevel());
        }
    }
}
