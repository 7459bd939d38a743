/*
 * Stand-in for the ad service: it loads and shows no ad. Ad containers are hidden.
 */
package com.mivorio.dev516013.app688815;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void initialize()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout container)
    {
        if (container != null)
        {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh()
    {
    }

    public static void onInterstitialDone()
    {
    }
}
