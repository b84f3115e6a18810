package com.NorroTia.PianoSound;

import android.content.Context;

// SKELETON: to be written (issue 4)
public class ProductInfo {
    static int getAccentColor(Context context) { return 0; }
    static String getProductName(Context context, int color) { return ""; }
}
