/*
 * Drives the settings screen by tapping preference rows, answering dialogs and feeding back
 * activity results, then checks both the switches and the values in SharedPrefs, LockStore and
 * IabHelper's recorded purchases. setUp clears recorded purchases and makes the shadow power and
 * fingerprint services report proximity wake locks and fingerprint hardware as available; tearDown
 * clears purchases again so none carry into the next test. Each test seeds preferences first, then
 * calls start, which builds the activity with an optional data URI and idles the main looper.
 * assertFree and assertFull describe the two billing states through the paid flag, the shake and
 * inactivity settings and the ad view.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.ListView;

import com.selvinia.batterysaver.common.SharedPrefs;
import com.selvinia.batterysaver.lockstore.LockStore;
import com.selvinia.billing.IabHelper;
import com.selvinia.billing.Purchase;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Product id of the full purchase; the SMS test records a different id whose purchase alone
     * leaves the app free.
     */
    private static final String FULL = "pokelock_100unlimited";
    private Application app;
    private ActivityController<PokeLockPreferenceActivity> controller;
    private PokeLockPreferenceActivity a;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IabHelper.clearPurchasesForTest();
        // Proximity screen-off wake locks are reported as supported for every test.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
    }

    @After
    public void tearDown() {
        IabHelper.clearPurchasesForTest();
    }

    private Intent intent(String data) {
        // A null string gives an intent with no data; the purchase tests pass an alarm URI, a
        // start that shows the purchase offer at once, since they press its positive button
        // without tapping any row.
        return new Intent(app, PokeLockPreferenceActivity.class).setData(data == null ? null : Uri.parse(data));
    }

    private void start(String data) {
        controller = Robolectric.buildActivity(PokeLockPreferenceActivity.class, intent(data)).setup();
        a = controller.get();
        // Idling runs work posted during creation, so dialogs and state set from it are in place
        // before the test looks.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference pref(int key) {
        return a.findPreference(a.getString(key));
    }

    // A tap on the preference's row in the settings list.
    private void click(int key) {
        ListView list = a.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Matched by identity, so only the row holding this very Preference object is clicked;
            // the row index serves as both position and id.
            if (list.getItemAtPosition(i) == pref(key)) list.performItemClick(null, i, i);
        }
        // Idling lets dialogs, toasts and activity starts triggered by the click settle before the
        // test checks them.
        idle();
    }

    private boolean on(int key) {
        return ((SwitchPreference) pref(key)).isChecked();
    }

    private AlertDialog dialog() {
        // Robolectric resets this between tests, so it is null until the code under test shows a
        // dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(int button) {
        // Throws when no dialog has been shown, since dialog() is then null.
        dialog().getButton(button).performClick();
        idle();
    }

    private int paid() {
        // The paid flag in LockStore: assertFull expects exactly 1 and assertFree anything not
        // above 0.
        return new LockStore(app).getValue(app.getString(R.string.kliuch_platena_versia));
    }

    private void assertFree() {
        assertFalse(paid() > 0);
        assertFalse(SharedPrefs.getIsShakeEnabled(app) || SharedPrefs.getIsInactivityTimeoutEnabled(app));
        // Free: the ad view is present somewhere in the activity.
        assertNotNull(a.findViewById(R.id.adMobAdView));
    }

    private void assertFull() {
        assertEquals(1, paid());
        assertTrue(SharedPrefs.getIsShakeEnabled(app) && SharedPrefs.getIsInactivityTimeoutEnabled(app));
        assertTrue(on(R.string.key_is_shake_enabled_live_lock) && on(R.string.key_is_inactivity_timeout_enabled_lock_poke_lock));
        // Full: no ad view inside the ad preference layout, though that layout itself must still
        // exist or this throws.
        assertNull(a.findViewById(R.id.ad_preference_layout).findViewById(R.id.adMobAdView));
    }

    @Test
    public void switchesAndListsStoreAndShowTheirValue() {
        SharedPrefs.setIsUnlockPatternDimmed(app, true);
        start(null);
        assertTrue(on(R.string.key_is_unlock_pattern_dimmed));
        click(R.string.key_is_unlock_pattern_dimmed);
        assertFalse(on(R.string.key_is_unlock_pattern_dimmed));
        assertFalse(SharedPrefs.getIsUnlockPatternDimmed(app));

        Preference taps = pref(R.string.key_number_of_taps_to_remove_poke_lock);
        // With no count stored, the summary is expected to read 2 taps.
        assertEquals("2 taps", taps.getSummary().toString());
        click(R.string.key_number_of_taps_to_remove_poke_lock);
        // Index 3 of the list dialog is expected to store 4 taps and update the summary to match.
        shadowOf(dialog()).clickOnItem(3);
        idle();
        assertEquals(4, SharedPrefs.getNumberOfTapsToUnlock(app));
        assertEquals("4 taps", taps.getSummary().toString());
    }

    @Test
    public void transparentClearsPatternAndProximityAndPowerButtonStayOpposite() {
        SharedPrefs.setIsPatternLockingMode(app, true);
        start(null);
        // Turning transparent mode on is expected to clear the pattern mode seeded just before
        // start.
        click(R.string.key_is_transparent_mode_poke_lock);
        assertTrue(SharedPrefs.getIsTransparentMode(app));
        assertFalse(on(R.string.key_is_pattern_lock_poke_lock) || SharedPrefs.getIsPatternLockingMode(app));

        // Proximity screen-off is on by default (not a Samsung): power-button unlock is refused.
        assertTrue(on(R.string.key_proximity_screen_off_poke_lock));
        click(R.string.key_is_power_button_to_unlock_poke_lock);
        assertFalse(on(R.string.key_is_power_button_to_unlock_poke_lock) || SharedPrefs.getIsPowerButtonToUnlock(app));
        assertEquals(a.getString(R.string.general_setting_power_unlocks_not_working_with_proximity), ShadowToast.getTextOfLatestToast());
        // Proximity off lets power-button unlock come on, and turning proximity back on switches
        // it off again, so the two always end up opposite.
        click(R.string.key_proximity_screen_off_poke_lock);
        assertFalse(SharedPrefs.getIsProximityScreenOffActive(app));
        assertTrue(on(R.string.key_is_power_button_to_unlock_poke_lock) && SharedPrefs.getIsPowerButtonToUnlock(app));
        click(R.string.key_proximity_screen_off_poke_lock);
        assertTrue(SharedPrefs.getIsProximityScreenOffActive(app));
        assertFalse(on(R.string.key_is_power_button_to_unlock_poke_lock) || SharedPrefs.getIsPowerButtonToUnlock(app));
    }

    @Test
    public void shakeIsRefusedWithoutAccelerometerAndKeepScreenOnExplainsItself() {
        start(null);
        // No accelerometer is added to the shadow sensor manager, so the shake switch stays off
        // with a toast and no dialog.
        click(R.string.key_is_shake_enabled_live_lock);
        assertFalse(on(R.string.key_is_shake_enabled_live_lock) || SharedPrefs.getIsShakeEnabled(app));
        assertEquals(a.getString(R.string.general_setting_shake_no_accelerometer), ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        click(R.string.key_is_screen_on_when_locked);
        assertTrue(on(R.string.key_is_screen_on_when_locked) && SharedPrefs.getIsScreenOnWhenLocked(app));
        assertEquals(a.getString(R.string.dialog_keep_screen_on_message), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void fingerprintWithoutTheMonitorAsksForAccessibility() {
        // Seeded off so the tap tries to turn fingerprint unlock on.
        SharedPrefs.setIsFingerprintEnabled(app, false);
        start(null);
        click(R.string.key_is_fingerprint_enabled);
        assertEquals(a.getString(R.string.dialog_usage_stats_message), shadowOf(dialog()).getMessage().toString());
        // The positive button is expected to open accessibility settings for result 3832.
        press(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, asked.intent.getAction());
        assertEquals(3832, asked.requestCode);
        // A cancelled reply while no monitor service is running marks accessibility tracking as
        // denied and leaves fingerprint off.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(SharedPrefs.getIsOpenAppTrackingByAccessibilityDenied(app));
        assertFalse(on(R.string.key_is_fingerprint_enabled) || SharedPrefs.getIsFingerprintEnabled(app));
        // Asked again, and the monitor is running on return.
        click(R.string.key_is_fingerprint_enabled);
        press(BUTTON_POSITIVE);
        // The shadow activity manager now lists PokeLockMonitor as running before the OK reply
        // arrives; the reply reuses the first request's intent.
        ActivityManager.RunningServiceInfo monitor = new ActivityManager.RunningServiceInfo();
        monitor.service = new ComponentName(app, PokeLockMonitor.class);
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(monitor));
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertFalse(SharedPrefs.getIsOpenAppTrackingByAccessibilityDenied(app));
        assertTrue(on(R.string.key_is_fingerprint_enabled) && SharedPrefs.getIsFingerprintEnabled(app));
    }

    @Test
    public void privacyPolicyAndMoreAppsOpenTheirPages() {
        start(null);
        String[] pages = {"http://privacy.example/privacy.html", "market://search?q=example+developer&c=apps"};
        int[] keys = {R.string.privacy_policy, R.string.get_more_apps};
        // Each of the two rows must open a VIEW intent on its own page.
        for (int i = 0; i < 2; i++) {
            click(keys[i]);
            Intent opened = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(pages[i], opened.getDataString());
        }
    }

    @Test
    public void aPurchaseWithTheAppsPayloadMakesTheAppFull() {
        SharedPrefs.setDeveloperPayload(app, "mine");
        start("alarm://x");
        // The purchase carries the same payload the app stored, recorded before the offer is
        // accepted.
        IabHelper.recordPurchaseForTest(new Purchase(FULL, "mine"));
        press(BUTTON_POSITIVE);
        assertFull();
        AlertDialog offer = dialog();
        // A second alarm intent to the running activity must not open a new offer: the latest
        // dialog is still the same object.
        controller.newIntent(intent("alarm://x"));
        assertSame(offer, dialog());
    }

    @Test
    public void unpaidOrForeignPayloadPurchasesAreRefused() {
        start("alarm://x");
        // No purchase is recorded yet, so accepting the offer leaves the app free.
        press(BUTTON_POSITIVE);
        assertFree();
        // Free users asking for the inactivity timeout get the offer again.
        IabHelper.recordPurchaseForTest(new Purchase(FULL, "someone else"));
        click(R.string.key_is_inactivity_timeout_enabled_lock_poke_lock);
        // The inactivity timeout is a paid setting: the tap leaves it off and shows the offer
        // again.
        assertFalse(on(R.string.key_is_inactivity_timeout_enabled_lock_poke_lock));
        press(BUTTON_POSITIVE);
        assertFree();
    }

    @Test
    public void sharingBySmsSelectsTheDiscountedSku() {
        SharedPrefs.setDeveloperPayload(app, "mine");
        start("alarm://x");
        // The discounted product alone is not enough; the app stays free until the SMS share
        // completes.
        IabHelper.recordPurchaseForTest(new Purchase("poke_lock50off_unlimited", "mine"));
        press(BUTTON_POSITIVE);
        assertFree();
        click(R.string.key_is_inactivity_timeout_enabled_lock_poke_lock);
        // The negative button on the offer starts an SMS share for result 55555, whose OK reply
        // makes the app full.
        press(BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals(55555, share.requestCode);
        shadowOf(a).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertFull();
    }

    @Test
    public void inventoryOnStartKeepsSwitchesOnlyWhenPaid() {
        // Both paid switches are seeded on, but the first start, without a purchase, is expected
        // to turn them off.
        SharedPrefs.setIsShakeEnabled(app, true);
        SharedPrefs.setIsInactivityTimeoutEnabled(app, true);
        start(null);
        assertFree();
        IabHelper.recordPurchaseForTest(new Purchase(FULL, "any"));
        // Seeded on again because the first start cleared them; with a full purchase recorded the
        // second start must keep them.
        SharedPrefs.setIsShakeEnabled(app, true);
        SharedPrefs.setIsInactivityTimeoutEnabled(app, true);
        start(null);
        assertFull();
    }
}
