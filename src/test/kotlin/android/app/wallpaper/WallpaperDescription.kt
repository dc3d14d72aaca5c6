package android.app.wallpaper

/** Host shim: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, absent from android-all 35. */
class WallpaperDescription
