/*
 * Shows a swipeable gallery of photos bundled as assets, one PhotoViewerFragment per page supplied
 * by the inner FragmentStatePagerAdapter, and lets the user toggle captions, share the current
 * photo or set it as wallpaper. getCount, getItem and getPhotoAssetPath all read the same
 * photo-file string array and join it to one fixed asset folder prefix, so page indices and asset
 * paths line up. Caption visibility lives in mCaptionsVisible, survives recreation under the
 * "CaptionState" key, and reaches fragments through updateFragmentCaptions and the adapter's
 * weak-reference cache. Both wallpaper actions pass through checkStoragePermission (request code
 * 2) before setWallpaperAt either streams the asset to WallpaperManager or copies it into Pictures
 * and offers it to a chooser, while a receiver registered in onCreate shows a success toast when
 * mWallpaperSetPending is set. Sharing copies the asset into private storage and sends a
 * FileProvider URI through a chooser.
 */
package com.elvaria.Baby.Knitting.Patterns;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.view.MenuInflater;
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

public class Gallery195570_Content extends AndromoActivity
    implements ViewPager.OnPageChangeListener
{
    /**
     * Static, so every instance of this activity shares one navigator; isParentReachable delegates
     * to it with the "material" argument.
     */
    private static AndromoActivity.ParentNavigator sNavigationHelper = new AndromoActivity.ParentNavigator();
    PhotoViewPager mPager;
    PhotoPagerAdapter mPagerAdapter;
    int mSelectedIndex = -1;
    /**
     * When true, onCreate opens the page given by the launching intent's "index_position" extra.
     */
    private boolean mUseIntentIndex = true;
    /**
     * Decided once per instance from the device capability check; it gates the context menu entry,
     * the options menu item and both wallpaper code paths.
     */
    private boolean mEnableSetWallpaper = !DeviceCapabilities.isWallpaperDisabled();
    private boolean mEnableSharePhoto = true;
    private boolean mEnableCaptions = true;
    /**
     * Final so the exact object registered in onCreate is the one passed to unregisterReceiver in
     * onDestroy.
     */
    private final BroadcastReceiver mWallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by the receiver,
     * so the success toast appears only for changes this activity started.
     */
    private boolean mWallpaperSetPending = false;
    /**
     * Caption state shared by every page; the constructor seeds it from mEnableCaptions, then
     * onCreate and onRestoreInstanceState may replace it from saved state.
     */
    private boolean mCaptionsVisible;
    /**
     * Null until onCreate; afterwards it is handed to every fragment getItem creates.
     */
    private CaptionLoader mCaptionLoader = null;
    /**
     * Set to 2 in checkStoragePermission so the deferred request from the rationale dialog uses
     * the same code that onRequestPermissionsResult handles.
     */
    private int mStoragePermissionResultCode;

    public Gallery195570_Content()
    {
        // Captions start visible only when the feature is enabled.
        mCaptionsVisible = mEnableCaptions;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sNavigationHelper.isParentReachable(this, "material");
    }

    private Uri saveImageToPictures(int index, boolean isWallpaper) {
        String assetPath = getPhotoAssetPath(index);

        Uri source = null;
        if (assetPath != "") {
            source = Uri.parse(assetPath);
        }

        if (source == null) return null;

        // Naming example for an asset ending in "cardigan.png": as wallpaper the prefix is
        // "wallpaper" and the suffix ".png", giving "wallpaper.png"; otherwise the prefix is the
        // whole segment "cardigan.png" and the suffix ".png", giving "cardigan.png.png".
        // buildUniqueFileUri then adds a counter on collision.
        String sourceLastPathSeg = source.getLastPathSegment();
        String sourceSuffix = sourceLastPathSeg.substring(sourceLastPathSeg.lastIndexOf("."));
        String title = sourceLastPathSeg;
        String prefix = "image";
        String suffix = ".jpg";

        if (isWallpaper) {
            prefix = "wallpaper";
            if (sourceLastPathSeg == null || "".equals(sourceLastPathSeg)) {
            } else {
                suffix = sourceLastPathSeg.substring(sourceLastPathSeg.lastIndexOf("."));
            }
        } else {
            if (sourceLastPathSeg != null && !"".equals(sourceLastPathSeg)) {
                prefix = title;
                suffix = sourceSuffix;
            }
        }

        File destinationDir;

        // From API 8 the public Pictures directory comes from the platform call; older releases
        // build the same Pictures subfolder by hand from the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            destinationDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Baby Knitting Patterns" );
        } else {
            String sdcardDir = Environment.getExternalStorageDirectory() + File.separator +
                    Environment.DIRECTORY_PICTURES + File.separator + "Baby Knitting Patterns";
            destinationDir = new File(sdcardDir);
        }

        if (!destinationDir.exists()) {
            // Creates the whole folder chain so the later FileOutputStream has a parent directory
            // to write into.
            destinationDir.mkdirs();
        }

        String destinationDirPath = destinationDir.getAbsolutePath();
        String destinationUri = null;
        if (destinationDirPath != null) {
            destinationUri = buildUniqueFileUri(destinationDirPath, prefix, suffix);
        }

        Uri destination = null;
        File photoFile = null;
        if (destinationUri != null) {
            destination = Uri.parse(destinationUri);
            if (destination != null) {
                photoFile = new File(destination.getPath());
            }
        }

        if (photoFile != null) {
            try {
                // openFd needs the asset to be stored uncompressed in the APK; otherwise it
                // throws, and that IOException lands in the catch below.
                AssetFileDescriptor assetFile = getResources().getAssets().openFd(assetPath);
                copyAssetToFile(assetFile, photoFile);

                // now make sure it shows up in the media store
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destination));
            } catch (IOException e) {
                e.printStackTrace();
                // Removes a partially written copy so the folder does not keep a truncated image.
                photoFile.delete();
            }
        }
        return destination;
    }

    /**
     * Looks up the MediaStore images row whose DATA column equals the file's absolute path and
     * returns EXTERNAL_CONTENT_URI with that row's _ID appended. If there is no row but the file
     * exists, it inserts a row holding only DATA and returns the new URI; if neither holds, it
     * returns null.
     */
    private static Uri findOrInsertMediaUri(Context context, File photoFile) {
        Uri photoUri = null;
        String photoFileName = photoFile.getAbsolutePath();
        String photoFileSelection = MediaStore.Images.Media.DATA + "=? ";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor photoCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                photoFileSelection,
                new String[] { photoFileName },
                null);
        if (photoCursor != null && photoCursor.moveToFirst()) {
            int photoColumnIndex = photoCursor.getColumnIndex(MediaStore.Images.Media._ID);
            int photoId = photoCursor.getInt(photoColumnIndex);
            photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(photoId));
        } else {
            if (photoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, photoFileName);
                photoUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        // Closed after both branches so the cursor is released whether the row was found or a new
        // one was inserted.
        if (photoCursor != null) photoCursor.close();
        return photoUri;
    }

    private static String buildUniqueFileUri(String destDir, String prefix, String suffix) {
        String fileName = prefix + suffix;
        File destFile = new File(destDir, fileName);
        for (int i = 1; destFile.exists(); i++) {
            fileName = prefix + i + suffix;
            destFile = new File(destDir, fileName);
        }
        return "file://" + destDir + File.separator + fileName;
    }

    /**
     * Shared entry point for both wallpaper menu actions. With WRITE_EXTERNAL_STORAGE already
     * granted it sets the current page as wallpaper right away; otherwise it requests the
     * permission, first showing a rationale dialog if the platform asks for one, and the outcome
     * arrives in onRequestPermissionsResult under code 2.
     */
    private void checkStoragePermission()
    {
        mStoragePermissionResultCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener onOKClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener; only the positive button starts the
                        // request, and Cancel just dismisses the dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery195570_Content.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        mStoragePermissionResultCode);
                                break;
                        }
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), onOKClick);
            } else {
                // Uses the same code 2 that mStoragePermissionResultCode holds and
                // onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // Permission has already been granted
            setWallpaperAt(mPager.getCurrentItem());
        }
    }

    /**
     * Pushes caption visibility to a single page. Positions outside 0..getCount()-1 are ignored,
     * which lets callers pass position + 1 on the last page. The fragment comes from the adapter's
     * instantiateItem, which also refreshes that position's weak cache entry.
     */
    private void updateFragmentCaptions(int index, boolean visible, boolean animate)
    {
        if (index >= 0 && index < mPagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)mPagerAdapter.instantiateItem(mPager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Copies the specified asset to the specified file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile,
                                 File destinationFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            // The 8 KB buffer is reused for every chunk; the loop stops when read returns -1 at
            // end of stream.
            byte[] buffer = new byte[8192];

            in = new BufferedInputStream(assetFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destinationFile));
            for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
                out.write(buffer, 0 /* offset */, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The input is closed first, then the output; closing the buffered output stream
            // flushes any remaining bytes. An IOException from either close is printed and
            // rethrown as well.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Both buttons get the same listener, which tells them apart through its which argument.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onOKClick)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onOKClick)
                .setNegativeButton(android.R.string.cancel, onOKClick)
                .create().show();
    }

    /**
     * Builds an ACTION_SEND intent for the photo at index, or returns null when sharing is off,
     * the index has no asset, or any step of the copy fails. The asset is copied into private
     * files as the current millisecond count plus the extension taken after the path's last dot
     * (e.g. "<millis>.png"), then exposed through FileProvider with the authority package name +
     * ".provider".
     */
    private Intent createShareIntent(int index)
    {
        Intent shareIntent = null;
        if (mEnableSharePhoto) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String assetPath = getPhotoAssetPath(index);

            if (assetPath != "") {
                String filename = assetPath.substring(assetPath.lastIndexOf("."));
                // Copy the sending file to a new location.
                filename = System.currentTimeMillis() + filename;
                File file = new File(getFilesDir(), filename);
                try {
                    InputStream inputStream = getAssets().open(assetPath);
                    int size = 0;
                    byte[] buffer = new byte[1024];
                    FileOutputStream fileOutputStream =
                            new FileOutputStream(file);
                    // Copies in 1 KB chunks and stops once read returns zero or -1.
                    while ((size = inputStream.read(buffer, 0, 1024)) > 0) {
                        fileOutputStream.write(buffer, 0, size);
                    }
                    fileOutputStream.close();
                    inputStream.close();

                    Uri photoUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    // Without the read grant the receiving app could not open the FileProvider
                    // URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                } catch (Exception e) {
                    shareIntent = null;
                }
            } else {
                shareIntent = null;
            }
        }
        return shareIntent;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; a null share intent gives a
     * null chooser, so callers check before starting it.
     */
    private Intent createShareChooser(int index)
    {
        Intent shareChooser = null;
        if (mEnableSharePhoto) {
            Intent shareIntent = createShareIntent(index);
            if (shareIntent != null) {
                shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return shareChooser;
    }

    /**
     * Returns "" for an index outside the array or an empty entry; otherwise joins the entry to
     * the fixed folders, e.g. an entry "a.jpg" becomes "Gallery195570/gallery_3/a.jpg".
     */
    private String getPhotoAssetPath(int index)
    {
        Resources res = getResources();
        String[] photo_file_names = res.getStringArray(R.array.Gallery195570_photo_files);

        String assetPath = "";
        if (index >= 0 && index < photo_file_names.length && photo_file_names[index] != "") {
            String prefix = "Gallery195570" + "/";
            prefix += "gallery_3" + "/";
            String path = prefix + photo_file_names[index];
            assetPath = path;
        }

        return assetPath;
    }

    /**
     * The direct WallpaperManager route runs only below API 9 (GINGERBREAD) and when the helper
     * does not prefer a chooser; in every other case with wallpaper enabled the photo goes to
     * setAsWallpaperViaIntent.
     */
    private void setWallpaperAt(int index)
    {
        if (mEnableSetWallpaper
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.prefersChooser())) {
            String assetPath = getPhotoAssetPath(index);

            if (assetPath != "") {
                try {
                    // Raised before setStream so the wallpaper-changed broadcast caused by the
                    // write finds the flag already set.
                    mWallpaperSetPending = true;
                    InputStream inputStream = getResources().getAssets().open(assetPath);
                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    wm.setStream(inputStream);
                    inputStream.close();

                    String title = getActivityTitleForAnalytics();
                } catch (IOException e) {
                    mWallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else if (mEnableSetWallpaper) {
            setAsWallpaperViaIntent(index);
        }
    }

    /**
     * Saves the photo into Pictures with wallpaper naming, resolves a MediaStore content URI for
     * the copy, and offers it through an ACTION_ATTACH_DATA chooser. It stops early when the index
     * has no asset or no media URI can be found or inserted.
     */
    private void setAsWallpaperViaIntent(int index)
    {
        if (mEnableSetWallpaper) {
            String assetPath = getPhotoAssetPath(index);
            if (assetPath == "") return;

            Uri wallpaper = saveImageToPictures(index, mEnableSetWallpaper);
            File input = new File(wallpaper.getPath());
            Uri intentData = findOrInsertMediaUri(this, input);
            if (intentData == null) return;

            // Show the list of wallpaper apps
            final Intent chooseAppsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            String mimeType = "image/*";
            chooseAppsIntent.setDataAndType(intentData, mimeType);
            // The MIME type is also put into an extra named "mimeType", alongside the intent's own
            // type.
            chooseAppsIntent.putExtra("mimeType", mimeType);
            chooseAppsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            final Intent chooser = Intent.createChooser(chooseAppsIntent, getString(R.string.set_as_chooser_title));
            // NEW_TASK starts the chosen wallpaper app in its own task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String title = getActivityTitleForAnalytics();

            try
            {
                startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                // When no activity can take the chooser, the helper's fallback is used if there is
                // one; otherwise the asset is streamed to WallpaperManager directly, following the
                // same pending-flag and failure-toast rules as setWallpaperAt.
                if (WallpaperHelper.hasFallback()) {
                    WallpaperHelper.showFallback(this);
                } else {
                    // No app handles the chooser: set the wallpaper directly
                    try {
                        if (assetPath != "") {
                            try {
                                mWallpaperSetPending = true;
                                InputStream inputStream = getResources().getAssets().open(assetPath);
                                WallpaperManager wm = WallpaperManager.getInstance(this);
                                wm.setStream(inputStream);
                                inputStream.close();

                                getActivityTitleForAnalytics();
                            } catch (IOException ioException) {
                                mWallpaperSetPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException npe) {
                    }
                }
            }
        }
    }

    // No op.
    @Override
    public final void onPageScrollStateChanged(int state)
    {
    }

    // Redraw visible captions
    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels)
    {
        // While a page is being dragged, both it and the next page can be on screen, so both get
        // the current caption state without animation.
        updateFragmentCaptions(position, mCaptionsVisible, false);
        updateFragmentCaptions(position + 1, mCaptionsVisible, false);
    }

    // Update the captions of the newly selected page
    @Override
    public final void onPageSelected(int position)
    {
        mPager.activePage = null;
        updateFragmentCaptions(position, mCaptionsVisible, false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery195570_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps each unpinned detail style to its pinned counterpart; any other style id passes through
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId()
    {
        int res;
        res = super.getDetailOverridesResId();

        if (res == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            res = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (res == R.style.DetailOverrides_UnpinnedNoImage) {
            res = R.style.DetailOverrides_PinnedNoImage;
        }

        return res;
    }

    /**
     * A fragment pager adapter that supplies PhotoViewerFragments.
     *
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Weak references keyed by page position, so the cache does not keep destroyed fragments
         * alive. instantiateItem replaces entries, destroyItem clears them, and the caption toggle
         * walks them to reach pages that are still loaded.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache =
                new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);

            // Only the reference is cleared and the map entry stays, so readers see null from
            // get() and skip that position.
            WeakReference<Fragment> cacheItem = fragmentCache.get(position);
            if (cacheItem != null) {
                cacheItem.clear();
            }
        }

        @Override
        public final int getCount()
        {
            Resources res = getResources();
            // Reads the same array that getPhotoAssetPath uses, so the page count and valid asset
            // indices match.
            return res.getStringArray(R.array.Gallery195570_photo_files).length;
        }

        @Override
        public final Fragment getItem(int index)
        {
            Resources res = getResources();
            if (res != null)
            {
                String[] imageFiles = res.getStringArray(R.array.Gallery195570_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery195570_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery195570_photo_captions);
                // Titles and captions are read at the same index as the file name, so those arrays
                // must be at least as long as the photo-file array.
                if (imageFiles != null && titles != null && captions != null)
                {
                    String prefix = "Gallery195570" + "/";
                    prefix += "gallery_3" + "/";
                    String assetPath = prefix + imageFiles[index];
                    // New pages take the current caption state, so fragments created after a
                    // toggle match those already shown.
                    return PhotoViewerFragment.newInstance(assetPath, titles[index], captions[index], mCaptionsVisible, mCaptionLoader);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            Object fragmentObj = super.instantiateItem(container, position);
            if (fragmentObj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)fragmentObj;

                // You can save this fragment reference here
                WeakReference<Fragment> cacheItem = fragmentCache.get(position);
                // The previous reference for this position is cleared before it is replaced, so
                // any holder of the old reference sees null.
                if (cacheItem != null)
                    cacheItem.clear();
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }

            return fragmentObj;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery195570_activity_title);

        // A saved "CaptionState" wins, defaulting to true when the bundle lacks the key; on a
        // fresh start the enable flag decides.
        mCaptionsVisible = savedInstanceState != null
                ? savedInstanceState.getBoolean("CaptionState", true)
                : mEnableCaptions;

        mCaptionLoader = CaptionLoader.getInstance(this);

        // Register to receive wallpaper changed event; unregistered in onDestroy
        final IntentFilter wallpaperChangeFilter
                = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with unregisterReceiver in onDestroy so the receiver is not leaked.
        registerReceiver(mWallpaperChangeReceiver, wallpaperChangeFilter);

        mPagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        mPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16dp gap between pages into pixels for this display.
        mPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.f, getResources().getDisplayMetrics()));

        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(this);

        // Jump to the page requested by the launching intent

        if (mUseIntentIndex) {
            final Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // An extra of 3 opens page 3 without a scroll animation; a missing extra or bundle
            // gives -1, which leaves the pager on its first page.
            int selectedIndex = extras != null ? extras.getInt("index_position", -1) : -1;
            if (selectedIndex != -1) {
                mPager.setCurrentItem(selectedIndex, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Runs the same ad load as onCreate when the base class schedules a delayed load.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Same key and default as onCreate, applied before the superclass restores its views.
            mCaptionsVisible
                    = bundle.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called to configure a context menu about to be shown.
     *
     * @param menu the context menu to populate.
     * @param v the view the menu is shown for.
     * @param menuInfo extra information about the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Add menu options

        if (mEnableSetWallpaper) {
            // Group ids 1 and 3 are what onContextItemSelected switches on; both items share item
            // id 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (mEnableSharePhoto) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Called when a context menu option associated with the photo view is clicked.
     *
     * @param item the selected menu item.
     * @return true if processed, else passed to superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Did user select menu item from one of the pages?
        final int index = mPager.getCurrentItem();

        // Group 2 is consumed without doing anything; other groups go to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set as wallpaper
                    if (mEnableSetWallpaper) {
                        checkStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (mEnableSharePhoto) {
                        // Share the photo
                        Intent shareChooser = createShareChooser(index);
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                    }
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called to create options menus.
     *
     * @param menu will be populated with the action bar menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!mEnableCaptions) {
                menu.removeItem(R.id.captions);
            }
            if (!mEnableSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (mEnableSharePhoto) {
            // Added in code instead of the inflated menu, with the R.id.share id that
            // onOptionsItemSelected routes to the share chooser.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (bundle != null) {
            // Read back under the same key in onCreate and onRestoreInstanceState.
            bundle.putBoolean("CaptionState", mCaptionsVisible);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Balances the registerReceiver call made in onCreate.
        unregisterReceiver(mWallpaperChangeReceiver);
    }

    /**
     * Listener that is called whenever a newly selected item is chosen.
     *
     * @param item item chosen.
     * @return true if processed, else passed to superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Share and wallpaper always act on the pager's current page; wallpaper goes through the
        // permission check first.
        switch (item.getItemId()) {
            case R.id.share:
                Intent shareChooser = createShareChooser(mPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;
            case R.id.captions:
                // Show/hide captions.

                // Invert the models
                mCaptionsVisible = !mCaptionsVisible;

                // Only the current fragment animates. Cached fragments get the new state without
                // animation, and entries whose reference was cleared or collected are skipped.
                int selectedFragmentIndex = mPager.getCurrentItem();
                // Update the current fragment
                updateFragmentCaptions(selectedFragmentIndex, mCaptionsVisible, true);

                // Update the other fragments that are still cached
                for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> cacheItem = mPagerAdapter.fragmentCache.get(i);
                    if (cacheItem != null) {
                        cachedFragment = cacheItem.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment)cachedFragment;
                    if (i != selectedFragmentIndex && fragment != null) {
                        fragment.setCaptionVisible(mCaptionsVisible, false);
                    }
                }

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receiver that gets notified that the wallpaper changed.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only changes this activity started produce the toast; the flag is then reset so a
            // later outside change stays silent.
            if (mWallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                mWallpaperSetPending = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 2 is the storage permission request; only the first result is checked because a
        // single permission was requested.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted: set the wallpaper.
                    setWallpaperAt(mPager.getCurrentItem());

                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
