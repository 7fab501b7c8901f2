/*
 * Builds the app list off the main thread. doInBackground reads every installed application, marks
 * each as selected when LockStore reports it locked, then keeps only apps with a launch intent
 * other than this app itself. onPostExecute runs on the main thread and hands the filtered list to
 * the activity through updateAppList.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.selvinia.batterysaver.lockstore.LockStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InstalledAppsLoader extends AsyncTask<Void, Void, List<AppEntry>> {
    private InstalledAppsActivity activity;
    private List<AppEntry> apps;
    private PackageManager packageManager;

    public InstalledAppsLoader(InstalledAppsActivity activity, List<AppEntry> apps, PackageManager packageManager) {
        this.activity = activity;
        this.apps = apps;
        this.packageManager = packageManager;
    }

    /**
     * An app whose launch-intent lookup throws is logged and left out rather than ending the whole
     * load.
     */
    private List<AppEntry> filterLaunchableApps(List<AppEntry> apps) {
        List<AppEntry> launchableApps = new ArrayList<>();

        for (AppEntry app: apps) {
            try {
                if (packageManager.getLaunchIntentForPackage(app.getPackageName()) != null) {
                    // The comparison uses the trimmed package name, so this app never appears in
                    // its own list.
                    if (!app.getPackageName().trim().equals("com.selvinia.batterysaver.forpockemongo")) {
                        launchableApps.add(app);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return launchableApps;
    }

    protected List<AppEntry> loadApps(Void... unused) {
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<AppEntry> entries = new ArrayList<>(applications.size());
        LockStore lockStore = new LockStore(activity);

        HashMap<String, Boolean> lockStates = lockStore.getLockStates();

        for (ApplicationInfo app : applications) {
            // A package absent from the lock states yields null, which counts as not locked, as
            // does an explicit false.
            Boolean isLocked = lockStates.get(app.packageName);

            boolean shouldBeLocked = false;

            if (isLocked != null && isLocked) {
                shouldBeLocked = true;
            }

            AppEntry entry = new AppEntry(app.packageName, app.loadLabel(packageManager).toString(), shouldBeLocked, app, packageManager, activity);
            entries.add(entry);
        }

        // Replaces the list passed to the constructor with a new filtered list; the caller's list
        // object is not filled in.
        apps = filterLaunchableApps(entries);
        return apps;
    }

    protected void showResult(List<AppEntry> apps) {
        super.onPostExecute(apps);

        activity.updateAppList(apps);
    }

    @Override
    protected List<AppEntry> doInBackground(Void... voids) {
        return loadApps(voids);
    }

    @Override
    protected void onPostExecute(List<AppEntry> apps) {
        showResult(apps);
    }
}
