package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 type, which the SDK 35 framework
 * lacks; without a class by this name the shadow, and so WallpaperManager, cannot load.
 */
public final class WallpaperDescription {
}
