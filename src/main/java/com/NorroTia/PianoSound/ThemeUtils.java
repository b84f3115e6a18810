/*
 * Reads toolbar colours from themes. A toolbar style named by a theme attribute is laid over a
 * copy of the context's theme, and the primary and control colours are then read from that copy,
 * each with a fallback for an attribute the theme lacks.
 */
package com.NorroTia.PianoSound;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the screens' toolbar theme, read from the activity theme.
 */
public class ThemeUtils {
    /**
     * The style that the theme attribute attr names, or 0 when the theme names none.
     */
    static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference is not followed and data keeps the style id; a
        // value of any other kind, such as a colour, gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The context's theme with the style themeResId laid over it, as a view with that theme gets.
     */
    static Resources.Theme getThemeStyle(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Working on a copy leaves the context's own theme untouched; force=true lets the style
        // override values the theme already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, Color.WHITE);
    }

    /**
     * The inactive colour that goes with color: the theme's colorControlNormal, or color at half
     * its alpha when the theme has none.
     */
    static int getDerivedColor(Resources.Theme theme, int color) {
        // The mask keeps red, green and blue and the alpha is halved, so 0xFF3F51B5 becomes
        // 0x7F3F51B5 (255 / 2 = 127); the halved alpha always fits below the sign bit.
        return getColor(theme, R.attr.colorControlNormal,
                (color & 0x00FFFFFF) | ((Color.alpha(color) / 2) << 24));
    }

    static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // A one-attribute array, so the colour is always at index 0.
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the TypedArray is returned even when getColor throws.
            values.recycle();
        }
    }
}
