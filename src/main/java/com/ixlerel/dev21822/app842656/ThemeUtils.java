package com.ixlerel.dev21822.app842656;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * The text colour of a theme overlay: getColor(getThemeColor(ctx, resolveAttr(ctx, attr))).
 */
public class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute holds, 0 when it holds none.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static TypedArray getThemeColor(Context context, int themeRes) {
        return context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.textColorPrimary});
    }

    /**
     * The colour at index 0 (white when absent); the array is recycled.
     */
    public static int getColor(TypedArray array) {
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }
}
