/*
 * Lists installed apps with a lock toggle on each row, backed by a LockStore of locked package
 * names. The list the activity passes in serves as both the full set and the visible set until the
 * ItemFilter swaps in a filtered copy and reports the count to the activity header. getView binds
 * each row from the lockStates cache, starts an async icon load and attaches a click listener.
 * That listener toggles the lock in the store, refreshes the cache and may start
 * MainBackgroundService. Free users are capped in how many apps they can lock, with the cap read
 * from the store or, when it is unset, from ParseUtil.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvinia.batterysaver.common.ParseUtil;
import com.selvinia.batterysaver.common.SharedPrefs;
import com.selvinia.batterysaver.lockstore.LockEntry;
import com.selvinia.batterysaver.lockstore.LockStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InstalledAppsAdapter extends ArrayAdapter {
    private ItemFilter filter;
    private InstalledAppsActivity activity;
    private PackageManager packageManager;
    /**
     * The entries currently shown; starts as the same list as allItems and is replaced by
     * publishResults.
     */
    private List<AppEntry> items;
    private List<AppEntry> allItems;
    /**
     * Cached lock states keyed by package name, reloaded after every toggle so that rebound rows
     * show the new state.
     */
    private HashMap<String, Boolean> lockStates;
    private LockStore lockStore;

    public InstalledAppsAdapter(InstalledAppsActivity activity, int textViewResourceId,
                                List<AppEntry> objects) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        this.items = objects;
        this.allItems = objects;
        this.packageManager = activity.getPackageManager();
        lockStore = new LockStore(activity);
        lockStates = lockStore.getLockedApps();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Checks the usage-stats app op for this app's own uid; only MODE_ALLOWED counts, so a
        // default or errored mode returns false.
        int mode = appOps.checkOpNoThrow("android:get_usage_stats",
                android.os.Process.myUid(), activity.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    private View.OnClickListener createLockClickListener(final int pos) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry is read from items when the row is clicked, not when the listener is
                // created.
                AppEntry item = items.get(pos);

                boolean lock = false;
                final int kliucPlatenaVersia = lockStore.getSettingValue(activity.getResources().getString(R.string.kliuch_platena_versia));
                // Any positive stored value marks the paid version; zero or a negative value means
                // the free limits apply.
                boolean isPremium = kliucPlatenaVersia > 0;
                boolean dostigaxmeMaksimalenBroi = false;

                // Free version may only lock a limited number of apps
                if (!isPremium) {
                    final int maksimalenBroiFromDB = lockStore.getSettingValue(activity.getResources().getString(R.string.kliuch_maksimalen_broi_avto_prilojeniq));
                    // A stored -1 means no limit was saved, so the limit from ParseUtil is used
                    // instead.
                    int maksimalenBrioiFromParseFinal = maksimalenBroiFromDB == -1 ? ParseUtil.getMaksimalenBroiBezplatniPrilojeniq() : maksimalenBroiFromDB;

                    int brojZakliucheni = lockStore.getLockedAppCount();
                    // Reaching the cap only blocks new locks. For example, with a cap of 3 and 3
                    // apps locked, tapping an unlocked app opens the buy dialog, while tapping a
                    // locked one still unlocks it.
                    if (brojZakliucheni >= maksimalenBrioiFromParseFinal) {
                        dostigaxmeMaksimalenBroi = true;
                    }
                }

                Boolean isLocked = lockStore.getLockedApps().get(item.getPackageName());
                // A package absent from the store gets locked, and any stored entry is removed
                // whatever its value, so each tap toggles the state.
                if (isLocked == null) {

                    if (!dostigaxmeMaksimalenBroi) {
                        lockStore.addLockEntry(new LockEntry(item.getPackageName(), true));
                        lock = true;
                    } else {
                        activity.showBuyDialog();
                    }

                } else {
                    lockStore.removeLockEntry(item.getPackageName());
                }

                ImageView lockIcon = (ImageView) view.findViewById(R.id.lock_icon);
                // lock stays false both when unlocking and when the buy dialog was shown, so in
                // both cases the row shows the unlocked icon.
                if (lock) {
                    lockIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_app_locked));
                    // Locking any package whose name contains "netflix" also shows the usage
                    // dialog.
                    if (item.getPackageName().contains("netflix")) {
                        activity.showUsageDialog();
                    }
                } else {
                    lockIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_app_unlocked));
                }
                view.invalidate();
                lockStates = lockStore.getLockedApps();

                // The service is started only while the app is not stopped and accessibility
                // tracking is denied. Even then it needs either an API level below 22 or granted
                // usage-stats access.
                if (!SharedPrefs.getIsAppStopped(getContext()) && SharedPrefs.getIsOpenAppTrackingByAccessibilityDenied(getContext())
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && hasUsageStatsPermission()))) {
                    Intent startIntent = new Intent();
                    startIntent.setClassName(activity, MainBackgroundService.class.getName());
                    activity.startService(startIntent);
                }

            }
        };
    }

    public AppEntry getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first entry equal to this one, which matches position unless an
        // equal entry appears earlier in the list.
        return items.indexOf(getItemAt(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View localView = convertView;

        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = null;
        // View-holder reuse: new rows are inflated and tagged with a holder, and recycled rows
        // reuse that tag, so the child lookups run once per row view.
        if (localView == null) {
            localView = inflater.inflate(R.layout.appitem_listview, parent, false);
            holder = new ViewHolder(localView);
            localView.setTag(holder);

        } else {
            holder = (ViewHolder) localView.getTag();
        }

        final AppEntry item = getItemAt(position);
        final String packageName = item.getPackageName();
        holder.nameView.setText(item.getLabel());
        holder.packageView.setText(packageName);

        Resources resources = activity.getResources();
        Drawable defaultIcon = ResourcesCompat.getDrawable(resources,
                android.R.drawable.sym_def_app_icon, null);

        // A new icon task is started on every bind, including binds of recycled rows.
        new IconLoadTask(holder.iconView, item, defaultIcon).execute();

        // A missing entry and a false entry in the cache both show as unlocked.
        Boolean isLocked = lockStates.get(packageName);
        if (isLocked != null && isLocked) {
            holder.lockIconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_app_locked));
        } else {
            holder.lockIconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_app_unlocked));
        }

        // Rebinding replaces the listener, so the row toggles the entry at the position it was
        // last bound to.
        localView.setOnClickListener(createLockClickListener(position));

        ImageView appIcon = (ImageView) localView.findViewById(R.id.icon);
        // The icon has its own listener, which launches the app; packages without a launch intent
        // do nothing.
        appIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    activity.startActivity(launchIntent);
                }
            }
        });
        return localView;
    }

    /**
     * Loads an entry's icon in the background and sets it on the row's ImageView on the UI thread
     * once done.
     */
    private class IconLoadTask extends AsyncTask {
        private ImageView iconView;
        private AppEntry item;
        private Drawable fallbackIcon;

        public IconLoadTask(ImageView icon, AppEntry appItem,
                            Drawable defaultIcon) {
            iconView = icon;
            item = appItem;
            fallbackIcon = defaultIcon;
        }

        protected Drawable loadIcon(Object... value) {
            return item.getIcon();
        }

        protected void showIcon(Drawable icon) {
            // A null icon falls back to the platform's default app icon, which was passed in at
            // bind time.
            if (icon != null) {
                iconView.setImageDrawable(icon);
            } else {
                iconView.setImageDrawable(fallbackIcon);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadIcon(params);
        }

        @Override
        protected void onPostExecute(Object icon) {
            showIcon((Drawable) icon);
        }
    }

    private class ViewHolder {

        private ImageView iconView;

        private TextView nameView;

        private TextView packageView;

        private ImageView lockIconView;

        public ViewHolder(View view) {
            iconView = (ImageView) view.findViewById(R.id.icon);
            nameView = (TextView) view.findViewById(R.id.name);
            packageView = (TextView) view.findViewById(R.id.app_package);
            lockIconView = (ImageView) view.findViewById(R.id.lock_icon);
        }

    }

    private class ItemFilter extends android.widget.Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String constraintStringToCompare = "";
            FilterResults result = new FilterResults();
            // Matches as a case-insensitive substring of the label, e.g. "map" keeps "Maps"
            // because "MAPS" contains "MAP". A null or empty constraint returns allItems itself.
            if (constraint != null && constraint.length() > 0) {
                List<AppEntry> filterList = new ArrayList<>();
                for (int i = 0; i < allItems.size(); i++) {
                    String appLabel = allItems.get(i).getLabel();
                    constraintStringToCompare = appLabel.toUpperCase();
                    if (constraintStringToCompare.contains(constraint.toString().toUpperCase())) {
                        filterList.add(allItems.get(i));
                    }
                }
                result.count = filterList.size();
                result.values = filterList;
            } else {
                result.count = allItems.size();
                result.values = allItems;
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            items = (ArrayList<AppEntry>) results.values;
            notifyDataSetChanged();
            // The header says all apps whenever the counts match, e.g. 40 of 40 shown, which also
            // happens when the query matches every app.
            if (items.size() == allItems.size()){
                activity.setHeaderText(getContext().getResources().getString(R.string.all_apps) + " (" + items.size() + ")");
            } else {
                activity.setHeaderText(getContext().getResources().getString(R.string.filtered_apps) + " (" + items.size() + ")");
            }
        }
    }
}
