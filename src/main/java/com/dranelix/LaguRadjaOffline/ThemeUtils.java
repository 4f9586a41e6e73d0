package com.dranelix.LaguRadjaOffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Reads colours and resources from the current theme.

final class ThemeUtils {

    private ThemeUtils() {
    }

    // A colour or colour state list attribute; a state list gives its default colour, unset gives 0.
    static int resolveColor(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    // The resource an attribute points to, 0 when unset.
    static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    // The context with the theme (for example an overlay) applied on top of its own.
    static Context themedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getForegroundColor(final Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    // The active colour faded by the theme's disabled alpha (half when the theme sets none).
    static int getInactiveColor(final Context context, final int active) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(active) * alpha), Color.red(active), Color.green(active), Color.blue(active));
    }
}
