/*
 * Runs as a sticky foreground service that lays a full-screen overlay window over other apps to
 * block touches, and removes it again. lockScreen and unlockScreen are the two central
 * transitions; they are reached from the floating button, the inactivity timer, shakes, the
 * status-bar notification, start-command actions, fingerprint broadcasts, the back key and the
 * tap-or-pattern flow on the overlay. The lock-enabled flag in SharedPrefs is the shared state:
 * lockScreen sets it, unlockScreen clears it, and onStartCommand reads it to choose the
 * notification's action. A Timer fires delayed tasks whose static handlers reset the tap count or
 * hide the pattern view on the main thread. onCreate registers receivers, listeners and the wake
 * lock, and onDestroy releases them.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selvinia.batterysaver.common.FingerprintUtil;
import com.selvinia.batterysaver.common.ParseUtil;
import com.selvinia.batterysaver.common.SharedPrefs;
import com.selvinia.batterysaver.common.StaticVariables;
import com.selvinia.batterysaver.lockstore.LockStore;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Implements the floating-view and inactivity callbacks itself: a click on the floating button and
 * an inactivity timeout both end in lockScreen, while the floating view's finish either hides the
 * button or stops the service.
 */
public class PokeLockService extends Service implements FloatingLockView.FloatingLockListener,PokeLockOverlay.OnUserInactiveListener  {

    /**
     * Shown only while unlocked; lockScreen hides it so it can't be tapped underneath the overlay.
     */
    FloatingLockView floatingView;
    private ImageView unlockImage;
    /**
     * Looked up from lockLayout only when pattern mode reveals it, so it stays null until the
     * first pattern prompt.
     */
    private PatternView patternView;
    /**
     * Its inactivity callback locks the screen; it is stopped when locking and restarted by
     * startInactivityTimer after unlocking.
     */
    PokeLockOverlay inactivityTimer;
    protected ShakeDetector shakeDetector;
    protected SensorManager sensorManager;
    protected NotificationManager notificationManager;
    private BroadcastReceiver fingerprintReceiver;
    protected Context appContext;
    protected SharedPreferences preferences;
    protected TelephonyManager telephonyManager;
    /**
     * Can stay null on Lollipop and later when the chosen level is not supported, so every use
     * checks for null first.
     */
    private PowerManager.WakeLock wakeLock;

    //region Ad
    private AdView adView;
    private Button removeAdsButton;
    //endregion
    private static Timer scheduler;
    /**
     * Created in the default branch of onStartCommand; showLockToast skips posting while it is
     * null.
     */
    private Handler uiHandler;
    /**
     * Counts taps on the unlock image; it goes back to 0 after the final tap or when
     * TapCountResetTask fires 1.5 s after the first tap.
     */
    private int tapCount;
    private PatternTimeoutHandler patternTimeoutHandler;
    private TapCountHandler tapCountHandler;
    /**
     * True when the service was not started manually; it decides whether the floating view's
     * finish hides the button or stops the service, and gates the inactivity timer.
     */
    private boolean autoStart;

    //region Finger print
        private KeyGenerator keyGenerator;
        private Cipher cipher;
        private KeyStore keyStore;
        private FingerprintManagerCompat fingerprintManager;
        private KeyguardManager keyguardManager;
        private FingerprintManagerCompat.CryptoObject cryptoObject;
    //endregion

    private RelativeLayout lockLayout;

    /**
     * Static, but onCreate clears it, so isFirstRun in onStartCommand is true once for each
     * created service.
     */
    private static boolean serviceStarted;

    private CallStateListener callStateListener;

    private Vibrator vibrator;

    /**
     * Android gives the screen-off broadcast only to receivers registered at run time: this one
     * hands it on to the service as its screen-off action.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action-only intent aimed at this class; onStartCommand matches it with contains on
            // the action string.
            startService(new Intent(ParseUtil.SCREEN_OFF_ACTION, null, context, PokeLockService.class));
        }
    };

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; an
     * anonymous listener passed inline could be collected and stop firing.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences,
                                              String key) {
            // Only the shake key matters here: true registers the accelerometer listener and false
            // unregisters it, so toggling the setting takes effect while the service runs.
            if (key.equals(appContext.getResources().getString(R.string.key_is_shake_enabled_live_lock))) {
                if (sensorManager != null) {
                    if (preferences.getBoolean(key, false))
                        sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                SensorManager.SENSOR_DELAY_UI);
                    else
                        sensorManager.unregisterListener(shakeDetector);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Reset here so the first onStartCommand of this instance runs the first-start branch
        // (floating view and inactivity timer).
        serviceStarted = false;
        preferences = SharedPrefs.getPrefs(appContext);
        preferences.registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);

        // A fresh Timer per instance; onDestroy cancels it, and a cancelled Timer can't schedule
        // further tasks.
        scheduler = new Timer();

        registerFingerprintReceiver();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // The preference is in seconds; for example 30 becomes 30000 ms.
        int inactivityMillis = SharedPrefs.getInactivityTimeDuration(appContext) * 1000;
        inactivityTimer = new PokeLockOverlay(this, inactivityMillis);
        inactivityTimer.setOnUserInactiveListener(this);

        floatingView = new FloatingLockView(appContext, this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);


        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // On Lollipop and later the level is checked first and an unsupported level leaves
        // wakeLock null; older versions create it without the check.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(pm.isWakeLockLevelSupported(getWakeLockLevel())) {
                wakeLock = pm.newWakeLock(getWakeLockLevel(), "POKE_WAKE_LOCK");
            }
        } else {
            wakeLock = pm.newWakeLock(getWakeLockLevel(), "POKE_WAKE_LOCK");
        }


        // Sets up shake-to-toggle when a sensor service exists; the listener is only registered on
        // the sensor later, when shake is enabled.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if ( sensorManager != null ) {
            shakeDetector = new ShakeDetector();
            shakeDetector.setListener(new ShakeDetector.ShakeListener() {
                // Time of the last shake that locked; 0 means shake has not locked yet, so the
                // first unlocking shake is never held back.
                long lastShakeTime = 0;
                @Override
                public void onShakeDetected() {
                    if ( SharedPrefs.getIsLockEnabled(appContext) ) {
                        // A shake within 2000 ms of a shake-lock is ignored so one long shake
                        // doesn't lock and unlock at once. Example: locked at t=10000, a shake at
                        // 11500 fails 12000 < 11500 and is dropped, while one at 12500 unlocks.
                        if ( lastShakeTime == 0 || lastShakeTime + 2000L < System.currentTimeMillis() ) {
                            // Unlocking by shake ends try-locking mode, and a shake in trial mode
                            // turns the shake setting off after this one unlock.
                            if ( SharedPrefs.getIsTryLockingMode(appContext) ) {
                                SharedPrefs.setIsTryLockingMode(appContext, false);
                            }
                            if ( SharedPrefs.getIsShakeInTrialMode(appContext) ) {
                                SharedPrefs.setIsShakeInTrialMode(appContext, false);
                                SharedPrefs.setIsShakeEnabled(appContext, false);
                            }
                            unlockScreen();
                        }
                    } else {
                        lastShakeTime = System.currentTimeMillis();
                        lockScreen();
                    }
                }
            }, appContext);
        }

        // Listens for call-state changes for the whole life of the service; onDestroy stops it
        // with LISTEN_NONE.
        callStateListener = new CallStateListener(appContext);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * The wake lock level comes from ParseUtil.getEkranSenzorBlizostStoinost and is used both for
     * the support check and for creating the lock.
     */
    private int getWakeLockLevel() {
        return ParseUtil.getEkranSenzorBlizostStoinost();
    }

    /**
     * Tears down what onCreate and onStartCommand set up, removes the overlay and leaves the
     * stored lock flag false.
     */
    @Override
    public void onDestroy() {
        if (inactivityTimer != null)
            inactivityTimer.stop();
        preferences.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);

        // Unregisters only when the shake setting is on, matching the registration in
        // onStartCommand and the preference listener.
        if(SharedPrefs.getIsShakeEnabled(appContext) && sensorManager != null) {
            sensorManager.unregisterListener(shakeDetector);
        }

        pauseFloatingView();

        if (wakeLock != null) {
            setWakeLockHeld(false);
        }
        removeLockLayout();
        // Cancelling drops any pending tap-reset or pattern-timeout task.
        scheduler.cancel();

        cancelFingerprintListening();
        unregisterReceiver(fingerprintReceiver);
        unregisterReceiver(screenOffReceiver);

        /**
         * If the lock is currently enabled and the service dies, it should show the unlock toast again
         */
        if(SharedPrefs.getIsLockEnabled(appContext)) {
            // Still runs through uiHandler, so nothing shows if the default start branch never
            // ran.
            showLockToast(false);
        }

        // Cleared after the check above so the toast reflects the state before teardown, and the
        // next start begins unlocked.
        SharedPrefs.setIsLockEnabled(appContext, false);

        // Fetches the manager again if it is missing, so the listener can always be removed.
        if(telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Dispatches on the intent's action with contains, first match winning; any other or missing
     * action runs the full start. A null intent, as a sticky restart can deliver, skips every
     * branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Read before serviceStarted is set, so only the first call after onCreate sees true.
        boolean isFirstRun = !serviceStarted;
        serviceStarted = true;

        if (intent != null ) {

            String action = intent.getAction();

            if ( action != null && action.contains(ParseUtil.SCREEN_OFF_ACTION) ) {

                // With power-button-to-unlock on, screen-off stops the whole service, and
                // onDestroy then removes the overlay; otherwise only the inactivity timer stops.
                if ( SharedPrefs.getIsPowerButtonToUnlock(appContext) ) {
                    stopSelf();
                } else {
                    if (inactivityTimer != null)
                        inactivityTimer.stop();

                }

            } else if (floatingView != null && action != null && action.contains(ParseUtil.RESIZE_START_BUTTON_ACTION)) {

                // The three floating-view actions only reapply its size, opacity or icon type from
                // current settings.
                floatingView.applyLayoutSize();

            } else if (floatingView != null && action != null && action.contains(ParseUtil.SET_OPACITY_START_BUTTON_ACTION)) {

                floatingView.applyOpacity();

            } else if (floatingView != null && action != null && action.contains(ParseUtil.SET_FLOATING_ICON_TYPE_ACTION)) {

                floatingView.applyIconType();

            } else if (action != null && action.contains(ParseUtil.REMOVE_INVISIBLE_LOCK_ACTION)) {

                unlockScreen();

            } else if (action != null && action.contains(ParseUtil.STATUSBAR_LOCK_ACTION)) {

                lockScreen();

            } else if (action != null && action.contains(ParseUtil.STATUSBAR_UNLOCK_ACTION)) {

                unlockScreen();

            } else {

                // Default start: the service counts as auto-started unless the manual-run
                // preference is set.
                autoStart = !SharedPrefs.getIsManuallyRun(appContext);

                // Handlers are made here, on the thread running onStartCommand, so their messages
                // are handled on that looper.
                uiHandler = new Handler();
                tapCountHandler = new TapCountHandler(this);
                patternTimeoutHandler = new PatternTimeoutHandler(this);

                // Registers the accelerometer only when shake is enabled; later changes go through
                // mSharedPreferenceListener.
                if(SharedPrefs.getIsShakeEnabled(appContext)) {
                    if(sensorManager != null) {
                        sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                    }
                }

                String lockedAppPackage = SharedPrefs.getCurrentLockedAppPackage(appContext);

                // The floating view and inactivity timer are set up only on the first start; later
                // default starts just refresh the notification.
                if ( isFirstRun ) {
                    // Shown when run manually, or when visible-by-default is on and the locked app
                    // is not the package from ParseUtil.getYouTbePackageName. Example: autoStart
                    // false shows it whatever the other settings are.
                    if ( !autoStart || ( SharedPrefs.getIsFloatingLockVisibleByDefault(appContext) && !lockedAppPackage.equals(ParseUtil.getYouTbePackageName()) ) )  {
                        showFloatingView();
                    }
                    startInactivityTimer();


                }

                // Tapping the notification starts this service again with the opposite action:
                // unlock while locked, lock while unlocked.
                Intent notificationIntent = new Intent(this, PokeLockService.class);

                if ( SharedPrefs.getIsLockEnabled(appContext)) {
                    notificationIntent.setAction(ParseUtil.STATUSBAR_UNLOCK_ACTION);
                } else {
                    notificationIntent.setAction(ParseUtil.STATUSBAR_LOCK_ACTION);
                }

                PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

                // The notification time is set one minute ahead.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                        .setWhen(System.currentTimeMillis() + 1000 * 60)
                        .setSmallIcon(R.drawable.ic_livelock_service)
                        .setTicker(getString(R.string.service_name))
                        .setContentTitle(getString(R.string.service_touch_lock_phone))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

                //Set large icon
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pokelock));

                if(SharedPrefs.getIsLockEnabled(appContext)) {
                    builder.setContentText(getText(R.string.service_touch_unlock_phone_summary));
                } else {
                    builder.setContentText(getText(R.string.service_touch_lock_phone_summary));
                }

                // Id 343 is also used by showStatusNotification, so later updates replace this
                // foreground notification in place.
                startForeground(343, builder.build());
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // can bring a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onFloatingViewClicked() {
        lockScreen();
    }

    @Override
    public void onFloatingViewFinished() {
        // An auto-started service only hides the button; a manually run one stops, which also
        // triggers onDestroy's cleanup.
        if(autoStart) {
            pauseFloatingView();
        } else {
            stopSelf();
        }
    }

    @Override
    public void onUserInactive() {
        // Inactivity locks the screen the same way a floating-button click does.
        lockScreen();
    }

    private void showFloatingView() {
        if(floatingView != null) {
            floatingView.show();
        }
    }

    private void pauseFloatingView() {
        if(floatingView != null) {
            floatingView.hide();
        }
    }

    /**
     * First hide the floating view so that user can't click it while the lock layout is displayed,
     * stop the inactivity timer and hold the WakeLock if needed, then show the lock layout
     */

    private void lockScreen() {

        // Order matters: the floating button is hidden and the inactivity timer stopped before the
        // overlay appears.
        pauseFloatingView();

        if (inactivityTimer != null) {
            inactivityTimer.stop();
        }

        // The wake lock is held only when proximity screen-off is active, and only if not already
        // held.
        if ( SharedPrefs.getIsProximityScreenOffActive(appContext) && wakeLock != null ) {
            if(!wakeLock.isHeld()) {
                setWakeLockHeld(true);
            }
        }

        // Fingerprint listening starts after the overlay exists, so a success broadcast has
        // something to remove.
        showLockLayout();
        startFingerprintIfEnabled();
        // The flag is set after the overlay is up; the notification then offers the unlock action.
        SharedPrefs.setIsLockEnabled(appContext, true);
        showStatusNotification(true);
        showLockToast(true);
    }

    private void unlockScreen() {

        // Undoes lockScreen in reverse: overlay and fingerprint first, then the notification flips
        // to the lock action.
        removeLockLayout();
        cancelFingerprintListening();
        showStatusNotification(false);

        /**
         * Let the wakelock go if it is set to
         */

        if (wakeLock != null) {
            setWakeLockHeld(false);
        }

        String lockedAppPackage = SharedPrefs.getCurrentLockedAppPackage(appContext);

        // Same visibility rule as the first start in onStartCommand.
        if ( !autoStart || ( SharedPrefs.getIsFloatingLockVisibleByDefault(appContext) && !lockedAppPackage.equals(ParseUtil.getYouTbePackageName()) ) ) {
            showFloatingView();
        }

        /**
         * Start inactivity procedure again.
         */

        startInactivityTimer();
        showLockToast(false);

        // Counts unlocks only while the kliuch_platena_versia value is below 1. The notification
        // fires when the stored count is a multiple of 5 before the increment. Example: 0 stores
        // 1; 5 shows the notification and stores 6; 10 shows it and stores 11. A stored value
        // below 1 becomes 1.
        LockStore lockStore = new com.selvinia.batterysaver.lockstore.LockStore(appContext);

        /**
         * Increment the number of times the user has unlocked the device. This value will be used to
         * show the get unlimited notification
         */
        if ( lockStore.getInt(appContext.getResources().getString(R.string.kliuch_platena_versia)) < 1) {
            int timesLockedInt = lockStore.getInt(appContext.getResources().getString(R.string.key_number_of_times_unlocked_pokelock));
            if(timesLockedInt >= 5 && timesLockedInt % 5 == 0) {
                showUnlimitedNotification();
            }
            lockStore.putInt(appContext.getResources().getString(R.string.key_number_of_times_unlocked_pokelock), timesLockedInt >= 1 ? timesLockedInt + 1 : 1);
        }

        // Cleared last, after the overlay and notification are gone.
        SharedPrefs.setIsLockEnabled(appContext, false);


    }

    /**
     * The null check makes this a no-op without an overlay, so both unlockScreen and onDestroy can
     * call it.
     */
    private void removeLockLayout() {
        if (lockLayout != null) {
            if (patternView != null) {
                patternView.setVisibility(View.GONE);
            }
            // The ad view is destroyed before its window is removed; the new overlay from
            // showLockLayout gets its own ad view.
            adView.destroy();
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeView(lockLayout);
            // Null marks that no overlay is attached; updateLockLayout and applySystemUiFlags rely
            // on this.
            lockLayout = null;
        }
    }

    /**
     * Shows the lock toast on the UI handler.
     * If the boolean isStart is passed as true then it will show that the lock is starting, false if the lock is ending
     * @param isStart
     */
    private void showLockToast(final boolean isStart) {

        // Dropped while uiHandler is null, which is before the default start branch has run.
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Inflates a custom toast layout with the small icon and a start or end
                    // message.
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

                    View layout = inflater.inflate(R.layout.toast_layout,null);
                    ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.ic_pokelock_small);

                    TextView tv = (TextView) layout.findViewById(R.id.text);

                    if (isStart) {

                        tv.setText(getText(R.string.notification_toast_start_lock));
                    } else {

                        tv.setText(getText(R.string.notification_toast_end_lock));
                    }

                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();

                }
            });
        }

    }

    /**
     *  Only starts the fingerprint manager if the user has it enabled
     */
    private void startFingerprintIfEnabled() {

        // Runs only when the device supports fingerprints and the user enabled them; any exception
        // is swallowed so locking goes on without fingerprint unlock.
        if ( FingerprintUtil.isFingerprintSupported(appContext) && SharedPrefs.getIsFingerprintEnabled(appContext) ) {
            try {
                beginFingerprintAuth();
            } catch(Exception e) {
                //Let's just ignore this for now.
            }
        }
    }

    /**
     * Every caller checks wakeLock for null first, since the lock object is also the monitor.
     */
    private void setWakeLockHeld(boolean isHeld) {
        synchronized (wakeLock) {
            if (isHeld) {
                if (!wakeLock.isHeld()) {
                    // Acquired with a 1200000 ms (20 minute) timeout, so the lock lapses even if
                    // no unlock releases it.
                    wakeLock.acquire(1200000L);
                }
            } else {
                // The isHeld check avoids releasing an unheld reference-counted lock, which
                // throws.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    private void registerFingerprintReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(StaticVariables.FINGERPRINT_SUCCESFULL);
        intentFilter.addAction(StaticVariables.FINGERPRINT_WRONG);
        fingerprintReceiver = new FingerprintReceiver();
        // Only broadcasts from senders holding the app's FINGERPRINT_RESULT permission are
        // delivered; onDestroy unregisters this receiver.
        registerReceiver(fingerprintReceiver, intentFilter, com.selvinia.batterysaver.forpockemongo.Manifest.permission.FINGERPRINT_RESULT, null);

    }

    private void cancelFingerprintListening() {

        // Cancels only on Marshmallow or later with fingerprint support, through
        // FingerprintAuthCallback's static cancel.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(FingerprintUtil.isFingerprintSupported(appContext)) {
                FingerprintAuthCallback.cancelAuthentication();
            }
        }
    }

    /**
     * Turns fingerprint result broadcasts into service actions: a success unlocks and counts, a
     * wrong finger does nothing.
     */
    class FingerprintReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action != null) {

                switch(action) {

                    case StaticVariables.FINGERPRINT_SUCCESFULL:

                        /**
                         * If the service has not been stopped by user
                         */
                        if(!SharedPrefs.getIsAppStopped(context)) {

                            unlockScreen();
                            int unlockedFingerprintCount = SharedPrefs.getFingerprintUnlockedCount(context) + 1;
                            SharedPrefs.setFingerprintUnlockedCount(context, unlockedFingerprintCount);

                            /**
                             *  Once the user reaches 7 unlocks by fingerprint, show a notification
                             */
                            if(unlockedFingerprintCount == 7) {
                                showFingerprintNotification();
                            }

                        }
                        break;


                    case StaticVariables.FINGERPRINT_WRONG:

                        break;


                }

            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void beginFingerprintAuth() {

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        fingerprintManager = FingerprintManagerCompat.from(appContext);

        if(!keyguardManager.isKeyguardSecure()) {
            showToast(getString(R.string.lock_screen_security_not_enabled), Toast.LENGTH_LONG);
        } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            showToast(getString(R.string.fingerprint_permission_not_enabled), Toast.LENGTH_LONG);
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            showToast(getString(R.string.register_at_least_one_fingerprint), Toast.LENGTH_LONG);
        } else {
                try {
                    // A new key is generated every time fingerprint listening starts; if
                    // cipherInit fails nothing listens and no toast shows.
                    createFingerprintKey();
                    if(cipherInit()) {

                        cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
                        FingerprintAuthCallback fac = new FingerprintAuthCallback(this);
                        fac.startListening(fingerprintManager, cryptoObject);
                    }
                } catch (Exception e) {
                    // Any failure here, including the RuntimeExceptions from createFingerprintKey,
                    // ends in the enroll-a-fingerprint toast.
                    e.printStackTrace();
                    showToast(getString(R.string.register_at_least_one_fingerprint), Toast.LENGTH_LONG);

                }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void createFingerprintKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A missing algorithm or provider is rethrown unchecked and caught in
            // beginFingerprintAuth.
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            // The Android keystore must be loaded, with null parameters, before it can be used.
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder("pokelock_fingerprint_key",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }


    //region Fingerprint auth handling

    protected void showToast(final CharSequence s, final int duration) {
        // Posts to the main looper so it can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), s, duration).show();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean cipherInit() {
        try {
            // The transformation string joins algorithm, block mode and padding with slashes.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            return false;
        }

        try {
            keyStore.load(null);
            // Loads the key by the same alias createFingerprintKey used, with no password.
            SecretKey key = (SecretKey) keyStore.getKey("pokelock_fingerprint_key",
                    null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;

        } catch (Exception e) {
            return false;

        }
    }

    //endregion

    PatternView.OnPatternDetectedListener onPatternDetectedListener = new PatternView.OnPatternDetectedListener() {
        @Override
        public void onPatternDetected() {
            // A mismatch does nothing; the pattern stays until it matches or PatternTimeoutTask
            // hides it.
            String patternStringReentered = patternView.getPatternString();

            if (SharedPrefs.getLockPatternString(appContext).equals(patternStringReentered)) {
                unlockScreen();
            }
        }
    };


    /**
     * Builds the full-screen system-alert window parameters; inhibit true dims fully. Without
     * FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE the window takes touches and key focus, which the
     * back-key listener needs. Example: inhibit true, not transparent: dimAmount 1,
     * FLAG_DIM_BEHIND, brightness 0; inhibit false: dimAmount 0 and no dim flag.
     */
    private WindowManager.LayoutParams createLayoutParams(boolean inhibit) {

        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        localLayoutParams.gravity = Gravity.TOP;

        if(inhibit) {
            localLayoutParams.dimAmount = 1.0f;
        } else {
            localLayoutParams.dimAmount = 0f;
        }

        // Keeps the screen on while the overlay shows, when that setting is on.
        if(SharedPrefs.getIsScreenOnWhenLocked(appContext)) {
            localLayoutParams.flags = localLayoutParams.flags |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }

        // Dim-behind and zero brightness apply only to an inhibiting overlay outside transparent
        // mode.
        if(!SharedPrefs.getIsTransparentMode(appContext) && inhibit) {
            localLayoutParams.flags = localLayoutParams.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            localLayoutParams.screenBrightness = 0;
        }

        // With proximity screen-off active the window also asks to dismiss the keyguard.
        if (SharedPrefs.getIsProximityScreenOffActive(appContext)) {
            localLayoutParams.flags = localLayoutParams.flags | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        }

        return localLayoutParams;
    }

    @SuppressLint("NewApi")
    private void showLockLayout() {

        WindowManager.LayoutParams localLayoutParams = createLayoutParams(true);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lockLayout = (RelativeLayout) inflater.inflate(R.layout.button_invisible, null);
        // The layout must take focus for the key listener to get the back key.
        lockLayout.setFocusableInTouchMode(true);
        lockLayout.requestFocus();

        lockLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back unlocks; returning false leaves the event unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    unlockScreen();
                }
                return false;
            }
        });

        applySystemUiFlags();

        // Transparent mode clears the background so the app beneath stays visible.
        if ( SharedPrefs.getIsTransparentMode(appContext) ) {
            RelativeLayout relativeLayout01 = (RelativeLayout) lockLayout.findViewById(R.id.relative_layout01);
            relativeLayout01.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        LockStore lockStore = new LockStore(appContext);
        adView = (AdView) lockLayout.findViewById(R.id.adView);
        // Ads load only while the kliuch_platena_versia value is below 1; leaving the app through
        // an ad also unlocks.
        if ( lockStore.getInt(appContext.getResources().getString(R.string.kliuch_platena_versia)) < 1) {

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("5D22ECA451FED09A69A6532C560FA6BA")
                    .addTestDevice("3094150107C5080A397EC94FFE16D179")
                    .addTestDevice("FC70762D7BC560CC05C371F57B4C2266")
                    .addTestDevice("B7EB3A04A0EF7CA86BB8604059F637DD")
                    .build();

            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLeftApplication() {
                    unlockScreen();
                }
            });

        }

        //region Button Events
        removeAdsButton = (Button) lockLayout.findViewById(R.id.btn_remove_ads);
        // Unlocks first, then opens PokeLockActivity with a data URI built from
        // ParseUtil.PROTOCOL_ALARM_DATA; NEW_TASK is needed to start an activity from a service.
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unlockScreen();
                Intent startActivityIntent = new Intent(getApplicationContext(), PokeLockActivity.class);
                startActivityIntent.setData(Uri.parse(ParseUtil.PROTOCOL_ALARM_DATA + getString(R.string.key_notification_get_unlimited)));
                startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startActivityIntent);
            }
        });

        /**
         * Handle events when the user taps the action image, which will have us setup
         * a pattern view to enter the pattern if the option is set
         * or start the task to reset the tap count after a bit in case user
         * taps only once and wants to exit
         */
        unlockImage = (ImageView) lockLayout.findViewById(R.id.ImageView01);

        unlockImage.setClickable(true);
        unlockImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // tapCount counts earlier taps, so the target is one less than the setting.
                // Example with 3: tap 1 schedules a 1.5 s reset and sets 1, tap 2 sets 2, tap 3
                // matches and unlocks. With 1 the target is 0 and the first tap unlocks at once.
                int tapsToUnlockCount = SharedPrefs.getNumberOfTapsToUnlock(appContext) - 1;

                if (tapCount == 0 && tapsToUnlockCount > 0) {
                    scheduler.schedule(new TapCountResetTask(), 1500L);
                    tapCount++;
                } else {
                    if (tapCount != tapsToUnlockCount) {
                        tapCount++;
                    } else {
                        String unlockPatternString = SharedPrefs.getLockPatternString(appContext);
                        // Pattern mode with a non-empty stored pattern shows the pattern view
                        // instead of unlocking.
                        if (SharedPrefs.getIsPatternLockingMode(appContext) && !unlockPatternString.equals("")) {
                            // A pattern already on screen ignores the final tap.
                            if ( patternView != null && patternView.getVisibility() == View.VISIBLE) {
                                return;
                            }
                            v.setVisibility(View.GONE);
                            // Undims the overlay for pattern entry unless the setting keeps it
                            // dimmed.
                            if ( !SharedPrefs.getIsUnlockPatternDimmed(appContext) ){
                                updateLockLayout(false);
                            }
                            patternView = (PatternView) lockLayout.findViewById(R.id.patternView);
                            patternView.setVisibility(View.VISIBLE);

                            LockStore lockStore = new LockStore(appContext);

                            // The ad and remove-ads button show with the pattern only while the
                            // kliuch_platena_versia value is below 1.
                            if(lockStore.getInt(appContext.getResources().getString(R.string.kliuch_platena_versia)) < 1) {
                                adView.setVisibility(View.VISIBLE);
                                removeAdsButton.setVisibility(View.VISIBLE);
                            } else {
                                adView.setVisibility(View.GONE);
                                removeAdsButton.setVisibility(View.GONE);
                            }

                            patternView.setClickable(true);

                            // The pattern view is hidden again 5 s later through
                            // PatternTimeoutTask.
                            scheduler.schedule(new PatternTimeoutTask(), 5000L);

                            patternView.setOnPatternDetectedListener(onPatternDetectedListener);
                        } else {
                            unlockScreen();
                        }
                        // Reset after both the pattern path and the direct unlock.
                        tapCount = 0;
                    }
                }
            }
        });

        //endregion

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Adding the view is what puts the overlay on screen.
        windowManager.addView(lockLayout, localLayoutParams);
    }

    /**
     * Update the layout with param dimmed (true / false)
     * @param dimmed
     */
    private void updateLockLayout(boolean dimmed) {

        if(lockLayout != null) {
            WindowManager.LayoutParams localLayoutParams = createLayoutParams(dimmed);
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            applySystemUiFlags();
            windowManager.updateViewLayout(lockLayout, localLayoutParams);
        }
    }

    @SuppressLint("InlinedApi")
    private void applySystemUiFlags() {
        if ( lockLayout != null ) {
            int flags = 0;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            lockLayout.setSystemUiVisibility(flags);
        }
    }

    /**
     * Reached on the main thread through TapCountHandler after the 1.5 s reset delay.
     */
    public void handleUnlockScreenTapCount(){
        tapCount = 0;
    }

    /**
     * Runs 5 s after the pattern appears: brings back the unlock image, hides the pattern, the ad
     * and the remove-ads button.
     */
    public void handlePatternRemoveAfterTimeout() {
        if (unlockImage == null) {
            unlockImage = (ImageView) lockLayout.findViewById(R.id.ImageView01);
        }
        unlockImage.setVisibility(View.VISIBLE);
        if (patternView == null) {
            patternView = (PatternView) lockLayout.findViewById(R.id.patternView);
        }
        patternView.setVisibility(View.GONE);

        // Re-dims only under the same settings where the pattern path undimmed, and outside
        // transparent mode.
        if ( !SharedPrefs.getIsTransparentMode(appContext) && !SharedPrefs.getIsUnlockPatternDimmed(appContext) ){
            updateLockLayout(true);
            unlockImage.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        adView.setVisibility(View.INVISIBLE);

        removeAdsButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on the Timer's thread, so it only messages the handler, which changes tapCount on the
     * thread that created it.
     */
    private class TapCountResetTask extends TimerTask {
        @Override
        public void run() {
            tapCountHandler.sendEmptyMessage(0);

        }
    }

    /**
     * Static and holding a weak reference so pending messages don't keep the service strongly
     * reachable.
     */
    private static class TapCountHandler extends Handler {
        private final WeakReference<PokeLockService> serviceRef;

        TapCountHandler(PokeLockService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            serviceRef.get().handleUnlockScreenTapCount();

        }
    }

    /**
     * Like TapCountResetTask, it hands the timeout to a handler so the views change on the thread
     * that created it.
     */
    private class PatternTimeoutTask extends TimerTask {
        @Override
        public void run() {

            patternTimeoutHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Same weak-reference pattern as TapCountHandler, for the pattern timeout.
     */
    private static class PatternTimeoutHandler extends Handler {
        private final WeakReference<PokeLockService> serviceRef;

        PatternTimeoutHandler(PokeLockService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            serviceRef.get().handlePatternRemoveAfterTimeout();
        }
    }

    /**
     * Shows a notification in the notifications bar about unlocking with the fingerprint
     */
    private void showFingerprintNotification() {
        // Opens PokeLockActivity with a data URI naming the fingerprint setting;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent.
        CharSequence ticker = appContext.getText(R.string.notification_enjoying_fingerprint_unlock);

        //Setup the notification intent
        Intent ni= new Intent(getApplicationContext(), PokeLockActivity.class);
        ni.setData(Uri.parse(ParseUtil.PROTOCOL_ALARM_DATA + getString(R.string.key_is_fingerprint_enabled)));
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, ni, PendingIntent.FLAG_CANCEL_CURRENT);

        CharSequence contentTitle = appContext.getText(R.string.notification_enjoying_fingerprint_unlock_title);
        CharSequence contentText = appContext.getText(R.string.notification_enjoying_fingerprint_unlock_text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                .setWhen(System.currentTimeMillis())
                .setContentText(contentText)
                .setContentTitle(contentTitle)
                .setOngoing(false)
                .setTicker(ticker)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_livelock_service)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi);

        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pokelock));

        Notification n = builder.build();
        try {
            // Uses its own id, 63445, so it doesn't replace the service notification; a
            // SecurityException is swallowed.
            notificationManager.notify(63445, n);
        } catch(SecurityException se) {
            //Dont have the permission required to show it
        }
    }

    /**
     * Shows a notification in the notifications bar offering unlimited unlocks
     */
    private void showUnlimitedNotification() {
        // Like showFingerprintNotification but opens PokeLockPreferenceActivity with the
        // get-unlimited key, under id 69366.
        CharSequence ticker = appContext.getText(R.string.notification_get_unlimited);

        //Setup the notification intent
        Intent ni= new Intent(getApplicationContext(), PokeLockPreferenceActivity.class);
        ni.setData(Uri.parse(ParseUtil.PROTOCOL_ALARM_DATA + getString(R.string.key_notification_get_unlimited)));
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, ni, PendingIntent.FLAG_CANCEL_CURRENT);

        CharSequence contentTitle = appContext.getText(R.string.notification_get_unlimited_title);
        CharSequence contentText = appContext.getText(R.string.notification_get_unlimited_text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                .setWhen(System.currentTimeMillis())
                .setContentText(contentText)
                .setContentTitle(contentTitle)
                .setOngoing(false)
                .setTicker(ticker)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_livelock_service)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi);

        //Set large icon
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pokelock));

        Notification n = builder.build();
        try {
            notificationManager.notify(69366, n);
        } catch(SecurityException se) {
            //Dont have the permission required to show it
        }
    }

    /**
     * A statusbar static notification presence reminder to let the user know that the service is running, as well as allow easy
     * access to lock.
     * @param show
     */
    private void showStatusNotification(boolean show) {
        // show true means the screen is now locked, so tapping offers unlock; false offers lock.
        Intent notificationIntent = new Intent(this, PokeLockService.class);

        if(show) {
            notificationIntent.setAction(ParseUtil.STATUSBAR_UNLOCK_ACTION);
        } else {
            notificationIntent.setAction(ParseUtil.STATUSBAR_LOCK_ACTION);
        }

        PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                .setWhen(System.currentTimeMillis() + 1000 * 60)
                .setContentTitle(this.getText(R.string.service_touch_lock_phone))
                .setSmallIcon(R.drawable.ic_livelock_service)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        if(show) {
            builder.setContentText(getText(R.string.service_touch_unlock_phone_summary));
            builder.setTicker(getString(R.string.notification_toast_start_lock));
        } else {
            builder.setContentText(getText(R.string.service_touch_lock_phone_summary));
            builder.setTicker(getString(R.string.notification_toast_end_lock));
        }

        //Set large icon
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pokelock));

        // Same id as the foreground notification from onStartCommand, so this replaces it in
        // place.
        notificationManager.notify(343, builder.build());
    }

    private void startInactivityTimer() {
        // Starts only with the timeout enabled, an auto-started service and an existing timer, and
        // only when the kliuch_platena_versia value is exactly 1.
        if ( SharedPrefs.getIsInactivityTimeoutEnabled(appContext) && autoStart &&
                inactivityTimer != null) {

            LockStore lockStore = new LockStore(appContext);
            if(lockStore.getInt(appContext.getResources().getString(R.string.kliuch_platena_versia)) == 1) {
                // Rereads the duration so a change since onCreate applies; for example 45 becomes
                // 45000 ms.
                int milliSeconds = SharedPrefs.getInactivityTimeDuration(appContext) * 1000;
                inactivityTimer.setInterval(milliSeconds);
                inactivityTimer.start();
            }

        }
    }

}
