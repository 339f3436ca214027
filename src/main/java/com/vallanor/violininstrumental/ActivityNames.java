package com.vallanor.violininstrumental;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the activity at that index of activity_000_classes. An index outside the array,
     * or an activity the package does not hold, gives the app's label.
     */
    static String getName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                PackageManager pm = context.getPackageManager();
                return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classes[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
