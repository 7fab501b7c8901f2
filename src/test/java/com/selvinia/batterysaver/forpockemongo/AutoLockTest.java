package com.selvinia.batterysaver.forpockemongo;

import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.selvinia.batterysaver.common.SharedPrefs;
import com.selvinia.batterysaver.lockstore.LockEntry;
import com.selvinia.batterysaver.lockstore.LockStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new LockStore(app).addLockEntry(new LockEntry(GAME, true));
        SharedPrefs.setIsAppStopped(app, false);
        SharedPrefs.setIsManuallyRun(app, false);
    }

    private void assertLockStarted() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PokeLockService.class.getName(), started.getComponent().getClassName());
        assertFalse(SharedPrefs.getIsManuallyRun(app));
        assertEquals(GAME, SharedPrefs.getCurrentLockedAppPackage(app));
    }

    private void assertLockStopped() {
        assertEquals(PokeLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private void assertNothing() {
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    private static AccessibilityEvent window(String pkg, String cls) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        return event;
    }

    @Test
    public void accessibilityMonitorLocksTheChosenAppInFront() {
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

        widget.setFullScreen(true);
        monitor.onAccessibilityEvent(widget);
        assertLockStopped();

        SharedPrefs.setIsManuallyRun(app, true);
        monitor.onAccessibilityEvent(window(GAME, GAME + ".MainActivity"));
        SharedPrefs.setIsManuallyRun(app, false);
        SharedPrefs.setIsAppStopped(app, true);
        monitor.onAccessibilityEvent(window(GAME, GAME + ".MainActivity"));
        assertNothing();
    }

    @Test
    public void usageWatcherLocksTheChosenAppInFrontAndStopsWithTheApp() {
        ServiceController<MainBackgroundService> service = Robolectric.buildService(MainBackgroundService.class).create().startCommand(0, 1);
        assertEquals(MainBackgroundService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(GAME, System.currentTimeMillis() - 500, UsageEvents.Event.MOVE_TO_FOREGROUND);
        tick();
        assertLockStarted();
        tick(); // the same app still in front changes nothing
        assertNothing();

        shadowOf(usage).addEvent("com.other", System.currentTimeMillis() - 500, UsageEvents.Event.MOVE_TO_FOREGROUND);
        tick();
        assertLockStopped();

        SharedPrefs.setIsAppStopped(app, true);
        tick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void usageWatcherCompanionPostsItsNotificationAndStopsASecondLater() {
        MainBackgroundService2 service = Robolectric.buildService(MainBackgroundService2.class).create().startCommand(0, 1).get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(770743));
        assertEquals(770743, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isStoppedBySelf());
        tick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
