package com.vallanor.violininstrumental;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView, inflated with its XML attributes, measures to the examples in its comments. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** An inflated view with a 200x100 drawable, that aspect and, with an ancestor's id, a width ratio of 0.5. */
    private static AspectRatioImageView view(String aspect, String ancestorId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, aspect);
        if (ancestorId != null) {
            attrs.addAttribute(R.attr.parentId, ancestorId).addAttribute(R.attr.widthRatio, "0.5");
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void assertMeasures(AspectRatioImageView view, int width, int height, int expectedWidth, int expectedHeight) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        assertEquals(expectedWidth + "x" + expectedHeight, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void keepsTheDrawablesRatioFromWidthHeightOrBoth() {
        // both: 200x100 in 400x300 scales by min(2, 3) = 2 to 400x200, plus the padding
        AspectRatioImageView both = view("width|height", null);
        both.setPadding(5, 5, 5, 5);
        assertMeasures(both, 410, 310, 410, 210);
        // width: a width of 300 gives a height of 150
        assertMeasures(view("width", null), 300, 1000, 300, 150);
        // height: a height of 300 gives a width of 600
        assertMeasures(view("height", null), 1000, 300, 600, 300);
    }

    @Test
    public void anAncestorsSizeTimesItsRatioCapsTheSize() {
        // ancestor width 600, ratio 0.5 and padding 20 give a cap of 280 for the drawable's width
        AspectRatioImageView capped = view("width|height", "@id/music_controls");
        capped.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.music_controls);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(capped);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(600, FrameLayout.LayoutParams.MATCH_PARENT));
        assertMeasures(capped, 1000, 1000, 300, 140);
        // an id no ancestor has, up to a window's root, leaves the spec's size as the limit
        AspectRatioImageView uncapped = view("width|height", "@id/recycler");
        parent.removeAllViews();
        parent.addView(uncapped);
        Robolectric.setupActivity(Activity.class).setContentView(ancestor);
        assertMeasures(uncapped, 400, 1000, 400, 200);
    }
}
