package android.app.wallpaper;

/**
 * Test-only placeholder for an API 36 class: Robolectric 4.18.1's ShadowWallpaperManager names it
 * in its method signatures, and android-all 35 lacks it, so WallpaperManager fails to load without it.
 */
public final class WallpaperDescription {
}
