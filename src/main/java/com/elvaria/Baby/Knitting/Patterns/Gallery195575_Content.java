package com.elvaria.Baby.Knitting.Patterns;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Lets the user browse through the photos in the photo gallery one by one. Swiping the screen loads
 * the next or previous photo.
 */
public class Gallery195575_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Helper object for storing the parent activities of this activity, if accessed using
     * Android's Navigation pattern.
     */
    private static AndromoActivity.ParentNavigator navigationHelper = new AndromoActivity.ParentNavigator();

    /**
     * Receives broadcasts when wallpaper is changed.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();

    /**
     * Indicates whether the currently-set wallpaper as the result of the wallpaper being set from
     * within the app, waiting for a broadcast notification before committing to display a toast
     * notification informing the user of his success.
     */
    private boolean wallpaperPending = false;

    /**
     * The ViewPager widget used to create the gallery by swiping photos.
     */
    PhotoViewPager pager;

    /**
     * The pager's adapter, which provides the pages to the view pager widget.
     */
    PhotoPagerAdapter adapter;

    int selectedPosition = -1;

    /**
     * Whether the activity uses an integer stored in the incoming intent to determine which position
     * to display initially.
     */
    private boolean useIntentIndex = true;

    /**
     * Indicates whether the wallpaper feature is enabled in the app.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();

    /**
     * Indicates whether the share feature is enabled in the app.
     */
    private boolean shareEnabled = true;

    /**
     * Indicates whether the captions feature is enabled in the app.
     */
    private boolean captionsEnabledByDefault = true;

    /**
     * Indicates whether the caption text view state is displayed currently.
     */
    private boolean captionState = captionsEnabledByDefault;

    /**
     * Represents the permission request code to check against in a permission request. Different
     * integer values means different actions should be executed upon permission being granted.
     */
    private int storagePermissionRequestCode;

    /**
     * Caption helper handed to each photo viewer fragment.
     */
    private CaptionLoader captionManager = null;

    /**
     * Exports an image to an external location.
     *
     * @param position    the position of the image in the adapter.
     * @param isWallpaper whether the image is exported to be used as a wallpaper.
     * @return the URI of the exported image.
     */
    private Uri exportPhoto(int position, boolean isWallpaper) {
        String photo = this.getPhotoAssetPath(position);
        String fileName = "";
        String fileExtension = ".jpg";
        File destFile = null;
        Uri fileUri = null;

        String resultFileUrl = null;
        Uri resultUri = null;
        String sourceFileUrl;

        if (photo != "") {

            sourceFileUrl = photo;
            Uri sourceUri = Uri.parse(sourceFileUrl);
            if (sourceUri == null) {
                return null;
            }

            fileUri = Uri.parse(sourceFileUrl);
            fileName = fileUri.getLastPathSegment();
            // The extension is taken from the last dot onward, so "a.b.jpg" gives ".jpg". The
            // asset name must contain a dot: lastIndexOf returns -1 otherwise, and substring(-1)
            // throws.
            fileExtension = fileName.substring(fileName.lastIndexOf("."));


            // Wallpaper exports always use the base name "wallpaper" with the source's extension.
            // uniqueFileUrl then picks wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg and so on,
            // whichever is free first.
            if (isWallpaper) {

                if (fileName != null && !"".equals(fileName)) {
                    fileExtension = fileName.substring(fileName.lastIndexOf("."));
                    fileName = "wallpaper";

                } else {
                    fileName = "wallpaper";
                    fileExtension = ".jpg";
                }
            } else {
                if (fileName != null && !"".equals(fileName)) {
                    fileExtension = fileName.substring(fileName.lastIndexOf("."));

                } else {
                    fileName = "image";
                    fileExtension = ".jpg";
                }
            }


            // Pick the export directory.
            File directory;

            // getExternalStoragePublicDirectory exists from API 8 on. Older versions build the
            // same Pictures subfolder by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                directory = new File(Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_PICTURES), File.separator + "Baby Knitting Patterns");

            } else {
                directory = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "Pictures" + File.separator + "Baby Knitting Patterns");
            }

            // Create the export folder if needed.
            if (!directory.exists()) {
                directory.mkdirs();
            }

            String baseName = fileName;

            String destFolder = directory.getAbsolutePath();

            // Generate a unique, non-existent file.
            if (destFolder != null) {
                resultFileUrl = uniqueFileUrl(destFolder, baseName, fileExtension);
            }

            if (resultFileUrl != null) {
                resultUri = Uri.parse(resultFileUrl);
                destFile = (resultUri != null) ? new File(resultUri.getPath()) : null;
            }

            if (destFile != null) {

                // Copy the file.
                try {
                    AssetFileDescriptor afd = getResources().getAssets().openFd(photo);
                    copyAssetToFile(afd, destFile);

                    // The media scanner is asked to index the new file so that it shows up in
                    // gallery apps.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));

                } catch (IOException e) {

                    e.printStackTrace();
                    destFile.delete();

                }
            }
        }

        return resultUri;
    }

    /**
     * Attempts to return a file URI if already in the media store, and insert the file into the
     * media store if not.
     *
     * @param context          Context.
     * @param imageFile        File.
     * @return URI to file in media store, or null.
     */
    private static Uri findOrInsertMediaUri(Context context, File imageFile) {
        Uri mediaUri = null;

        // Looks up the image by its absolute path in the DATA column. A matching row yields a
        // content URI ending in its _ID. Otherwise the file is inserted with only DATA set, and
        // only if it exists on disk. The result is null when neither applies.
        String absolutePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Images.Media._ID
                },
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{
                        absolutePath
                }, null
        );
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(idColumn);

            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(id));
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, absolutePath);

            mediaUri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) cursor.close();

        return mediaUri;
    }

    /**
     * Returns a unique file URL with the specified base name and extension in the specified folder.
     *
     * @param destFolder    the base folder.
     * @param baseName      the file's base name.
     * @param fileExtension the file's extension.
     * @return the URL of the new file as a string.
     */
    private static String uniqueFileUrl(String destFolder, String baseName, String fileExtension) {

        String fileName = baseName + fileExtension;
        File resultFile = new File(destFolder, fileName);
        int fileSuffix = 0;

        // Generate a unique, non-existent file.

        while (resultFile.exists()) {
            fileSuffix++;
            fileName = baseName + fileSuffix + fileExtension;
            resultFile = new File(destFolder, fileName);
        }

        return "file://" + destFolder + File.separator + fileName;
    }

    /**
     * Calls the activity to set the wallpaper, first performing a required permission request.
     */
    private void setWallpaperWithPermission() {
        // Check for the storage write permission.
        storagePermissionRequestCode = 2;

        boolean canWrite = ContextCompat.checkSelfPermission(this,
                WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!canWrite) {

            // True when the user has denied the permission before. In that case an explanation is
            // shown first, and the request is made only if the positive button is pressed.
            boolean shouldRequestWritePermission = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, WRITE_EXTERNAL_STORAGE);
            if (shouldRequestWritePermission) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener is attached to the dialog's buttons. Only
                                // BUTTON_POSITIVE leads to a request; any other button leaves the
                                // permission unrequested.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(
                                            Gallery195575_Content.this,
                                            new String[]{WRITE_EXTERNAL_STORAGE},
                                            storagePermissionRequestCode);
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // Permissions granted, go ahead with action.
            setWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Updates the fragment-returned image and caption text contents.
     *
     * @param position        the fragment position.
     * @param captionsEnabled indicates whether captions should be enabled.
     * @param animate         true if transitioning/animating into the new image/caption state, false
     *                        otherwise.
     */
    private void updateFragment(int position, boolean captionsEnabled, boolean animate) {
        // The range check lets callers pass position + 1 or -1 without checking. instantiateItem
        // returns the existing fragment or creates one.
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(captionsEnabled, animate);
            }
        }
    }

    /**
     * Copies an asset to a destination file.
     *
     * @param afd        the file.
     * @param destFile   the destination file.
     * @throws IOException
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File destFile) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8 * 1024];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is logged and then rethrown, so callers still see the failure. The
            // finally block runs either way.
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                // Closing the BufferedOutputStream flushes its buffer. Without it, the last bytes
                // of the copy may never reach the file.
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
     * Shows an explanation for the file write permission request.
     *
     * @param message  the message to display.
     * @param listener the click listener for the dialog buttons.
     */
    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener listener) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create();
        alertDialog.show();
    }

    /**
     * Creates a share intent to share the image to an external application.
     *
     * @param position the item position in the list to share.
     * @return the initiated intent or null if sharing is disabled or the photo could not be copied.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String photo = getPhotoAssetPath(position);
            if (photo != "") {

                // The extension keeps its dot, so "x.png" gives ".png". Naming the copy after the
                // current time in milliseconds gives each share a new file in the app's private
                // files directory.
                String fileExtension = photo.substring(photo.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + fileExtension;

                final File file = new File(getFilesDir(), fileName);
                AssetManager assetManager = getAssets();
                InputStream in = null;

                try {
                    in = assetManager.open(photo);

                    byte[] buffer = new byte[1024];
                    int size = 0;

                    FileOutputStream out = new FileOutputStream(file);
                    // Copies in 1 KB chunks until read returns a count of zero or less.
                    while ((size = in.read(buffer, 0, 1024)) > 0)
                    {
                        out.write(buffer, 0, size);
                    }

                    out.close();
                    in.close();

                    // The authority is the package name plus ".provider". It must equal the
                    // authority the provider is declared with, or no URI is produced.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);

                    // The receiving app can read the content URI only with this grant.
                    shareIntent.addFlags ( Intent.FLAG_GRANT_READ_URI_PERMISSION );

                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

                    return shareIntent;

                } catch (Exception e) {
                    // There is no file to attach as a stream.
                }
            }
        }

        return null;
    }

    /**
     * Creates a chooser wrapping the share intent for the image.
     *
     * @param position the item position in the list to share.
     * @return the chooser intent or null if no share intent could be created.
     */
    private Intent createShareChooser(int position) {
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(position);

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));

                return shareIntent;
            }
        }

        return null;
    }

    /**
     * Gets the path of the photo asset at the specified position.
     *
     * @param position the position in the adapter.
     * @return a string representing the path of the photo or an empty string if the path was not found.
     */
    private String getPhotoAssetPath(int position) {
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery195575_photo_files);
        // Positions outside the array, or an empty entry, give an empty string. Callers treat an
        // empty string as "no photo".
        return (position >= 0 && position < photoFiles.length && photoFiles[position] != "")
                ? "Gallery195575/gallery_8/" + photoFiles[position] : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery195575_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int overridesResId = super.getDetailOverridesResId();

        // The unpinned detail styles are swapped for their pinned counterparts. Any other style
        // passes through unchanged.
        switch (overridesResId) {
            case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
                overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
                break;
            case R.style.DetailOverrides_UnpinnedNoImage:
                overridesResId = R.style.DetailOverrides_PinnedNoImage;
                break;
        }

        return overridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The page at position and the one after it are both refreshed. When position is the last
        // page, position + 1 is out of range and updateFragment ignores it.
        updateFragment(position, captionState, false);
        updateFragment(position + 1, captionState, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // A new page is selected: reset the pager's active page and refresh the page's captions.
        pager.activePage = null;

        updateFragment(position, captionState, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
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

        int position = pager.getCurrentItem();

        if (position != -1) {
            // These group ids match the ones added in onCreateContextMenu: 1 is wallpaper and 3 is
            // share. All items use item id 0, so the group id tells them apart. Group 2 is
            // consumed with no action.
            switch (item.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    return true;
                case 2:

                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent exportChooser = createShareChooser(position);

                        if (exportChooser != null) {
                            startActivity(exportChooser);
                        }
                    }

                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery195575_activity_title);

        // A restored state takes the saved value, falling back to true when the key is missing. A
        // fresh start takes the default.
        captionState = (savedInstanceState != null)
                ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;

        captionManager = CaptionLoader.getInstance(this);

        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy. The two calls must stay paired for the
        // activity's lifetime.
        this.registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);

        // Instantiate a ViewPager and a PagerAdapter.
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);

        // Set the pager page margin.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(margin);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);

        // Uses the integer stored in the incoming intent to determine which position to display
        // initially when the screen is opened.
        if (useIntentIndex) {

            Bundle extras = getIntent().getExtras();

            // -1 marks a missing index, and the pager then stays on its first page. A valid index
            // is shown without a scroll animation.
            int position = (extras != null) ? extras.getInt("index_position", -1) : -1;

            if (position != -1) {
                pager.setCurrentItem(position, false);
            }
        }

        // Load the banner ad into the content ad layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        // Items are added only for enabled features. The group ids 1 and 3 must match
        // onContextItemSelected.
        if (this.wallpaperEnabled) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {

            // The captions toggle is removed when captions are off by default, and the wallpaper
            // item when wallpaper is unsupported.
            if (!this.captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (this.shareEnabled) {
            // Add the share action.
            MenuItem shareMenuItem = menu.add(0, R.id.share,
                    0, R.string.options_menu_share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the banner ad when delayed ad loading runs.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the banner ad into the content ad layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        this.unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.captions:

                int currentItem;
                // The toggled value is also handed to fragments created later through getItem, and
                // it is saved in onSaveInstanceState.
                captionState = !captionState;

                // Show the captions state for the current view.

                currentItem = pager.getCurrentItem();
                updateFragment(currentItem, captionState, true);

                // Show the captions state for all other cached views in this collection of views.

                for (int position = 0; position < adapter.getCount(); position++) {

                    Fragment cached = null;
                    WeakReference<Fragment> reference = adapter.fragmentRefs.get(position);
                    if (reference != null) {
                        cached = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (position != currentItem && fragment != null) {
                        fragment.setCaptionVisible(captionState, false);
                    }
                }

                break;
            case R.id.share:
                Intent exportChooser = createShareChooser(pager.getCurrentItem());
                if (exportChooser != null) {
                    startActivity(exportChooser);
                }
                break;
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, go ahead with action.
                    setWallpaper(pager.getCurrentItem());
                }
            }

            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // captionState is restored before super, so it is already set when the restore
            // continues.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read.
            savedInstanceState.putBoolean("CaptionState", captionState);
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
        setContentView(R.layout.photo_main);
    }

    /**
     * Sets an asset (photo) as a wallpaper image.
     *
     * @param position the position in the adapter.
     */
    private void setWallpaper(int position) {
        if (this.wallpaperEnabled) {
            // Set the wallpaper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser()) {
                setAsWallpaperViaIntent(position);
            } else {
                // Set the wallpaper directly.
                String photo = getPhotoAssetPath(position);
                if (photo != "") {
                    try {
                        // Set before setStream so that the wallpaper-changed broadcast shows the
                        // success toast. It is reset on failure so that a later unrelated change
                        // stays silent.
                        wallpaperPending = true;
                        InputStream stream =
                                getResources().getAssets().open(photo);
                        WallpaperManager.getInstance(this).setStream(stream);
                        stream.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery195575_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exports the photo and offers it to other apps through a "set as" chooser. If no activity can
     * handle the chooser, the wallpaper is set directly.
     *
     * @param position the item position in the list with the photo.
     */
    private void setAsWallpaperViaIntent(int position) {
        if (this.wallpaperEnabled) {
            String photo = getPhotoAssetPath(position);
            if (photo != "") {
                boolean couldNotSetAsWallpaper = false;

                // wallpaperEnabled was checked just above, so it is always true here. The export
                // is therefore always named as a wallpaper file.
                Uri exportUrl = exportPhoto(position, this.wallpaperEnabled);

                File wallpaperFile = (exportUrl != null) ? new File(exportUrl.getPath()) : null;

                // imageFile must not be null, because getAbsolutePath is called on it straight
                // away.
                Uri wallpaperUri = findOrInsertMediaUri(this, wallpaperFile);

                if (wallpaperUri != null) {
                    // ACTION_ATTACH_DATA with an image type offers the media store URI to apps
                    // that can use it, such as a wallpaper picker. The read and write grants let
                    // the chosen app open the URI.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(wallpaperUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent startIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in its own task.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        startActivity(startIntent);
                    } catch (ActivityNotFoundException e) {
                        // Try the fallback chooser before setting the wallpaper directly.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.showFallback(this);
                        } else {
                            couldNotSetAsWallpaper = true;
                        }
                    }

                }

                if (couldNotSetAsWallpaper) {

                    try {
                        try {
                            // wallpaperPending arms the receiver's success toast, just as in
                            // setWallpaper.
                            wallpaperPending = true;
                            InputStream stream =
                                    getResources().getAssets().open(photo);
                            WallpaperManager.getInstance(this).setStream(stream);
                            stream.close();
                            getActivityTitleForAnalytics();
                        } catch (IOException e) {
                            wallpaperPending = false;
                            Toast.makeText(Gallery195575_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    } catch (NullPointerException e) {
                    }
                }
            }
        }
    }

    /**
     * Implementation of the PagerAdapter that represents each page as a photo viewer fragment.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references keyed by position let the caption toggle reach live fragments without
         * keeping destroyed pages in memory.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        /**
         * Creates a new PhotoPagerAdapter instance.
         *
         * @param fm the fragment manager.
         */
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> reference = fragmentRefs.get(position);
            if (reference != null) {
                // Only the reference is cleared; the map entry stays, and its get() returns null
                // from then on.
                reference.clear();
            }
        }

        @Override
        public int getCount() {
            Resources resources = getResources();

            // The count is read from resources on every call, and it is the same array
            // getPhotoAssetPath uses.
            return resources.getStringArray(R.array.Gallery195575_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();

            if (resources != null) {

                String[] files =
                        resources.getStringArray(R.array.Gallery195575_photo_files);
                String[] shortDescriptions =
                        resources.getStringArray(R.array.Gallery195575_photo_titles);
                String[] descriptions =
                        resources.getStringArray(R.array.Gallery195575_photo_captions);

                // The titles and captions arrays must be at least as long as the files array. Each
                // position indexes all three.
                if (files == null || shortDescriptions == null || descriptions == null) {
                    return null;
                }

                String photo = "Gallery195575/gallery_8/" + files[position];
                String shortDescription = shortDescriptions[position];
                String description = descriptions[position];

                // The fragment starts with the current caption state, so pages created after a
                // toggle match it.
                return PhotoViewerFragment.newInstance(
                        photo, shortDescription, description,
                        captionState, captionManager);
            } else {
                return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);

            // Save each fragment as a weak reference keyed by its position, replacing any previous
            // reference for that position.

            if (fragment != null) {
                PhotoViewerFragment hashedFragment = (PhotoViewerFragment) fragment;

                // A page re-created at the same position replaces the old reference. The old one
                // is cleared first so it can no longer be used.
                WeakReference<Fragment> reference = fragmentRefs.get(position);
                if (reference != null) {
                    reference.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(hashedFragment));
            }

            return fragment;
        }
    }

    /**
     * Broadcast receiver for wallpaper change broadcasts.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a change started by this activity produces a toast; wallpaper changes from
            // elsewhere pass silently. Clearing the flag limits it to one toast per set.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
