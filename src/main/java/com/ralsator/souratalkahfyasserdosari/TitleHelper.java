package com.ralsator.souratalkahfyasserdosari;

import android.app.Activity;
import android.content.Context;

/**
 * The app's and the screens' titles.
 */
public final class TitleHelper {
    /** The string id of the app's title. */
    public static int getTitleId(Activity activity) {
        // 0 when the label is a plain string rather than a resource.
        return activity.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId) {
        // An id of 0 or less falls back to the app's label from the package manager.
        return (titleId > 0) ? context.getString(titleId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The class name of the screen at index in activity_000_classes, or "" for none. */
    public static String getActivityName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array gives "".
        return (index >= 0 && index < classes.length) ? classes[index] : "";
    }
}
