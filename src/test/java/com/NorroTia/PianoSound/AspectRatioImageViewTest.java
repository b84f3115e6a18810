/*
 * Measures AspectRatioImageView against a plain ImageView. Each case gives a 200x100 drawable,
 * 10px padding on every side and a chosen set of aspectRatioFrom flags, then checks the measured
 * size; one test also shows a ratio parent capping the width and an id that matches no ancestor
 * being ignored.
 */
package com.NorroTia.PianoSound;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A bare activity gives the views a themed context; it is only put in a window for the
     * unmatched-id case.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 200x100 drawable in a 400x300 space (10px padding all round). */
    private ImageView measure(ImageView view) {
        // AT_MOST specs leave 420x320; the 10px padding on each side takes away 20 from both,
        // leaving 400x300 for content.
        return measure(view, makeMeasureSpec(420, AT_MOST), makeMeasureSpec(320, AT_MOST));
    }

    private ImageView measure(ImageView view, int widthSpec, int heightSpec) {
        // A new drawable for every measure, so the intrinsic 200x100 is the only size the view can
        // take its ratio from.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private AttributeSetBuilder attrs(String from) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.padding, "10px");
        // A null from leaves aspectRatioFrom unset, so no flags apply.
        return from == null ? builder : builder.addAttribute(R.attr.aspectRatioFrom, from);
    }

    private void assertSize(int width, int height, ImageView view) {
        // Both sides go into one string, so a failure shows the whole size at once.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void measuresByItsRatios() {
        // With both flags the content scales to fit 400x300: min(400/200, 300/100) = 2 gives
        // 400x200, and with the padding 420x220.
        assertSize(420, 220, measure(new AspectRatioImageView(activity, attrs("width|height").build())));

        // Only the width flag: the width stays as given and the height follows it (300 -> 150).
        assertSize(320, 170, measure(new AspectRatioImageView(activity, attrs("width").build()),
                makeMeasureSpec(320, EXACTLY), makeMeasureSpec(1000, AT_MOST)));

        // No flags: as a plain ImageView with the same attributes.
        ImageView plain = measure(new ImageView(activity, attrs(null).build()));
        // The plain ImageView's measured size is the expected one, so this case asserts only that
        // it is matched.
        assertSize(plain.getMeasuredWidth(), plain.getMeasuredHeight(),
                measure(new AspectRatioImageView(activity, attrs(null).build())));
    }

    @Test
    public void ratioParentCapsTheSpace() {
        AttributeSet set = attrs("width|height")
                .addAttribute(R.attr.ratioParentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        // The parent is never measured or laid out; its 600x1000 is given only through these
        // layout params.
        parent.setLayoutParams(new ViewGroup.LayoutParams(600, 1000));
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        parent.addView(view);
        // Width capped at 600 * 0.5 - 20 = 280, so the scale is 1.4: 280x140 plus padding.
        assertSize(300, 160, measure(view));

        // An id that names no ancestor, shown in a window: measured as with no ratio parent.
        FrameLayout sibling = new FrameLayout(activity);
        // The id sits on a sibling, not on any ancestor of the view.
        sibling.setId(android.R.id.list);
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(sibling);
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, attrs("width|height")
                .addAttribute(R.attr.ratioParentId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        layout.addView(unmatched);
        // In a window the view's ancestors reach up to the window's root, and none carries the id.
        activity.setContentView(layout);
        // 420x220 is the size the first test gave with the same flags and no ratio parent.
        assertSize(420, 220, measure(unmatched));
    }
}
