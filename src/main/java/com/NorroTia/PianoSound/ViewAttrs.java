package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 11)
public final class ViewAttrs {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = new int[0];
    }
}
