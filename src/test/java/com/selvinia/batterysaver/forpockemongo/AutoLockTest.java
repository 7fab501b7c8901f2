package com.selvinia.batterysaver.forpockemongo;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import com.selvinia.batterysaver.common.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoLockTest {
    private static final String GAME = "com.example.game";
    private Application app;
    private PokeLockActivity mainScreen;

    /** The game is locked with a tap in the app list; the main screen is open. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same install helper as AppListTest: a launchable app with a label.
        AppListTest.install(GAME, "Game", true);
        // Async tasks run at once, so the app list is loaded before the tap.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ListView apps = Robolectric.buildActivity(InstalledAppsActivity.class).setup().get().findViewById(R.id.app_list);
        idle();
        // Locks the game; one app is within the free limit.
        apps.getAdapter().getView(0, null, apps).performClick();
        mainScreen = Robolectric.buildActivity(PokeLockActivity.class).setup().get();
    }

    private void tap(int button) {
        mainScreen.findViewById(button).performClick();
    }

    private void assertLockStarted() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PokeLockService.class.getName(), started.getComponent().getClassName());
        // An automatic lock clears the manual flag and records the app in front.
        assertFalse(SharedPrefs.getIsManuallyRun(app));
        assertEquals(GAME, SharedPrefs.getCurrentLockedAppPackage(app));
    }

    /** In the settings, fingerprint unlock (on by default) off and on asks for the accessibility service; the user comes back without it. */
    private void refuseAccessibilityInSettings() {
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        PokeLockPreferenceActivity settings = Robolectric.buildActivity(PokeLockPreferenceActivity.class).setup().get();
        ListView rows = settings.getListView();
        Preference fingerprint = settings.findPreference(app.getString(R.string.key_is_fingerprint_enabled));
        // Turning it back on is what asks for the accessibility service.
        for (int tap = 0; tap < 2; tap++) { // off, then on
            for (int i = 0; i < rows.getCount(); i++) {
                // The settings list reacts to item clicks, so the row is clicked by its position.
                if (rows.getItemAtPosition(i) == fingerprint) rows.performItemClick(null, i, i);
            }
        }
        // Accepts the dialog, which leads to the accessibility settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Coming back with RESULT_CANCELED marks accessibility as refused, so the Auto button
        // starts the usage watcher.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    private void assertLockStopped() {
        // Takes one record from the queue of stopped services.
        assertEquals(PokeLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private void assertNothing() {
        // Both queues must be empty: nothing started or stopped since the last check.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    private static AccessibilityEvent window(String pkg, String cls) {
        // A window-state change is the event the monitor acts on.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        return event;
    }

    @Test
    public void accessibilityMonitorLocksTheChosenAppInFront() {
        tap(R.id.btn_auto);
        // Auto stops PokeLockService even when none runs; the stop is still recorded.
        assertLockStopped(); // a running session ends
        PokeLockMonitor monitor = Robolectric.buildService(PokeLockMonitor.class).create().get();
        monitor.onAccessibilityEvent(window(GAME, GAME + ".MainActivity"));
        assertLockStarted();

        // Own windows, dialogs, toasts and partial-screen widgets are ignored.
        monitor.onAccessibilityEvent(window(app.getPackageName(), app.getPackageName() + ".PokeLockActivity"));
        monitor.onAccessibilityEvent(window("com.other", "android.app.Dialog"));
        monitor.onAccessibilityEvent(window("com.other", "com.other.CustomToast"));
        AccessibilityEvent widget = window("com.other", "android.widget.FrameLayout");
        monitor.onAccessibilityEvent(widget);
        assertNothing();

        // A full-screen window counts as another app in front, so the lock stops.
        widget.setFullScreen(true);
        monitor.onAccessibilityEvent(widget);
        assertLockStopped();

        // Start ends the automatic session and starts a fresh manual one, which the monitor leaves.
        tap(R.id.btn_start);
        assertLockStopped();
        assertEquals(PokeLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The game in front again leaves the manual session alone.
        monitor.onAccessibilityEvent(window(GAME, GAME + ".MainActivity"));
        assertNothing();
        // Stop ends the automatic mode too.
        tap(R.id.btn_auto);
        tap(R.id.btn_stop);
        // Two stops: one from the Auto tap, one from Stop.
        assertLockStopped();
        assertLockStopped();
        monitor.onAccessibilityEvent(window(GAME, GAME + ".MainActivity"));
        assertNothing();
    }

    @Test
    public void usageWatcherLocksTheChosenAppInFrontAndStopsWithTheApp() {
        refuseAccessibilityInSettings();
        tap(R.id.btn_auto);
        assertLockStopped();
        Intent watcher = shadowOf(app).getNextStartedService();
        assertEquals(MainBackgroundService.class.getName(), watcher.getComponent().getClassName());
        // Its start command starts the companion service first.
        ServiceController<MainBackgroundService> service = Robolectric.buildService(MainBackgroundService.class, watcher).create().startCommand(0, 1);
        assertEquals(MainBackgroundService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Half a second ago, well inside the 60-second search window.
        shadowOf(usage).addEvent(GAME, System.currentTimeMillis() - 500, UsageEvents.Event.MOVE_TO_FOREGROUND);
        tick();
        assertLockStarted();
        tick(); // the same app still in front changes nothing
        assertNothing();

        shadowOf(usage).addEvent("com.other", System.currentTimeMillis() - 500, UsageEvents.Event.MOVE_TO_FOREGROUND);
        tick();
        // The other app is not locked, so the lock stops.
        assertLockStopped();

        tap(R.id.btn_stop);
        // The first tick after Stop ends the watcher.
        tick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void usageWatcherCompanionPostsItsNotificationAndStopsASecondLater() {
        MainBackgroundService2 service = Robolectric.buildService(MainBackgroundService2.class).create().startCommand(0, 1).get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted notification and the foreground notification share this id.
        assertNotNull(shadowOf(manager).getNotification(770743));
        assertEquals(770743, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // One second later the companion has stopped itself.
        tick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static void tick() {
        // One second is one period of the watcher's timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
