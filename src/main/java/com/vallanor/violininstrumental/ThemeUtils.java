package com.vallanor.violininstrumental;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the attribute points at in the context's theme, or 0 when it has none. */
    static int getThemeAttributeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with that theme laid over its own, so that its attributes win. */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of controls in that theme (colorControlNormal). */
    static int getControlColor(Context context) {
        return getAttrColor(context, R.attr.colorControlNormal);
    }

    /** The theme's secondary text colour, or the given colour when the theme has none. */
    static int getSecondaryControlColor(Context context, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }

    /** The colour the attribute holds in the context's theme, 0 when it holds none. */
    static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
