/*
 * Starts the given intent from the given activity, adding nothing.
 */
package com.syverex.BonDimanche;

import android.app.Activity;
import android.content.Intent;

public final class IntentLauncher {
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
