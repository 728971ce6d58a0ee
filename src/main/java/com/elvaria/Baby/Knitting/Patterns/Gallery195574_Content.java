/*
 * Shows a swipeable full-screen gallery of bundled photos, with menus to toggle captions, share a
 * photo or set it as the wallpaper. Each page's fragment is built from three parallel string
 * arrays, and getPhotoAssetPath resolves a page index to an asset path that the export, share and
 * wallpaper routines copy or stream from. The captionsVisible flag is shared by the options menu,
 * the pager callbacks, new fragments and saved instance state. Setting the wallpaper always passes
 * through checkStoragePermission first. wallpaperPending is set before a direct stream and cleared
 * by the WALLPAPER_CHANGED receiver, which is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.elvaria.Baby.Knitting.Patterns;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Detail activity that also listens to its own pager's page changes to keep caption visibility in
 * step while swiping.
 */
public class Gallery195574_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one navigator serves every instance; it is read only by isParentReachable.
     */
    private static AndromoActivity.ParentNavigator navigationHelper = new AndromoActivity.ParentNavigator();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set to 2 in checkStoragePermission; onRequestPermissionsResult tests the literal 2, so the
     * two values must stay equal.
     */
    private int permissionRequestCode;
    int pendingPosition = -1;
    /**
     * When true, onCreate opens the pager at the index passed in the launching intent.
     */
    private boolean restorePosition = true;
    /**
     * Computed once per instance; it gates the wallpaper menu entries as well as setWallpaper and
     * attachAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    /**
     * Final, so the same receiver instance that onCreate registers is the one onDestroy
     * unregisters.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * True while a direct setStream wallpaper change is in flight; the receiver shows its success
     * toast only then and resets the flag.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from the default, then onCreate and onRestoreInstanceState overwrite it from the
     * "CaptionState" entry of saved state.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Filled in onCreate and handed to every fragment that getItem creates.
     */
    private CaptionLoader captionStore = null;

    // Copies the photo asset into the public pictures folder and returns its file URI.
    private Uri exportImage(int position, boolean asWallpaper) {
        // getPhotoAssetPath returns an empty string for an out-of-range position, and that case
        // yields null.
        String assetPath = this.getPhotoAssetPath(position);
        File targetFile = null;
        if(assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if(assetUri != null) {
                String lastSegment = assetUri.getLastPathSegment();
                // The extension keeps its dot, so a last segment of "photo.png" gives ".png".
                String extension = lastSegment.substring(lastSegment.lastIndexOf("."));
                String baseName;
                // Wallpaper exports are always named "wallpaper" plus the source extension, so
                // repeated exports become wallpaper.png, wallpaper1.png and so on.
                if(asWallpaper) {
                    if(lastSegment != null && !"".equals(lastSegment)) {
                        extension = lastSegment.substring(lastSegment.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if(lastSegment != null && !"".equals(lastSegment)) {
                    baseName = lastSegment;
                } else {
                    baseName = "image";
                    extension = ".jpg";
                }

                File directory;
                // From Froyo on, the public Pictures directory comes from the platform; older
                // builds assemble the same Pictures path under the external storage root by hand.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Baby Knitting Patterns");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Baby Knitting Patterns");
                }

                // Creates the album folder and any missing parents before the first export.
                if(!directory.exists()) {
                    directory.mkdirs();
                }

                String targetPath = directory.getAbsolutePath();
                if(targetPath != null) {
                    targetPath = buildUniqueFileName(targetPath, baseName, extension);
                }

                Uri targetUri;
                if(targetPath != null) {
                    targetUri = Uri.parse(targetPath);
                    if(targetUri != null) {
                        targetFile = new File(targetUri.getPath());
                    }
                } else {
                    targetUri = null;
                }

                // On a copy failure the error is logged and the partial copy deleted, and the URI is
                // still returned.
                if(targetFile != null) {
                    try {
                        copyAssetToFile(this.getResources().getAssets().openFd(assetPath), targetFile);
                        // Asks the media scanner to index the new file so it shows up in gallery
                        // apps and the media store.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", targetUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        targetFile.delete();
                    }
                }

                return targetUri;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // Looks up the media store entry for the file, inserting one if it is missing.
    private static Uri getMediaStoreUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        // Matches the row whose _data column equals the absolute path and fetches only its _id.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        if(cursor != null && cursor.moveToFirst()) {
            // An existing row with id 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if(file.exists()) {
            if(cursor != null) cursor.close();
            ContentValues values = new ContentValues();
            values.put("_data", absolutePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            // Neither a row nor a file exists, so null is returned and attachAsWallpaper starts no
            // intent.
            if(cursor != null) cursor.close();
            return null;
        }
    }

    // Appends a counter to the name until no file with that name exists.
    private static String buildUniqueFileName(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        int counter = 0;

        // Tries the bare name first, then numbered names from 1 upward. With wallpaper.jpg and
        // wallpaper1.jpg present, the counter reaches 2 and the result ends in wallpaper2.jpg.
        for(File file = new File(directory, fileName); file.exists(); file = new File(directory, fileName)) {
            ++counter;
            fileName = baseName + counter + extension;
        }

        // Returns a URI string with the file scheme, not a plain path; callers parse it.
        return "file://" + directory + File.separator + fileName;
    }

    private void checkStoragePermission() {
        this.permissionRequestCode = 2;
        // Any result other than 0 (PERMISSION_GRANTED) means the permission is missing; when it is
        // already granted, the current page becomes the wallpaper at once.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog appears only when the system reports that an explanation should
            // be shown; its positive button then sends the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button sends the request, so dismissing or declining
                        // the rationale sends none.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery195574_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery195574_Content.this.permissionRequestCode);
                        }

                    }
                });
            } else {
                // Requests the permission directly with code 2; the answer arrives in
                // onRequestPermissionsResult, which calls setWallpaper on success.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            this.setWallpaper(this.pager.getCurrentItem());
        }

    }

    private void updatePageFragment(int position, boolean captionVisible, boolean animate) {
        // The range check lets onPageScrolled pass position + 1 on the last page without effect.
        if(position >= 0 && position < this.pagerAdapter.getCount()) {
            // FragmentStatePagerAdapter returns the page's existing fragment or creates one
            // through getItem, and the override below also refreshes fragmentRefs.
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
            if(fragment != null) {
                fragment.setCaptionVisible(captionVisible, animate);
                return;
            }
        }

    }

    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            // Copies in 8192-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));

            while(true) {
                int read = input.read(buffer);
                if(read == -1) {
                    break;
                }

                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // The exception is logged and rethrown so exportImage can delete the partial file.
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed even after a failure; closing the buffered output flushes
            // its last bytes, and a failure while closing is rethrown as well.
            try {
                if(input != null) {
                    input.close();
                }

                if(output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    // Copies the asset into private storage and wraps it in a share intent.
    private Intent createShareIntent(int position) {
        // Returns null when sharing is off, when the position has no asset, or when the copy
        // fails.
        if(this.shareEnabled) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String assetPath = this.getPhotoAssetPath(position);
            if(assetPath != "") {
                // The copy takes the asset's extension and the current time in milliseconds as its
                // name, for example 12345.jpg.
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extension;
                // The copy goes into app-private storage, so it is handed out through
                // FileProviderWrapper under the authority package name plus ".provider".
                File file = new File(this.getFilesDir(), fileName);

                try {
                    InputStream input = this.getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    FileOutputStream output = new FileOutputStream(file);

                    while(true) {
                        // Reads 1024-byte chunks; a read of 0 or less ends the copy and builds the
                        // intent.
                        int read = input.read(buffer, 0, 1024);
                        if(read <= 0) {
                            output.close();
                            input.close();
                            Uri uri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", file);
                            // Grants the receiving app read access to the provider URI placed in
                            // EXTRA_STREAM.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra("android.intent.extra.STREAM", uri);
                            return intent;
                        }

                        output.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return null;
    }

    private Intent createShareChooser(int position) {
        if(this.shareEnabled) {
            Intent intent = this.createShareIntent(position);
            if(intent != null) {
                // Wraps the send intent in a chooser titled with the share_using string.
                return Intent.createChooser(intent, this.getString(R.string.share_using));
            }
        }

        return null;
    }

    private String getPhotoAssetPath(int position) {
        // Entries are relative to "Gallery195574/gallery_7/" in assets; getItem prepends the same
        // prefix, so both must change together.
        String[] files = this.getResources().getStringArray(R.array.Gallery195574_photo_files);
        // Out-of-range positions map to an empty string, which every caller treats as no photo.
        if(position >= 0 && position < files.length && files[position] != "") {
            return "Gallery195574/gallery_7/" + files[position];
        } else {
            return "";
        }
    }

    private void setWallpaper(int position) {
        if(this.wallpaperEnabled) {
            // Streams directly only below Gingerbread when WallpaperHelper does not prefer a
            // chooser; every other case goes through attachAsWallpaper.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.prefersChooser()) {
                String assetPath = this.getPhotoAssetPath(position);
                if(assetPath != "") {
                    try {
                        // The flag is raised before setStream so the receiver can report the
                        // change, and dropped again when the stream fails.
                        this.wallpaperPending = true;
                        InputStream input = this.getResources().getAssets().open(assetPath);
                        WallpaperManager.getInstance(this).setStream(input);
                        input.close();
                        this.getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                this.attachAsWallpaper(position);
            }
        }

    }

    private void attachAsWallpaper(int position) {
        if(this.wallpaperEnabled) {
            String assetPath = this.getPhotoAssetPath(position);
            if(assetPath != "") {
                // Exports a public copy named "wallpaper", since wallpaperEnabled is true on this
                // path.
                File exported = new File(this.exportImage(position, this.wallpaperEnabled).getPath());
                // ATTACH_DATA is sent with the media store content URI of the exported file.
                Uri mediaUri = getMediaStoreUri(this, exported);
                if(mediaUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Grants read and write access on the content URI to the app picked in the
                    // chooser.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                    // NEW_TASK is added to the chooser intent itself, after it wraps the attach
                    // intent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();

                    try {
                        this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // With no app to handle the chooser, WallpaperHelper's fallback is used
                        // when it has one; otherwise the asset is streamed straight to
                        // WallpaperManager as in setWallpaper.
                        if(WallpaperHelper.hasFallback()) {
                            WallpaperHelper.showFallback(this);
                        } else {
                            try {
                                if(assetPath != "") {
                                    try {
                                        this.wallpaperPending = true;
                                        InputStream input = this.getResources().getAssets().open(assetPath);
                                        WallpaperManager.getInstance(this).setStream(input);
                                        input.close();
                                        this.getActivityTitleForAnalytics();
                                    } catch (IOException ioException) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException nullPointerException) {
                                ;
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // During a swipe both the outgoing page and the incoming page on its right receive the
        // current caption state without animation.
        this.updatePageFragment(position, this.captionsVisible, false);
        this.updatePageFragment(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's active page before the caption of the settled page is refreshed.
        this.pager.activePage = null;
        this.updatePageFragment(position, this.captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery195574_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps the two unpinned detail styles to their pinned forms; any other style is returned
        // unchanged.
        int resId = super.getDetailOverridesResId();
        if(resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed to the navigator as it stands.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = this.pager.getCurrentItem();
        if(currentItem != -1) {
            // Group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share;
            // group 2 is consumed with no action.
            switch(item.getGroupId()) {
                case 1:
                    if(this.wallpaperEnabled) {
                        // The wallpaper entry goes through the storage permission check, which
                        // calls setWallpaper once access is granted.
                        this.checkStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if(this.shareEnabled) {
                        Intent intent = this.createShareChooser(currentItem);
                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery195574_activity_title);
        // Saved state wins over the default; a missing "CaptionState" key reads as true.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsDefault;
        this.captionStore = CaptionLoader.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered here and unregistered in onDestroy, so it lives for the whole activity.
        this.registerReceiver(this.wallpaperReceiver, filter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // Converts a 16dp page gap to pixels, for example 32 px at a density of 2.0.
        this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        // The start page comes from the "index_position" extra; a missing extra or -1 leaves the
        // pager on page 0.
        if(this.restorePosition) {
            Bundle extras = this.getIntent().getExtras();
            int startPosition;
            if(extras != null) {
                startPosition = extras.getInt("index_position", -1);
            } else {
                startPosition = -1;
            }

            if(startPosition != -1) {
                // false jumps to the page without a scroll animation.
                this.pager.setCurrentItem(startPosition, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(this.wallpaperEnabled) {
            // Group id 1 marks the wallpaper entry for onContextItemSelected.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            // Group id 3 marks the share entry for onContextItemSelected.
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        MenuItem shareItem;
        if(menu != null) {
            // The captions toggle is removed when captions are off by default, and the wallpaper
            // item when wallpaper is disabled.
            if(!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            // The share item is added in code with id R.id.share, which onOptionsItemSelected
            // handles, and is always shown in the toolbar with its icon.
            shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the same content ad placement that onCreate loads.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.captions:
                // Flips the shared flag; the visible page changes with animation, and later
                // fragments read the new value in getItem.
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.pager.getCurrentItem();
                this.updatePageFragment(currentItem, this.captionsVisible, true);

                // Other live pages are reached through their weak references and updated without
                // animation; cleared or collected references give null and are skipped.
                for(int index = 0; index < this.pagerAdapter.getCount(); ++index) {
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(index);
                    Fragment fragment;
                    if(reference != null) {
                        fragment = reference.get();
                    } else {
                        fragment = null;
                    }

                    PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                    if(index != currentItem && photoFragment != null) {
                        photoFragment.setCaptionVisible(this.captionsVisible, false);
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                this.checkStoragePermission();
                break;
            case R.id.share:
                Intent chooser = this.createShareChooser(this.pager.getCurrentItem());
                if(chooser != null) {
                    this.startActivity(chooser);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 matches checkStoragePermission; other codes go to the superclass.
        if(requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setWallpaper(this.pager.getCurrentItem());
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // The flag is restored before super runs, with true when the key is missing.
            boolean captionState = savedInstanceState.getBoolean("CaptionState", true);
            this.captionsVisible = captionState;
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Stored under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", this.captionsVisible);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must provide the pager and contentAdLayout views that onCreate looks up.
        this.setContentView(R.layout.photo_main);
    }

    /**
     * Inner class, so it can read and reset the activity's wallpaperPending flag.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Shows the toast only for changes this activity started through setStream; other
            // wallpaper changes are ignored.
            if(Gallery195574_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery195574_Content.this.wallpaperPending = false;
            }

        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to a weak reference to its live fragment, so the caption toggle can
         * reach pages without keeping destroyed ones alive.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference on destroy but leaves the map entry, which then reads as null.
            WeakReference<Fragment> reference = this.fragmentRefs.get(position);
            if(reference != null) {
                reference.clear();
            }

        }

        @Override
        public final int getCount() {
            // The page count is the length of the files array; getItem reads titles and captions
            // at the same index, so those arrays need at least as many entries.
            return Gallery195574_Content.this.getResources().getStringArray(R.array.Gallery195574_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery195574_Content.this.getResources();
            if(resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery195574_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery195574_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery195574_photo_captions);
                if(files != null && titles != null && captions != null) {
                    // The asset prefix matches getPhotoAssetPath, and the current caption flag is
                    // passed so new pages open in the shared state.
                    return PhotoViewerFragment.newInstance("Gallery195574/gallery_7/" + files[position], titles[position], captions[position], Gallery195574_Content.this.captionsVisible, Gallery195574_Content.this.captionStore);
                }
            }

            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Replaces any earlier reference for this position with one to the fragment now in
            // use.
            Object item = super.instantiateItem(container, position);
            if(item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> reference = this.fragmentRefs.get(position);
                if(reference != null) {
                    reference.clear();
                }

                this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return item;
        }
    }

}
