package com.NorroTia.PianoSound;

import android.content.Context;
import android.content.res.Resources;

// SKELETON: to be written (issue 4)
public class ThemeUtils {
    static int resolveToolbarTheme(Context context, int attr) { return 0; }
    static Resources.Theme getThemeStyle(Context context, int themeResId) { return context.getTheme(); }
    static int getPrimaryColor(Resources.Theme theme) { return 0; }
    static int getDerivedColor(Resources.Theme theme, int color) { return color; }
    static int resolveColor(Context context, int attr) { return 0; }
}
