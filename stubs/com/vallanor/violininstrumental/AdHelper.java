/*
 * Stand-in for the ad network (stubs/): the app's screen calls it where an ad would load into its
 * ad row. It shows no ad and calls no server; the row stays empty.
 */
package com.vallanor.violininstrumental;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Leaves the ad row empty and out of sight: there is no ad to show. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(android.view.View.GONE);
        }
    }

    /** Nothing was loaded, so there is nothing to reset. */
    public static void reset() {
    }
}
