package android.app.wallpaper;

/**
 * Stand-in for an Android 16 class that Robolectric's wallpaper shadow names in its method
 * signatures. The SDK 35 host lacks it, so without this class any wallpaper call, such as
 * MeContacts' peekWallpaper, fails to load the shadow. Nothing here is ever called.
 */
public final class WallpaperDescription {
}
