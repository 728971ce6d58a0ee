package com.elvaria.Baby.Knitting.Patterns;

import android.os.Build;

/**
 * What the platform the app runs on can do.
 */
public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    /**
     * WallpaperManager, which every way of setting the wallpaper ends in, arrived in API 5.
     */
    public static boolean isWallpaperDisabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
