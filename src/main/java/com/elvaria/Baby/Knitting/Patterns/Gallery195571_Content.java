/*
 * Shows a swipeable gallery of photos stored as app assets, one page per entry in a resource
 * string array, with the title and caption at the same array index. Each page is a
 * PhotoViewerFragment built by PhotoPagerAdapter, and every page shares one caption visibility
 * flag, which is saved across restarts and toggled from the options menu. From the options or
 * context menu the current photo can be shared: it is copied into the app's private files and sent
 * through a chooser with a provider Uri. It can also be set as wallpaper, which first ensures
 * storage permission (possibly via the permission callback) and then either writes the asset
 * straight to WallpaperManager or saves a public copy and hands its MediaStore Uri to a "set as"
 * chooser. A broadcast receiver and the wallpaperPending flag together decide whether a success
 * toast is shown once the system reports a wallpaper change.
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

public class Gallery195571_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Bundle key for captionsVisible, written in onSaveInstanceState and read back in both
     * onCreate and onRestoreInstanceState.
     */
    private static final String STATE_CAPTION_STATE = "CaptionState";

    /**
     * Static, so one navigator is shared by every instance of this activity; it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int pendingIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" extra of the launching intent.
     */
    private boolean useIntentIndex = true;
    /**
     * Computed once when the activity object is created; it hides the wallpaper menu entries and
     * makes both wallpaper methods do nothing when false.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean defaultCaptionState = true;
    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy, so it
     * only receives broadcasts while the activity exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call, and reset either by the
     * receiver or by the IOException handler, so a wallpaper changed by another app produces no
     * toast here.
     */
    private boolean wallpaperPending = false;

    /**
     * Starts at the default, then onCreate overwrites it with the saved value; every fragment
     * created by getItem receives the value current at that moment.
     */
    private boolean captionsVisible = defaultCaptionState;

    /**
     * Null until onCreate assigns it, and handed unchanged to every fragment the adapter creates.
     */
    private CaptionLoader captionLoader = null;



    /**
     * Turns the system's wallpaper-changed broadcast into a success message, but only for a change
     * this activity started.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Checking and then clearing the flag makes the toast appear once per wallpaper set
            // started here.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state, so
     * this adapter also records each live fragment by position under a weak reference, letting the
     * caption toggle reach pages that exist without keeping discarded ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keys are pager positions; entries are cleared rather than removed, so a present key can
         * still yield null from get().
         */
        Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

	        // Clearing after super has removed the fragment means later lookups for this position
	        // see null instead of a discarded fragment.
	        WeakReference<Fragment> reference = fragmentReferences.get(position);
	        if (reference != null) {
		        reference.clear();
	        }
        }

        @Override
        public final int getCount() {
            // The count is re-read from the same file array used by getItem and getPhotoAssetPath,
            // so page positions and asset indices stay aligned.
            Resources resources = getResources();
            String[] assets = resources.getStringArray(R.array.Gallery195571_photo_files);

            return assets.length;
        }

        @Override
        public final Fragment getItem(int index) {
            Fragment result = null;

            Resources resources = getResources();
            if (resources != null) {
                // The titles and captions arrays must have at least as many entries as the files
                // array, because all three are indexed with the same position and a shorter one
                // would throw ArrayIndexOutOfBoundsException.
                String[] assets = resources.getStringArray(R.array.Gallery195571_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery195571_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery195571_photo_captions);

                if ((assets != null) && (titles != null) && (captions != null)) {
                    // The path is relative to the assets root; for example, a files entry
                    // "rose.jpg" becomes "Gallery195571/gallery_4/rose.jpg", the same prefix
                    // getPhotoAssetPath uses.
                    String imageAssetUri = "Gallery195571/gallery_4/" + assets[index];
                    String title = titles[index];
                    String caption = captions[index];

                    // The fragment is built with the caption state current at this moment, so
                    // pages created after a toggle start out in the new state without any refresh.
                    result = PhotoViewerFragment.newInstance(imageAssetUri, title, caption, captionsVisible, captionLoader);
                }
            }
            return result;
        }

	    @Override
	    public final Object instantiateItem(ViewGroup container, int position) {
		    // Super returns the fragment already attached for this position if there is one, and
		    // otherwise calls getItem; refreshFragment relies on this to fetch pages.
		    Object result = super.instantiateItem(container, position);

			if (result != null) {
				// This cast relies on getItem creating only PhotoViewerFragment instances.
				PhotoViewerFragment fragment = (PhotoViewerFragment) result;
				// Any older reference for this position is cleared before being replaced, so the
				// map holds at most one reference per page.
				WeakReference<Fragment> reference = fragmentReferences.get(position);
				if (reference != null) {
					reference.clear();
				}
				fragmentReferences.put(position, new WeakReference<Fragment>(fragment));
			}

		    return result;
	    }
	}

    private Uri saveImage(int position, boolean isWallpaper) {
        File destinationFile = null;
        Uri result = null;

        String assetPath = getPhotoAssetPath(position);
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null){
                String assetName = assetUri.getLastPathSegment();
                // Every asset name here must contain a dot: substring(lastIndexOf(".")) keeps the
                // extension with its dot, so "rose.jpg" gives ".jpg", and a name without a dot
                // makes lastIndexOf return -1, which makes substring throw.
                String assetNameExtension = assetName.substring(assetName.lastIndexOf("."));

                //Construct the target file name base and name extension
                String targetFileName = "image";
                String targetFileNameExtension = ".jpg";
                if (isWallpaper) {
                    // Wallpaper copies keep the asset's extension under a fixed base name, so
                    // "rose.png" is saved as "wallpaper.png", or with a number added by
                    // makeUniqueFileUri if that name is taken.
                    targetFileName = "wallpaper";
	                if ((assetName != null) && (!"".equals(assetName))) {
		                targetFileNameExtension = assetName.substring(assetName.lastIndexOf("."));
	                }
                }
                else {
	                if ((assetName != null) && (!"".equals(assetName))) {
		                targetFileName = assetName;
		                targetFileNameExtension = assetName.substring(assetName.lastIndexOf("."));
	                }
                }

                //Construct the path to the directory we're going to save to
                File targetDirectory;
                //...for Froyo and later
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    // getExternalStoragePublicDirectory exists only from API level 8, so older
                    // devices get the same Pictures subfolder built by hand from the storage root.
                    targetDirectory =
                            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                     File.separator + "Baby Knitting Patterns");
                }
                else {
                    targetDirectory = new File(Environment.getExternalStorageDirectory() +
                                               File.separator + "Pictures" + File.separator +
                                               "Baby Knitting Patterns");
                }

                //Create the directory if neccessary
                if (!targetDirectory.exists()) {
                    // mkdirs also creates any missing parent folders.
                    targetDirectory.mkdirs();
                }

                //Get the directory path
                String targetFilePath = targetDirectory.getAbsolutePath();

                //Construct a file name for the image that doesn't already exist
                if (targetFilePath != null) {
                    targetFilePath = makeUniqueFileUri(targetFilePath, targetFileName, targetFileNameExtension);
                }

                //Parse the file Uri
                if (targetFilePath != null) {
                    // Parsing the string back into a Uri and taking its path gives the same
                    // absolute file path used to create the destination File.
                    result = Uri.parse(targetFilePath);
                    if (result != null) {
                        destinationFile = new File(result.getPath());
                    }
                }

                //Do the actual copy (if needed)
                if (destinationFile != null){
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; otherwise it throws an IOException, which the catch below
                        // handles.
                        AssetFileDescriptor assetFile = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(assetFile, destinationFile);

	                    //Offer the target file to the media scanner
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(result);
                        sendBroadcast(mediaScanIntent);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // Deletes whatever part of the file was written before the copy failed.
                        destinationFile.delete();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and returns its
     * content Uri; a row with id 42 gives the images content Uri followed by "/42". With no row,
     * an existing file gets a new row inserted and that Uri is returned; a missing file gives
     * null.
     */
    private static Uri getMediaStoreUri(Context context, File imageFile) {

        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        Uri imageUri;

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            imageUri = Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);

                imageUri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                imageUri = null;
            }
        }
        // The cursor is closed on every path, including when no row matched.
        if (cursor != null) cursor.close();

        return imageUri;
    }

    /**
     * Appends an increasing number to the base name until no file of that name exists: if
     * "wallpaper.jpg" and "wallpaper1.jpg" exist, the result ends with "wallpaper2.jpg". No file
     * is created here, so the name is only known to be free at the moment of the check.
     */
    private static String makeUniqueFileUri(String filePath, String fileName, String fileNameExtension) {
        String result;
        String fullName = fileName + fileNameExtension;
        File fileObj = new File(filePath, fullName);
        int suffix = 0;
        while (fileObj.exists()){
            ++suffix;
            fullName = fileName + suffix + fileNameExtension;
            fileObj = new File(filePath, fullName);
        }
        result = "file://" + filePath + File.separator + fullName;
        return result;
    }

    /**
     * Set to 2 before each request, matching case 2 in onRequestPermissionsResult; the direct
     * request below uses the literal 2 for the same reason.
     */
    private int permissionRequestCode;

    /**
     * Acts as the gate for every wallpaper action: with storage permission already granted it goes
     * straight to setWallpaperFromAsset for the current page; otherwise it asks for permission,
     * and the wallpaper is set later in onRequestPermissionsResult if the user grants it.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                                              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the system reports that a rationale should be
            // shown, typically after an earlier refusal; the request itself is made only if the
            // user presses OK in the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //Display a message relating to the request to use storage permission
                showMessageDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      public final void onClick(DialogInterface dialog, int which) {
                                          // The same listener serves both dialog buttons, so this
                                          // check makes Cancel simply close the dialog.
                                          if (which == DialogInterface.BUTTON_POSITIVE) {
                                              //The user has chosen to OK the permission request, so ask
                                              ActivityCompat.requestPermissions(Gallery195571_Content.this,
                                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                permissionRequestCode);
                                          }
                                      }
                                  });
            }
            else {
                //The user hasn't denied the permission request before so no need for a rationale,
                // just ask
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  2);
            }
        }
        else {
            // Uses whichever page is showing when permission is confirmed.
            setWallpaperFromAsset(pager.getCurrentItem());
        }
    }

    /**
     * Builds a two-button dialog whose OK and Cancel buttons both report to the given listener,
     * which tells them apart by the button id.
     */
    private void showMessageDialog(String messageText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder messageBuilder = new AlertDialog.Builder(this);

        messageBuilder.setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);

        AlertDialog messageDialog = messageBuilder.create();
        messageDialog.show();
    }

    /**
     * Applies a caption state to one page, doing nothing for an index outside the adapter's range
     * such as -1 or one past the last page. Because instantiateItem returns the existing fragment
     * or creates one, the page is always brought up to date, even if it was not yet built.
     */
    private void refreshFragment(int index, boolean visible, boolean animate) {
        PhotoViewerFragment fragment;
        if ((index >= 0) && (index < pagerAdapter.getCount())) {
	        fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Streams the asset into the file through an 8 KB buffer; both streams are closed in the
     * finally block, and any IOException is printed and rethrown so saveImage can delete the
     * partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor source, File destination) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(source.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Copies the asset into the app's private files directory under a millisecond timestamp plus
     * the asset's extension, for example a long number followed by ".png", then wraps the copy in
     * a provider content Uri. Any exception during the copy or the Uri lookup makes it return
     * null, as do sharing being disabled and an empty asset path.
     */
    private Intent createShareIntent(int index) {
        Intent result = null;

        if (shareEnabled) {
	        String assetPath;
	        Uri streamUri;
	        String assetName;
	        File outputFile;
	        InputStream inputStream;
	        assetPath = getPhotoAssetPath(index);
	        if (assetPath != "") {
		        String fileType = assetPath.substring(assetPath.lastIndexOf("."));
		        assetName = System.currentTimeMillis() + fileType;
		        outputFile = new File(getFilesDir(), assetName);

		        try {
			        inputStream = getAssets().open(assetPath);
			        byte[] buffer = new byte[1024];
			        FileOutputStream fos = new FileOutputStream(outputFile);
			        while (true) {
				        int read = inputStream.read(buffer, 0, 1024);
				        // A read of -1 marks the end of the asset stream, and stopping at 0 as
				        // well ends the loop.
				        if (read <= 0)
					        break;
				        else {
					        fos.write(buffer, 0, read);
				        }
			        }

			        fos.close();
			        inputStream.close();

			        // The provider authority is the package name followed by ".provider".
			        streamUri = FileProviderWrapper.getUriForFile(
					        getApplicationContext(),
					        getPackageName() + ".provider", outputFile);
		        }
		        catch (Exception e) {
			        return null;
		        }

		        result = new Intent(Intent.ACTION_SEND);
		        result.setType("image/*");
		        // Lets the receiving app read the content Uri without holding its own storage
		        // permission.
		        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        result.putExtra(Intent.EXTRA_STREAM, streamUri);
	        }
        }

        return result;
    }

    /**
     * Wraps the share intent in a titled chooser; it returns null when sharing is disabled or the
     * intent could not be built, and both callers skip startActivity in that case.
     */
    private Intent createShareChooser(int index) {
        Intent result = null;

        if (shareEnabled) {
            Intent shareIntent = createShareIntent(index);
            if (shareIntent != null) {
                result = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return result;
    }

    /**
     * Maps a page index to its asset path; an index outside the array, for example 5 in a
     * five-entry array, returns "", which every caller treats as "no photo".
     */
    private String getPhotoAssetPath(int index) {
        String result = "";

        Resources resources = getResources();
        final String[] assets = resources.getStringArray(R.array.Gallery195571_photo_files);

        if ((index >= 0) && (index < assets.length)) {
            if (assets[index] != "") {
                result = "Gallery195571/gallery_4/" + assets[index];

            }
        }

        return result;
    }

    /**
     * Saves a public copy of the photo, looks up its MediaStore content Uri and offers it through
     * an ATTACH_DATA chooser so the user picks which app sets it. If no activity can handle the
     * chooser, it uses WallpaperHelper's fallback when one exists, and otherwise writes the asset
     * directly to WallpaperManager.
     */
    private void setImageAsWallpaper(int index) {

        if (wallpaperEnabled) {
            Intent wallpaperIntent;
            Uri wallpaperUri;

            //Work out the path of the photo asset we want to set as the wallpaper
            String assetPath = getPhotoAssetPath(index);
            if (assetPath != ""){

                //Save the wallpaper image to a file
                wallpaperUri = saveImage(index, wallpaperEnabled);

                //Get a proper content Uri
                Uri mediaStoreUri = getMediaStoreUri(this, new File(wallpaperUri.getPath()));
                if (mediaStoreUri != null) {

                    //Start an intent to set up the wallpaper
                    wallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
                    wallpaperIntent.setDataAndType(mediaStoreUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	                Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen app run in its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    }
                    catch (ActivityNotFoundException e) {
                        //If no activity can handle the chooser...
                        if (WallpaperHelper.hasFallback()) {
                            //...let the helper handle it
                            WallpaperHelper.showFallback(this);
                        }
                        else {
                            //...set the wallpaper using the old mechanism
                            try {
	                            if (assetPath != "") {
		                            try {
			                            // The flag is raised before setStream so the
			                            // wallpaper-changed broadcast that follows finds it set
			                            // and shows the success toast.
			                            wallpaperPending = true;
			                            InputStream is = getResources().getAssets().open(assetPath);
			                            WallpaperManager wm = WallpaperManager.getInstance(this);
			                            wm.setStream(is);
			                            is.close();
			                            getActivityTitleForAnalytics();
		                            }
		                            catch (IOException e2) {
			                            wallpaperPending = false;
			                            Toast.makeText(Gallery195571_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		                            }
	                            }
                            }
                            catch (NullPointerException e3) {
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Called only from ensureStoragePermission and onRequestPermissionsResult, so storage
     * permission has already been checked or granted when it runs.
     */
    private void setWallpaperFromAsset(int index) {
        if (wallpaperEnabled) {
	        // Older devices set the wallpaper directly unless the helper forces the chooser;
	        // all others go through setImageAsWallpaper.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.prefersChooser()) {
		        String assetPath;
		        assetPath = getPhotoAssetPath(index);
		        if (assetPath != "") {
			        try {
				        // Raised before setStream for the same reason as in setImageAsWallpaper:
				        // the receiver toasts only while it is set.
				        wallpaperPending = true;
				        InputStream is = getResources().getAssets().open(assetPath);
				        WallpaperManager wm = WallpaperManager.getInstance(this);
				        wm.setStream(is);
				        is.close();
				        getActivityTitleForAnalytics();
			        }
			        catch (IOException e) {
				        wallpaperPending = false;
				        Toast.makeText(Gallery195571_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			        }
		        }
	        }
	        else {
		        setImageAsWallpaper(index);
	        }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offsetPercentage, int positionOffsetPixels) {
        // During a swipe both the page being left and the one coming in (position + 1) get the
        // current caption state without animation; refreshFragment ignores position + 1 past the
        // last page.
        refreshFragment(position, captionsVisible, false);
        refreshFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's activePage, then applies the caption state to the page at
        // position.
        pager.activePage = null;
        refreshFragment(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery195571_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();

        // Maps each unpinned detail style to its pinned equivalent, so this screen always uses a
        // pinned variant; any other style id passes through unchanged.
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }

        return result;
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isParentReachable(this, "material");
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // getCurrentItem returns the selected page index.
        final int photoIndex = pager.getCurrentItem();
        if (photoIndex != -1) {
            // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share,
            // while group 2 is consumed without doing anything.
            switch (menuItem.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;

                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareChooser(photoIndex);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(menuItem);
            }

        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery195571_activity_title);

        // Set up captions
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean(
                STATE_CAPTION_STATE, defaultCaptionState) : defaultCaptionState;

        captionLoader = CaptionLoader.getInstance(this);

        // Register for wallpaper changed events
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts a 16dp margin to pixels for this screen; on a device with density 2.0 this
        // gives 32 pixels.
        int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMarginPx);
        pager.setAdapter(pagerAdapter);
        // The activity listens to page changes so that onPageScrolled and onPageSelected keep
        // captions in step with captionsVisible.
        pager.setOnPageChangeListener(this);

        // See if we got an index in the intent
        if (useIntentIndex) {
            final Bundle intentBundle = getIntent().getExtras();

            int index = -1;
            if (intentBundle != null) {
                // -1 means the intent carried no position, and the pager then stays on its first
                // page.
                index = intentBundle.getInt("index_position", -1);
            }

            if (index != -1) {
                // false jumps straight to the page instead of animating the scroll.
                pager.setCurrentItem(index, false);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
    }

    @Override// android.app.Activity
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Both items below are added with order 0, so they appear in the order they are added.
        menu = menu.setHeaderTitle(getString(R.string.photo_context_menu_title));

        int order = 0;
        if (wallpaperEnabled) {
            menu.add(1, 0, order, getString(R.string.photo_context_menu_wallpaper));
        }

        if (shareEnabled) {
            menu.add(3, 0, order, getString(R.string.photo_context_menu_share));
        }
    }

    @Override// android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The captions toggle is offered only when captions start out visible by default.
            if (!defaultCaptionState) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code rather than inflated, and is always shown as an
            // action with the share icon.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override// android.app.Activity
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.captions:
                int photoIndex;

                // The current page animates its change, while other live pages found through the
                // adapter's weak references switch without animation; pages not yet built get the
                // new value from getItem.
                captionsVisible = !captionsVisible;
                photoIndex = pager.getCurrentItem();
                refreshFragment(photoIndex, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
	                Fragment cachedFragment = null;
	                WeakReference<Fragment> reference = pagerAdapter.fragmentReferences.get(i);
	                if (reference != null) {
		                cachedFragment = reference.get();
	                }
	                final PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
	                if ((i != photoIndex) && fragment != null) {
		                fragment.setCaptionVisible(captionsVisible, false);
	                }
                }
                return true;

	        case R.id.share:
                // createShareChooser itself checks shareEnabled, so this item does nothing when
                // sharing is disabled.
                Intent intent = createShareChooser(pager.getCurrentItem());
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            case R.id.set_as_wallpaper:
                // This item exists only when wallpaper is enabled, since onCreateOptionsMenu
                // removes it otherwise.
                ensureStoragePermission();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty results array means the request was cancelled, which counts as not
                // granted here.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperFromAsset(pager.getCurrentItem());
                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Defaults to true if the key is absent; this runs after onCreate, so the saved value
            // is applied once more.
            captionsVisible = savedInstanceState.getBoolean(STATE_CAPTION_STATE, true);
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
            // Stored under the key read by onCreate and onRestoreInstanceState.
            savedInstanceState.putBoolean(STATE_CAPTION_STATE, captionsVisible);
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
        // The layout must contain the pager and contentAdLayout views that onCreate looks up and
        // casts.
        setContentView(R.layout.photo_main);
    }
}
