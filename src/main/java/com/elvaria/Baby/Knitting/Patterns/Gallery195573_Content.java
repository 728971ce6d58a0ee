/*
 * Shows a swipeable gallery of bundled photo assets and lets the user toggle captions, share a
 * photo or set it as wallpaper. A FragmentStatePagerAdapter builds one PhotoViewerFragment per
 * entry of the photo file array, and it keeps weak references to live fragments so a caption
 * toggle can reach pages that already exist. A wallpaper request first passes a storage-permission
 * check. It then either copies the asset into the public Pictures folder and offers an ATTACH_DATA
 * chooser, or streams the asset straight into WallpaperManager, and a registered receiver confirms
 * the change with a toast. Sharing copies the asset into private files and hands a provider Uri to
 * a send chooser, while the captionShown flag is shared by the menu, the pager callbacks and the
 * saved state.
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
 * The activity is its own page change listener, so scroll and selection events keep each visible
 * page's caption state in step with captionShown.
 */
public class Gallery195573_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Created in onCreate, and the caption toggle loop walks its fragmentRefs map.
     */
    PhotoPagerAdapter adapter;

    int currentPosition = -1;
    /**
     * When true, onCreate jumps to the page given by the launching intent's "index_position"
     * extra.
     */
    private boolean applyIntentIndex = true;

    /**
     * Fixed when the activity is constructed; when false the wallpaper menu and context items are
     * not offered and setWallpaper does nothing.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    /**
     * Decides whether the captions menu item exists, and it is the starting value of captionShown
     * when there is no saved state.
     */
    private boolean captionsEnabled = true;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the activity's whole
     * lifetime.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or once the receiver
     * reports the change, so the success toast follows only wallpaper set by this activity.
     */
    private boolean wallpaperPending = false;
    /**
     * Caption visibility shared by every page; it is saved under "CaptionState" and passed into
     * each fragment that getItem builds.
     */
    private boolean captionShown = captionsEnabled;
    /**
     * Filled in onCreate and handed to every fragment that getItem creates.
     */
    private CaptionLoader captionProvider = null;

    /**
     * Pages that fall outside the pager's kept range are destroyed and later rebuilt through
     * getItem from the resource arrays.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each position to a weak reference to the fragment last instantiated there. Because
         * the references are weak, the map never keeps a destroyed fragment alive, and entries
         * stay in the map after destroyItem with their referents cleared.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public final int getCount() {
            // The number of pages equals the number of photo file names; getItem indexes the
            // titles and captions arrays by the same position, so those arrays need at least as
            // many entries.
            return getResources().getStringArray(R.array.Gallery195573_photo_files).length;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class can return a fragment it already holds without calling getItem, so
            // the reference is refreshed on every call, including the calls made by
            // updatePageState.
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                WeakReference<Fragment> fragRef = this.fragmentRefs.get(position);
                if (fragRef != null) {
                    // Any earlier reference for this slot is cleared before the new one is stored,
                    // so a holder of the old reference sees null.
                    fragRef.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
            }
            return fragment;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry remains but is cleared, so the caption loop in onOptionsItemSelected
            // reads null for this position and skips it until instantiateItem stores a fresh
            // fragment.
            WeakReference<Fragment> fragRef = this.fragmentRefs.get(position);
            if (fragRef != null) {
                fragRef.clear();
            }
        }

        @Override
        public final Fragment getItem(int position) {
            Resources res = getResources();
            if (res == null) {
                return null;
            }
            String[] fileNames = res.getStringArray(R.array.Gallery195573_photo_files);
            String[] fileTitles = res.getStringArray(R.array.Gallery195573_photo_titles);
            String[] fileCaptions = res.getStringArray(R.array.Gallery195573_photo_captions);
            if (fileNames == null || fileTitles == null || fileCaptions == null) {
                return null;
            }
            // The asset path uses the same prefix as getPhotoPath; a file name "a.jpg" gives
            // "Gallery195573/gallery_6/a.jpg". captionShown is read at build time, so pages built
            // after a toggle start with the latest value.
            return PhotoViewerFragment.newInstance("Gallery195573/gallery_6/" + fileNames[position], fileTitles[position], fileCaptions[position], Gallery195573_Content.this.captionShown, Gallery195573_Content.this.captionProvider);
        }
    }

    /**
     * Handles the system WALLPAPER_CHANGED broadcast that onCreate subscribes to.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A wallpaper change from any other source finds wallpaperPending false and shows no
            // toast.
            if (Gallery195573_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery195573_Content.this.wallpaperPending = false;
            }
        }
    }

    /**
     * Copies the asset's bytes into dstFile in 8 KB chunks through buffered streams. On any error
     * both streams that were opened are closed and the original throwable is rethrown, but a
     * failure while closing is rethrown in its place.
     */
    private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File dstFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            while (true) {
                // read returns -1 only at the end of the stream; a short read writes just the len
                // bytes it got.
                int len = in.read(buf);
                if (len == -1) {
                    break;
                }
                out.write(buf, 0, len);
            }
        } catch (Throwable th) {
            if (th instanceof IOException) {
                th.printStackTrace();
            }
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
            throw th;
        }
        // On the success path both streams are closed here, and closing the buffered output
        // flushes its last buffered bytes into the file.
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private Uri saveToGallery(int position, boolean asWallpaper) {
        String assetName = getPhotoPath(position);
        if (assetName == "") {
            return null;
        }
        Uri dataUri = Uri.parse(assetName);
        if (dataUri == null) {
            return null;
        }
        String pageFolderDir = Environment.DIRECTORY_PICTURES;
        String fileName = dataUri.getLastPathSegment();
        // The extension keeps its dot, so "flower.png" gives ".png".
        String filenameExtension = fileName.substring(fileName.lastIndexOf("."));
        // For a wallpaper copy the base name becomes "wallpaper" and the asset's extension is
        // kept; "flower.png" becomes "wallpaper" plus ".png", and getUniqueFileUri then picks a
        // free name such as "wallpaper1.png".
        if (asWallpaper) {
            if (fileName == null || "".equals(fileName)) {
                fileName = "wallpaper";
                filenameExtension = ".jpg";
            } else {
                filenameExtension = fileName.substring(fileName.lastIndexOf("."));
                fileName = "wallpaper";
            }
        } else if (fileName == null || "".equals(fileName)) {
            fileName = "image";
            filenameExtension = ".jpg";
        }
        File galleryImagePath;
        // From Froyo onward the public Pictures directory comes from the platform; on older
        // versions the same "Pictures" path is built under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            galleryImagePath = new File(Environment.getExternalStoragePublicDirectory(pageFolderDir), File.separator + "Baby Knitting Patterns");
        } else {
            galleryImagePath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Baby Knitting Patterns");
        }
        if (!galleryImagePath.exists()) {
            // mkdirs also creates any missing parent folders.
            galleryImagePath.mkdirs();
        }
        Uri destFileUri = null;
        File destFile = null;
        String galleryImageUri = galleryImagePath.getAbsolutePath();
        if (galleryImageUri != null) {
            galleryImageUri = getUniqueFileUri(galleryImageUri, fileName, filenameExtension);
        }
        if (galleryImageUri != null) {
            destFileUri = Uri.parse(galleryImageUri);
            if (destFileUri != null) {
                // getPath drops the scheme, which leaves the absolute file path that the copy
                // writes to.
                destFile = new File(destFileUri.getPath());
            }
        }
        if (destFile != null) {
            try {
                AssetFileDescriptor assetFd = getResources().getAssets().openFd(assetName);
                copyAsset(assetFd, destFile);
                // The scan broadcast asks the media store to index the new file, which is what
                // lets getMediaStoreUri later find it by its path.
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", destFileUri));
            } catch (IOException e) {
                e.printStackTrace();
                // A partly written copy is deleted so no broken image stays in the gallery folder.
                destFile.delete();
            }
        }
        return destFileUri;
    }

    // Appends a counter to the name until no file with that name exists.
    private static String getUniqueFileUri(String galleryImageDirUri, String fileNameWithoutExtension, String fileExtension) {
        String fileName = fileNameWithoutExtension + fileExtension;
        File f = new File(galleryImageDirUri, fileName);
        // With "wallpaper" and ".jpg" where wallpaper.jpg and wallpaper1.jpg already exist, the
        // loop tries wallpaper1.jpg, then wallpaper2.jpg, and keeps the first name that is free.
        int n = 0;
        while (f.exists()) {
            fileName = fileNameWithoutExtension + (n + 1) + fileExtension;
            f = new File(galleryImageDirUri, fileName);
            n++;
        }
        return "file://" + galleryImageDirUri + File.separator + fileName;
    }

    /**
     * Finds the image's content Uri by matching the _data column against the file's absolute path.
     * If no row matches but the file exists, it inserts a new row and returns that row's Uri, and
     * otherwise it returns null.
     */
    private static Uri getMediaStoreUri(Context context, File imageFile) {
        Uri uri = null;
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The content Uri is built from the row id, so id 42 gives EXTERNAL_CONTENT_URI
            // followed by "/42".
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put("_data", filePath);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The cursor is closed on every path, whether a row was found, inserted or neither.
        if (cursor != null) cursor.close();
        return uri;
    }

    /**
     * Both the menu and the context menu reach the wallpaper feature through this method. When
     * write access to external storage is already granted, it sets the wallpaper for the current
     * page at once. Otherwise it requests the permission, showing the rationale dialog first when
     * the system asks for one, and onRequestPermissionsResult continues with request code 2.
     */
    private void ensureStoragePermission() {
        this.storagePermissionRequestCode = 2;
        // 0 is the granted value, so this branch runs only while the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts the request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery195573_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery195573_Content.this.storagePermissionRequestCode);
                        }
                    }
                });
                // No wallpaper is set yet; the outcome arrives in onRequestPermissionsResult.
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                return;
            }
        }
        setWallpaper(this.pager.getCurrentItem());
    }

    private void showRationaleDialog(String rationale, DialogInterface.OnClickListener listener) {
        // One listener serves both buttons and tells them apart by the which argument it receives.
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Wraps the share intent in a chooser titled with share_using, and returns null when sharing
     * is turned off or the intent could not be built.
     */
    private Intent createShareChooser(int position) {
        if (!this.shareEnabled) {
            return null;
        }
        Intent intent = buildShareIntent(position);
        if (intent != null) {
            return Intent.createChooser(intent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Copies the page's asset into the app's private files directory under a name made of the
     * current time in milliseconds plus the original extension, such as "12345.jpg". It then
     * exposes that copy through the file provider and attaches it as the SEND stream, and any
     * exception along the way yields null.
     */
    private Intent buildShareIntent(int position) {
        if (!this.shareEnabled) {
            return null;
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("image/*");
        String assetName = getPhotoPath(position);
        if (assetName == "") {
            return null;
        }
        String extension = assetName.substring(assetName.lastIndexOf("."));
        String filename = System.currentTimeMillis() + extension;
        File outputFile = new File(getFilesDir(), filename);
        try {
            InputStream is = getAssets().open(assetName);
            byte[] buffer = new byte[1024];
            FileOutputStream fos = new FileOutputStream(outputFile);
            while (true) {
                int len = is.read(buffer, 0, 1024);
                // read gives -1 at the end of the stream, and stopping at any value of 0 or less
                // also ends the loop on a zero-byte read.
                if (len <= 0) {
                    break;
                }
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
            // The authority is the package name plus ".provider", so it has to match a provider
            // declared under that authority.
            Uri attachmentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outputFile);
            // The read grant lets the receiving app read the provider Uri.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra("android.intent.extra.STREAM", attachmentUri);
            return shareIntent;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the asset path for a page, or the empty string for a position outside the array,
     * such as -1; callers check for that empty result before opening any asset.
     */
    private String getPhotoPath(int position) {
        String[] fileNames = getResources().getStringArray(R.array.Gallery195573_photo_files);
        return (position < 0 || position >= fileNames.length || fileNames[position] == "") ? "" : "Gallery195573/gallery_6/" + fileNames[position];
    }

    /**
     * On Gingerbread and later, or whenever the helper prefers a chooser, this hands off to
     * attachAsWallpaper; otherwise it streams the asset straight into WallpaperManager.
     */
    private void setWallpaper(int position) {
        if (this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser()) {
                attachAsWallpaper(position);
                return;
            }
            String assetName = getPhotoPath(position);
            if (assetName == "") {
                return;
            }
            try {
                // Set before the write, so the WALLPAPER_CHANGED broadcast that follows finds it
                // true and shows the success toast.
                this.wallpaperPending = true;
                InputStream is = getResources().getAssets().open(assetName);
                WallpaperManager.getInstance(this).setStream(is);
                is.close();
                getActivityTitleForAnalytics();
            } catch (IOException e) {
                this.wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves a copy named "wallpaper" into the gallery folder, finds or creates its media store Uri
     * and offers the apps that accept ATTACH_DATA for images through a chooser. If no activity can
     * take the intent, the helper's fallback is shown when one exists; otherwise the asset is
     * written directly, as setWallpaper does.
     */
    private void attachAsWallpaper(int position) {
        if (this.wallpaperEnabled) {
            String assetName = getPhotoPath(position);
            if (assetName != "") {
                // wallpaperEnabled is true on this path, so the copy is saved under the wallpaper
                // name.
                Uri targetUri = saveToGallery(position, this.wallpaperEnabled);
                Uri imageUri = getMediaStoreUri(this, new File(targetUri.getPath()));
                if (imageUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(imageUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The read and write grants let the chosen app open the content Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent wallpaperIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(wallpaperIntent);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.showFallback(this);
                            return;
                        }
                        try {
                            if (assetName == "") {
                                return;
                            }
                            try {
                                this.wallpaperPending = true;
                                InputStream is = getResources().getAssets().open(assetName);
                                WallpaperManager.getInstance(this).setStream(is);
                                is.close();
                                getActivityTitleForAnalytics();
                            } catch (IOException ex) {
                                this.wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        } catch (NullPointerException e2) {
                            // Ignored.
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Maps both unpinned detail styles to their pinned counterparts and passes every other style
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery195573_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    /**
     * A single static instance is shared by every instance of this activity, and isParentReachable
     * asks it with the "material" key.
     */
    private static ParentNavigator themeHelper = new ParentNavigator();

    PhotoViewPager pager;

    /**
     * Caption state is restored before the adapter exists, so the first pages are built with the
     * right value. The adapter is set before setCurrentItem, so the jump from the intent index
     * lands on a real page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery195573_activity_title);
        // Saved state takes priority, and a saved bundle without the key gives true.
        this.captionShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabled;
        this.captionProvider = CaptionLoader.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // This registration pairs with the unregisterReceiver call in onDestroy.
        registerReceiver(this.wallpaperReceiver, intentFilter);
        this.adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // A 16 dp gap. At density 2.0 it becomes 32 px.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener(this);
        if (this.applyIntentIndex) {
            Bundle extras = getIntent().getExtras();
            // -1 means no index was passed, and the pager then stays on its first page.
            int position = extras != null ? extras.getInt("index_position", -1) : -1;
            if (position != -1) {
                this.pager.setCurrentItem(position, false);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Removes the items for features that are turned off, then adds the share item with its icon
     * so it always shows in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (share != null) {
                // Always shown, which keeps share in the toolbar.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                // Shares whichever page is showing in the pager.
                Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            case R.id.set_as_wallpaper:
                // The wallpaper action always passes through the permission check first.
                ensureStoragePermission();
                return true;
            case R.id.captions:
                // The current page is updated with animate true. Other live pages switch
                // immediately through their weak references. Pages without a live fragment pick up
                // captionShown when getItem builds them.
                this.captionShown = !this.captionShown;
                int currentItem = this.pager.getCurrentItem();
                updatePageState(currentItem, this.captionShown, true);
                for (int i = 0; i < this.adapter.getCount(); i++) {
                    WeakReference<Fragment> fragmentRef = this.adapter.fragmentRefs.get(i);
                    PhotoViewerFragment currentPagerFragment = fragmentRef != null ? (PhotoViewerFragment) fragmentRef.get() : null;
                    // The current page is skipped because it was already updated above with
                    // animation.
                    if (i != currentItem && currentPagerFragment != null) {
                        currentPagerFragment.setCaptionVisible(this.captionShown, false);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Wallpaper items go in group 1 and share items in group 3. Every item has id 0, so
     * onContextItemSelected dispatches on the group id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = this.pager.getCurrentItem();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.wallpaperEnabled) {
                    ensureStoragePermission();
                }
                return true;
            // Group 2 is consumed without taking any action.
            case 2:
                return true;
            case 3:
                if (this.shareEnabled) {
                    Intent shareChooser = createShareChooser(position);
                    if (shareChooser != null) {
                        startActivity(shareChooser);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * instantiateItem returns the fragment the adapter already holds for the index and creates one
     * only when none exists. The bounds check makes an index such as getCount() do nothing.
     */
    private void updatePageState(int index, boolean captionShown, boolean animate) {
        if (index >= 0 && index < this.adapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) this.adapter.instantiateItem(this.pager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(captionShown, animate);
            }
        }
    }

    @Override
    public final void onPageSelected(int position) {
        this.pager.activePage = null;
        updatePageState(position, this.captionShown, false);
    }

    /**
     * Both the page being dragged and the one sliding in next follow captionShown; on the last
     * page position + 1 equals getCount and the bounds check skips it.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updatePageState(position, this.captionShown, false);
        updatePageState(position + 1, this.captionShown, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stored under the same key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", this.captionShown);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Without the key the caption default here is true, the same as in onCreate.
            this.captionShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set to 2 in ensureStoragePermission, the same code that onRequestPermissionsResult checks.
     */
    private int storagePermissionRequestCode;

    /**
     * Other request codes go to the base class. For code 2, a granted result (0) sets the
     * wallpaper for the page now showing, and a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == 0) {
            setWallpaper(this.pager.getCurrentItem());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content layout that onCreate uses.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
