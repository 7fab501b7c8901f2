/*
 * Checks the ways a lock is set or lifted other than by taps: shaking, an inactivity timeout, an
 * incoming call, fingerprint results and the screen going off. Each test starts PokeLockService by
 * hand and feeds it commands through send, which gives every start a rising id. deliverStarted
 * checks intents that the app itself passed to startService and hands them on. Time moves through
 * idle, which advances Robolectric's main-looper clock without sleeping. assertLocked checks the
 * lock window and the stored lock flag together. The one setup method fetches the application and
 * clears recorded purchases both before and after each test.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.selvinia.batterysaver.common.ParseUtil;
import com.selvinia.batterysaver.common.SharedPrefs;
import com.selvinia.batterysaver.lockstore.LockStore;
import com.selvinia.billing.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import static com.selvinia.batterysaver.forpockemongo.Overlays.windowViewWith;
import static com.selvinia.batterysaver.forpockemongo.Overlays.windowViews;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockTriggersTest {
    private Application app;
    private ServiceController<PokeLockService> service;
    /**
     * startService uses id 1, so commands passed through send start at 2.
     */
    private int startId = 1;

    /**
     * Runs both before and after each test, so the application field is set first and no purchase
     * leaks in from either side.
     */
    @Before
    @After
    public void clearPurchases() {
        app = RuntimeEnvironment.getApplication();
        IabHelper.clearPurchasesForTest();
    }

    private void assertLocked(boolean locked) {
        assertEquals(locked, windowViewWith(R.id.ImageView01) != null);
        // The window and the stored flag must agree, so a lock that left one of them behind fails
        // here.
        assertEquals(locked, SharedPrefs.getIsLockEnabled(app));
    }

    /** PokeLockOverlay's zero-size view that watches for touches. */
    private View inactivityView() {
        for (View view : windowViews()) {
            // Matched by exact class, so subclasses such as the button or image views never count.
            // Returns null when no such window is up.
            if (view.getClass() == View.class) {
                return view;
            }
        }
        return null;
    }

    private void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every task due by then, in time
        // order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void startService() {
        service = Robolectric.buildService(PokeLockService.class, new Intent(app, PokeLockService.class)).create().startCommand(0, 1);
    }

    private void send(Intent intent) {
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void lock() {
        send(new Intent(ParseUtil.STATUSBAR_LOCK_ACTION));
    }

    /** Hands the intent the app passed to startService on to the running service, as Android does. */
    private void deliverStarted(String action) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(action, started.getAction());
        assertEquals(PokeLockService.class.getName(), started.getComponent().getClassName());
        // The checks make sure only the expected service command is handed on.
        send(started);
    }

    private void automaticPaidTimeout(int seconds) {
        // Taps the automatic button, stores 1 under kliuch_platena_versia, and turns the
        // inactivity timeout on for the given seconds. The service is not started here.
        Robolectric.buildActivity(PokeLockActivity.class).setup().get().findViewById(R.id.btn_auto).performClick();
        new LockStore(app).putInt(app.getString(R.string.kliuch_platena_versia), 1);
        SharedPrefs.setIsInactivityTimeoutEnabled(app, true);
        SharedPrefs.setInactivityTimeDuration(app, seconds);
    }

    /** Six sharp accelerometer spikes, gapMillis apart (ShakeDetector times them by the clock). */
    private void shake(Sensor accelerometer, long gapMillis) {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 6; i++) {
            // The clock moves before every spike, the first one included. Signs alternate between
            // +30 and −30 on the x axis.
            idle(gapMillis);
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{i % 2 == 0 ? 30 : -30, 0, 0}).build());
        }
    }

    /** Opens the settings screen, turns shake on and answers the dialog with its negative button. */
    private void turnShakeOnInSettings() {
        PokeLockPreferenceActivity settings = Robolectric.buildActivity(PokeLockPreferenceActivity.class).setup().get();
        SwitchPreference pref = (SwitchPreference) settings.findPreference(app.getString(R.string.key_is_shake_enabled_live_lock));
        // The listener returns false, so the switch is not flipped by the change itself. The
        // dialog answer decides, and afterwards the switch must match the stored flag.
        assertFalse(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // idle(0) runs what the button click posted without moving the clock.
        idle(0);
        assertEquals(SharedPrefs.getIsShakeEnabled(app), pref.isChecked());
    }

    // ShakeDetector and the service time shakes by System.currentTimeMillis(): instrumented, they
    // read Robolectric's clock, which idleFor advances.
    @Config(instrumentedPackages = {"com.selvinia.batterysaver.forpockemongo.ShakeDetector",
            "com.selvinia.batterysaver.forpockemongo.PokeLockService"})
    @Test
    public void shakeTrialLocksThenUnlocksOnceAndIsGivenOnce() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered with the shadow sensor manager before the service is
        // created, so it can be found.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        turnShakeOnInSettings();
        assertTrue(SharedPrefs.getIsShakeEnabled(app));
        assertTrue(SharedPrefs.getIsShakeInTrialMode(app));
        assertTrue(SharedPrefs.getIsShakeInTrialDepleted(app));

        SharedPrefs.setShakeLockDuration(app, 500);
        startService();
        shake(accelerometer, 100); // spans only 500 ms: a jiggle, not a shake
        assertLocked(false);
        idle(1000);
        shake(accelerometer, 150); // the first spike after the pause starts afresh; the other five span 600 ms
        assertLocked(true);
        shake(accelerometer, 150); // within 2 s of the shake that locked: ignored
        assertLocked(true);
        // Waiting 2.5 s clears the 2 s window after the locking shake, so the next shake counts
        // and unlocks.
        idle(2500);
        shake(accelerometer, 150);
        assertLocked(false);
        assertFalse(SharedPrefs.getIsShakeInTrialMode(app));
        assertFalse(SharedPrefs.getIsShakeEnabled(app));
        idle(1000);
        shake(accelerometer, 150); // shake is off now
        assertLocked(false);

        turnShakeOnInSettings(); // the trial is used up: the negative button keeps shake off
        assertFalse(SharedPrefs.getIsShakeEnabled(app));
    }

    @Test
    public void inactivityLocksAfterTheSetSecondsAndATouchRestartsTheCount() {
        automaticPaidTimeout(10);
        startService();
        // Timeline: the touch at 8 s restarts the 10 s count. At 16 s the screen is still
        // unlocked, and the lock lands at 18 s, ten seconds after the touch.
        idle(8000);
        // ACTION_OUTSIDE is the kind of event a window that watches outside touches receives. Here
        // it is dispatched straight to the watcher.
        inactivityView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        idle(8000);
        assertLocked(false);
        idle(2000);
        assertLocked(true);
        // The watcher window is removed while the lock is up.
        assertNull(inactivityView());
        send(new Intent(ParseUtil.STATUSBAR_UNLOCK_ACTION));
        assertNotNull(inactivityView()); // unlocking starts the count again
        new LockStore(app).putInt(app.getString(R.string.kliuch_platena_versia), 0);
        lock();
        send(new Intent(ParseUtil.STATUSBAR_UNLOCK_ACTION));
        assertNull(inactivityView()); // but only for a paid user
    }

    @Test
    public void ringingRemovesTheLockOnlyWithTheSettingOnAndTheAppRunning() {
        startService();
        TelephonyManager phone = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
        lock();
        // First case, with the setting left as stored and the app running: ringing makes the app
        // start the service with the remove action, and that unlocks.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        deliverStarted(ParseUtil.REMOVE_INVISIBLE_LOCK_ACTION);
        assertLocked(false);

        lock();
        SharedPrefs.setIsRemoveLockIncomingCall(app, false);
        // Ringing with the setting off, then ringing with it on while the app is marked stopped.
        // Neither starts the service, and the lock stays up.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        SharedPrefs.setIsRemoveLockIncomingCall(app, true);
        SharedPrefs.setIsAppStopped(app, true);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(shadowOf(app).getNextStartedService());
        assertLocked(true);
    }

    /** A reading handed to the callback that the service gives the fingerprint reader. */
    private void fingerprint(boolean matches) {
        FingerprintAuthCallback callback = new FingerprintAuthCallback(app);
        if (matches) {
            callback.onAuthenticationSucceeded(null);
        } else {
            callback.onAuthenticationFailed();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fingerprintUnlocksAndCountsAndTheSeventhNotifies() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count starts at 5. The sixth fingerprint unlock posts nothing, and the seventh posts
        // notification 63445.
        SharedPrefs.setFingerprintUnlockedCount(app, 5);
        startService();
        lock();
        fingerprint(false);
        assertLocked(true);
        assertEquals(5, SharedPrefs.getFingerprintUnlockedCount(app));
        // Another installed app sends the success action.
        AppListTest.install("com.example.other", "Other", false);
        // The success action sent from another package's context leaves the lock in place.
        app.createPackageContext("com.example.other", 0).sendBroadcast(new Intent("FINGERPRINT_SUCCESFULL"));
        shadowOf(Looper.getMainLooper()).idle();
        assertLocked(true);
        fingerprint(true);
        assertLocked(false);
        assertEquals(6, SharedPrefs.getFingerprintUnlockedCount(app));
        assertNull(shadowOf(notifications).getNotification(63445));

        lock();
        fingerprint(true);
        assertLocked(false);
        assertEquals(7, SharedPrefs.getFingerprintUnlockedCount(app));
        assertNotNull(shadowOf(notifications).getNotification(63445));
    }

    private void screenOff() {
        // The screen-off broadcast makes the app ask for the service with the screen-off action,
        // which deliverStarted checks and passes on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        deliverStarted(ParseUtil.SCREEN_OFF_ACTION);
    }

    @Test
    public void screenOffStopsTheInactivityTimerOrWithPowerButtonUnlockTheService() {
        automaticPaidTimeout(10);
        startService();
        assertNotNull(inactivityView());
        screenOff();
        assertNull(inactivityView());
        // After screen off, 20 s of looper time, twice the timeout, brings no lock, and the
        // service keeps running.
        idle(20000);
        assertLocked(false);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // With power-button unlock on, turning the screen off while locked makes the service stop
        // itself. The lock goes once the controller destroys the service.
        SharedPrefs.setIsPowerButtonToUnlock(app, true);
        lock();
        screenOff();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertLocked(false);
    }
}
