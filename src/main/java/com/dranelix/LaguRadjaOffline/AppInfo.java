package com.dranelix.LaguRadjaOffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo {

    private AppInfo() {
    }

    /**
     * The label of the activity named at parentIndex of activity_000_classes. An index outside the
     * array, or an activity the package does not declare, gives the application's label.
     */
    static String getActivityTitle(final Context context, final int parentIndex) {
        final PackageManager pm = context.getPackageManager();
        final String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (parentIndex >= 0 && parentIndex < names.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + names[parentIndex]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the application's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
