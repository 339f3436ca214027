/*
 * Sizes an image view so it keeps its drawable's proportions, optionally capped by a fraction of a
 * chosen ancestor's size. The constructor reads the aspect flags, ancestor id and two ratios once
 * from XML attributes, and onMeasure applies them on every pass. It works out the content space
 * inside the padding, shrinks that space to the ancestor cap if the ancestor is found, then scales
 * the drawable's intrinsic size to fit and hands exact specs to ImageView.onMeasure. With no
 * drawable, no aspect flags, or non-positive intrinsic sizes, measuring falls back to ImageView's
 * own.
 */
package com.vallanor.violininstrumental;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean keepAspectWidth;
    private final boolean keepAspectHeight;
    /**
     * Id of the ancestor whose size caps this view; it is found by walking up the parent chain on
     * each measure pass.
     */
    private final int parentViewId;
    /**
     * Fractions of that ancestor's width and height used as the cap; when both are 1.0 the
     * ancestor is not consulted at all.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so theme-supplied values fill in
        // whatever the XML leaves out.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The aspect attribute is a bitmask: bit 1 keeps the aspect from the width, bit 2 from the
        // height, and 3 sets both.
        keepAspectWidth = ((array.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 1) == 1);
        keepAspectHeight = ((array.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 2) == 2);
        // View.NO_ID means there is no ancestor cap. Both ratios default to 1.0.
        parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute has been copied into final fields by this point, so the TypedArray can
        // be released.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Content space is the spec size minus padding, e.g. 400 px with 16 px on each side gives
        // 368.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        double parentMaxWidth = 0;
        double parentMaxHeight = 0;
        // The ancestor lookup is skipped unless an id is set and at least one ratio differs from
        // 1.0.
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View p = getParent() instanceof View ? (View) getParent() : null;
            // Climbs through View parents until the id matches or a non-View parent ends the
            // chain; the first match wins.
            while (p != null) {
                if (p.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = p.getLayoutParams();
                    if (lp != null) {
                        // A positive fixed layout size is preferred; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so those fall back to the ancestor's last measured size.
                        if (lp.width > 0) {
                            // E.g. a fixed width of 600 with widthRatio 0.5 and 32 px of padding
                            // caps the width at 268.
                            parentMaxWidth = lp.width * widthRatio - horizontalPadding;
                        } else {
                            parentMaxWidth = p.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }
                        if (lp.height > 0) {
                            parentMaxHeight = lp.height * heightRatio - verticalPadding;
                        } else {
                            parentMaxHeight = p.getMeasuredHeight() * heightRatio - verticalPadding;
                        }

                        // The cap can only narrow the available space, and it is ignored when it
                        // came out zero or negative.
                        if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }
                        if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
                            maxHeight = parentMaxHeight;
                        }
                    }
                    // The search stops at the first matching ancestor even when that ancestor has
                    // no layout params.
                    break;
                }
                p = p.getParent() instanceof View ? (View) p.getParent() : null;
            }
        }

        double width = maxWidth;
        double height = maxHeight;
        double ratioScale;

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (keepAspectWidth && keepAspectHeight) {
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();

                if (width > 0 && height > 0) {
                    // Taking the smaller scale factor makes the image fit both bounds, e.g. a
                    // 200×100 drawable in 368×300 gives min(1.84, 3.0) = 1.84, so 368×184.
                    ratioScale = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
                    width *= ratioScale;
                    height *= ratioScale;
                    // Adding 0.5 rounds to the nearest pixel, padding is added back because specs
                    // cover the whole view, and EXACTLY makes ImageView take these sizes.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepAspectWidth) {
                width = drawable.getIntrinsicWidth();
                if (width > 0) {
                    height = drawable.getIntrinsicHeight();
                    // Height follows the available width, e.g. a 200×100 drawable with maxWidth
                    // 368 gives a height of 184; the width spec passes through unchanged.
                    height = maxWidth * height / width;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepAspectHeight) {
                height = drawable.getIntrinsicHeight();
                if (height > 0) {
                    width = drawable.getIntrinsicWidth();
                    // Width follows the available height, e.g. a 200×100 drawable with maxHeight
                    // 300 gives a width of 600; the height spec passes through unchanged.
                    width = maxHeight * width / height;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither aspect bit set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
