package com.ixlerel.dev21822.app842656;

import android.content.Context;

/**
 * App name for share texts and screen indices for analytics. Nothing is sent for analytics; the
 * screens drop those results.
 */
public class AppUtils {

    private AppUtils() {
    }

    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }

    /**
     * The index of className in R.array.activity_000_classes, or -1.
     */
    public static int getAnalyticsId(Context context, String className) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The simple name of the class at index id of R.array.activity_000_classes, or "" for -1.
     */
    public static String getActivityName(Context context, int id) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (id < 0 || id >= classes.length) {
            return "";
        }
        String name = classes[id];
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
