package com.selvinia.batterysaver.forpockemongo;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvinia.batterysaver.common.SharedPrefs;
import com.selvinia.batterysaver.lockstore.LockEntry;
import com.selvinia.batterysaver.lockstore.LockStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    private static final String ALPHA = "com.example.alpha";
    private static final String BETA = "com.example.beta";
    private Application app;
    private InstalledAppsActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        install(ALPHA, "Alpha Maps", true);
        install(BETA, "Beta Chat", true);
        // Without a launcher activity this package is kept out of the list, so the count is 2.
        install("com.example.nolauncher", "Hidden", false);
        // Async tasks run at once, so the loader finishes during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(InstalledAppsActivity.class).setup().get();
        // Delivers anything the loader posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static, so AutoLockTest installs its apps the same way.
     */
    static void install(String pkg, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = pkg + ".apk"; // a real device always has one
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            // The MAIN and LAUNCHER filter is what makes the app launchable and listed.
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    private ListAdapter adapter() {
        return ((ListView) activity.findViewById(R.id.app_list)).getAdapter();
    }

    private View row(int position) {
        // A null convertView builds a fresh row, so each call shows the stored lock state anew.
        return adapter().getView(position, null, (ListView) activity.findViewById(R.id.app_list));
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int lockIcon(View row) {
        // Identifies the drawable by the resource it was made from.
        return shadowOf(((ImageView) row.findViewById(R.id.lock_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsLaunchableAppsAndTogglesLocksWithinTheFreeLimit() {
        assertEquals("All apps (2)", text(activity.getWindow().getDecorView(), R.id.header_text));
        assertEquals(2, adapter().getCount());
        View alpha = row(0);
        assertEquals("Alpha Maps", text(alpha, R.id.name));
        assertEquals(ALPHA, text(alpha, R.id.app_package));
        assertEquals(R.drawable.ic_app_unlocked, lockIcon(alpha));
        LockStore store = new LockStore(app);

        // Accessibility refused and usage access granted: a tap also starts the usage watcher.
        SharedPrefs.setIsOpenAppTrackingByAccessibilityDenied(app, true);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is allowed for this app through AppOps, as on a device after the user
        // grants it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        alpha.performClick();
        assertEquals(Boolean.TRUE, store.getLockStates().get(ALPHA));
        assertEquals(R.drawable.ic_app_locked, lockIcon(alpha));
        // A freshly built row shows the stored lock.
        assertEquals(R.drawable.ic_app_locked, lockIcon(row(0)));
        assertEquals(MainBackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Free: the second app is refused and the full version offered.
        row(1).performClick();
        assertNull(store.getLockStates().get(BETA));
        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PokeLockPreferenceActivity.class.getName(), offer.getComponent().getClassName());
        assertTrue(offer.getDataString().startsWith("alarm://"));

        // A second tap unlocks; then the other app may be locked.
        alpha.performClick();
        // Unlocking removes the entry rather than storing false.
        assertFalse(store.getLockStates().containsKey(ALPHA));
        row(1).performClick();
        assertEquals(Boolean.TRUE, store.getLockStates().get(BETA));

        // Paid: no limit.
        store.putInt(app.getString(R.string.kliuch_platena_versia), 1);
        row(0).performClick();
        assertEquals(2, store.getLockedAppCount());
    }

    @Test
    public void filterNarrowsByLabelAndIconOpensTheApp() {
        TextView header = activity.findViewById(R.id.header_text);
        // Matches the label "Beta Chat" regardless of case.
        filter("chat");
        assertEquals("Filtered apps (1)", header.getText().toString());
        assertEquals(1, adapter().getCount());
        View beta = row(0);
        assertEquals(BETA, text(beta, R.id.app_package));

        // The icon starts the app's launcher activity.
        beta.findViewById(R.id.icon).performClick();
        ComponentName opened = shadowOf(activity).getNextStartedActivity().getComponent();
        assertEquals(new ComponentName(BETA, BETA + ".Main"), opened);

        // "A" matches both labels, so the header reads All apps again.
        filter("A");
        assertEquals("All apps (2)", header.getText().toString());
    }

    private void filter(String text) {
        ((TextView) activity.findViewById(R.id.filter_text)).setText(text);
        // The adapter's filter runs on its own thread, then posts to the main thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // Delivers what the filter thread posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockStoreRules() {
        LockStore store = new LockStore(app);
        // All three read names give -1 for a setting never written.
        assertEquals(-1, store.getSettingValue("never"));
        assertEquals(-1, store.getValue("never"));
        assertEquals(-1, store.getInt("never"));
        store.setValue("k", 3);
        assertEquals(3, store.getSettingValue("k"));

        store.addLockEntry(new LockEntry("a", true));
        store.addLockEntry(new LockEntry("b", false));
        // Only the locked entry counts.
        assertEquals(1, store.getLockedAppCount());
        assertEquals(Boolean.FALSE, store.getLockStates().get("b"));
        store.removeLockEntry("a");
        assertEquals(0, store.getLockedAppCount());
        // getLockedApps holds the same map as getLockStates.
        assertFalse(store.getLockedApps().containsKey("a"));
    }
}
