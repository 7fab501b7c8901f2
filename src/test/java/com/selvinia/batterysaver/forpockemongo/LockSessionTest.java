/*
 * Drives whole lock sessions of PokeLockService under Robolectric, from the main screen's buttons
 * through the overlay windows the service adds. After each step it checks the windows, stored
 * preferences, notifications and toasts. startSession taps a main-screen button, tears that screen
 * down, and then creates and starts the service by hand, because Robolectric only records a
 * startService call. Later commands reach the service through send, which redelivers an action
 * intent and drains the main looper so posted work is done before the asserts run. Window lookups
 * go through the Overlays helpers, and recorded test purchases are cleared after each test.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selvinia.batterysaver.common.ParseUtil;
import com.selvinia.batterysaver.lockstore.LockStore;
import android.view.View;

import com.selvinia.batterysaver.common.SharedPrefs;
import com.selvinia.billing.IabHelper;
import com.selvinia.billing.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.selvinia.batterysaver.forpockemongo.Overlays.drawPattern;
import static com.selvinia.batterysaver.forpockemongo.Overlays.windowViewWith;
import static com.selvinia.batterysaver.forpockemongo.Overlays.windowViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockSessionTest {
    /**
     * Every session a test starts. The service's shared timer may fire after its test has ended;
     * kept here, the service that its handlers point at is still there, as on a device.
     */
    private static final List<ServiceController<PokeLockService>> SESSIONS = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs after every test so that a purchase recorded with recordPurchaseForTest does not turn
     * later tests' ad and offer checks into paid runs.
     */
    @After
    public void clearPurchases() {
        IabHelper.clearPurchasesForTest();
    }

    /**
     * Looks through the shadow NotificationManager's active notifications and returns null when
     * none has the id. The tests read 343 as the service's foreground status notification and
     * 69366 as the unlimited offer.
     */
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : shadowOf(manager).getActiveNotifications()) {
            if (n.getId() == id) {
                return n.getNotification();
            }
        }
        return null;
    }

    /** The main screen's Start, or its automatic button after which the app in front starts the service. */
    private ServiceController<PokeLockService> startSession(boolean manual) {
        ActivityController<PokeLockActivity> mainScreen = Robolectric.buildActivity(PokeLockActivity.class).setup();
        mainScreen.get().findViewById(manual ? R.id.btn_start : R.id.btn_auto).performClick();
        mainScreen.pause().stop().destroy(); // the user leaves the main screen
        // Start id 1 delivers the explicit service intent. The button tap only asked for the
        // service, which Robolectric records without running it.
        ServiceController<PokeLockService> service = Robolectric.buildService(PokeLockService.class, new Intent(app, PokeLockService.class)).create().startCommand(0, 1);
        // Nothing ever removes entries, so each session's service stays reachable for the rest of
        // the run.
        SESSIONS.add(service);
        return service;
    }

    private void send(ServiceController<PokeLockService> service, String action) {
        // withIntent replaces the controller's intent before onStartCommand gets it. The idle then
        // runs whatever the service posted, such as window changes or toasts.
        service.withIntent(new Intent(action)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. The event is recycled after
        // dispatchTouchEvent has handled it synchronously.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tapUnlockImage() {
        // The lock window is found by its ImageView01 child, and that image is clicked. The idle
        // lets the click's posted work finish.
        windowViewWith(R.id.ImageView01).findViewById(R.id.ImageView01).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertAdShown(View lock, boolean shown) {
        // The ad and its remove-ads button must show or hide together, and both are held to the
        // same expected flag.
        assertEquals(shown, lock.findViewById(R.id.adView).getVisibility() == View.VISIBLE);
        assertEquals(shown, lock.findViewById(R.id.btn_remove_ads).getVisibility() == View.VISIBLE);
    }

    private String lastToastText() {
        // Fails with a NullPointerException when no toast was shown or the toast's view has no
        // R.id.text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void mainScreenStartsAndStopsAManualSession() {
        PokeLockActivity activity = Robolectric.buildActivity(PokeLockActivity.class).setup().get();
        // The stopped flag is set before the tap so that the test can see Start clear it again.
        SharedPrefs.setIsAppStopped(app, true);

        activity.findViewById(R.id.btn_start).performClick();
        // Start first stops any running service and then starts it again; the stopped queue and
        // the started queue are read in that order.
        assertEquals(PokeLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(SharedPrefs.getIsAppStopped(app));
        assertTrue(SharedPrefs.getIsManuallyRun(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PokeLockService.class.getName(), started.getComponent().getClassName());

        ServiceController<PokeLockService> service = Robolectric.buildService(PokeLockService.class, started).create().startCommand(0, 1);
        assertNotNull(windowViewWith(R.id.floating_lock_button));
        Notification status = notification(343);
        // The foreground notification: Android removes it with the service.
        assertEquals(343, shadowOf(service.get()).getLastForegroundNotificationId());
        // While no lock is up, the notification's tap is wired to the status-bar lock action.
        assertEquals("com.brink.livelockservice.action.statusbarlock", shadowOf(status.contentIntent).getSavedIntent().getAction());

        activity.findViewById(R.id.btn_stop).performClick();
        assertTrue(SharedPrefs.getIsAppStopped(app));
        assertEquals(PokeLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stop only records a stop request. Destroying the controller runs onDestroy, and only
        // then does the floating button window go away.
        service.destroy();
        assertNull(windowViewWith(R.id.floating_lock_button));
    }

    @Test
    public void floatingButtonTapLocksAndTapsUnlock() {
        ServiceController<PokeLockService> service = startSession(true);
        View button = windowViewWith(R.id.floating_lock_button);
        // A down and an up at the same point with no move count as a tap. The idle lets the lock
        // window appear.
        touch(button, MotionEvent.ACTION_DOWN, 40, 450);
        touch(button, MotionEvent.ACTION_UP, 40, 450);
        shadowOf(Looper.getMainLooper()).idle();

        View lock = windowViewWith(R.id.ImageView01);
        assertNotNull(lock);
        // Locking swaps the floating button for the lock window, and the notification now offers
        // the unlock action.
        assertNull(windowViewWith(R.id.floating_lock_button));
        assertTrue(SharedPrefs.getIsLockEnabled(app));
        assertEquals("com.brink.livelockservice.action.statusbarunlock",
                shadowOf(notification(343).contentIntent).getSavedIntent().getAction());
        assertEquals(app.getString(R.string.notification_toast_start_lock), lastToastText());
        assertAdShown(lock, false);

        // One tap leaves the lock up; a second tap close behind it unlocks and brings the floating
        // button back.
        tapUnlockImage();
        assertNotNull(windowViewWith(R.id.ImageView01));
        tapUnlockImage();
        assertNull(windowViewWith(R.id.ImageView01));
        assertNotNull(windowViewWith(R.id.floating_lock_button));
        assertFalse(SharedPrefs.getIsLockEnabled(app));
        assertEquals(app.getString(R.string.notification_toast_end_lock), lastToastText());
    }

    @Test
    public void tapsMoreThanOneAndAHalfSecondsApartCountAgain() throws InterruptedException {
        ServiceController<PokeLockService> service = startSession(true);
        send(service, "com.brink.livelockservice.action.statusbarlock");
        tapUnlockImage();
        // A real 1700 ms sleep, longer than the one and a half seconds in the test's name, ages
        // the first tap so it cannot pair with the next. Two fresh taps are still needed to
        // unlock.
        Thread.sleep(1700);
        shadowOf(Looper.getMainLooper()).idle();
        tapUnlockImage();
        assertNotNull(windowViewWith(R.id.ImageView01));
        tapUnlockImage();
        assertNull(windowViewWith(R.id.ImageView01));
    }

    @Test
    public void backKeyUnlocks() {
        ServiceController<PokeLockService> service = startSession(true);
        send(service, "com.brink.livelockservice.action.statusbarlock");
        View lock = windowViewWith(R.id.ImageView01);
        // Only the ACTION_DOWN of the back key is sent, and that alone removes the lock window.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(windowViewWith(R.id.ImageView01));
    }

    @Test
    public void freeUserGetsTheUnlimitedOfferAfterFiveUnlocks() {
        ServiceController<PokeLockService> service = startSession(true);
        LockStore lockStore = new LockStore(app);
        String unlockCountKey = app.getString(R.string.key_number_of_times_unlocked_pokelock);
        // Each round locks and unlocks through the notification actions, and the stored unlock
        // count goes up by one per unlock. The offer notification 69366 is still absent after five
        // unlocks and present after the sixth.
        for (int i = 1; i <= 6; i++) {
            assertNull(notification(69366));
            send(service, "com.brink.livelockservice.action.statusbarlock");
            send(service, "com.brink.livelockservice.action.statusbarunlock");
            assertEquals(i, lockStore.getInt(unlockCountKey));
        }
        Intent offer = shadowOf(notification(69366).contentIntent).getSavedIntent();
        assertEquals(PokeLockPreferenceActivity.class.getName(), offer.getComponent().getClassName());
        // The offer opens the settings screen with data that begins with
        // ParseUtil.PROTOCOL_ALARM_DATA.
        assertTrue(offer.getDataString().startsWith(ParseUtil.PROTOCOL_ALARM_DATA));
    }

    @Test
    public void removeAdsButtonEndsAtTheFullVersionOffer() {
        // The remove-ads button only shows while the pattern view is up, so the pattern lock is
        // set up first.
        lockWithPatternShown().findViewById(R.id.btn_remove_ads).performClick();
        assertNull(windowViewWith(R.id.ImageView01));

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(PokeLockActivity.class.getName(), main.getComponent().getClassName());
        // Building the main screen with the intent it was started with passes that intent's data
        // on to the settings screen. Settings then opens with the get-unlimited dialog.
        PokeLockActivity mainScreen = Robolectric.buildActivity(PokeLockActivity.class, main).setup().get();
        Intent settings = shadowOf(mainScreen).getNextStartedActivity();
        assertEquals(main.getData(), settings.getData());
        Robolectric.buildActivity(PokeLockPreferenceActivity.class, settings).setup();
        assertEquals(app.getString(R.string.dialog_get_unlimited_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Pattern mode on with pattern "012": the set taps show the pattern view instead of unlocking. */
    private View lockWithPatternShown() {
        SharedPrefs.setIsPatternLockingMode(app, true);
        // The stored pattern is the string "012": drawing cells 0, 1, 2 later matches it, and 0,
        // 3, 6 does not.
        SharedPrefs.setLockPatternString(app, "012");
        send(startSession(true), "com.brink.livelockservice.action.statusbarlock");
        tapUnlockImage();
        tapUnlockImage();
        return windowViewWith(R.id.ImageView01);
    }

    @Test
    public void savedPatternUnlocksAndOthersDoNot() {
        View lock = lockWithPatternShown();
        View pattern = lock.findViewById(R.id.patternView);
        assertEquals(View.VISIBLE, pattern.getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.ImageView01).getVisibility());
        // The ad shows along with the pattern view for a free user.
        assertAdShown(lock, true);

        // The view is laid out at 300 by 300 so the cells that drawPattern touches have a known
        // place.
        pattern.layout(0, 0, 300, 300);
        drawPattern(pattern, 0, 3, 6);
        assertNotNull(windowViewWith(R.id.ImageView01));
        drawPattern(pattern, 0, 1, 2);
        assertNull(windowViewWith(R.id.ImageView01));
    }

    @Test
    public void unansweredPatternHidesAfterFiveSeconds() throws InterruptedException {
        View lock = lockWithPatternShown();
        // A real 5.2 s sleep passes the five-second pattern timeout. The idle then runs the due
        // hide, which brings the lock image back and hides the ad with the pattern.
        Thread.sleep(5200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, lock.findViewById(R.id.patternView).getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ImageView01).getVisibility());
        assertAdShown(lock, false);
    }

    @Test
    public void aPaidUserNeverSeesTheAd() {
        IabHelper.recordPurchaseForTest(new Purchase("pokelock_100unlimited", "any"));
        Robolectric.buildActivity(PokeLockPreferenceActivity.class).setup(); // its start-up inventory makes the app full
        // The idle lets the inventory result posted at start-up land before the session begins.
        shadowOf(Looper.getMainLooper()).idle();
        View lock = lockWithPatternShown();
        assertAdShown(lock, false);
        View pattern = lock.findViewById(R.id.patternView);
        pattern.layout(0, 0, 300, 300);
        drawPattern(pattern, 0, 1, 2); // unlocked: nothing is left for the pattern timeout
        assertNull(windowViewWith(R.id.ImageView01));
    }

    @Test
    public void draggingTheButtonStoresItsPlaceAndTheTrashRemovesIt() {
        ServiceController<PokeLockService> service = startSession(true);
        View button = windowViewWith(R.id.floating_lock_button);
        // Down at (40, 450), then moved by +100 in x and −100 in y. The stored place is the
        // button's start of 25, 450 shifted by the same amount, 125 and 350, so it follows the
        // finger's movement and not its raw position.
        touch(button, MotionEvent.ACTION_DOWN, 40, 450);
        touch(button, MotionEvent.ACTION_MOVE, 140, 350);
        touch(button, MotionEvent.ACTION_UP, 140, 350);
        assertEquals(25 + 100, SharedPrefs.getFloatingLockStoredPositionX(app));
        assertEquals(450 - 100, SharedPrefs.getFloatingLockStoredPositionY(app));
        // A drag is not taken as a tap, so no lock appears.
        assertNull(windowViewWith(R.id.ImageView01));

        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        dropOnTrash(button, screen);
        assertNull(windowViewWith(R.id.floating_lock_button));
        // In a manual session, a drop on the trash removes every overlay window and the service
        // stops itself.
        assertTrue(windowViews().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void trashOnlyHidesTheButtonInAnAutomaticSession() {
        ServiceController<PokeLockService> service = startSession(false);
        View button = windowViewWith(R.id.floating_lock_button);
        dropOnTrash(button, app.getResources().getDisplayMetrics());
        assertNull(windowViewWith(R.id.floating_lock_button));
        // An automatic session keeps its service running after the button is thrown away.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    private static void dropOnTrash(View button, DisplayMetrics screen) {
        // The trash target is the screen's horizontal centre, 48 dp (16 + 32) above the bottom
        // edge. On a 480×800 screen at density 1.5 that is (240, 728).
        float trashX = screen.widthPixels / 2f;
        float trashY = screen.heightPixels - 16 * screen.density - 32 * screen.density;
        touch(button, MotionEvent.ACTION_DOWN, 40, 450);
        touch(button, MotionEvent.ACTION_MOVE, trashX, trashY);
        touch(button, MotionEvent.ACTION_UP, trashX, trashY);
    }

    @Test
    public void newButtonSizeReachesARunningService() {
        ServiceController<PokeLockService> service = startSession(true);
        // The size is stored first and then announced with the resize action. The button's layout
        // width becomes 100 dp in pixels, as ParseUtil.convertDPtoPX computes it.
        SharedPrefs.setFloatingLockSize(app, 100);
        send(service, ParseUtil.RESIZE_START_BUTTON_ACTION);
        View button = windowViewWith(R.id.floating_lock_button).findViewById(R.id.floating_lock_button);
        assertEquals(ParseUtil.convertDPtoPX(100, app), button.getLayoutParams().width);
    }
}
