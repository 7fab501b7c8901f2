package com.selvinia.batterysaver.forpockemongo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.selvinia.batterysaver.common.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockSessionTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private List<View> windowViews() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private View windowViewWith(int id) {
        for (View view : windowViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : shadowOf(manager).getActiveNotifications()) {
            if (n.getId() == id) {
                return n.getNotification();
            }
        }
        return null;
    }

    @Test
    public void mainScreenStartsAndStopsAManualSession() {
        PokeLockActivity activity = Robolectric.buildActivity(PokeLockActivity.class).setup().get();
        SharedPrefs.setIsAppStopped(app, true);

        activity.findViewById(R.id.btn_start).performClick();
        assertFalse(SharedPrefs.getIsAppStopped(app));
        assertTrue(SharedPrefs.getIsManuallyRun(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PokeLockService.class.getName(), started.getComponent().getClassName());

        ServiceController<PokeLockService> service = Robolectric.buildService(PokeLockService.class, started).create().startCommand(0, 1);
        assertNotNull(windowViewWith(R.id.floating_lock_button));
        Notification status = notification(343);
        // The foreground notification: Android removes it with the service.
        assertEquals(343, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("com.brink.livelockservice.action.statusbarlock", shadowOf(status.contentIntent).getSavedIntent().getAction());

        activity.findViewById(R.id.btn_stop).performClick();
        assertTrue(SharedPrefs.getIsAppStopped(app));
        assertEquals(PokeLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(windowViewWith(R.id.floating_lock_button));
    }
}
