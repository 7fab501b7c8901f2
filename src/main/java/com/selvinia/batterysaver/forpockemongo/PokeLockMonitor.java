/*
 * Accessibility service that watches which app comes to the front and drives PokeLockService
 * accordingly. For each window state event it drops system overlays, dialogs, toasts, permission
 * prompts and this app's own windows, then looks the package up in LockStore. A locked package
 * starts or updates the lock service, and any other package stops it. The whole check is skipped
 * while the app is stopped or the lock was run manually. Creating the service turns the
 * fingerprint preference on, and destroying it turns it off.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.selvinia.batterysaver.common.SharedPrefs;
import com.selvinia.batterysaver.lockstore.LockStore;

import java.util.HashMap;

public class PokeLockMonitor extends AccessibilityService {
    private Context context;
    private ActivityManager activityManager;
    private HashMap<String, Boolean> lockStates;
    private LockStore appLockStore;

    private String[] ignoredPackages = {"com.lge.signboard", "com.android.systemui", "com.lge.systemservice", "com.samsung.android.app.cocktailbarservice", "com.google.android.googlequicksearchbox"};

    private void handleForegroundApp(String packageName) {
        // Lock states are reloaded on every event, so changes saved in LockStore apply at the next
        // window switch.
        lockStates = appLockStore.getLockStates();
        Boolean shouldBeLocked = lockStates.get(packageName);

        // Null means the package was never saved in the store and is treated like unlocked.
        if (shouldBeLocked != null && shouldBeLocked) {
            startLockService(packageName);
        } else {
            stopLockService();
        }
    }

    private boolean stopLockService() {
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(context, PokeLockService.class.getName());

        return stopService(serviceIntent);
    }

    private void startLockService(String packageName) {
        // A fresh start records the package as the current locked app and clears the manual-run
        // flag. If the service already runs, it only gets the is_auto_update_notification extra,
        // and the stored package is left unchanged.
        if (!isServiceRunning(PokeLockService.class.getName())) {
            Intent intent = new Intent();
            SharedPrefs.setIsManuallyRun(context, false);
            SharedPrefs.setCurrentLockedAppPackage(context, packageName);

            intent.setClassName(context, PokeLockService.class.getName());
            startService(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("is_auto_update_notification", true);
            intent.setClassName(context, PokeLockService.class.getName());
            startService(intent);
        }
    }

    private boolean isServiceRunning(String serviceName) {
        // Scans all running services the ActivityManager reports and matches them by class name.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // While either flag is set, the monitor neither starts nor stops the lock service.
        if (SharedPrefs.getIsManuallyRun(context) || SharedPrefs.getIsAppStopped(context)) {
            return;
        }

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {

            if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED || event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) return;

            // Any exception while reading or filtering the event is printed and the event is
            // dropped.
            try {
                String packageName = event.getPackageName().toString();
                String eventClassName = event.getClassName().toString();

                if (event.getPackageName() == null || packageName.isEmpty()) return;
                if (packageName.contains("packageinstaller") && eventClassName.contains("permission"))
                    return;
                if (eventClassName.equals("android.app.Dialog")) return;
                if (packageName.equals("com.selvinia.batterysaver.forpockemongo"))
                    return;
                if (eventClassName.contains("com.selvinia.batterysaver.forpockemongo"))
                    return;
                if (eventClassName.contains("Toast")) return;
                // Class names containing widget are skipped only when the window is not full
                // screen.
                if (!event.isFullScreen() && eventClassName.contains("widget")) return;

                handleForegroundApp(packageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Replaces the service configuration at connection time; window state changes are the
        // event type that passes the filter in onAccessibilityEvent.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        this.setServiceInfo(info);
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        appLockStore = new LockStore(context);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        SharedPrefs.setIsFingerprintEnabled(context, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPrefs.setIsFingerprintEnabled(context, false);
    }
}
