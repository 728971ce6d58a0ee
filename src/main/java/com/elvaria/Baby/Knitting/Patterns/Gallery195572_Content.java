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
import android.widget.ListView;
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
 * Full-screen pager that shows the gallery photos with their captions and offers sharing and
 * "Set as wallpaper".
 */
public class Gallery195572_Content extends AndromoActivity implements ViewPager.OnPageChangeListener


{
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	/**
	 * This helper is static, so every instance of this activity shares it.
	 */
	private static ParentNavigator activityHelper = new ParentNavigator();

	// Whether the "Set as wallpaper" feature is available on this device.
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
	// Whether or not to enable "Share" feature (and show the Share button).
	private boolean shareEnabled = true;
	// Whether or not to enable "Captions" feature (and show the caption toggle button).
	private boolean captionsEnabled = true;
	// Receives the system broadcast sent when the wallpaper has changed.
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	// Set while this activity is setting the wallpaper, so that success is reported only then.
	private boolean wallpaperPending = false;
	// Fields related to photo captions.
	private boolean captionsShown = captionsEnabled;
	private CaptionLoader captionProvider = null;

	// Reports a successful wallpaper change that was started from this activity.
	final class WallpaperReceiver extends BroadcastReceiver
	{
		// Prevents instantiation by other application components.
		private WallpaperReceiver()
		{
		}

		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Only notify about changes started here, and only once.

			if (wallpaperPending)

			{
				// The toast appears only for changes started here. Clearing the flag afterwards
				// keeps later wallpaper broadcasts silent.
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter


	{
		/**
		 * Live page fragments keyed by page position. Destroyed pages keep their key with a
		 * cleared reference, so a lookup can return a reference whose get() is null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm)


		{
			super(fm);
		}

		@Override

		public final int getCount()


		{
			// The page count comes from the file array alone. The title and caption arrays are
			// indexed with the same position, so they must be at least as long.
			return getResources().getStringArray(R.array.Gallery195572_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position)


		{
			// Fields from resources
			String[] assetFileNames;
			String[] photoTitles;
			String[] photoCaptions;

			// Obtain captions and other data from resource arrays.
			Resources resources = getResources();

			if (resources != null)

			{
				assetFileNames = resources.getStringArray(R.array.Gallery195572_photo_files);
				photoTitles = resources.getStringArray(R.array.Gallery195572_photo_titles);
				photoCaptions = resources.getStringArray(R.array.Gallery195572_photo_captions);
			}
			else

			{
				return null;
			}

			// When returning null, no fragment is shown for this page.
			if (assetFileNames == null || photoTitles == null || photoCaptions == null)

			{
				return null;
			}
			// Create the fragment for the photo on this page.
			return PhotoViewerFragment
					.newInstance("Gallery195572/gallery_5/" + assetFileNames[position], photoTitles[position],
					photoCaptions[position], captionsShown, captionProvider);
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position)


		{
			// The base adapter returns the fragment already attached for this position if there is
			// one, and only otherwise calls getItem. The weak reference is refreshed either way.
			Object result = super.instantiateItem(container, position);

			if (result != null)

			{
				PhotoViewerFragment fragment = (PhotoViewerFragment) result;

				// Any previous reference for this position is cleared before being replaced, so
				// stale entries read as empty.
				WeakReference<Fragment> oldRef = fragmentRefs.get(position);

				if (oldRef != null)

				{
					oldRef.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return result;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)


		{
			super.destroyItem(container, position, object);

			// Only the reference is cleared and the map key stays. Readers must treat a null get()
			// as "no live page".
			WeakReference<Fragment> ref = fragmentRefs.get(position);

			if (ref != null)

			{
				ref.clear();
			}
		}
	}

	int initialPosition = -1;

	/* Whether to move the pager to the position passed in the "index_position" extra. */
	private boolean restorePosition = true;

	/* Copy the photo at the given index into the public Pictures folder and return the file URI of the copy. */
	private Uri saveImageToPictures(int index, boolean bWallpaper)


	{
		File targetFile = null;
		// Path to the asset that corresponds to the current page.
		String assetPath = getPhotoAssetPath(index);

		// Uri that points to the saved image.
		Uri targetUri = null;

		if (assetPath != "")

		{
			Uri sourceUri = Uri.parse(assetPath);

			if (sourceUri != null)

			{
				String assetName = sourceUri.getLastPathSegment();
				// The extension keeps its dot, so "hat.png" gives ".png".
				String extension = assetName.substring(assetName.lastIndexOf("."));

				if (bWallpaper)


				{
					if (assetName != null && !("".equals(assetName)))

					{
						extension = assetName.substring(assetName.lastIndexOf("."));
					}
					else

					{
						extension = ".jpg";
					}
					assetName = "wallpaper";
				}
				else


				{
					if (assetName == null || "".equals(assetName))


					{
						assetName = "image";
						extension = ".jpg";
					}
				}
				File destinationDirectory;

				// From Froyo on, "getExternalStoragePublicDirectory" is available.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)


				{
					// The copy goes to "Pictures/Baby Knitting Patterns" on external storage.
					// Writing there requires WRITE_EXTERNAL_STORAGE, which is why
					// setWallpaperWithPermission runs first.
					destinationDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Baby Knitting Patterns");
				}
				else

				{
					destinationDirectory = new File(
							Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator
									+ "Baby Knitting Patterns");
				}
				if (!destinationDirectory.exists())

				{
					destinationDirectory.mkdirs();
				}
				String destinationPath = destinationDirectory.getAbsolutePath();

				if (destinationPath != null)

					destinationPath = uniqueFileUri(destinationPath, assetName, extension);
				if (destinationPath != null)

				{
					targetUri = Uri.parse(destinationPath);

					if (targetUri != null) { targetFile = new File(targetUri.getPath()); }
				}
			}
		}
		// Copy asset to the file.
		if (targetFile != null)

		{
			try

			{
				// The asset is copied through a file descriptor. An IOException is logged and
				// the partial copy deleted, and targetUri is still returned.
				copyAssetToFile(getResources().getAssets().openFd(assetPath), targetFile);

				// Notify media scanner
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
			}
			catch (IOException exception)

			{
				exception.printStackTrace();
				targetFile.delete();
			}
		}
		return targetUri;
	}

	// Helper method that looks up the MediaStore URI of the given file. If none exists and the file does, creates a new one.
	private static Uri getMediaStoreUri(Context context, File imageFile)
	{
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
						new String[] { filePath }, null);

		// An image already indexed under this exact path is reused. Otherwise a row is inserted,
		// provided the file exists; if it does not, null is returned.
		if (cursor != null && cursor.moveToFirst())

		{
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}
		else if (imageFile.exists())

		{
			if (cursor != null) cursor.close();
			ContentValues values = new ContentValues();

			values.put(MediaStore.Images.Media.DATA, filePath);
			return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		else

		{
			if (cursor != null) cursor.close();
			return null;
		}
	}

	// Returns a "file://" URI in the directory whose name is not taken yet, appending a counter if needed.
	private static String uniqueFileUri(String directory, String filename, String extension)
	{
		// Worked example: if "wallpaper.jpg" exists, the names tried next are "wallpaper1.jpg",
		// then "wallpaper2.jpg", and so on. The counter starts at 1.
		int i = 0;

		String filenameFull = filename + extension;

		File file = new File(directory, filenameFull);

		while (file.exists())

		{
			filenameFull = filename + ++i + extension;
			file = new File(directory, filenameFull);
		}
		return "file://" + directory + File.separator + filenameFull;
	}

	private int permissionRequestCode;

	private void setWallpaperWithPermission()

	{
		// This request code must match the value checked in onRequestPermissionsResult.
		permissionRequestCode = 2;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)

		{
			// The system returns true here after the user has already denied the permission once.
			// The request is then made only after the user presses the positive button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))

			{
				// Explain why the permission is needed and request it once the user presses OK on the rationale.
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()


				{
					@Override
					public final void onClick(DialogInterface dialog, int which)


					{
						if (which == DialogInterface.BUTTON_POSITIVE) ActivityCompat
								.requestPermissions(Gallery195572_Content.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
					}
				});
			}
			else

			{
				// WRITE_EXTERNAL_STORAGE permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		}
		else

			setWallpaper(pager.getCurrentItem());
	}

	private void updateFragment(int position, boolean bShowCaptions, boolean bAnimate)

	{
		// Out-of-range positions are ignored. This covers position + 1 when the last page is
		// scrolled.
		if (position >= 0 && position < pagerAdapter.getCount())

		{
			// Obtain and update the fragment.
			Object item = pagerAdapter.instantiateItem(pager, position);

			if (item != null)

			{
				PhotoViewerFragment fragment = (PhotoViewerFragment) item;

				if (fragment != null)

				{
					fragment.setCaptionVisible(bShowCaptions, bAnimate);
				}
			}
		}
	}

	// Helper method that copies an asset described by an AssetFileDescriptor into a file, specified by its File.
	private static void copyAssetToFile(AssetFileDescriptor asset, File destinationFile) throws IOException

	{
		InputStream is = null;
		OutputStream os = null;

		try

		{
			byte[] buffer = new byte[8192];
			int length;

			is = new BufferedInputStream(asset.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(destinationFile));
			while ((length = is.read(buffer)) != -1) { os.write(buffer, 0, length); }
		}
		catch (IOException e)

		{
			e.printStackTrace();
			// The exception is rethrown after logging so the caller can tell that the copy failed.
			throw e;
		}
		finally

		{
			try

			{
				if (is != null)

				{
					is.close();
				}
				if (os != null)

				{
					os.close();
				}
			}
			catch (IOException e)

			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	// Helper method that shows an alert with the given text message and dialog click handler.
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener)

	{
		// Notify the user with an AlertDialog.
		AlertDialog noPermissionsDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.create();

		noPermissionsDialog.show();
	}

	/* Copy the photo to app storage and build a share intent for it through the FileProvider. */
	private Intent createShareIntent(int position)
	{
		Intent shareIntent = null;

		if (shareEnabled)

		{
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			String assetPath = getPhotoAssetPath(position);

			if (assetPath != "")

			{
				// The temporary file is named after the current time plus the asset's extension,
				// for example "<millis>.jpg", so repeated shares do not overwrite each other.
				File tempFile = new File(getFilesDir(), System.currentTimeMillis() + assetPath.substring(assetPath.lastIndexOf(".")));

				try

				{
					InputStream asset = getAssets().open(assetPath);
					byte[] buffer = new byte[1024];
					FileOutputStream fos = new FileOutputStream(tempFile);

					while (true)

					{
						int size = asset.read(buffer, 0, 1024);

						if (size <= 0) break;
						fos.write(buffer, 0, size);
					}
					fos.close();
					asset.close();
					Uri fileUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", tempFile);
					// The read grant lets the receiving app open the content URI without any
					// storage permission of its own.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					return shareIntent;
				}
				catch (Exception e) { return null; }
			}
		}
		return null;
	}

	/* Create a Chooser with URI-addressable content for sharing. */
	private Intent createShareChooser(int position)
	{
		Intent shareChooser = null;

		if (shareEnabled)

		{
			Intent shareIntent = createShareIntent(position);

			if (shareIntent != null)

				shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
		}
		return shareChooser;
	}

	// Get asset path based on a photo index.
	private String getPhotoAssetPath(int index)

	{
		Resources resources = getResources();
		String[] photoFiles = resources.getStringArray(R.array.Gallery195572_photo_files);

		// An out-of-range index gives "", which callers treat as "no photo".
		if (index >= 0 && index < photoFiles.length && photoFiles[index] != "")

			return "Gallery195572/gallery_5/" + photoFiles[index];
		else

			// Unable to obtain file name, return an empty string.
			return "";
	}

	/* Set the photo at the given index as wallpaper. */
	private void setWallpaper(int index)

	{
		if (wallpaperEnabled)

		{
			// From Gingerbread on, or where the helper asks for it, let the user pick the target through a chooser.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser())

			{
				setAsWallpaperViaChooser(index);
			}
			else

			{
				// Older devices: set the wallpaper directly through WallpaperManager.

				String assetPath = getPhotoAssetPath(index);

				if (assetPath != "")


				{
					try

					{
						// The flag is raised before setStream so that the receiver, which only
						// toasts while it is set, reports this change. The catch lowers it again.
						wallpaperPending = true;

						InputStream asset = getResources().getAssets().open(assetPath);

						// Success is reported by WallpaperReceiver once the system broadcasts the change.
						WallpaperManager.getInstance(this).setStream(asset);
						asset.close();
						getActivityTitleForAnalytics();
					}
					catch (IOException e)

					{
						// Turn pending flag off and display an error message since the wallpaper could not be set.
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/* Pass a URI corresponding to current photo to the default "Set As" Chooser, to let user chose where wallpaper will be
	 * applied. */
	private void setAsWallpaperViaChooser(int index)

	{
		if (wallpaperEnabled)

		{
			String assetPath = getPhotoAssetPath(index);

			if (assetPath != "")

			{
				// wallpaperEnabled is always true inside this branch, so the copy is named
				// "wallpaper" with a counter added as needed.
				Uri savedImageUri = saveImageToPictures(index, wallpaperEnabled);

				Uri mediaStoreUri = getMediaStoreUri(this, new File(savedImageUri.getPath()));

				if (mediaStoreUri != null)

				{
					Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);

					setAsIntent.setDataAndType(mediaStoreUri, "image/*");
					setAsIntent.putExtra("mimeType", "image/*");
					setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					setAsIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
					// The chooser is started as a new task.
					setAsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();
					try

					{
						startActivity(setAsIntent);
					}
					catch (ActivityNotFoundException exception)

					{
						// No activity handles the chooser: let the helper take over where it can, otherwise set the wallpaper
						// directly.
						if (WallpaperHelper.hasFallback()) { WallpaperHelper.showFallback(this); }
						else if (assetPath != "")

						{
							try

							{
								wallpaperPending = true;

								InputStream asset = getResources().getAssets().open(assetPath);

								// Success is reported by WallpaperReceiver once the system broadcasts the change.
								WallpaperManager.getInstance(this).setStream(asset);
								asset.close();
								getActivityTitleForAnalytics();
							}
							catch (IOException e)

							{
								// Turn pending flag off and display an error message since the wallpaper could not be set.
								wallpaperPending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							}
							catch (NullPointerException npeException) { }
						}
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()


	{
		return getString(R.string.Gallery195572_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()


	{
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId()


	{
		// Unpinned styles are mapped to their pinned counterparts. Any other style is returned
		// unchanged.
		int result = super.getDetailOverridesResId();

		// The photo viewer always uses the pinned variant of the current style.

		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)

			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if (result == R.style.DetailOverrides_UnpinnedNoImage) { result = R.style.DetailOverrides_PinnedNoImage; }
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor()


	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()


	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()


	{
		return true;
	}

	@Override
	protected boolean isParentReachable()


	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()


	{
		return true;
	}

	@Override
	public void onBackPressed()


	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)


	{
		int contextCurrentItem = pager.getCurrentItem();

		if (contextCurrentItem != ListView.INVALID_POSITION)

		{
			/* Run actions based on groupID. */
			switch (item.getGroupId())


			{
				// Group ids 1 and 3 must match the groups used in onCreateContextMenu.
				case 1: // Wallpaper item
					if (wallpaperEnabled) { setWallpaperWithPermission(); }
					return true;

				case 2: // Captions group, nothing to do
					return true;

				case 3: // Share item
					if (shareEnabled)

					{
						Intent shareChooser = createShareChooser(contextCurrentItem);

						if (shareChooser != null) startActivity(shareChooser);
					}
					return true;

				default:
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)


	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery195572_activity_title);

		// The saved caption state defaults to shown. A fresh start uses captionsEnabled.
		captionsShown = (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled);

		// Get instance of CaptionLoader for the current context
		captionProvider = CaptionLoader.getInstance(this);

		// Listen for the system broadcast that reports a changed wallpaper.
		IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// This is registered in onCreate and unregistered in onDestroy. The two calls must stay
		// paired, because unregistering a receiver that was never registered throws.
		registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

		// Set up a pager adapter that provides a fragment for each photo.
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = (PhotoViewPager) findViewById(R.id.pager);

		// Page margin of 16dp.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

		// Assign adapter and event handling, then jump to the page given by the "index_position" extra.
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		// Without the extra, or with -1, the first page stays selected. ViewPager clamps larger
		// values to the last page.
		if (restorePosition)

		{
			Intent sourceIntent = getIntent();
			Bundle extras = sourceIntent.getExtras();
			int position = -1;

			if (extras != null)

				position = extras.getInt("index_position", -1);
			if (position != -1)

				pager.setCurrentItem(position, false);
		}

		AdLoader
				.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)


	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// Only offer the features that are enabled.
		if (wallpaperEnabled) { menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper); }
		if (shareEnabled) menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)


	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null)

		{
			if (!captionsEnabled) { menu.removeItem(R.id.captions); }
			if (!wallpaperEnabled) { menu.removeItem(R.id.set_as_wallpaper); }
		}
		if (shareEnabled)

		{
			// The share item is added here rather than from the menu resource. Its id must match
			// the R.id.share case in onOptionsItemSelected.
			MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);

			if (item != null)

			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)


				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()


	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout),
				AdConfig.Placement.CONTENT);
	}

	@Override
	public void onDestroy()


	{
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)


	{
		switch (item.getItemId())


		{
			case R.id.set_as_wallpaper:
				setWallpaperWithPermission();
				return true;

			case R.id.captions:
				// The current page toggles with animation. Other live pages switch without
				// animation.
				captionsShown = !captionsShown;
				int currentItem = pager.getCurrentItem();
				updateFragment(currentItem, captionsShown, true);
				// Update the other pages that are still alive without creating new ones.
				for (int index = 0; index < pagerAdapter.getCount(); index++)

				{
					Fragment cached = null;
					// Reading the weak references here, instead of calling instantiateItem,
					// updates only fragments that are still alive and never creates fragments for
					// pages the pager has dropped.
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(index);

					if (ref != null) { cached = ref.get(); }
					PhotoViewerFragment fragment = (PhotoViewerFragment) cached;

					if (index != currentItem && fragment != null) { fragment.setCaptionVisible(captionsShown, false); }
				}
				return true;

			case R.id.share:
				Intent shareChooser = createShareChooser(pager.getCurrentItem());

				if (shareChooser != null) startActivity(shareChooser);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)


	{
		// Keep the captions of the visible pages in sync while scrolling.
		updateFragment(position, captionsShown, false);
		// The neighbouring page that scrolls into view is synced too. On the last page this call
		// does nothing.
		updateFragment(position + 1, captionsShown, false);
	}

	@Override
	public void onPageScrollStateChanged(int state)


	{
	}

	@Override
	public void onPageSelected(int index)


	{
		pager.activePage = null;
		updateFragment(index, captionsShown, false);
	}

	@Override
	public void onPause()


	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)


	{
		// Code 2 is the wallpaper storage request. Every other code goes to the parent activity.
		if (requestCode != 2)

		{
			// Let the parent process the result.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else

		{
			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)

			{
				setWallpaper(pager.getCurrentItem());
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)


	{
		// This restores the same value onCreate already read, using the same key and the same
		// default.
		if (savedInstanceState != null) { captionsShown = savedInstanceState.getBoolean("CaptionState", true); }

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()


	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)


	{
		super.onSaveInstanceState(savedInstanceState);
		// The key "CaptionState" is shared with onCreate and onRestoreInstanceState.
		if (savedInstanceState != null) { savedInstanceState.putBoolean("CaptionState", captionsShown); }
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
	protected void setContentView()


	{
		setContentView(R.layout.photo_main);
	}
}
