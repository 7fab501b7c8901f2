/*
 * Stores the app's settings, flags and counters in one SharedPreferences file named pokelockprefs,
 * with a static getter and setter for each value. Most getters open the file inline with the same
 * mode choice as getPrefs, while the setters and getFloatingLockSize go through getPrefs itself,
 * so a change to the file name or mode has to be made in both places. Keys are looked up from
 * string resources on every call, so changing a resource's text leaves anything stored under the
 * old text unreachable. A getter returns its hard-coded default until its key is first written,
 * and each setter writes one key in its own editor, all of them with commit() except
 * setIsAppStopped.
 */
package com.selvinia.batterysaver.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.selvinia.batterysaver.forpockemongo.R;

public class SharedPrefs
{

	/**
	 * Fallback for both getCurrentAppVersionCode and getPreviousAppVersionCode, so on a fresh
	 * install both read 7 and compare equal until one of them is written.
	 */
	public static final int INITIAL_APP_VERSION = 7;

	/**
	 * Gives the default for the proximity screen-off flag; nothing is cached, so the manufacturer
	 * string is examined again on every read of that flag.
	 */
	private static boolean isNotSamsungDevice()
	{
		// Trimming and upper-casing make " samsung", "Samsung" and "SAMSUNG" all match, giving
		// false; any other manufacturer string gives true.
		String manufacturer = android.os.Build.MANUFACTURER.trim().toUpperCase();

		if (manufacturer.equals("SAMSUNG"))
			return false;
		else
			return true;

	}

	/**
	 * Reads key_initial_version_code, the same key setCurrentAppVersionCode writes, and returns 7
	 * when nothing has been stored there.
	 */
	public static int getCurrentAppVersionCode(Context c)
	{
		// Every inline getter repeats this choice: below API 16 the file is opened with
		// MODE_PRIVATE only, and from API 16 on with MODE_MULTI_PROCESS, which has the framework
		// check the file on disk for changes on this call, so writes made by another process of
		// the app can be seen.
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getInt(c.getResources().getString(R.string.key_initial_version_code), INITIAL_APP_VERSION);
	}

	/**
	 * Returns "" both when no package was ever stored and after setCurrentLockedAppPackage was
	 * given null, so callers can test isEmpty() for either case.
	 */
	public static String getCurrentLockedAppPackage(Context c)
	{
		SharedPreferences prefs = c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS);

		return prefs.getString(c.getResources().getString(R.string.key_currently_locked_app_package), "");
	}

	/**
	 * Returns the payload last stored by setDeveloperPayload, or "" if none is stored.
	 */
	public static String getDeveloperPayload(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getString(c.getResources().getString(R.string.key_developer_payload), "");
	}

	/**
	 * Starts at 0; raising the count takes this read followed by a separate
	 * setFingerprintUnlockedCount call, and the two are not performed as one step.
	 */
	public static int getFingerprintUnlockedCount(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getInt(c.getResources().getString(R.string.key_number_of_times_fingerprint_unlocked_pokelock), 0);
	}

	/**
	 * Returns 70 when unset; neither this getter nor its setter checks a range, so any stored int
	 * comes back unchanged.
	 */
	public static int getFloatingLockIconOpacity(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getInt(c.getResources().getString(R.string.key_opacity_of_floating_lock_icon), 70);
	}

	/**
	 * Returns 1 when unset, stored as a plain int with no range check.
	 */
	public static int getFloatingLockIconType(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getInt(c.getResources().getString(R.string.key_type_of_icon_for_floating_lock), 1);
	}

	/**
	 * The same key can hold a Float or an int, and getInt on a Float entry throws
	 * ClassCastException, so getAll() is used to inspect the stored object before a typed read is
	 * chosen. When the key is missing, getAll() yields null, instanceof fails and getInt returns
	 * the default 60; once setFloatingLockSize has run, an int is stored and the int branch is
	 * taken.
	 */
	public static int getFloatingLockSize(Context c)
	{

		// Float case: Math.round gives the nearest int, for example 59.5f becomes 60 and 59.4f
		// becomes 59; the 60 passed to getFloat is never used here, because the key is known to
		// hold a Float.
		if (getPrefs(c).getAll().get(c.getResources().getString(R.string.key_floating_lock_size_poke_lock)) instanceof Float)
			return Math.round(getPrefs(c).getFloat(c.getResources().getString(R.string.key_floating_lock_size_poke_lock), 60));

		else
			return getPrefs(c).getInt(c.getResources().getString(R.string.key_floating_lock_size_poke_lock), 60);

	}

	/**
	 * Stored X coordinate of the floating lock, 0 when unset.
	 */
	public static int getFloatingLockStoredPositionX(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getInt(c.getResources().getString(R.string.key_floating_lock_position_x), 0);
	}

	/**
	 * Stored Y coordinate, 0 when unset; X and Y are separate keys written by separate setters, so
	 * each can be present without the other.
	 */
	public static int getFloatingLockStoredPositionY(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getInt(c.getResources().getString(R.string.key_floating_lock_position_y), 0);
	}

	/**
	 * Returns 30 when unset; no unit is fixed here, the value is whatever
	 * setInactivityTimeDuration last received.
	 */
	public static int getInactivityTimeDuration(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getInt(c.getResources().getString(R.string.key_is_inactivity_timeout_duration_poke_lock), 30);
	}

	/**
	 * Returns false until written; its setter is the only one that saves with apply() rather than
	 * commit().
	 */
	public static boolean getIsAppStopped(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_app_stopped), false);
	}

	/**
	 * Returns true until setIsDialogBuyUnlimitedToShow stores false.
	 */
	public static boolean getIsDialogBuyUnlimitedToShow(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_buy_unlimited_dialog_to_show), true);
	}

	/**
	 * Returns false until setIsDoNotShowAgain stores true.
	 */
	public static boolean getIsDoNotShowAgain(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_main_dialog_do_not_show_again), false);
	}

	/**
	 * Returns false until setIsDoNotShowSwipeToAutoAgain stores true.
	 */
	public static boolean getIsDoNotShowSwipeToAutoAgain(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_swipe_to_auto_dialog_do_not_show_again), false);
	}

	/**
	 * Defaults to true, so with no stored value fingerprint is reported as enabled.
	 */
	public static boolean getIsFingerprintEnabled(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_fingerprint_enabled), true);
	}

	/**
	 * Like the other first-time flags that default to true below, this reads true on a fresh
	 * install and stays true until its setter stores false.
	 */
	public static boolean getIsFirstAppRun(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_first_time_app_run), true);
	}

	/**
	 * Defaults to true until setIsFirstRunAutoSelectApps stores false.
	 */
	public static boolean getIsFirstRunAutoSelectApps(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_first_select_apps_run), true);
	}

	/**
	 * Defaults to true until setIsFirstRunInstalledAppsInstructions stores false.
	 */
	public static boolean getIsFirstRunInstalledAppsInstructions(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_first_run_installed_apps_instructions), true);
	}

	/**
	 * Defaults to true until setIsFirstTimeAfterAccessibilityUpdate stores false.
	 */
	public static boolean getIsFirstTimeAfterAccessibilityUpdate(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_first_time_after_accessibility_update), true);
	}

	/**
	 * Unlike the first-time flags above, this one defaults to false and reads false until true is
	 * stored.
	 */
	public static boolean getIsFirstTimeSamsungHardwareButtonsMessageShown(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_first_time_samsung_hardware_button_shown_poke_lock), false);
	}

	/**
	 * Also defaults to false, the opposite default to most of the other first-time flags here.
	 */
	public static boolean getIsFirstTimeShownForProximityScreenOff(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_first_time_shown_for_proximity_screen_off), false);
	}

	/**
	 * Defaults to true until setIsFirstTimeYu_tubeAppLocked stores false.
	 */
	public static boolean getIsFirstTimeYu_tubeAppLocked(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_firsttime_youtube_locked), true);
	}

	/**
	 * Defaults to true when the key has never been written.
	 */
	public static boolean getIsFloatingLockVisibleByDefault(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_floating_lock_visible_by_default), true);
	}

	/**
	 * Returns false until setIsInactivityTimeoutEnabled stores true; the duration read by
	 * getInactivityTimeDuration is kept under its own key.
	 */
	public static boolean getIsInactivityTimeoutEnabled(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS)
				.getBoolean(c.getResources().getString(R.string.key_is_inactivity_timeout_enabled_lock_poke_lock), false);
	}

	/**
	 * Returns false until setIsLockEnabled stores true.
	 */
	public static boolean getIsLockEnabled(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_locked_live_lock), false);
	}

	/**
	 * Defaults to true when unset.
	 */
	public static boolean getIsManuallyRun(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_manually_run_poke_lock), true);
	}

	/**
	 * Returns false until setIsOpenAppTrackingByAccessibilityDenied stores true.
	 */
	public static boolean getIsOpenAppTrackingByAccessibilityDenied(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_accessibility_app_tracking_denied), false);
	}

	/**
	 * Returns false until setIsPatternLockingMode stores true; the pattern itself is kept apart by
	 * getLockPatternString.
	 */
	public static boolean getIsPatternLockingMode(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_pattern_lock_poke_lock), false);
	}

	/**
	 * Returns false until setIsPowerButtonToUnlock stores true.
	 */
	public static boolean getIsPowerButtonToUnlock(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_power_button_to_unlock_poke_lock), false);
	}

	/**
	 * The default is worked out on every read: true on any device whose manufacturer is not
	 * SAMSUNG, false on one that is; once setIsProximityScreenOffActive has stored a value, that
	 * value is returned on every device.
	 */
	public static boolean getIsProximityScreenOffActive(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_proximity_screen_off_poke_lock), isNotSamsungDevice());
	}

	/**
	 * The three rate-us flags use three separate keys, each defaulting to false; nothing in this
	 * class keeps them from being true together.
	 */
	public static boolean getIsRateUsMaybeLaterPressedPref(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_rate_us_maybe_later_selected_dialog), false);
	}

	/**
	 * Returns false until setIsRateUsNeverPressedPref stores true.
	 */
	public static boolean getIsRateUsNeverPressedPref(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_rate_us_option_never_selected_dialog), false);
	}

	/**
	 * Returns false until setIsRateUsOptionSelectedPref stores true.
	 */
	public static boolean getIsRateUsOptionSelectedPref(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_rate_us_option_selected_dialog), false);
	}

	/**
	 * Defaults to true when unset.
	 */
	public static boolean getIsRemoveLockIncomingCall(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_remove_lock_incoming_call), true);
	}

	/**
	 * Returns false until setIsScreenOnWhenLocked stores true.
	 */
	public static boolean getIsScreenOnWhenLocked(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_screen_on_when_locked), false);
	}

	/**
	 * Returns false until setIsShakeEnabled stores true.
	 */
	public static boolean getIsShakeEnabled(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_shake_enabled_live_lock), false);
	}

	/**
	 * Only setIsShakeInTrialDepleted writes this key and it writes true alone, so through this
	 * class the value can go from false to true but not back.
	 */
	public static boolean getIsShakeInTrialDepleted(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_shake_trial_depleted), false);
	}

	/**
	 * Returns false until setIsShakeInTrialMode stores true.
	 */
	public static boolean getIsShakeInTrialMode(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_shake_trial_mode), false);
	}

	/**
	 * Defaults to true when unset.
	 */
	public static boolean getIsTapEverywhereToUnlockMode(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_tap_everywhere_to_ulock_mode_live_lock), true);
	}

	/**
	 * Returns false until setIsTransparentMode stores true.
	 */
	public static boolean getIsTransparentMode(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_transparent_mode_poke_lock), false);
	}

	/**
	 * The key comes from the general_setting_shake_is_try_out resource rather than a key_
	 * resource; setIsTryLockingMode uses the same one, so the two must change together. Defaults
	 * to true.
	 */
	public static boolean getIsTryLockingMode(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.general_setting_shake_is_try_out), true);
	}

	/**
	 * Returns false until setIsUnlockPatternDimmed stores true.
	 */
	public static boolean getIsUnlockPatternDimmed(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getBoolean(c.getResources().getString(R.string.key_is_unlock_pattern_dimmed), false);
	}

	/**
	 * Returns "" when no pattern is stored; the text format is whatever setLockPatternString was
	 * given.
	 */
	public static String getLockPatternString(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getString(c.getResources().getString(R.string.key_string_of_pattern_lock_poke_lock), "");
	}

	/**
	 * Returns 2 when unset; no lower or upper bound is checked.
	 */
	public static int getNumberOfTapsToUnlock(Context c)
	{

		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getInt(c.getResources().getString(R.string.key_number_of_taps_to_remove_poke_lock), 2);

	}

	/**
	 * Starts at 0 and changes only through setPokeLockOpenedCount.
	 */
	public static int getPokeLockOpenedCount(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getInt(c.getResources().getString(R.string.key_number_of_times_app_opened_pokelock), 0);

	}

	/**
	 * The one place the setters and getFloatingLockSize obtain the file; its name and mode must
	 * stay the same as in the inline getter calls, or reads and writes would reach different
	 * files.
	 */
	public static SharedPreferences getPrefs(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Reads key_previous_version_code, a different key from getCurrentAppVersionCode, and also
	 * falls back to 7.
	 */
	public static int getPreviousAppVersionCode(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getInt(c.getResources().getString(R.string.key_previous_version_code), INITIAL_APP_VERSION);
	}

	/**
	 * Returns 1000 when unset; no unit is fixed here.
	 */
	public static int getShakeLockDuration(Context c)
	{
		return c.getSharedPreferences("pokelockprefs", Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS).getInt(c.getResources().getString(R.string.key_shake_lock_duration_live_lock), 1000);
	}

	/**
	 * Writes key_initial_version_code, the key getCurrentAppVersionCode reads.
	 */
	public static void setCurrentAppVersionCode(Context c, int value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		// A new editor per call makes each setter its own transaction, so two setters called one
		// after the other cause two separate disk writes.
		SharedPreferences.Editor editor = settings.edit();

		// commit() blocks the calling thread until the file is written; its boolean result is
		// dropped, so a failed write goes unnoticed here.
		editor.putInt(c.getResources().getString(R.string.key_initial_version_code), value).commit();
	}

	/**
	 * Under SharedPreferences rules putString with null removes the key, after which
	 * getCurrentLockedAppPackage returns "".
	 */
	public static void setCurrentLockedAppPackage(Context c, String value)
	{
		SharedPreferences prefs = getPrefs(c);
		prefs.edit().putString(c.getResources().getString(R.string.key_currently_locked_app_package), value).commit();
	}

	/**
	 * A null value removes the key, so getDeveloperPayload then returns "".
	 */
	public static void setDeveloperPayload(Context c, String value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(c.getResources().getString(R.string.key_developer_payload), value).commit();
	}

	/**
	 * Overwrites the counter with the given value; any increment has to be done by the caller
	 * before this call.
	 */
	public static void setFingerprintUnlockedCount(Context c, int value)
	{
		getPrefs(c).edit().putInt(c.getResources().getString(R.string.key_number_of_times_fingerprint_unlocked_pokelock), value).commit();
	}

	/**
	 * Stores the opacity unchecked, so out-of-range ints are saved as given.
	 */
	public static void setFloatingLockIconOpacity(Context c, int value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(c.getResources().getString(R.string.key_opacity_of_floating_lock_icon), value).commit();
	}

	/**
	 * Stores the icon type unchecked.
	 */
	public static void setFloatingLockIconType(Context c, int value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(c.getResources().getString(R.string.key_type_of_icon_for_floating_lock), value).commit();
	}

	/**
	 * Always stores an int; putInt replaces any Float held under the same key, so
	 * getFloatingLockSize reads it through getInt from then on.
	 */
	public static void setFloatingLockSize(Context c, int value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(c.getResources().getString(R.string.key_floating_lock_size_poke_lock), value).commit();
	}

	/**
	 * Saves only X; Y is saved by its own setter in a separate commit.
	 */
	public static void setFloatingLockStoredPositionX(Context c, int value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(c.getResources().getString(R.string.key_floating_lock_position_x), value).commit();
	}

	/**
	 * Saves only Y, in a commit separate from the X setter.
	 */
	public static void setFloatingLockStoredPositionY(Context c, int value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(c.getResources().getString(R.string.key_floating_lock_position_y), value).commit();
	}

	/**
	 * Stores the duration under the key read by getInactivityTimeDuration.
	 */
	public static void setInactivityTimeDuration(Context c, int value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(c.getResources().getString(R.string.key_is_inactivity_timeout_duration_poke_lock), value).commit();

	}

	/**
	 * apply() updates the in-memory values at once and writes the file in the background, unlike
	 * commit() everywhere else here; a read in this process sees the new value straight away,
	 * while another process may not until the write finishes.
	 */
	public static void setIsAppStopped(Context c, boolean value)
	{
		getPrefs(c).edit().putBoolean(c.getResources().getString(R.string.key_is_app_stopped), value).apply();
	}

	/**
	 * The Boolean parameter is unboxed for putBoolean, so null throws NullPointerException and
	 * nothing is stored; the same holds for every setter here that takes a Boolean.
	 */
	public static void setIsDialogBuyUnlimitedToShow(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_buy_unlimited_dialog_to_show), value).commit();

	}

	/**
	 * Storing true makes getIsDoNotShowAgain return true from then on.
	 */
	public static void setIsDoNotShowAgain(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_main_dialog_do_not_show_again), value).commit();

	}

	/**
	 * Same Boolean unboxing rule: null throws before any write.
	 */
	public static void setIsDoNotShowSwipeToAutoAgain(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_swipe_to_auto_dialog_do_not_show_again), value).commit();

	}

	/**
	 * Storing false overrides the true default of getIsFingerprintEnabled.
	 */
	public static void setIsFingerprintEnabled(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_is_fingerprint_enabled), value).commit();

	}

	/**
	 * Storing false ends the fresh-install state reported by getIsFirstAppRun; storing true brings
	 * it back.
	 */
	public static void setIsFirstAppRun(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_is_first_time_app_run), value).commit();

	}

	/**
	 * Storing false overrides the true default of getIsFirstRunAutoSelectApps.
	 */
	public static void setIsFirstRunAutoSelectApps(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_is_first_select_apps_run), value).commit();

	}

	/**
	 * Storing false overrides the true default of getIsFirstRunInstalledAppsInstructions.
	 */
	public static void setIsFirstRunInstalledAppsInstructions(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_is_first_run_installed_apps_instructions), value).commit();

	}

	/**
	 * Storing false overrides the true default of getIsFirstTimeAfterAccessibilityUpdate.
	 */
	public static void setIsFirstTimeAfterAccessibilityUpdate(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_is_first_time_after_accessibility_update), value).commit();
	}

	/**
	 * Stores the flag whose getter defaults to false.
	 */
	public static void setIsFirstTimeSamsungHardwareButtonsMessageShown(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_is_first_time_samsung_hardware_button_shown_poke_lock), value).commit();
	}

	/**
	 * Stores the flag whose getter defaults to false.
	 */
	public static void setIsFirstTimeShownForProximityScreenOff(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_is_first_time_shown_for_proximity_screen_off), value).commit();
	}

	/**
	 * Storing false overrides the true default of getIsFirstTimeYu_tubeAppLocked.
	 */
	public static void setIsFirstTimeYu_tubeAppLocked(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_is_firsttime_youtube_locked), value).commit();

	}

	/**
	 * Takes a primitive boolean, so unlike the Boolean setters it cannot receive null.
	 */
	public static void setIsFloatingLockVisibleByDefault(Context c, boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_floating_lock_visible_by_default), value).commit();
	}

	/**
	 * Only the enabled flag is stored; the duration is written separately by
	 * setInactivityTimeDuration.
	 */
	public static void setIsInactivityTimeoutEnabled(Context c, boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_inactivity_timeout_enabled_lock_poke_lock), value).commit();

	}

	/**
	 * Stores the flag read by getIsLockEnabled.
	 */
	public static void setIsLockEnabled(Context c, boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_locked_live_lock), value).commit();
	}

	/**
	 * Storing false overrides the true default of getIsManuallyRun.
	 */
	public static void setIsManuallyRun(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_is_manually_run_poke_lock), value).commit();

	}

	/**
	 * Stores the flag read by getIsOpenAppTrackingByAccessibilityDenied.
	 */
	public static void setIsOpenAppTrackingByAccessibilityDenied(Context c, boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_is_accessibility_app_tracking_denied), value).commit();
	}

	/**
	 * Stores only the mode flag; the pattern text is saved separately by setLockPatternString.
	 */
	public static void setIsPatternLockingMode(Context c, boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_pattern_lock_poke_lock), value).commit();
	}

	/**
	 * Stores the flag read by getIsPowerButtonToUnlock.
	 */
	public static void setIsPowerButtonToUnlock(Context c, boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_power_button_to_unlock_poke_lock), value).commit();
	}

	/**
	 * After this has run, the device-based default in getIsProximityScreenOffActive is no longer
	 * used on this device.
	 */
	public static void setIsProximityScreenOffActive(Context c, boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_proximity_screen_off_poke_lock), value).commit();
	}

	/**
	 * Each rate-us setter writes only its own key and leaves the other two unchanged.
	 */
	public static void setIsRateUsMaybeLaterPressedPref(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_rate_us_maybe_later_selected_dialog), value).commit();
	}

	/**
	 * Writes only the never key.
	 */
	public static void setIsRateUsNeverPressedPref(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_rate_us_option_never_selected_dialog), value).commit();
	}

	/**
	 * Writes only the option-selected key.
	 */
	public static void setIsRateUsOptionSelectedPref(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_rate_us_option_selected_dialog), value).commit();
	}

	/**
	 * Storing false overrides the true default of getIsRemoveLockIncomingCall.
	 */
	public static void setIsRemoveLockIncomingCall(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		// important!! with commit() changes are saved synchronously to the
		// shared prefs database
		editor.putBoolean(c.getResources().getString(R.string.key_remove_lock_incoming_call), value).commit();
	}

	/**
	 * Stores the flag read by getIsScreenOnWhenLocked.
	 */
	public static void setIsScreenOnWhenLocked(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_screen_on_when_locked), value).commit();
	}

	/**
	 * Stores the flag read by getIsShakeEnabled; the trial keys are separate.
	 */
	public static void setIsShakeEnabled(Context c, boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_shake_enabled_live_lock), value).commit();
	}

	/**
	 * Takes no value and always stores true; no method in this class stores false for this key.
	 */
	public static void setIsShakeInTrialDepleted(Context c)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_shake_trial_depleted), true).commit();
	}

	/**
	 * Stores the trial-mode flag, independent of the depleted flag.
	 */
	public static void setIsShakeInTrialMode(Context c, boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_shake_trial_mode), value).commit();
	}

	/**
	 * Storing false overrides the true default of getIsTapEverywhereToUnlockMode.
	 */
	public static void setIsTapEverywhereToUnlockMode(Context c, Boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_tap_everywhere_to_ulock_mode_live_lock), value).commit();
	}

	/**
	 * Stores the flag read by getIsTransparentMode.
	 */
	public static void setIsTransparentMode(Context c, boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_transparent_mode_poke_lock), value).commit();
	}

	/**
	 * Writes the general_setting_shake_is_try_out key that getIsTryLockingMode reads.
	 */
	public static void setIsTryLockingMode(Context c, boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.general_setting_shake_is_try_out), value).commit();
	}

	/**
	 * Stores the flag read by getIsUnlockPatternDimmed.
	 */
	public static void setIsUnlockPatternDimmed(Context c, boolean value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(c.getResources().getString(R.string.key_is_unlock_pattern_dimmed), value).commit();
	}

	/**
	 * Stores the pattern text as given; null removes the key, so getLockPatternString then returns
	 * "".
	 */
	public static void setLockPatternString(Context c, String value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(c.getResources().getString(R.string.key_string_of_pattern_lock_poke_lock), value).commit();
	}

	/**
	 * Stores the tap count with no bounds check, so 0 or a negative value is saved as given.
	 */
	public static void setNumberOfTapsToUnlock(Context c, int value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(c.getResources().getString(R.string.key_number_of_taps_to_remove_poke_lock), value).commit();

	}

	/**
	 * Replaces the opened count with the given value.
	 */
	public static void setPokeLockOpenedCount(Context c, int value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(c.getResources().getString(R.string.key_number_of_times_app_opened_pokelock), value).commit();

	}

	/**
	 * Writes key_previous_version_code, which leaves the key used by setCurrentAppVersionCode
	 * untouched.
	 */
	public static void setPreviousAppVersionCode(Context c, int value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(c.getResources().getString(R.string.key_previous_version_code), value).commit();
	}

	/**
	 * Stores the duration read by getShakeLockDuration; the default 1000 no longer applies once
	 * this has run.
	 */
	public static void setShakeLockDuration(Context c, int value)
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getPrefs(c);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(c.getResources().getString(R.string.key_shake_lock_duration_live_lock), value).commit();
	}

}
