/*
 * Shows one gallery's photos in a swipeable pager, with options to toggle captions, share the
 * current photo or set it as wallpaper. The adapter, getPhotoAssetPath and the page count all
 * index the same photo_files string array, so each pager position names one asset. Wallpaper
 * requests pass through ensureStoragePermission, which carries on either at once or in
 * onRequestPermissionsResult. The asset is then copied to Pictures and offered through a chooser,
 * or written straight to WallpaperManager. Caption visibility is kept in captionsVisible, saved
 * across recreation and pushed to live pages through the adapter's weak-reference map.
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
import android.provider.BaseColumns;
import android.provider.MediaStore.Images;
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
 * Acts as its own page-change listener so the current caption state can be applied again to pages
 * as they scroll into view.
 */
public class Gallery195568_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Request code for the storage permission asked for before setting wallpaper;
     * onRequestPermissionsResult matches on it to resume the wallpaper flow.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_WALLPAPER = 2;
    /**
     * Static, so it is shared by every instance of this screen; here only isParentReachable uses
     * it.
     */
    private static AndromoActivity.ParentNavigator navHelper = new AndromoActivity.ParentNavigator();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedPosition = -1;
    private boolean useIntentIndex = true;    // If true, the photo index will be extracted from the intent
    /**
     * Evaluated once per instance, when the activity object is constructed. When false, the
     * wallpaper menu entries are left out or removed, and both wallpaper methods do nothing.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();

    /**
     * Fixed at true here; the share entries are built only while this is set, and captionsEnabled
     * plays the same role for the captions item.
     */
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    // Broadcast receiver for wallpaper notification
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream call and cleared on failure or by
     * WallpaperReceiver, so the success toast shows only for wallpapers this activity wrote
     * itself.
     */
    private boolean wallpaperPending = false;
    
    // Caption visibility setting
    private boolean captionsVisible = captionsEnabled;

    /**
     * Obtained in onCreate and handed to every fragment the adapter creates.
     */
    private CaptionLoader captionLoader = null;
    
    private Uri saveToPictures(int position, boolean saveForWallpaper)
    {    
        Uri returnUri = null;
        String srcUrl = getPhotoAssetPath(position);
        if(srcUrl != "")
        {
            File destFile = null;
            Uri srcUri = Uri.parse(srcUrl);
            if(srcUri != null)
            {
                String destFilename = srcUri.getLastPathSegment();
                // Takes the extension including its dot, e.g. "rose.png" gives ".png"; this needs
                // the file name to contain a dot.
                String destExt = (String)destFilename.subSequence(destFilename.lastIndexOf("."), destFilename.length());
                if(saveForWallpaper)
                {
                    // Use the name "wallpaper" if we're saving for a wallpaper.
                    if(destFilename != null && !"".equals(destFilename))
                    {
                        // Match something like XYZ.EXT to XYZ15 instead of XYZ.EXT15
                        destExt = (String)destFilename.subSequence(destFilename.lastIndexOf("."), destFilename.length());
                        // Only the base name changes and the asset's extension is kept, so
                        // "rose.png" is saved as "wallpaper.png", or "wallpaper1.png" if that file
                        // already exists.
                        destFilename = "wallpaper";
                    }
                    else
                    {
                        destFilename = "wallpaper";
                        destExt = ".jpg";
                    }
                }
                else
                {
                    // For file saving, just use the filename from the resource
                    if(destFilename != null && !"".equals(destFilename))
                    {
                        destExt = (String)destFilename.subSequence(destFilename.lastIndexOf("."), destFilename.length());
                    }
                    else
                    {
                        destFilename = "image";
                        destExt = ".jpg";
                    }
                    
                }
                
                File picturesDir;
                // getExternalStoragePublicDirectory exists from FROYO (API 8); older versions
                // build the same Pictures path by hand.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Baby Knitting Patterns");
                }
                else
                {
                    // Cheat and use the DIRECTORY_PICTURES constant from API 8.
                    picturesDir = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "Baby Knitting Patterns");
                }
                
                if(!picturesDir.exists()) 
                {
                    // Creates any missing parent folders as well, so the copy below has a
                    // directory to write into.
                    picturesDir.mkdirs();
                }
    
                String outUrl = picturesDir.getAbsolutePath();
                if (outUrl != null)
                {
                    outUrl = buildUniqueFileUrl(outUrl, destFilename, destExt);
                }
                
                if (outUrl != null)
                {
                    returnUri = Uri.parse(outUrl);
                    if (returnUri != null)
                    {                
                        destFile = new File(returnUri.getPath());
                    }
                }

                if (destFile != null)
                {
                    try
                    {
                        // openFd works only for assets stored uncompressed in the APK; a
                        // compressed asset makes it throw, which lands in the catch below.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(srcUrl);
                        Gallery195568_Content.copyAsset(afd, destFile);
                        // Asks the media scanner to index the new file so gallery and wallpaper
                        // apps can find it.
                        Intent scanIntent =
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, returnUri);
                        sendBroadcast(scanIntent);
                        
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        // Removes the partly written copy so a broken image is not left in
                        // Pictures.
                        destFile.delete();
                    }
                }                
            }
        }
        return returnUri;
    }

    private static Uri findOrInsertMediaUri(Context context, File file)
    {
        // Look for the file in MediaStore
        String filePath = file.getAbsolutePath();
        ContentResolver cr = context.getContentResolver();        
        Cursor c = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { BaseColumns._ID },
                Images.Media.DATA + "=? ",
                new String[] { filePath },
                null);        

        // moveToFirst is false for an empty result, so an unknown path falls through to the insert
        // branch; the cursor is closed on both paths.
        if (c != null && c.moveToFirst())
        {
            // File is in MediaStore: just return the URI
            int imageId = c.getInt(c.getColumnIndex(BaseColumns._ID));
            c.close();
            // E.g. a row id of 42 yields EXTERNAL_CONTENT_URI with "/42" appended.
            return Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        }
        if (c != null) c.close();

        // File isn't in MediaStore: if it exists, insert it here.
        if (file.exists())
        {
            ContentValues values = new ContentValues();
            values.put(Images.Media.DATA, filePath);
            return context.getContentResolver().insert(
                    Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        // File doesn't exist; we failed.
        return null;
    }

    private static String buildUniqueFileUrl(String path, String filetitle, String filetype)
    {
        String outUrl;
        File fileCheck;
        int appendNumber = 0;
        

        String fileName = filetitle + filetype;
        fileCheck = new File(path, fileName);

        while(fileCheck.exists())
        {
            appendNumber++;
            fileName = filetitle + String.valueOf(appendNumber) + filetype;
            fileCheck = new File(path, fileName);
        }
        
        outUrl = "file://" + path + File.separator + fileName;

        return outUrl;
    }
 
    /**
     * Entry point for both wallpaper menus. If WRITE_EXTERNAL_STORAGE is already granted, it sets
     * the wallpaper for the current page at once. Otherwise it requests the permission, first
     * showing a rationale dialog when the system says one is due, and the work resumes in
     * onRequestPermissionsResult.
     */
    private final void ensureStoragePermission()
    {
        // Ask for permission to store in PICTURES.
        String permissionRequired = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Stored in a field because the dialog listener below reads it later, after this method
        // has returned.
        permissionRequestCode = MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_WALLPAPER;

        // Check for permission
        if (ContextCompat.checkSelfPermission(this,
                permissionRequired) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissionRequired))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // The same listener is attached to both dialog buttons, so only OK
                            // leads to the request; Cancel just closes the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE)
                            {
                                ActivityCompat.requestPermissions(Gallery195568_Content.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                            }
                        }
                    });
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_WALLPAPER);
            }
        } else
        {
            // Already allowed to store
            setWallpaperCompat(pager.getCurrentItem());
        }
    }
    
    /**
     * Set by ensureStoragePermission and read by the rationale dialog's listener.
     */
    private int permissionRequestCode;
    
    /**
     * Pushes a caption state to the fragment at position. instantiateItem returns the fragment the
     * adapter already holds for that position, or creates one, and updates the weak-reference map
     * either way. Positions out of range, such as position + 1 on the last page, are ignored.
     * captionStateChanged is passed through to the fragment unchanged.
     */
    private void refreshFragment(int position, boolean captionState, boolean captionStateChanged)
    {
        if (position >= 0 && position < pagerAdapter.getCount())
        {
            PhotoViewerFragment fragment =
                (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
            if (fragment != null)
            {
                fragment.setCaptionVisible(captionState, captionStateChanged);
            }
        }
    }


    /**
     * Streams the asset into targetFile in 8192-byte chunks, replacing any earlier content of the
     * file. Errors are printed and rethrown so the caller can delete the partial copy. Both
     * streams are closed in finally, input before output.
     */
    private static void copyAsset(AssetFileDescriptor sourceFile, File targetFile) throws IOException
    {
        InputStream input = null;
        OutputStream output = null;
        
        try
        {
        byte[] buffer = new byte[8192];
        input = new BufferedInputStream(sourceFile.createInputStream());
        output = new BufferedOutputStream(new FileOutputStream(targetFile));
 
        int byteCount;        
        // read returns -1 only at end of stream; each write uses the exact count read, so a short
        // last chunk is not padded.
        while ((byteCount = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, byteCount);
        }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        
        finally
        {
            try {
                if (input != null)
                {
                input.close();
                }
                if (output != null)
                {
                // Closing the buffered output flushes its last bytes to the file; an error here is
                // rethrown like a copy error.
                output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its "which" argument.
     */
    private void showPermissionRationale(String rationaleText, DialogInterface.OnClickListener listener)
    {
        // Show a simple alert dialog with the rationale
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(rationaleText)
           .setPositiveButton(android.R.string.ok, listener)
           .setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.create().show();
    }

    /**
     * Builds an ACTION_SEND intent for the photo at position by copying the asset into internal
     * storage under a time-based name. For example, "a.jpg" copied at millis value 1234 becomes
     * "1234.jpg". The copy is exposed through FileProviderWrapper, using the package name plus
     * ".provider" as the authority. Returns null when sharing is off, the position has no asset,
     * or any step throws.
     */
    private Intent createShareIntent(int position)
    {
        if(shareEnabled) 
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            
            String assetPath = getPhotoAssetPath(position);

            if(assetPath != "") 
            {
                String inputExtension = "";
                String destFilename = assetPath.subSequence(assetPath.lastIndexOf("."), assetPath.length()).toString();
                inputExtension = destFilename;
                destFilename = System.currentTimeMillis() + inputExtension;
                
                File sharedFile = new File(getFilesDir(), destFilename);
                try
                {
                    InputStream  in = getAssets().open(assetPath);
                    
                    // The copy loop stops at the first read that returns 0 or -1.
                    final int BUFFER_SIZE = 1024;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    
                    FileOutputStream out = new FileOutputStream(sharedFile);
                    for (;;) {
                        int count = in.read(buffer, 0, BUFFER_SIZE);
                        if (count <= 0)
                            break;
                        out.write(buffer, 0, count);
                    }
                    
                    out.close();
                    in.close();
                    
                    // Share the copy through the app's file provider
                    Uri sharedUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", sharedFile);
                    // Lets the receiving app read the content URI without holding storage
                    // permission of its own.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra("android.intent.extra.STREAM", sharedUri);
                } catch(Exception e)
                {
                    return null;
                }
                return shareIntent;
            }
        }
        
        return null;
    }
    
    /**
     * Wraps the share intent in a system chooser with a title from resources; returns null
     * whenever createShareIntent does.
     */
    private Intent createShareChooser(int position)
    {
        if(shareEnabled)
        {
            Intent shareIntent = createShareIntent(position);            
            if(shareIntent != null)
            {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }            
        
        return null;
    }

    /**
     * Maps a pager position to a path inside the gallery's asset folder, using the same
     * photo_files array as the adapter. Positions outside the array give an empty string, which
     * each caller checks for before using the path.
     */
    private String getPhotoAssetPath(int position)
    {
        String path = "";
        String[] photoAssets = getResources().getStringArray(R.array.Gallery195568_photo_files);
        if(position >= 0 && position < photoAssets.length && photoAssets[position] != "")            
        {
            path = "Gallery195568/gallery_1" + "/" + photoAssets[position];        
        }
        return path;
    }

    // Set wallpaper
    private void setWallpaperCompat(int position) 
    {
        // On GINGERBREAD and later, or when WallpaperHelper prefers a chooser, the photo is saved
        // and offered through attachAsWallpaper; otherwise the asset bytes go straight to
        // WallpaperManager.
        if(wallpaperEnabled)
        {
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ||
                WallpaperHelper.prefersChooser())
    
            {
                // Set as wallpaper is available, use it.
                attachAsWallpaper(position);
            }
            else
            {
                // Use setStream for 2.2 devices that don't advertise support for WallpaperChooser
                String assetPath = getPhotoAssetPath(position);
                if(assetPath != "")
                {
                    try 
                    {
                        // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that
                        // follows finds it and shows the success toast.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(assetPath);
                        WallpaperManager.getInstance(this).setStream(is);
                        is.close();
                        getActivityTitleForAnalytics();
                    }
                    catch (IOException e) 
                    {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
    
                }
            }
        }
    }

    /**
     * Saves the photo to Pictures under a "wallpaper" name, resolves it to a MediaStore content
     * URI and opens an ACTION_ATTACH_DATA chooser so the user picks the app that applies it. If no
     * activity can handle the chooser, it shows WallpaperHelper's fallback when one exists;
     * otherwise it writes the asset with WallpaperManager.setStream.
     */
    private void attachAsWallpaper(int position)
    {
        if(wallpaperEnabled)
        {
            String assetPath = getPhotoAssetPath(position);
            if(assetPath != "")
            {
                // wallpaperEnabled is true inside this branch, so the copy is named as a
                // wallpaper.
                Uri uri = saveToPictures(position, wallpaperEnabled);
                File thisFile = new File(uri.getPath());
                uri = findOrInsertMediaUri(Gallery195568_Content.this, thisFile);
                if (uri != null)
                {         
                    Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    attachIntent.setDataAndType(uri, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    // Grants let the chosen app open the MediaStore URI that this activity hands
                    // it.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);  
        
                    Intent launchIntent = Intent.createChooser(attachIntent, this.getString(R.string.set_as_chooser_title));
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                
                    
                    getActivityTitleForAnalytics();
                    
                    try 
                    {
                        startActivity(launchIntent);
                    } 
                    catch (ActivityNotFoundException ex1) 
                    {
                        // Use the new wallpaper chooser, if it's available
                        if(WallpaperHelper.hasFallback())
                        {
                            WallpaperHelper.showFallback(this);
                        }
                        else
                        {
                            try 
                            {
                                if(assetPath != "")
                                {
                                    wallpaperPending = true;
                                    InputStream is = getResources().getAssets().open(assetPath);
                                    WallpaperManager.getInstance(this).setStream(is);
                                    is.close();
                                    getActivityTitleForAnalytics();
                                }
                            } 
                            catch (IOException e) 
                            {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                            catch (NullPointerException npe)
                            {
                                // Can bail silently here.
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

    /**
     * During a swipe, both the page being left and the page coming in are visible, so both get the
     * current caption state without the change flag; position + 1 past the last page is dropped by
     * refreshFragment.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        refreshFragment(position, captionsVisible, false);
        refreshFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {        
        PhotoViewPager viewPager = pager;
        viewPager.activePage = null;

        refreshFragment(position, captionsVisible, false);
    }

    /**
     * Gets the title that will be used for the activity on the analytics screenviews
     *
     * @return The custom title that we will use for this activity in analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery195568_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";

    }

    // Map the unpinned detail overrides to their pinned equivalents
    @Override
    protected int getDetailOverridesResId()
    {
        // Only the two unpinned styles are remapped, e.g. UnpinnedNoImage becomes PinnedNoImage;
        // any other style id passes through unchanged.
        int overridesId = super.getDetailOverridesResId();
        if (overridesId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        if (overridesId == R.style.DetailOverrides_UnpinnedNoImage)
            return R.style.DetailOverrides_PinnedNoImage;
        return overridesId;
    }
    

    /**
     *  Indicates whether this activity should control the colour of the navigation,
     *  status and ActionMode bars to match the ActionBarColour
     * @return False
     */
    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    };

    /**
     * Returns the list of parent Activity names in the defined hierarchy
     * of this activity
     * @return  String array containing the fully qualified names of the
     *   parent classes in the hierarchy of the activity
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentNavigator, passing this activity and "material".
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    /**
     * Dispatches on the group id given in onCreateContextMenu: group 3 shares the current photo
     * and group 1 starts the wallpaper flow. Group 2 is consumed without action, and any other
     * group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        int position = pager.getCurrentItem();
        if(position != -1)
        {
            switch(item.getGroupId())
            {
                case 3: 
                    if(shareEnabled)
                    {
                        Intent shareIntent = createShareChooser(position);            
                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case 1:
                    if (wallpaperEnabled)
                    {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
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
        setToolbarTitle(R.string.Gallery195568_activity_title);

        // Configure from saved instance state
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        
        // Created before the adapter because getItem passes it to every new fragment.
        captionLoader = CaptionLoader.getInstance(this);

        // Register wallpaper receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Stays registered for the activity's whole lifetime and is unregistered in onDestroy; it
        // reacts only while wallpaperPending is set.
        registerReceiver(wallpaperReceiver, filter);
        
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager)findViewById(R.id.pager);

        // Add a 16dp margin between pages.
        final int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                16, getResources().getDisplayMetrics());
        // 16dp converted to pixels, e.g. 32 px on a screen with density 2.0.
        pager.setPageMargin(pageMarginPx);

        // Assign adapter, then work out which page is selected.
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);        
        
        if(useIntentIndex)
        {
            int position = -1;

            Bundle launchingIntent = getIntent().getExtras();
            if (launchingIntent != null) {            
                // The launching screen passes the tapped photo's index as "index_position";
                // without it the pager stays on its first page.
                position = launchingIntent.getInt("index_position", -1);
            }
            if(position != -1) {
                // false skips the scroll animation, so the chosen photo appears directly.
                pager.setCurrentItem(position, false);
            }
        }

        LinearLayout adHost = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Fills the content ad slot; onDelayedAdLoad repeats this for the same layout.
		AdLoader.loadAd(this, adHost, AdConfig.Placement.CONTENT);
    }

    /**
     * Items are added only for enabled features, so a disabled feature has no entry to pick; the
     * group ids are the ones onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled)
        {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled)
        {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Initialise the contents of the Photo Viewer menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items for disabled features are removed from the inflated menu, while share is added in
        // code so it can be shown on the action bar with its icon.
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if(menu != null)
        {
            if(!captionsEnabled) 
            {
                menu.removeItem(R.id.captions);
            }
            if(!wallpaperEnabled) 
            {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if(shareEnabled)
        {
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adHost = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adHost, AdConfig.Placement.CONTENT);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            
            case R.id.set_as_wallpaper:
                // This path does not check wallpaperEnabled itself; the item is removed in
                // onCreateOptionsMenu when wallpaper is off.
                ensureStoragePermission();
                return true;

            case R.id.share:
                Intent shareIntent = createShareChooser(pager.getCurrentItem());            
                if(shareIntent != null)
                {
                    startActivity(shareIntent);
                }
                return true;

            case R.id.captions:            
                int currentPhoto = pager.getCurrentItem();
                // Toggle captions state
                captionsVisible = !captionsVisible;

                // Only the page being viewed gets captionStateChanged set to true.
                refreshFragment(currentPhoto, captionsVisible, true);
                
                PhotoViewerFragment currentFragment = null;
                
                // Loop through each of the known fragments and turn captions on/off for them 
                // (don't trigger the colour effect on slide change)
                int maxPages = pagerAdapter.getCount();
                for(int thisPage=0; thisPage < maxPages; thisPage++) 
                {
                    // Entries may be missing, or cleared by destroyItem, so both a null reference
                    // and a collected fragment are skipped; pages created later pick up
                    // captionsVisible in getItem.
                    WeakReference<Fragment> reference = pagerAdapter.pageFragments.get(thisPage);
                    currentFragment = reference != null ? (PhotoViewerFragment)reference.get() : null;
                    if(thisPage != currentPhoto && currentFragment != null)
                    {
                        currentFragment.setCaptionVisible(captionsVisible, false);
                    }
                }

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
        switch (requestCode) 
        {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_WALLPAPER:
            {
                // An empty grantResults means the request was interrupted; nothing happens then,
                // and the user can choose the wallpaper item again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setWallpaperCompat(pager.getCurrentItem());
                }
            }
            return;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * When there is saved state, this runs after onCreate has already read the same key; the value
     * is set before the base class restores the view state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        if(savedState != null){
            captionsVisible = savedState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() 
    {
        super.onResume();        
    }

    // Store current captions state
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The key must match the "CaptionState" key read in onCreate and onRestoreInstanceState.
        super.onSaveInstanceState(savedState);
        if(savedState != null){
            savedState.putBoolean("CaptionState", captionsVisible);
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
    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }
    
    /**
     * Receives every system wallpaper change. The toast appears only while wallpaperPending is
     * set, and the flag is then cleared, so a later change made by another app shows nothing.
     */
    final class WallpaperReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if(wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
    
    /**
     * Creates one PhotoViewerFragment per entry in photo_files and keeps a map from position to a
     * weak reference to each fragment it hands out. The activity can reach live pages through the
     * map without the map keeping those fragments in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        // A map to manage the fragments used for each item
        Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<Integer, WeakReference<Fragment>>();
        
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

       /* Added to manage fragments manually */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object obj) {
            super.destroyItem(container, position, obj);
            // Clears the weak reference but keeps the map entry, so readers must handle a
            // reference whose get returns null.
            WeakReference<Fragment> reference = pageFragments.get(position);
            
            if (reference != null) {
                reference.clear();
            }
        }

        @Override
        public final int getCount() {
            // Read from resources on each call, so the count matches the arrays that getItem
            // indexes.
            String[] photoFiles = Gallery195568_Content.this.getResources().getStringArray(R.array.Gallery195568_photo_files);
            return photoFiles.length;
        }

        @Override
        public final Fragment getItem(int index) {
            
            final Resources resources = Gallery195568_Content.this.getResources();
            
            if(resources != null)
            {
                final String [] photoFiles = resources.getStringArray(R.array.Gallery195568_photo_files);
                final String [] photoTitles = resources.getStringArray(R.array.Gallery195568_photo_titles);
                final String [] photoCaptions = resources.getStringArray(R.array.Gallery195568_photo_captions);
                        
                // The three arrays are indexed with the same position, so they must be equally
                // long or getItem throws for a short one.
                if(photoFiles != null && photoTitles != null && photoCaptions != null)
                {
                    // Built with the current captionsVisible, so a newly created page starts in
                    // the live caption state.
                    return PhotoViewerFragment.newInstance("Gallery195568" + "/gallery_1" + 
                                "/" + photoFiles[index], photoTitles[index], 
                                photoCaptions[index], captionsVisible,
                                captionLoader);
                }
            }
            return null;
        }

        /* Added to manage fragments manually */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it already holds for this position, or a new one
            // from getItem.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
                // Store the reference in a map
                WeakReference<Fragment> reference = pageFragments.get(position);
                if (reference != null) {
                    reference.clear();  // clear previous reference since we don't know if it will still be valid
                }
                // Replacing the entry keeps the map pointing at the fragment now in use for this
                // position.
                pageFragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }
    }
}
