/*
 * Shows a swipeable gallery of photos that are stored as app assets, with one PhotoViewerFragment
 * per page. From the options menu or the context menu, the user can share the current photo, set
 * it as wallpaper, or toggle captions. A string array of asset file names sets the page count, the
 * asset path that getPhotoAssetPath builds, and the fragment each page gets. Sharing copies the
 * asset into internal storage and exposes it through a content provider URI. Setting a wallpaper
 * either streams the asset straight to WallpaperManager, or copies it to the public pictures
 * folder, registers it in the Media Store and opens a set-as chooser. The captionsShown flag is
 * shared by the menu toggle, the page-change callbacks, saved state and newly built fragments.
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

public class Gallery195569_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * Assigned in onCreate; almost every handler below dereferences pager or pagerAdapter, so they
	 * assume onCreate has run.
	 */
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	int lastPosition = -1;
	/**
	 * When true, onCreate jumps to the page given by the "index_position" intent extra.
	 */
	private boolean scrollToIndexOnStart = true;
	/**
	 * Evaluated once when the activity is constructed; it gates the wallpaper menu items and both
	 * wallpaper paths.
	 */
	private boolean wallpaperAllowed = !DeviceCapabilities.isWallpaperDisabled();
	private boolean shareAllowed = true;
	private boolean captionsAllowed = true;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it is live for the whole activity
	 * lifetime.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before a direct setStream call and cleared on failure or by the receiver, so the
	 * success toast appears at most once per direct attempt.
	 */
	private boolean wallpaperPending = false;
	private boolean captionsShown = captionsAllowed;
	private static ParentNavigator navigationHelper = new ParentNavigator();
	/**
	 * Assigned in onCreate before the adapter exists, because getItem passes it to every new
	 * fragment.
	 */
	private CaptionLoader captionLoader = null;

	private Uri copyPhotoToPictures(int index, boolean wallpaper)
	{
		// An empty string means the index is out of range or its array entry is blank.
		String assetPath = getPhotoAssetPath(index);
		Uri sourceUri = null;

		if (assetPath != "")
		{
			sourceUri = Uri.parse(assetPath);
		}

		if (sourceUri == null) return null;

		String fileName = sourceUri.getLastPathSegment();
		// The extension keeps its dot, so "shawl.png" gives ".png".
		String fileExt = fileName.substring(fileName.lastIndexOf("."));

		if (wallpaper)
		{
			if (fileName != null && !"".equals(fileName))
			{
				fileExt = fileName.substring(fileName.lastIndexOf("."));
			}
			else
			{
				fileExt = ".jpg";
			}
			fileName = "wallpaper";
		}
		else
		{
			if (fileName == null || "".equals(fileName))
			{
				fileName = "image";
				fileExt = ".jpg";
			}
		}

		File destFolder = null;

		// The public-directory API exists from FROYO on; older versions assemble the same path by
		// hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			destFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Baby Knitting Patterns");
		}
		else
		{
			destFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Baby Knitting Patterns");
		}

		if (!destFolder.exists())
		{
			// mkdirs also creates any missing parent folders.
			destFolder.mkdirs();
		}

		String destPathStr = destFolder.getAbsolutePath();
		String destFileName = null;

		if (destPathStr != null)
		{
			destFileName = uniqueFileName(destPathStr, fileName, fileExt);
		}

		Uri destUri = null;
		File destFile = null;

		if (destFileName != null)
		{
			destUri = Uri.parse(destFileName);
			if (destUri != null)
			{
				destFile = new File(destUri.getPath());
			}
		}

		if (destFile != null)
		{
			try
			{
				copyAssetToFile(getResources().getAssets().openFd(assetPath), destFile);
				// The scan broadcast lets gallery apps and the Media Store see the new file.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				destFile.delete();
			}
		}

		return destUri;
	}

	/*
	 * Find a URI for a Media Store entry at the provided path, and insert a new row if there is none.
	 */
	private static Uri findOrInsertMediaUri(Context context, File file)
	{
		String filePath = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);

		if (cursor != null && cursor.moveToFirst())
		{
			// The first row matching the absolute path wins; an id of 42 yields the external
			// images URI with "/42" appended.
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			return Uri.withAppendedPath(externalUri, String.valueOf(id));
		}
		if (cursor != null) cursor.close();

		// File is not in the Media Store yet, add new entry if the file exists
		if (file.exists())
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			// The returned URI points at the newly inserted row; the DATA column is the only value
			// set.
			return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		return null;
	}

	private static String uniqueFileName(String path, String filename, String extension)
	{
		int index = 0;
		String attempt = filename + extension;
		String thisName = attempt;
		File testFile = new File(path, attempt);
		while (testFile.exists())
		{
			index++;
			attempt = filename + index + extension;
			thisName = attempt;
			testFile = new File(path, attempt);
		}
		return "file://" + path + File.separator + thisName;
	}

	/**
	 * Read later inside the dialog listener, so it must be set before the dialog is shown.
	 */
	private int permissionRequestCode;

	/**
	 * Sets request code 2, which must equal WALLPAPER_PERMISSION_REQUEST_CODE. Otherwise
	 * onRequestPermissionsResult passes the result to super and no wallpaper is set after the user
	 * grants access.
	 */
	private void setWallpaperWithPermission()
	{
		permissionRequestCode = 2;

		// Write access is needed because the wallpaper path copies the photo into shared external
		// storage.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The dialog routes both OK and Cancel to the same listener, which is why it requests
			// the permission only for BUTTON_POSITIVE.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							ActivityCompat.requestPermissions(Gallery195569_Content.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		}
		else
		{
			// The permission is already held, so the current page goes straight to setWallpaper.
			setWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Applies caption visibility to the fragment at position. The range check matters because
	 * onPageScrolled passes position + 1, which equals the count on the last page. instantiateItem
	 * returns the existing fragment when one is attached, and it also refreshes the adapter's
	 * fragmentCache entry.
	 */
	private void updatePageState(int position, boolean captionsShown, boolean animated)
	{
		if (position >= 0 && position < pagerAdapter.getCount())
		{
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (fragment != null)
			{
				fragment.setCaptionVisible(captionsShown, animated);
			}
		}
	}

	/**
	 * Streams the asset into dest in 8 KB chunks. Any IOException is logged and rethrown, so the
	 * caller can delete the incomplete file. Both streams are closed in finally, and a failure
	 * while closing is also rethrown.
	 */
	private static void copyAssetToFile(AssetFileDescriptor src, File dest) throws IOException
	{
		InputStream input = null;
		OutputStream output = null;
		try
		{
			byte[] buffer = new byte[8192];
			input = new BufferedInputStream(src.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(dest));
			int len;
			// read returns -1 at end of stream, and every positive count is written as is.
			while ((len = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, len);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (input != null)
				{
					input.close();
				}

				if (output != null)
				{
					output.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// Do nothing.
	}

	/**
	 * Keeps caption visibility of the page at position and the one after it in line with
	 * captionsShown, without animation.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		updatePageState(position, captionsShown, false);
		updatePageState(position + 1, captionsShown, false);
	}

	/**
	 * The selected page is brought into line with captionsShown without animation, covering pages
	 * that were built before a toggle.
	 */
	@Override
	public void onPageSelected(int position)
	{
		pager.activePage = null;

		this.updatePageState(position, captionsShown, false);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main); 
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Uses the same "CaptionState" key that onSaveInstanceState writes, and defaults to true
		// when the key is absent.
		if (savedInstanceState != null)
		{
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState); 
		if (outState != null)
		{
			outState.putBoolean("CaptionState", captionsShown);
		}
	}

	/**
	 * Both buttons share the listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.create().show();
	}

	/**
	 * Copies the asset into the app's internal files directory under a name made of the current
	 * millisecond time plus the asset's extension, such as "<millis>.jpg". It then wraps that file
	 * in a provider URI. Returns null when sharing is off, when the index has no asset, or when
	 * any exception occurs during the copy or the URI lookup.
	 */
	private Intent buildShareIntent(int index)
	{
		if (!shareAllowed) return null;

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		final Uri photoImageUri;

		String assetPath = getPhotoAssetPath(index);

		if (assetPath != "")
		{
			String assetFileExt = assetPath.substring(assetPath.lastIndexOf("."));
			String photoFileName = System.currentTimeMillis() + assetFileExt;

			final File photoFile = new File(this.getFilesDir(), photoFileName);
			try
			{
				InputStream is = getAssets().open(assetPath);
				byte[] buffer = new byte[1024];
				FileOutputStream fs = new FileOutputStream(photoFile);
				int read = 0;
				while ((read = is.read(buffer, 0, 1024)) > 0)
				{
					fs.write(buffer, 0, read);
				}
				fs.close();
				is.close();

				// The authority is the package name followed by ".provider" and must match the
				// provider declared for this app.
				photoImageUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), getPackageName() + ".provider", photoFile);

				// The read grant lets the receiving app open the content URI without holding a
				// storage permission of its own.
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_STREAM, photoImageUri);
				return shareIntent;
			}
			catch (Exception ex)
			{
				return null;
			}
		}
		return null;
	}

	private Intent createShareChooser(int index)
	{
		if (!shareAllowed) return null;

		Intent intent = buildShareIntent(index);

		if (intent != null)
		{
			// The chooser wraps the send intent, so the user picks a target app every time.
			intent = Intent.createChooser(intent, getString(R.string.share_using));
		}

		return intent;
	}

	/**
	 * Context menu items all have item id 0 and are told apart only by group id: 1 for wallpaper
	 * and 3 for share.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title); 

		if (wallpaperAllowed)
		{
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareAllowed)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		int currentItem = pager.getCurrentItem();
		if (currentItem != -1)
		{
			// Dispatches on the group id set in onCreateContextMenu rather than on the item id.
			switch (item.getGroupId())
			{
				case 1:
					if (wallpaperAllowed)
					{
						setWallpaperWithPermission();
					}
					return true;
				// Group 2 is never added by onCreateContextMenu but is still consumed here.
				case 2:
					return true;
				case 3:
					if (shareAllowed)
					{
						Intent intent = createShareChooser(currentItem);
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					return true;
			}
		}
		// Other groups, and the case where the current item is -1, go to the superclass.
		return super.onContextItemSelected(item);
	}

	/**
	 * Fires on every wallpaper change in the system, but toasts only while a direct set from this
	 * activity is pending.
	 */
	final class WallpaperChangeReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Must match the value that setWallpaperWithPermission stores in permissionRequestCode.
	 */
	private static final int WALLPAPER_PERMISSION_REQUEST_CODE = 2;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case WALLPAPER_PERMISSION_REQUEST_CODE:
			{
				// grantResults can be empty when the request is interrupted, hence the length
				// check before reading index 0.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setWallpaper(pager.getCurrentItem());
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Prefixes the gallery asset folder to the file name at index; an entry "a.jpg" at index 0
	 * becomes "Gallery195569/gallery_2/a.jpg". Returns "" for an out-of-range index, and callers
	 * test for that value.
	 */
	private String getPhotoAssetPath(int index)
	{
		String[] photoAssetFiles = getResources().getStringArray(R.array.Gallery195569_photo_files);
		if (index >= 0 && index < photoAssetFiles.length)
		{
			if (photoAssetFiles[index] != "")
			{
				return "Gallery195569/gallery_2/" + photoAssetFiles[index];
			}
		}
		return "";
	}

	private void setWallpaper(int index)
	{
		if (!wallpaperAllowed) return;

		// GINGERBREAD or later, or a helper preference for the chooser, selects the intent route;
		// otherwise the asset is streamed directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser())
		{
			setWallpaperViaIntent(index);
		}
		else
		{
			String assetPath = getPhotoAssetPath(index);
			if (assetPath != "")
			{
				try
				{
					// Set before setStream so that the wallpaper-changed broadcast the call
					// triggers finds the flag and shows the success toast.
					wallpaperPending = true;
					InputStream photoStream = getResources().getAssets().open(assetPath);
					WallpaperManager myWallpaperManager = WallpaperManager.getInstance(this);
					myWallpaperManager.setStream(photoStream);
					photoStream.close();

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

	/**
	 * Saves the photo to public storage, resolves its Media Store content URI, and offers an
	 * ACTION_ATTACH_DATA chooser. If no activity can handle the chooser, it shows the helper's
	 * fallback when one exists. Otherwise it streams the asset directly, just like setWallpaper
	 * does.
	 */
	private void setWallpaperViaIntent(int index)
	{
		if (wallpaperAllowed)
		{
			String assetPath = getPhotoAssetPath(index);
			if (assetPath != "")
			{
				// Save photo to external storage
				Uri photoUri = copyPhotoToPictures(index, wallpaperAllowed);

				// Find or add the associated item in the MediaStore database.
				final Uri imageUri = findOrInsertMediaUri(this, new File(photoUri.getPath()));

				// A null Media Store URI ends the attempt silently, with no chooser and no toast.
				if (imageUri != null)
				{
					// Let the user pick an activity to set the image as wallpaper
					Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					setAsIntent.setDataAndType(imageUri, "image/*");
					setAsIntent.putExtra("mimeType", "image/*");
					setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
					// NEW_TASK starts the chooser in its own task.
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();
					try
					{
						startActivity(chooserIntent);
					}
					catch (ActivityNotFoundException e)
					{
						if (WallpaperHelper.hasFallback())
						{
							WallpaperHelper.showFallback(this);
						}
						else
						{
							// No fallback available, so set the wallpaper directly
							try
							{
								if (assetPath != "")
								{
									try
									{
										wallpaperPending = true;
										InputStream photoStream = getResources().getAssets().open(assetPath);
										WallpaperManager myWallpaperManager = WallpaperManager.getInstance(this);
										myWallpaperManager.setStream(photoStream);
										photoStream.close();

										getActivityTitleForAnalytics();
									}
									catch (IOException io)
									{
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
							catch (NullPointerException npe)
							{
								// Do nothing
							}
						}
					}
				}
			}
		}
	}

	/**
	 * captionsShown and captionLoader are set before the adapter is created, because getItem reads
	 * both when building fragments. The 16 dp page margin is converted to pixels, so a density of
	 * 2.0 gives 32 px.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery195569_activity_title);
		// The saved caption state wins on recreation; a fresh start uses captionsAllowed.
		captionsShown = (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed);
		captionLoader = CaptionLoader.getInstance(this);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, intentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (scrollToIndexOnStart)
		{
			Bundle b = getIntent().getExtras();
			int index = -1;
			if (b != null)
			{
				index = b.getInt("index_position", -1);
			}
			// -1 means the extra was absent, so the pager stays on its first page.
			if (index != -1)
			{
				pager.setCurrentItem(index, false);
			}
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	/**
	 * Swaps the unpinned detail styles for their pinned counterparts and passes any other style id
	 * through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId()
	{
		int result = super.getDetailOverridesResId();

		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else
		if (result == R.style.DetailOverrides_UnpinnedNoImage)
		{
			result = R.style.DetailOverrides_PinnedNoImage;
		}
		return result;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo"; 
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery195569_activity_title); 
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters the receiver that onCreate registered; the two calls must stay paired.
		unregisterReceiver(wallpaperReceiver);
	}

	/**
	 * Removes the captions and wallpaper entries from the inflated menu when they are not allowed.
	 * The share item is added in code and shown in the action bar when there is room.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

		MenuItem item;

		if (menu != null)
		{
			if (!captionsAllowed)
			{
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperAllowed)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareAllowed)
		{
			item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		// The superclass result decides whether the menu is displayed.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.share:
			{
				Intent shareChooser = createShareChooser(pager.getCurrentItem());
				if (shareChooser != null)
				{
					startActivity(shareChooser);
				}
				return true;
			}
			case R.id.set_as_wallpaper:
			{
				setWallpaperWithPermission();
				return true;
			}
			// Flips the shared flag. The current page animates, and every other cached page
			// updates instantly. Pages not yet built pick up the new value through getItem.
			case R.id.captions:
			{
				captionsShown = !captionsShown;
				int currentItem = pager.getCurrentItem();
				updatePageState(currentItem, captionsShown, true);
				for (int i = 0; i < pagerAdapter.getCount(); i++)
				{
					Fragment cached = null;
					// Entries for destroyed pages hold cleared references, so get() returns null
					// and those pages are skipped.
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentCache.get(i);
					if (fragmentRef != null)
					{
						cached = fragmentRef.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment) cached;

					// The current page was already updated with animation above
					if (i != currentItem && fragment != null)
					{
						fragment.setCaptionVisible(captionsShown, false);
					}
				}
				return true;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/**
	 * Builds one PhotoViewerFragment per asset. fragmentCache maps each position to a weak
	 * reference of its live fragment, so the activity can reach attached fragments without keeping
	 * them alive. instantiateItem replaces the entry, and destroyItem clears it.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

		@Override
		public final int getCount()
		{
			// The count is re-read from the resource array on every call, so it always matches the
			// asset list.
			return getResources().getStringArray(R.array.Gallery195569_photo_files).length;
		}

		public Fragment getItem(int position)
		{
			Resources resources = getResources();
			if (resources != null)
			{
				String[] assets = resources.getStringArray(R.array.Gallery195569_photo_files);
				String[] titles = resources.getStringArray(R.array.Gallery195569_photo_titles);
				String[] captions = resources.getStringArray(R.array.Gallery195569_photo_captions);
				if (assets != null && titles != null && captions != null)
				{
					// Titles and captions are indexed by the same position, so those arrays must
					// be at least as long as the asset array.
					return PhotoViewerFragment.newInstance("Gallery195569/gallery_2/" + assets[position], titles[position], captions[position], captionsShown, captionLoader);
				}
			}

			// A null result occurs only if resources or one of the arrays is unavailable.
			return null;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			WeakReference<Fragment> fragment = fragmentCache.get(position);
			if (fragment != null)
			{
				fragment.clear();
			}
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position)
		{
			Object item = super.instantiateItem(container, position);
			if (item != null)
			{
				PhotoViewerFragment fragment = (PhotoViewerFragment) item;
				WeakReference<Fragment> fragmentRef = fragmentCache.get(position);
				if (fragmentRef != null)
				{
					// Any older reference for this position is cleared before the new one replaces
					// it.
					fragmentRef.clear();
				}
				fragmentCache.put(position, new WeakReference<Fragment>(fragment));
			}
			return item;
		}
	}
}
