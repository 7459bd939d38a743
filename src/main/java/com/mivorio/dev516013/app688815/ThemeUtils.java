package com.mivorio.dev516013.app688815;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and themes read from theme attributes, for tinting the playback controls.
 */
public final class ThemeUtils
{
    /** The colour used when a theme gives none: white at 87% opacity. */
    static final int DEFAULT_CONTROL_COLOR = 0xDFFFFFFF;

    private ThemeUtils()
    {
    }

    /** The resource id a theme attribute points to, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr)
    {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false))
        {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The context with the given theme laid over it. */
    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The text colour of a (toolbar) theme, used for active controls. */
    public static int getControlColor(Context themed)
    {
        return getTextColor(themed, android.R.attr.textColorPrimary, DEFAULT_CONTROL_COLOR);
    }

    /** The secondary text colour of a theme, used for controls that are off; else activeColor at half opacity. */
    public static int getInactiveControlColor(Context themed, int activeColor)
    {
        return getTextColor(themed, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
    }

    /** The colour a theme attribute resolves to, or 0 when it is not set. */
    public static int getAttrColor(Context context, int attr)
    {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
        {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    private static int getTextColor(Context themed, int attr, int fallback)
    {
        final TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(attr, value, true))
        {
            return fallback;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
        {
            return value.data;
        }
        if (value.resourceId != 0)
        {
            final ColorStateList colors = ContextCompat.getColorStateList(themed, value.resourceId);
            if (colors != null)
            {
                return colors.getDefaultColor();
            }
        }
        return fallback;
    }
}
