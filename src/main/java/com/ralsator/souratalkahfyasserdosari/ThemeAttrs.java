/*
 * Resolves theme attributes into colours or resource ids, following references, and wraps a
 * context in another theme.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeAttrs {
    /** The colour the attribute names, or -1 when it names none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return -1;
        // An attribute that points to a resource, such as a colour state list, is loaded and its
        // default colour taken; otherwise data already holds the colour value.
        if (value.resourceId != 0 && value.type < TypedValue.TYPE_FIRST_COLOR_INT) {
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        return value.data;
    }

    /** The resource the attribute refers to, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int textColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    public static int secondaryColor(Context context, int fallback) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        // The fallback replaces the -1 that resolveColor returns when the attribute does not
        // resolve.
        return (color != -1) ? color : fallback;
    }
}
