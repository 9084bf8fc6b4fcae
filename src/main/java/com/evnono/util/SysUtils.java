/*
 * System helpers that tell whether the app is on screen and convert dp to pixels.
 */
package com.evnono.util;

import android.content.Context;

import com.evnono.ui.MyApplication;

public class SysUtils {

    /**
     * The app's package while one of its activities is started, or null when none is: the app has
     * left the screen.
     */
    public static String getTopActivityPackageName(Context context) {
        return MyApplication.getInstance().startedActivities > 0 ? context.getPackageName() : null;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5 + 0.5
        // = 5px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
