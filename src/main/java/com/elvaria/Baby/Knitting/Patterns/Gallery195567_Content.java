/*
 * Shows a swipeable gallery of bundled asset images. Each page is a PhotoViewerFragment built from
 * three parallel string arrays (file names, titles and captions) read at the same index. The
 * activity keeps a captions-shown flag and pushes it into live fragments on scroll, on page
 * selection and on the captions menu toggle; the flag is also kept across instance-state saves.
 * The menus offer sharing, which copies the asset into private files and sends it through a file
 * provider. They also offer setting a wallpaper: after a storage permission check, the asset is
 * either streamed to WallpaperManager or copied to public Pictures and offered through an
 * ATTACH_DATA chooser. A receiver registered in onCreate and unregistered in onDestroy shows a
 * toast when a wallpaper change follows one started here.
 */
package com.elvaria.Baby.Knitting.Patterns;

import android.Manifest;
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
 * The activity registers itself as the pager's page-change listener in onCreate, so the three
 * OnPageChangeListener methods below run on every drag and selection.
 */
public class Gallery195567_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one navigator is shared by every instance of this activity; it is read only by
     * isParentReachable.
     */
    private static ParentNavigator parentNavigator = new ParentNavigator();

    /**
     * Created in onCreate. Menu handlers and refreshCaptions use it, so they must not run before
     * onCreate has finished.
     */
    PhotoPagerAdapter adapter;
    int selectedIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of page 0.
     */
    private boolean readIndexExtra = true;
    /**
     * Evaluated once per instance. It gates the wallpaper menu items and both wallpaper code
     * paths.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    /**
     * Besides giving the starting caption state, a false value also removes the captions toggle
     * from the options menu.
     */
    private boolean captionsDefault = true;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before this activity changes the wallpaper, so the receiver only reports
     * changes this activity caused, not wallpaper changes made elsewhere.
     */
    private boolean wallpaperPending = false;
    /**
     * This initial value is overwritten in onCreate, either from saved state or from
     * captionsDefault.
     */
    private boolean captionsShown = captionsDefault;
    /**
     * Assigned before the rationale dialog can use it, and must equal the case value handled in
     * onRequestPermissionsResult.
     */
    private int storagePermissionCode;
    /**
     * Obtained in onCreate before the adapter exists, because getItem passes it to every new
     * fragment.
     */
    private CaptionLoader captionLoader = null;

    PhotoViewPager pager;

    final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        /**
         * Runs on each WALLPAPER_CHANGED broadcast. The pending flag is cleared after the toast,
         * so one change started here gives at most one toast.
         */
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Keeps weak references to live page fragments by position. This lets the captions toggle
     * reach off-screen pages that are still alive without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The page count comes from the files array alone. The titles and captions arrays must be
         * at least as long, or getItem fails on the missing index.
         */
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery195567_photo_files).length;
        }

        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery195567_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery195567_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery195567_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // The asset prefix must stay the same as the one in getAssetPath, so that the
                    // share and wallpaper actions open the same file the page shows.
                    return PhotoViewerFragment.newInstance("Gallery195567/gallery_0/" + files[position], titles[position], captions[position], captionsShown, captionLoader);
                }
            }
            return null;
        }

        /**
         * super.instantiateItem returns the already-attached fragment for a position when one
         * exists and only calls getItem otherwise. refreshCaptions relies on this to reach the
         * visible page. The cast holds because getItem only creates PhotoViewerFragment.
         */
        public final Object instantiateItem(ViewGroup container, int position) {
            Object fragmentObject = super.instantiateItem(container, position);
            if (fragmentObject != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) fragmentObject;
                WeakReference<Fragment> weakReference = this.fragments.get(position);
                // Any older reference for this slot is cleared before it is replaced, so a stale
                // fragment is never reached through the map.
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return fragmentObject;
        }

        /**
         * The map entry is left in place but cleared, so the loop in onOptionsItemSelected gets
         * null for destroyed pages and skips them.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakReference = this.fragments.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }
    }

    private Uri saveToPictures(int pattern, boolean forWallpaper) {
        Uri uri = null;
        String assetPath = getAssetPath(pattern);
        if (assetPath != "") {
            uri = Uri.parse(assetPath);
            if (uri != null) {
                // For an asset path such as "Gallery195567/gallery_0/rose.png", the last segment
                // is "rose.png" and the extension taken from it is ".png".
                String fileName = uri.getLastPathSegment();
                String fileExt = fileName.substring(fileName.lastIndexOf("."));
                if (forWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    } else {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExt = ".jpg";
                }

                // target path
                File picdir;
                // API 8 added the public pictures directory lookup. Older builds compose the same
                // Pictures subfolder path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picdir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Baby Knitting Patterns");
                } else {
                    picdir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Baby Knitting Patterns");
                }

                // The folder tree is created so that uniqueFileUrl checks the right place and
                // FileOutputStream has a parent directory to write into.
                if(!picdir.exists()){
                    picdir.mkdirs();                        // create picture dir
                }

                // query path for a unique name
                String picPath = picdir.getAbsolutePath();
                if(picPath != null) picPath = uniqueFileUrl(picPath, fileName, fileExt);

                // convert to Uri
                Uri savedAs = null;
                File file = null;
                if (picPath != null) {
                    savedAs = Uri.parse(picPath);
                    if (savedAs != null)
                        file = new File(savedAs.getPath());
                }

                // save asset to external storage
                if (file != null) {
                    try {
                        // Open an InputStream to the asset.
                        copyAsset(getResources().getAssets().openFd(assetPath), file);
                        // The scan broadcast asks the media scanner to index the new file, so
                        // gallery apps and the MediaStore query in findMediaUri can find it.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", savedAs));
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                    }
                }
                // The target Uri is returned whether or not the copy succeeded, because
                // IOException is caught here. A partial copy is deleted, so it is never offered.
                return savedAs;
            }
        }
        return null;
    }

    /**
     * Resolves a file on external storage to a MediaStore images content Uri. It matches the _data
     * column exactly against the absolute path and returns EXTERNAL_CONTENT_URI plus the row id.
     * If no row matches but the file exists, it inserts a row holding only the path and returns
     * that Uri. If the file is missing, it returns null and the caller does nothing.
     */
    private static Uri findMediaUri(Context context, File path){
        String absolutePath = path.getAbsolutePath();
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(
                externalUri,
                new String[]{MediaStore.Images.Media._ID},
                "_data=? ",
                new String[]{ absolutePath },
                null);

        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(columnIndex);
            // The cursor is closed on both branches before returning, so no query cursor is left
            // open.
            cursor.close();
            return Uri.withAppendedPath(externalUri, String.valueOf(id));
        } else {
            if (cursor != null) cursor.close();
            // if the absolutePath is not found by query, insert...
            if(path.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, absolutePath);
                return context.getContentResolver().insert(externalUri, values);
            } else {
                return null;
            }
        }
    }

    private static String uniqueFileUrl(String picPath, String fileName, String fileExt){
        int idx = 0;
        String uniqueName = fileName + fileExt;
        File file = new File(picPath, uniqueName);
        while (file.exists()) {
            idx++;
            uniqueName = fileName + idx + fileExt;
            file = new File(picPath, uniqueName);
        }
        return "file://" + picPath + File.separator + uniqueName;
    }

    /**
     * Streams the asset into outFile in 8 KB chunks. Errors are rethrown so saveToPictures can
     * delete the target. Closing the buffered output also flushes its remaining bytes, so a
     * failure at close counts as a failed copy too.
     */
    private static void copyAsset(AssetFileDescriptor sAssetFile, File outFile) throws IOException {
        InputStream mInput = null;
        OutputStream mOutput = null;
        try {
            byte[] buff = new byte[8192];
            mInput = new BufferedInputStream(sAssetFile.createInputStream());
            mOutput = new BufferedOutputStream(new FileOutputStream(outFile));
            int length = 0;
            while((length=mInput.read(buff))!=-1){
                mOutput.write(buff,0,length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (mInput != null)
                    mInput.close();
                if (mOutput != null)
                    mOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Has three outcomes. If the permission is already granted, the wallpaper is set on the
     * current page at once. If the user denied it before, a rationale dialog appears, and only its
     * OK button triggers the request. Otherwise the request is made directly. Both requests use
     * code 2, which onRequestPermissionsResult turns into setWallpaper for the page current at
     * that time.
     */
    private void requestWallpaperWithPermission() {
        storagePermissionCode = 2;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel uses the same listener, and this check ignores it, so cancelling
                        // just ends the flow.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery195567_Content.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionCode);
                        }
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return;
            }
        }
        //User had already granted the permission, we can set the wallpaper now.
        setWallpaper(this.pager.getCurrentItem());
    }

    /**
     * Out-of-range positions, such as position + 1 while on the last page, are ignored.
     * instantiateItem is used here to fetch the attached fragment for the position, so the change
     * applies to the page being shown.
     */
    private void refreshCaptions(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < this.adapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.adapter.instantiateItem(this.pager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(visible, animate);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery195567_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Switches the two unpinned detail styles to their pinned counterparts; for example,
     * UnpinnedNoImage becomes PinnedNoImage. Any other style id is returned unchanged.
     */
    protected int getDetailOverridesResId() {
        int detailOverridesId = super.getDetailOverridesResId();
        if (detailOverridesId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (detailOverridesId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The fixed "material" argument is passed along with this activity to the shared navigator.
     */
    protected boolean isParentReachable() {
        return parentNavigator.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Builds an ACTION_SEND intent for the page's image. The asset is copied into the app's
     * private files directory under the current millisecond clock plus the original extension; a
     * clock of 123456 with "rose.jpg" gives "123456.jpg". The copy is exposed through a provider
     * Uri whose authority is the package name plus ".provider". Any exception during the copy or
     * the Uri lookup makes the method return null.
     */
    private Intent createShareIntent(int pattern) {
        if (!this.shareEnabled) {
            return null;
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("image/*");
        String assetPath = getAssetPath(pattern);
        if (assetPath != "") {
            Uri shareUri;
            String fileName = assetPath.substring(assetPath.lastIndexOf("."));
            fileName = System.currentTimeMillis() + fileName;
            File file = new File(getFilesDir(), fileName);
            try {
                InputStream asset = getAssets().open(assetPath);
                byte[] buffer = new byte[1024];
                FileOutputStream fos = new FileOutputStream(file);
                while (true) {
                    // The loop ends at the first read that returns no bytes (end of stream gives
                    // -1), and the intent is completed only at that point.
                    int length = asset.read(buffer, 0, 1024);
                    if (length > 0) {
                        fos.write(buffer, 0, length);
                    } else {
                        fos.close();
                        asset.close();
                        shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                        // The read grant lets the receiving app read the shared file.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra("android.intent.extra.STREAM", shareUri);
                        return shareIntent;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a system chooser titled with share_using. It returns null when
     * sharing is off or the intent could not be built, and both callers check for null before
     * starting it.
     */
    private Intent createShareChooser(int pattern) {
        if (this.shareEnabled) {
            Intent shareIntent = createShareIntent(pattern);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Returns "" for an index outside the files array or an empty entry. Otherwise it returns the
     * asset path with the same prefix getItem uses. Callers test against "" to skip the action.
     */
    private String getAssetPath(int pattern) {
        String[] photoUrls = getResources().getStringArray(R.array.Gallery195567_photo_files);
        if (pattern < 0 || pattern >= photoUrls.length || photoUrls[pattern] == "") {
            return "";
        }
        return "Gallery195567/gallery_0/" + photoUrls[pattern];
    }

    /**
     * On builds before API 9, when WallpaperHelper does not prefer a chooser, the asset is
     * streamed straight into WallpaperManager. On every other build it goes through
     * attachAsWallpaper. The pending flag is raised before setStream so the resulting
     * WALLPAPER_CHANGED broadcast gives a success toast, and it is lowered again if the stream
     * fails.
     */
    private void setWallpaper(int pattern) {
        if (this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.prefersChooser()) {
                String assetPath = getAssetPath(pattern);
                if (assetPath != "") {
                    try {
                        this.wallpaperPending = true;
                        // Open an InputStream to the asset.
                        InputStream asset = getResources().getAssets().open(assetPath);
                        WallpaperManager.getInstance(this).setStream(asset);
                        asset.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                attachAsWallpaper(pattern);
            }
        }
    }

    private void attachAsWallpaper(int pattern) {
        if (this.wallpaperEnabled) {
            String assetPath = getAssetPath(pattern);
            if (assetPath != "") {
                Uri uri = saveToPictures(pattern, this.wallpaperEnabled);
                File file = new File(uri.getPath());
                uri = findMediaUri(this, file);
                if (uri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The read and write URI grants let the chosen app open the MediaStore
                    // entry.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser and the app picked from it start in their own
                    // task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                        return;
                    } catch (ActivityNotFoundException e) {
                        // If no activity can take the chooser, the helper's fallback is preferred.
                        // Without one, the asset is streamed directly to WallpaperManager, with
                        // the same pending-flag handling as setWallpaper.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.showFallback(this);
                            return;
                        }
                        try {
                            if (assetPath != "") {
                                try {
                                    this.wallpaperPending = true;
                                    // Open an InputStream to the asset.
                                    InputStream asset = getResources().getAssets().open(assetPath);
                                    WallpaperManager.getInstance(this).setStream(asset);
                                    asset.close();
                                    getActivityTitleForAnalytics();
                                    return;
                                } catch (IOException ex) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            return;
                        } catch (NullPointerException npe) {
                            return;
                        }
                    }
                }
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, the page at position and the one to its right are both partly on screen.
        // Both get the current caption state without animation, so neither shows a different state
        // while sliding.
        refreshCaptions(position, this.captionsShown, false);
        refreshCaptions(position + 1, this.captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.pager.activePage = null;
        refreshCaptions(position, this.captionsShown, false);
    }

    /**
     * The group ids match those added in onCreateContextMenu: 1 means wallpaper and 3 means share.
     * Group 2 is consumed with no action, and any other group goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = this.pager.getCurrentItem();
        if (currentItem == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.wallpaperEnabled) {
                    requestWallpaperWithPermission();
                }
                break;
            case 2:
                break;
            case 3:
                if (this.shareEnabled) {
                    Intent shareIntent = createShareChooser(currentItem);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The order matters here. captionsShown and captionLoader are set before the adapter is
     * attached, because the fragments built by getItem read both. The receiver registered here is
     * paired with the unregister call in onDestroy.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery195567_activity_title);
        if (savedInstanceState != null) {
            // When the key is missing from the saved state, captions default to shown.
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            this.captionsShown = this.captionsDefault;
        }
        captionLoader = CaptionLoader.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(this.wallpaperReceiver, filter);

        this.adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // The margin is 16dp. At density 2.0 that is 32 pixels.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener(this);
        if (this.readIndexExtra) {
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                // The jump is not animated, so the gallery opens directly on the requested page.
                this.pager.setCurrentItem(index, false);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * The group ids 1 and 3 are what onContextItemSelected switches on. All item ids are 0, so
     * only the group tells the actions apart.
     */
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

    /**
     * Removes the captions and wallpaper items when those features are off. The share item is
     * added with id R.id.share, which is the id onOptionsItemSelected matches, and it is shown in
     * the toolbar.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Set visibility of menu items.
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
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

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The same content ad placement as in onCreate is loaded again once the delayed load is
        // triggered.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        // This matches the registerReceiver call in onCreate; the platform throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        unregisterReceiver(this.wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // The current page is toggled with animation, and other live pages are updated
                // instantly through the weak references. Pages whose references were cleared are
                // skipped, and pages created later pick up the flag in getItem.
                this.captionsShown = !this.captionsShown;
                int currentItem = this.pager.getCurrentItem();
                refreshCaptions(currentItem, this.captionsShown, true);
                for (int i = 0; i < this.adapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> weakReference = this.adapter.fragments.get(i);
                    if (weakReference != null) {
                        fragment = weakReference.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionVisible(this.captionsShown, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                requestWallpaperWithPermission();
                return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case 2:{
                // An empty result array, as when the request is interrupted, is treated the same
                // as a denial, and nothing happens.
                if(grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setWallpaper(this.pager.getCurrentItem());
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * The flag is restored before calling the superclass, so the fragments it restores can already
     * be refreshed with the right state.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key "CaptionState" is read back in onCreate and onRestoreInstanceState, both of
            // which default to true when it is missing.
            outState.putBoolean("CaptionState", this.captionsShown);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Supplies photo_main, which must contain the pager and contentAdLayout views that onCreate
     * and onDelayedAdLoad look up by id.
     */
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

}
