package com.syverex.BonDimanche;

/**
 * Switches for the app's optional features, fixed when the app is built.
 */
public final class FeatureFlags {
    private static final boolean WALLPAPER_DISABLED = false;

    public static boolean isWallpaperDisabled() {
        return WALLPAPER_DISABLED;
    }
}
