/*
 * Reads colours from the context's current theme.
 */
package com.syverex.BonDimanche;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeHelper {
    /**
     * The theme's window background colour (android:colorBackground).
     */
    public static int getWindowColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        // With resolveRefs true, a reference is followed to its final colour; an unresolved
        // attribute leaves data at its initial 0.
        return value.data;
    }
}
