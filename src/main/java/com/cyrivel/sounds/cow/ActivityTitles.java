/*
 * Looks up a title for a screen by index: the index picks an activity class name from a string
 * array and PackageManager gives that activity's label, with the app's label as the fallback.
 */
package com.cyrivel.sounds.cow;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the app's activity at that index of R.array.activity_000_classes; the app's label
     * when there is none.
     */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            String packageName = context.getPackageName();
            try {
                // Names in the array are relative to the package, so an entry Main resolves to the
                // activity packageName.Main.
                return pm.getActivityInfo(new ComponentName(packageName,
                        packageName + "." + classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
