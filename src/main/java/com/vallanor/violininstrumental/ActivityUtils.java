package com.vallanor.violininstrumental;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;

final class ActivityUtils {
    private ActivityUtils() {
    }

    /** The intent for the parent activity the manifest names, or null when it names none. */
    static Intent getBackActivityIntent(Activity activity) {
        return NavUtils.getParentActivityIntent(activity);
    }
}
