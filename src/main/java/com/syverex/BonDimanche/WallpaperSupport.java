package com.syverex.BonDimanche;

import android.app.Activity;
import android.content.Intent;

/**
 * How this build sets a wallpaper: through the "set as" chooser, with no alternative handler, so
 * that without a chooser the photo is set directly.
 */
public final class WallpaperSupport {
    public static boolean isChooserPreferred() {
        return true;
    }

    public static boolean hasAlternativeHandler() {
        return false;
    }

    /**
     * The alternative is the system's own wallpaper picker.
     */
    public static void openAlternativeHandler(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
