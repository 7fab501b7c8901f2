package com.selvinia.batterysaver.forpockemongo;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.selvinia.batterysaver.common.PokeLockTimer;
import com.selvinia.batterysaver.common.SharedPrefs;
import com.selvinia.batterysaver.lockstore.LockStore;

/**
 * Watches the app in front through usage access, where the accessibility service is refused, and
 * starts or stops PokeLockService as PokeLockMonitor does.
 */
public class MainBackgroundService extends Service implements PokeLockTimer.OnTickListener {
    private PokeLockTimer timer;
    private LockStore lockStore;
    private String lastForegroundPackage;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lockStore = new LockStore(this);
        // One tick per second.
        timer = new PokeLockTimer(1000);
        timer.setOnTickListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The companion is started on every start command. It posts its notification and stops
        // itself a second later.
        startService(new Intent(this, MainBackgroundService2.class));
        timer.start();
        // Sticky, so the system restarts the watcher after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        timer.stop();
        super.onDestroy();
    }

    @Override
    public void onTick(PokeLockTimer sender) {
        // Set by the Stop button: the next tick ends this service.
        if (SharedPrefs.getIsAppStopped(this)) {
            stopSelf();
            return;
        }
        String packageName = getForegroundPackage();
        // Only a change of the app in front counts; this app's own screens change nothing.
        if (SharedPrefs.getIsManuallyRun(this) || packageName == null || packageName.equals(lastForegroundPackage)
                || packageName.equals(getPackageName())) {
            return;
        }
        // Stored only after the checks pass. The same package seen on the next tick returns early,
        // so each switch starts or stops the lock once.
        lastForegroundPackage = packageName;

        Intent serviceIntent = new Intent(this, PokeLockService.class);
        // A package never stored reads null and is handled like an unlocked one: the lock stops.
        Boolean shouldBeLocked = lockStore.getLockStates().get(packageName);
        if (shouldBeLocked != null && shouldBeLocked) {
            // An automatic lock never counts as manually run, so later ticks keep acting.
            SharedPrefs.setIsManuallyRun(this, false);
            SharedPrefs.setCurrentLockedAppPackage(this, packageName);
            startService(serviceIntent);
        } else {
            stopService(serviceIntent);
        }
    }

    /**
     * The package of the latest move to the foreground in the last minute, or null.
     */
    private String getForegroundPackage() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Only the last 60 seconds are searched. With no move to the front in that time the result
        // is null, and the tick leaves the lock as it is.
        UsageEvents events = usageStatsManager.queryEvents(now - 60 * 1000, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String packageName = null;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // Events come oldest first, so the last match is the latest app in front.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packageName = event.getPackageName();
            }
        }
        return packageName;
    }
}
