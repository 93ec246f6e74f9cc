package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which the Android 15 runtime
 * lacks; without it WallpaperManager cannot be loaded in tests.
 */
public final class WallpaperDescription {
}
