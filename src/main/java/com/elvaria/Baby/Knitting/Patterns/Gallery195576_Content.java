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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery195576_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /** PROPERTIES */

    private static AndromoActivity.ParentNavigator navHelper = new AndromoActivity.ParentNavigator();

    // Receives wallpaper change callbacks
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();

    // The ViewPager that will host the photo viewer pages
    PhotoViewPager viewPager;

    private int permissionRequestCode;

    /**
     * The child adapter class for the ViewPager
     */

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps page position to a weak reference, so destroyed pages can be collected. Entries are
         * cleared, not removed, so a key stays for every position ever shown.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            Resources res = getResources();
            if (res != null) {
                // The three arrays are indexed in parallel by page position, and getCount uses
                // photo_files, so titles and captions need at least as many entries.
                String[] photo_files = res.getStringArray(R.array.Gallery195576_photo_files);
                String[] photo_titles = res.getStringArray(R.array.Gallery195576_photo_titles);
                String[] photo_captions = res.getStringArray(R.array.Gallery195576_photo_captions);

                if (photo_files != null && photo_titles != null && photo_captions != null) {
                    String assetPrefix = "Gallery195576/gallery_9/";
                    String assetPath = assetPrefix + photo_files[position];
                    // Pages created later pick up the current captionsShown here; already live
                    // pages are updated through fragmentRefs.
                    fragment = PhotoViewerFragment.newInstance(assetPath, photo_titles[position], photo_captions[position],
                            captionsShown, captionProvider);
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.Gallery195576_photo_files).length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            if (fragment != null) {
				PhotoViewerFragment viewerFragment = (PhotoViewerFragment)fragment;
				// super.instantiateItem may return an existing fragment for this position; the old
				// reference is cleared and replaced so the map holds the current one.
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) ref.clear();
				fragmentRefs.put(position, new WeakReference<Fragment>(viewerFragment));
			}
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // After this clear, the caption loop in onOptionsItemSelected gets null for this
            // position and skips it.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
            	ref.clear();
            }
        }
    }

    /**
     * This class implements a BroadcastReceiver, which is invoked when the system wallpaper changes
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only wallpaper changes started by this activity's setStream calls raise the toast;
            // others are ignored.
            if (wallpaperPending) {
                Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG);
                toast.show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * A PagerAdapter that manages a ViewPager using Fragments.
     */

    PhotoPagerAdapter adapterPager;
    int pendingIndex = -1;

    private boolean wallpaperPending = false;
    private CaptionLoader captionProvider = null;

    // Feature switches for this gallery
    private boolean useIntentIndex = true;
    /**
     * Read once when the activity is created; the wallpaper menu items and actions all depend on
     * this value.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    private boolean captionsShown = captionsDefault;

    /** NON UI HELPER METHODS */

    /**
     * Gets the title of the activity for Analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery195576_activity_title);
    }

    /**
     * Gets the type of the activity for Analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Gets the resource ID of the set of detail activity formatting overrides
     */
    @Override
    protected int getDetailOverridesResId() {
        // Unpinned override styles are swapped for their pinned variants; any other style id is
        // returned unchanged.
        int overridesResId = super.getDetailOverridesResId();

        // Use the pinned variant when a background image is used
        if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;

            // Use the pinned variant when no background image is used
        } else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return overridesResId;
    }

    /**
     * Specifies whether the activity should handle custom background window color values (if present)
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the class names of the parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Indicates whether the activity is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Indicates whether the activity's parent is reachable
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    /**
     * Indicates whether the toolbar is enabled for this activity
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the content view for the activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle the context menu action for the current photo
        int index = viewPager.getCurrentItem();
        if (index != -1) {
            // Group ids match the menu.add calls in onCreateContextMenu: 1 is wallpaper, 3 is
            // share. Every item id there is 0, so only the group tells them apart. Group 2 is
            // consumed and does nothing.
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) setWallpaperWithPermission();
                } break;
                case 2: {
                } break;
                case 3: {
                    if (shareEnabled) {
						Intent shareIntent = createShareChooser(index);
						if (shareIntent != null) startActivity(shareIntent);
                    }
                } break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Gallery195576_activity_title);

        // If possible, restore the saved instance state
        captionsShown = (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault);

        // Get the caption provider
        captionProvider = CaptionLoader.getInstance(this);

        // register for notifications for system wallpaper changes
        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the activity's whole life and unregistered in onDestroy; registering
        // twice without unregistering would leak the receiver.
        registerReceiver(wallpaperReceiver, wallpaperChangedFilter);

        // Create the pager adapter
        adapterPager = new PhotoPagerAdapter(getSupportFragmentManager());

        // Find the View Pager in the layout
        viewPager = (PhotoViewPager)findViewById(R.id.pager);

        // Set a 16dp margin between the pages
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        // The 16dp margin above is 32 px at density 2.0. The adapter is set before setCurrentItem,
        // because ViewPager ignores that call while it has no adapter.
        viewPager.setAdapter(adapterPager);
        viewPager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            // Get the index passed via Intent
            int intentIndexPosition = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                intentIndexPosition = extras.getInt("index_position", -1);
            }

            // If the Intent index position has been set, set the current item immediately
            if (intentIndexPosition != -1) {
                // -1 means the extra was absent; false jumps to the page without a scroll
                // animation.
                viewPager.setCurrentItem(intentIndexPosition, false);
            }
        }

        // Load the content ad into its layout
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Creates an options menu for the viewer options
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // The first argument is the group id that onContextItemSelected switches on.
        if (wallpaperEnabled) menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (shareEnabled) menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsDefault) menu.removeItem(R.id.captions);
            if (!wallpaperEnabled) menu.removeItem(R.id.set_as_wallpaper);
        }

        if (shareEnabled) {
        	// The share item is added here, not inflated, so the R.id.share case in
        	// onOptionsItemSelected can only fire when shareEnabled is true.
        	MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        	
            if (shareItem != null) {
                // Set MenuItem.setShowAsAction(SHOW_AS_ACTION_ALWAYS);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the content ad into its layout
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unhook from the system wallpaper changed receiver
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            // The current page is toggled with animation and the other live pages without. Pages
            // not alive get the state when getItem creates them.
            case R.id.captions:
                captionsShown = !captionsShown;
                int index = viewPager.getCurrentItem();
                // Always toggle captions on the current page
                setFragmentCaptions(index, captionsShown, true);
                // Set the caption state on the other pages that are still alive
                for (int i = 0; i < adapterPager.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = adapterPager.fragmentRefs.get(i);
                    if (ref != null) fragment = ref.get();
                    PhotoViewerFragment pageFragment = (PhotoViewerFragment)fragment;
                    if (i != index && pageFragment != null) pageFragment.setCaptionVisible(captionsShown, false);
                }
                return true;
            case R.id.share:
                // Create a share intent and start the activity
				Intent shareIntent = createShareChooser(viewPager.getCurrentItem());
				if (shareIntent != null) startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 2 must match the code used in setWallpaperWithPermission.
		if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Write access to external storage was granted - resume the action
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the page shown when the result arrives, which may differ from the page
                // shown when permission was requested.
                int index = viewPager.getCurrentItem();
                applyWallpaper(index);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // If possible, restore the saved instance state
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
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
        
        // Save the instance state
        if (savedInstanceState != null) {
            // This key must match the reads in onCreate and onRestoreInstanceState.
            savedInstanceState.putBoolean("CaptionState", captionsShown);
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

    /** PRIVATE HELPERS */

    /**
     * Copies the photo at the given index into the public Pictures folder and returns its file Uri
     */
    private Uri exportPhotoToPictures(int index, boolean isWallpaper) {
        Uri createdImageUri = null;

        String filename;
        String extension;
        String baseName = "image";
        String wallpaperBaseName = "wallpaper";
        String sourceAssetFilename = getPhotoAssetPath(index);

        if (sourceAssetFilename != "") {

            Uri photoUri = Uri.parse(sourceAssetFilename);

            if (photoUri != null) {

                // In wallpaper mode, "photo.png" becomes "wallpaper" plus ".png". Otherwise the
                // last segment is kept as the base name.
                filename = photoUri.getLastPathSegment();
                extension = filename.substring(filename.lastIndexOf("."));

                if (isWallpaper) {
                    if (filename == null || "".equals(filename)) {
                        filename = wallpaperBaseName;
                        extension = ".jpg";
                    } else {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = wallpaperBaseName;
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = baseName;
                        extension = ".jpg";
                    }
                }

                // Determine the Pictures directory based on the OS version
                File pictures;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator +  "Baby Knitting Patterns");
                } else {
                    pictures = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +  "Baby Knitting Patterns");
                }

                if(!pictures.exists()) {
                    pictures.mkdirs();
                }

                File wallpaperFile = null;
                String path = pictures.getAbsolutePath();
                if (path != null) {
                    String fullFilePath = buildUniqueFileUri(path, filename, extension);
                    if (fullFilePath != null) {
                        // createdImageUri is set before the copy, so it is returned even when the
                        // copy below throws; it is null only when no path could be built.
                        createdImageUri = Uri.parse(fullFilePath);
                        if (createdImageUri != null) {
                            wallpaperFile = new File(createdImageUri.getPath());
                        }
                    }
                }

                if (wallpaperFile != null) {
                    try {
                        AssetManager am = getResources().getAssets();
                        AssetFileDescriptor afd = am.openFd(sourceAssetFilename);
                        copyAssetToFile(afd, wallpaperFile);

                        // Request the media scanner to add the image to the media database
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, createdImageUri);
                        // The scan broadcast registers the copy with the media database, which
                        // getMediaStoreUri then queries by path.
                        sendBroadcast(mediaScanIntent);

                    } catch (IOException e) {
                        e.printStackTrace();
                        wallpaperFile.delete();
                    }
                }
            }
        }

        return createdImageUri;
    }

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path. If there is none
     * and the file exists, it inserts one; if the file is missing it returns null.
     */
    private static Uri getMediaStoreUri(Context context, File imageFile) {
        String path = imageFile.getAbsolutePath();
        String[] projection = new String[] { MediaStore.Images.Media._ID };
        String selection = MediaStore.Images.Media.DATA + "=? ";
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, new String[]{ path }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else if (imageFile.exists()) {
            if (cursor != null) cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            if (cursor != null) cursor.close();
            return null;
        }
    }

    private static String buildUniqueFileUri(String storage, String preferredNameWithoutExtension, String extension) {
        String uniqueName = preferredNameWithoutExtension + extension;
        int counter = 0;
        File file = new File(storage, uniqueName);
        while (file.exists()) {
            counter++;
            uniqueName = preferredNameWithoutExtension + counter + extension;
            file = new File(storage, uniqueName);
        }
        return "file://" + storage + File.separator + uniqueName;
    }

    /**
     * Requests the storage permission if needed, then sets the current photo as wallpaper
     */
    private void setWallpaperWithPermission() {
        // The rationale path uses this field and the direct path uses the literal 2; both must
        // equal the code checked in onRequestPermissionsResult.
        permissionRequestCode = 2;
        // Ensure that the required permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After a rationale, the permission is requested only if the positive button is
            // pressed; any other button ends the action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Request the permission
                            ActivityCompat.requestPermissions(Gallery195576_Content.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        } else {
            // Permission is already available, set the wallpaper
            int index = viewPager.getCurrentItem();
            applyWallpaper(index);
        }
    }

    private void setFragmentCaptions(int index, boolean isShown, boolean withAnimation) {
        // The bounds check lets callers pass position + 1 past the last page, which is then
        // ignored.
        if (index >= 0 && index < adapterPager.getCount()) {
            // instantiateItem returns the live fragment for this position, or creates one, so the
            // current page is always reached.
            PhotoViewerFragment pageFragment = (PhotoViewerFragment) adapterPager.instantiateItem(viewPager, index);
            if (pageFragment != null) pageFragment.setCaptionVisible(isShown, withAnimation);
        }
    }

    private static void copyAssetToFile(AssetFileDescriptor afd, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Copies in 8192-byte chunks until read returns -1. Errors are logged and rethrown, so
            // callers still see the IOException.
            byte[] buf = new byte[8192];
            int len;
            in  = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // Rethrown so exportPhotoToPictures skips the media scan for a failed copy.
            throw ex;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Shows a rationale for the file access permission request
     * @param message The message to be shown
     * @param listener For receiving callbacks when the action is confirmed
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener) {
        // Display a simple dialog box giving the permission rationale
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        alertBuilder.create().show();
    }

    private Intent createShareIntent(int index) {
        Intent intent = null;

        if (shareEnabled) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");

			String sourceAssetFilename = getPhotoAssetPath(index);
        	if (sourceAssetFilename != "") {
				String extension = sourceAssetFilename.substring(sourceAssetFilename.lastIndexOf("."));
				// The copy is named from the current time in milliseconds plus the source
				// extension, inside the app's private files directory.
				String filename = System.currentTimeMillis()+extension;
				File outputFile = new File(getFilesDir(), filename);
		
				// Copy the asset file to the app's files directory
				try {
					InputStream is = getAssets().open(sourceAssetFilename);
					byte[] buffer = new byte[1024];
					FileOutputStream os = new FileOutputStream(outputFile);
					while (true) {
 						int read = is.read(buffer,0,1024);
						if (read > 0) {
							os.write(buffer,0,read);
						} else {
							break;
						}
					}
					os.close();
					is.close();
		
					// The file is exposed through a content Uri with authority package name plus
					// ".provider", and read access is granted to the receiving app.
					Uri fileUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
							getPackageName() + ".provider", outputFile);
                	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		
				} catch (Exception e) {
					// Any failure while copying or building the Uri makes the whole intent null.
					intent = null;
				}
			} else {
				intent = null;
			}
        }

        return intent;
    }

    /**
     * Returns null when sharing is off or the share intent could not be built.
     */
    private Intent createShareChooser(int index) {
        Intent chooserIntent = null;
        if (shareEnabled) {
			Intent shareIntent = createShareIntent(index);
			if (shareIntent != null) {
				chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return chooserIntent;
    }

    private String getPhotoAssetPath(int index) {
        String assetPath = "";
        String assetPrefix = "Gallery195576/gallery_9/";
        String[] photo_files = getResources().getStringArray(R.array.Gallery195576_photo_files);
        // Out-of-range indexes give "", which callers check before using the path.
        if (index >= 0 && index < photo_files.length && photo_files[index] != "") {
            assetPath = assetPrefix + photo_files[index];
        }
        return assetPath;
    }

    private void applyWallpaper(int index) {
        if (wallpaperEnabled) {
            // API 9 and later, or a device preferring the chooser, go through the "set as"
            // chooser; otherwise the asset is streamed straight to WallpaperManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser()) {
                // This is the explicit wallpaper setting approach
                attachPhotoAsWallpaper(index);
            } else {
                // This is the implicit wallpaper setting approach
                // When the user presses the "Set Wallpaper" item, instantly set the wallpaper image
                String sourceAssetPath = getPhotoAssetPath(index);
                if (sourceAssetPath != "") {
                    try {
                        // Set before setStream so the receiver shows the success toast for this
                        // change, and reset if opening the asset fails.
                        wallpaperPending = true;
                        InputStream assetStream = getResources().getAssets().open(sourceAssetPath);
                        WallpaperManager.getInstance(Gallery195576_Content.this).setStream(assetStream);
                        assetStream.close();

                        getActivityTitleForAnalytics();

                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast toast = Toast.makeText(Gallery195576_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
    }

	private void attachPhotoAsWallpaper(int index) {
		// This is the explicit wallpaper setting approach
		// When the user presses the "Set Wallpaper" item, export the image to local storage and prompt the user for its use
		if (wallpaperEnabled){
			String sourceAssetPath = getPhotoAssetPath(index);
			if (sourceAssetPath != "") {
				Uri sourceUri = exportPhotoToPictures(index, wallpaperEnabled);
				// exportPhotoToPictures is passed wallpaperEnabled, which is always true inside
				// this block, so the copy is always named "wallpaper" plus the source extension.
				Uri fileUri = getMediaStoreUri(this, new File(sourceUri.getPath()));

				if (fileUri != null) {
					// Does nothing if there is no media store Uri (i.e., file doesn't exist)
					Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					wallpaperIntent.setDataAndType(fileUri, "image/*");
					wallpaperIntent.putExtra("mimeType", "image/*");
					wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					wallpaperIntent = Intent.createChooser(wallpaperIntent,
							getString(R.string.set_as_chooser_title));
					// NEW_TASK is added to the chooser itself, not to the wrapped ATTACH_DATA
					// intent.
					wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();

					try {
						startActivity(wallpaperIntent);
						return;
					} catch (ActivityNotFoundException e) {
						// If no activity can take the chooser, the helper fallback is tried first,
						// then a direct setStream of the asset.
						if (WallpaperHelper.hasFallback()) {
							WallpaperHelper.showFallback(this);
							return;
						}
						// No activity can handle the chooser, so set the wallpaper directly
						try {
							if (sourceAssetPath != "") {
								try {
									wallpaperPending = true;
									InputStream assetStream = getResources().getAssets().open(sourceAssetPath);
									WallpaperManager.getInstance(this).setStream(assetStream);
									assetStream.close();
									getActivityTitleForAnalytics();
									return;
								} catch (IOException ioException) {
									wallpaperPending = false;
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

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Ensure that the caption state is set appropriately in the currently selected fragments
        setFragmentCaptions(position, captionsShown, false);
        // While scrolling, the page at position and the one after it are both visible, so both get
        // the caption state.
        setFragmentCaptions(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Reset the pager's page reference on selection
        viewPager.activePage = null;
        // Selected page - make sure captions are set appropriately
        setFragmentCaptions(position, captionsShown, false);
    }
}
