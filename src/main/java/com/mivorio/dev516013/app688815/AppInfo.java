package com.mivorio.dev516013.app688815;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name, for texts that fall back to it.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /** The string resource of the application's label, or 0 when it has none. */
    public static int getLabelResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with the given id, or the application's label when the id does not resolve; never null. */
    public static String getAppName(Context context, int id)
    {
        if (id > 0)
        {
            try
            {
                return context.getString(id);
            }
            catch (Resources.NotFoundException e)
            {
                // falls back to the label below
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
