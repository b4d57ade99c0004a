package android.app.wallpaper;

/**
 * Robolectric 4.18's ShadowWallpaperManager keeps fields of this API 36 type, which android-all 15
 * lacks; without it WallpaperManager can't load under SDK 35. Test class path only.
 */
public final class WallpaperDescription {}
