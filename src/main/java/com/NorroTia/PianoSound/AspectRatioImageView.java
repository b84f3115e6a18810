package com.NorroTia.PianoSound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that maintains it's aspect ratio using values set in XML or calculated from a {@link Drawable}.<p>
 * It also allows for the aspect ratio to be controlled based on conditions found in the hierarchy. Using
 * {@link #ratioParentId} allows for the view to keep it's areas normal until it exceeds the size of the parent, at which
 * point it will measure using {@link #widthRatio} and {@link #heightRatio} to calculate a fraction of the parents width
 * and height. Also see {@link #ratioFromWidth} and {@link #ratioFromHeight}.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean ratioFromWidth;
  private final boolean ratioFromHeight;
  private final int ratioParentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
    // One flag attribute holds both ratio directions
    this.ratioFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFrom, 0) & 1) == 1;
    this.ratioFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFrom, 0) & 2) == 2;
    // NO_ID means no ratio parent and turns off the parent cap below.
    this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int hPadding = getPaddingLeft() + getPaddingRight();
    int vPadding = getPaddingTop() + getPaddingBottom();
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

    // The parent cap applies only when at least one ratio differs from 1.
    if (ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
      // Cap the available size at a fraction of the ratio parent's size
      ViewParent parent = this.getParent();
      View parentView;
      // Walks up the ancestors and stops at the first one whose id matches. If none matches, the
      // loop ends at the first parent that is not a View (the window's view root, or null).
      while (parent instanceof View) {
        parentView = (View) parent;
        if (parentView.getId() == ratioParentId) {
          ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
          if (layoutParams != null) {
            // A positive explicit layout size wins over the measured size. MATCH_PARENT and
            // WRAP_CONTENT are negative, so they fall back to the measured size. Example: parent
            // 1000 wide, widthRatio 0.5, hPadding 20 gives a cap of 480.
            double pMaxWidth = layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth();
            pMaxWidth *= widthRatio;
            pMaxWidth -= hPadding;
            double pMaxHeight = layoutParams.height > 0 ? layoutParams.height : parentView.getMeasuredHeight();
            pMaxHeight *= heightRatio;
            pMaxHeight -= vPadding;
            // The cap can only shrink the space, never grow it. A non-positive cap is ignored.
            if (pMaxWidth > 0 && maxWidth > pMaxWidth) {
              maxWidth = pMaxWidth;
            }
            if (pMaxHeight > 0 && maxHeight > pMaxHeight) {
              maxHeight = pMaxHeight;
            }
          }
          break;
        } else {
          parent = parentView.getParent();
        }
      }
    }

    Drawable d = getDrawable();
    if (d != null) {
      if (ratioFromWidth && ratioFromHeight) {
        double drawableWidth = d.getIntrinsicWidth();
        double drawableHeight = d.getIntrinsicHeight();

        if (drawableWidth > 0 && drawableHeight > 0) {
          // Takes the smaller scale so the drawable fits both ways. Example: space 400x300,
          // drawable 200x100 gives scales 2 and 3, so it uses 2 and sizes to 400x200 plus padding.
          double ratio = Math.abs(maxWidth / drawableWidth);
          ratio = Math.min(ratio, Math.abs(maxHeight / drawableHeight));

          // Adding 0.5 before the int cast rounds to the nearest pixel.
          heightSize = (int) ((drawableHeight * ratio) + 0.5) + vPadding;
          widthSize = (int) ((drawableWidth * ratio) + 0.5) + hPadding;
          heightMode = widthMode = View.MeasureSpec.EXACTLY;
        } else {
          // A drawable with no intrinsic size (reported as -1) falls back to default measuring.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
      } else if (ratioFromWidth) {
        double drawableWidth = d.getIntrinsicWidth();

        if (drawableWidth > 0) {
          double drawableHeight = d.getIntrinsicHeight();

          // Height follows the width and keeps the drawable's proportion; the width spec stays as
          // given. Example: maxWidth 300, drawable 100x50 gives height 150 plus vPadding.
          heightSize = (int) ((maxWidth * drawableHeight / drawableWidth) + 0.5) + vPadding;
          heightMode = View.MeasureSpec.EXACTLY;
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
      } else if (ratioFromHeight) {
        double drawableHeight = d.getIntrinsicHeight();

        if (drawableHeight > 0) {
          double drawableWidth = d.getIntrinsicWidth();

          widthSize = (int) ((maxHeight * drawableWidth / drawableHeight) + 0.5) + hPadding;
          widthMode = View.MeasureSpec.EXACTLY;
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
