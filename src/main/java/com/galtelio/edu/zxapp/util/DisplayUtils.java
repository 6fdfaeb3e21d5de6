/*
 * Pixel sizes for the system bars and the action bar, plus dp and sp conversions, all read from
 * the activity's or context's resources and theme.
 */
package com.galtelio.edu.zxapp.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

public class DisplayUtils {

    public static int getStatusBarHeight(Activity activity) {
        return getSystemDimension(activity, "status_bar_height");
    }

    public static int getNavigationBarHeight(Activity activity) {
        return getSystemDimension(activity, "navigation_bar_height");
    }

    /**
     * -1 when the system has no such dimension.
     */
    private static int getSystemDimension(Activity activity, String name) {
        // Looks the name up among the platform's dimen resources. An id of 0 means not found,
        // which gives -1.
        int resourceId = activity.getResources().getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : -1;
    }

    public static int getActionBarHeight(Activity activity) {
        TypedValue value = new TypedValue();
        // Resolves appcompat's actionBarSize in the activity theme and returns 0 when the theme
        // does not define it.
        if (activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int dpToPx(Context context, int dp) {
        // The cast truncates toward zero: 1 dp at density 1.5 is 1.5 px, returned as 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int spToPx(Context context, int sp) {
        // sp also applies the user's font scale, so the same number can give more pixels than
        // dpToPx.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
