package com.elvaria.Baby.Knitting.Patterns;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * The platform's ways of setting a wallpaper besides streaming it to WallpaperManager.
 */
public final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /**
     * Whether the "Set as" chooser is used even where the screens would stream the photo
     * directly: from Gingerbread on every device handles it.
     */
    public static boolean prefersChooser() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Whether the system has its own wallpaper picker to fall back on, as it has from KitKat on.
     */
    public static boolean hasFallback() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Opens the system wallpaper picker.
     */
    public static void showFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
