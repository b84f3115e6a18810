/*
 * Looks up the theme's accent colour and the application label for display.
 */
package com.NorroTia.PianoSound;

import android.content.Context;

/**
 * The app's accent colour and name.
 */
public class ProductInfo {
    static int getAccentColor(Context context) {
        // Resolves colorAccent from the given context's theme through ThemeUtils.
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label; color is the colour the caller resolved and does not change the name.
     */
    static String getProductName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
