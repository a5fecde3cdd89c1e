/*
 * Stand-in for the ad service, which is not part of this project: it loads no ad and leaves the
 * ad area empty, so that the screens that call it run.
 */
package com.syverex.BonDimanche;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }
}
