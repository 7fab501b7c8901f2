package com.selvinia.batterysaver.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Tells whether the app may draw its lock over other apps.
 */
public class PermissionHelper {

    /**
     * From Marshmallow on, true only while the user allows this app to draw over others.
     */
    public static boolean isPermissionGranted(Context context) {
        // Below Marshmallow the manifest permission is granted at install time.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
