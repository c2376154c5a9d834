/*
 * peekDrawable ignores its which argument and always gives the home screen bitmap, whereas
 * WallpaperManager honours the flag.
 */
package phone;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Stand-in for the phone's wallpaper: Robolectric keeps the bitmap set with
 * WallpaperManager.setBitmap but its peekDrawable gives nothing, so the main screen could not show
 * a wallpaper. With @Config(shadows = WallpaperStandIn.class), peekDrawable gives the home screen
 * bitmap that was set, or null when none was.
 */
@Implements(WallpaperManager.class)
public class WallpaperStandIn extends ShadowWallpaperManager {

    @Implementation
    protected Drawable peekDrawable(int which) {
        Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
        return bitmap == null ? null : new BitmapDrawable(bitmap);
    }
}
