package com.brinedor.weather.widget.host;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * System stand-in: the wallpaper that the host set (Robolectric's own WallpaperManager shadow
 * cannot load at SDK 35).
 */
@Implements(WallpaperManager.class)
public class HomeScreenWallpaperManager {

    private static Drawable wallpaper;

    public static void setWallpaper(Drawable drawable) {
        wallpaper = drawable;
    }

    @Implementation
    protected Drawable getDrawable() {
        return wallpaper;
    }

    @Resetter
    public static void reset() {
        wallpaper = null;
    }
}
