/*
 * Gives views one place that holds the AspectRatioImageView attribute array and documents its
 * index order.
 */
package com.NorroTia.PianoSound;

/**
 * The attribute sets custom views read with obtainStyledAttributes, in the index order their
 * constructors use.
 */
public final class ViewAttrs {
    /**
     * A holder of styleable arrays in the manner of R.styleable, read by index after
     * obtainStyledAttributes.
     */
    public static final class Styleable {
        /**
         * res/values/attrs_aspect_ratio_image_view.xml: 0 aspectRatioFrom, 1 heightRatio,
         * 2 ratioParentId, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
