/*
 * Wraps one installed application for a list: package name, label and a selected flag fixed at
 * construction, plus an icon that getIcon loads lazily from the ApplicationInfo. The APK path is
 * captured once, so each icon request first checks that the file still exists and falls back to
 * the platform default app icon when it does not.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import java.io.File;

public class AppEntry {
    private final ApplicationInfo appInfo;
    private final File apkFile;
    private final PackageManager packageManager;
    private boolean iconLoaded;
    private String packageName;
    private String label;
    private boolean selected;
    private Drawable icon;
    private Context context;

    public AppEntry(String packageName, String label, boolean selected, ApplicationInfo appInfo, PackageManager packageManager, Context context) {
        this.packageName = packageName;
        this.label = label;
        this.selected = selected;
        this.appInfo = appInfo;
        this.packageManager = packageManager;
        this.apkFile = new File(appInfo.sourceDir);
        this.context = context;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Icon loading takes two successful loads before caching: the first call loads with iconLoaded
     * still false, the second reloads and sets iconLoaded, and later calls return the cached
     * drawable. When the APK file is missing on an uncached path, the default icon is returned
     * instead.
     */
    public Drawable getIcon() {
        if (icon == null) {
            if (apkFile.exists()) {
                icon = appInfo.loadIcon(packageManager);

                return icon;
            } else {
                iconLoaded = false;
            }
        } else if (!iconLoaded) {
            if (apkFile.exists()) {
                iconLoaded = true;
                icon = appInfo.loadIcon(packageManager);

                return icon;
            }
        } else {
            return icon;
        }

        return ResourcesCompat.getDrawable(context.getResources(), android.R.drawable.sym_def_app_icon, null);
    }
}
