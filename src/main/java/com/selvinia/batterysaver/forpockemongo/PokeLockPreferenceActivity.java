/*
 * Settings screen for a lock overlay: it loads the preference XML, shows each control's stored
 * value from SharedPrefs, and writes user changes back through onPreferenceChange, which may also
 * start helper activities or send actions to PokeLockService when it is running. A billing helper
 * set up in onCreate queries inventory asynchronously; its listener and the purchase listener set
 * unlimitedPurchased, write a value to LockStore and gate the shake-to-lock and inactivity-timeout
 * switches. Free users who try to turn those on get dialogs that lead to startPurchaseFlow or to
 * an SMS share. Results from the pattern, share and accessibility-settings activities return
 * through onActivityResult, told apart by request code. List summaries are refreshed from
 * onSharedPreferenceChanged while the listener is registered.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.provider.Telephony;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pavelsikun.seekbarpreference.SeekBarPreference;
import com.selvinia.batterysaver.common.BillingUtil;
import com.selvinia.batterysaver.common.FingerprintUtil;
import com.selvinia.batterysaver.common.ParseUtil;
import com.selvinia.batterysaver.common.SharedPrefs;
import com.selvinia.batterysaver.lockstore.LockStore;
import com.selvinia.billing.IabHelper;
import com.selvinia.billing.IabResult;
import com.selvinia.billing.Inventory;
import com.selvinia.billing.Purchase;

import java.util.List;
import java.util.UUID;

/**
 * Acts as its own listener for both shared-preference writes, which only refresh list summaries,
 * and user edits, which do the real work and may veto a change.
 */
public class PokeLockPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener
{
    /**
     * Every *Key field is read from a string resource in onCreate and is null before that. Both
     * listener methods compare incoming preference keys against these fields to pick a branch.
     */
    private CharSequence tapsToUnlockKey;
	private ListPreference tapsToUnlockPref;
	private CharSequence proximityScreenOffKey;
	private SwitchPreference proximityOffPref;
	private CharSequence patternLockKey;
	private CharSequence inactivityTimeoutEnabledKey;
	private CharSequence inactivityDurationKey;
	private SwitchPreference patternLockPref;
	private SwitchPreference inactivityTimeoutPref;
	private ListPreference inactivityDurationPref;
	private CharSequence floatingLockOpacityKey;
	private CharSequence floatingLockSizeKey;
	private CharSequence floatingLockIconTypeKey;
	private SeekBarPreference floatingLockSizePref;
	private SeekBarPreference floatingLockOpacityPref;
	private ListPreference floatingLockIconTypePref;
	private CharSequence shakeEnabledKey;
	private SwitchPreference shakeToLockPref;
	private CharSequence shakeDurationKey;
	private ListPreference shakeDurationPref;
	private CharSequence transparentModeKey;
	private SwitchPreference transparentModePref;
	private CharSequence screenOnWhenLockedKey;
	private SwitchPreference screenOnWhenLockedPref;
	private CharSequence removeLockIncomingCallKey;
	private SwitchPreference removeLockCallPref;
	private CharSequence floatingLockVisibleKey;
	private SwitchPreference floatingLockVisiblePref;
	private CharSequence getMoreAppsKey;
	private CharSequence privacyPolicyKey;
	private CharSequence powerButtonUnlockKey;
	private SwitchPreference powerButtonUnlockPref;
	private CharSequence unlockPatternDimmedKey;
	private SwitchPreference unlockPatternDimmedPref;
	private CharSequence fingerprintKey;
	private SwitchPreference fingerprintPref;
	/**
	 * Used only to check whether an accelerometer exists before shake-to-lock is accepted.
	 */
	protected SensorManager sensorManager;
	private Context context;
	private ActivityManager activityManager;
	private SharedPreferences prefs;
	/**
	 * Removed from the layout once an unlimited purchase is found, so the banner disappears for
	 * paying users.
	 */
	private AdView adView;
	/**
	 * Built lazily by showUsageStatsDialog and reused, so repeated fingerprint toggles never stack
	 * dialogs; onDestroy dismisses it.
	 */
	private AlertDialog usageStatsDialog;
	InterstitialAd interstitialAd;
	IabHelper billingHelper;
	/**
	 * Stays false until the asynchronous inventory query or a purchase sets it, so preference
	 * changes made right after launch are treated as free-user changes.
	 */
	boolean unlimitedPurchased = false;

	/**
	 * Runs once billing setup succeeds and reconciles the UI and stored flags with what the store
	 * reports.
	 */
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			// A failed query leaves unlimitedPurchased and every switch as they are.
			if (result.isFailure())
			{
				return;
			}
			else
			{
				Purchase purchase = inventory.getPurchase("pokelock_100unlimited");
				Purchase purchase2 = inventory.getPurchase("poke_lock50off_unlimited");
				// Owning either SKU, full price or discounted, counts as the unlimited version.
				unlimitedPurchased = purchase != null || purchase2 != null;
				LockStore prilojeniq = new LockStore(context);
				String haz = context.getString(R.string.kliuch_platena_versia);

                // Purchased users store the value from
                // ParseUtil.getMaksimalenBroiBezplatniPrilojeniq(); otherwise Math.random() is in
                // [0, 1), so multiplying by 0 and casting always gives 0.
                int brPriloj = unlimitedPurchased ? ParseUtil.getMaksimalenBroiBezplatniPrilojeniq() : (int) (Math.random() * 0);

				prilojeniq.setValue(haz, brPriloj);

				// A purchaser gets the stored shake and timeout settings back and loses the banner
				// ad.
				if (unlimitedPurchased)
				{
					shakeToLockPref.setChecked(SharedPrefs.getIsShakeEnabled(context));
					inactivityTimeoutPref.setChecked(SharedPrefs.getIsInactivityTimeoutEnabled(context));
					((RelativeLayout)findViewById(R.id.ad_preference_layout)).removeView(adView);
				}
				else
				{
					// A free user has both paid features forced off in the UI and in storage, even
					// one who had shake enabled through the trial.
					shakeToLockPref.setChecked(false);
					SharedPrefs.setIsShakeEnabled(context, false);
					inactivityTimeoutPref.setChecked(false);	
					SharedPrefs.setIsInactivityTimeoutEnabled(context, false);
				}
			}			
		}
	};
	
	/**
	 * Called at startup and again from onAdClosed, so a fresh interstitial is loading after each
	 * one is shown.
	 */
	private void loadInterstitialAd()
	{
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("5D22ECA451FED09A69A6532C560FA6BA").build();
        interstitialAd.loadAd(adRequest);
	}

	@Override
	public void onBackPressed()
	{
		// The ad is shown only when one is ready and nothing was bought; the activity still
		// finishes normally through super.onBackPressed.
		if (interstitialAd.isLoaded() && !unlimitedPurchased)
		{
			interstitialAd.show();
		}
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		// Order matters here: preferences must be added before findPreference is used, and the ad
		// layout must be set before findViewById looks up the banner and later the
		// ad_preference_layout container.
		super.onCreate(savedInstanceState);
		
		context = this;
		addPreferencesFromResource(R.xml.general_preferences);
		setContentView(R.layout.ad_preference);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		adView = (AdView) findViewById(R.id.adMobAdView);  
 		AdRequest adRequest = new AdRequest.Builder().addTestDevice("5D22ECA451FED09A69A6532C560FA6BA").addTestDevice("3094150107C5080A397EC94FFE16D179").addTestDevice("FC70762D7BC560CC05C371F57B4C2266").addTestDevice("B7EB3A04A0EF7CA86BB8604059F637DD").build();
        adView.loadAd(adRequest);
        
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getText(R.string.interstitial_ad_unitId).toString());

        interstitialAd.setAdListener(new AdListener()
        {
        	@Override
            public void onAdClosed()
        	{
        		loadInterstitialAd();
            }
        });
		
        loadInterstitialAd();
        
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Needed only for the proximity wake-lock support check below.
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		prefs = SharedPrefs.getPrefs(context);
		// Registered here so summaries refresh from the start; onPause unregisters and onResume
		// registers again.
		prefs.registerOnSharedPreferenceChangeListener(this);
		tapsToUnlockKey = getText(R.string.key_number_of_taps_to_remove_poke_lock);
		proximityScreenOffKey = getText(R.string.key_proximity_screen_off_poke_lock);
		patternLockKey = getText(R.string.key_is_pattern_lock_poke_lock);
		inactivityTimeoutEnabledKey = getText(R.string.key_is_inactivity_timeout_enabled_lock_poke_lock);
		inactivityDurationKey = getText(R.string.key_is_inactivity_timeout_duration_poke_lock);
		floatingLockSizeKey = getText(R.string.key_floating_lock_size_poke_lock);
		floatingLockIconTypeKey = getText(R.string.key_type_of_icon_for_floating_lock);
		floatingLockOpacityKey = getText(R.string.key_opacity_of_floating_lock_icon);
		shakeEnabledKey = getText(R.string.key_is_shake_enabled_live_lock);
		shakeDurationKey = getText(R.string.key_shake_lock_duration_live_lock);
		screenOnWhenLockedKey = getText(R.string.key_is_screen_on_when_locked);
		removeLockIncomingCallKey  = getText(R.string.key_remove_lock_incoming_call);
		transparentModeKey = getText(R.string.key_is_transparent_mode_poke_lock);
		powerButtonUnlockKey = getText(R.string.key_is_power_button_to_unlock_poke_lock);
		unlockPatternDimmedKey = getText(R.string.key_is_unlock_pattern_dimmed);
		fingerprintKey = getText(R.string.key_is_fingerprint_enabled);
		floatingLockVisibleKey = getText(R.string.key_is_floating_lock_visible_by_default);
		getMoreAppsKey = getText(R.string.get_more_apps);
		privacyPolicyKey = getText(R.string.privacy_policy);
		
		// Opens the privacy page in an external viewer; returning false leaves the click to
		// default handling.
		findPreference(privacyPolicyKey).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
		   @Override
		   public boolean onPreferenceClick(Preference arg0)
		   {
			   try
			   {
				   Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://privacy.example/privacy.html"));
				   startActivity(intent);
			   }
			   catch(Exception ex)
			   {
				   
			   }
			   return false;
		   }
		});
		
		// Opens a store search for the developer's apps; a missing handler is caught so the click
		// does nothing.
		findPreference(getMoreAppsKey).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
		   @Override
		   public boolean onPreferenceClick(Preference arg0)
		   {
			   try
               {
                   final Intent intent = new Intent(Intent.ACTION_VIEW);
                   intent.setData(Uri.parse("market://search?q=example+developer&c=apps"));
                   startActivity(intent);
               }
               catch(Exception e)
               {
               }
			    return false;
		   }
		});
		
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		tapsToUnlockPref = (ListPreference) preferenceScreen.findPreference(tapsToUnlockKey);
		tapsToUnlockPref.setOnPreferenceChangeListener(this);
		// Sets the initial summary, since onSharedPreferenceChanged only fires on later writes.
		refreshTapsSummary(tapsToUnlockKey.toString());
		proximityOffPref = (SwitchPreference) preferenceScreen.findPreference(proximityScreenOffKey);
		
		// PowerManager.isWakeLockLevelSupported exists only from API 21, so earlier releases
		// always get the listener, while newer ones disable the switch when the level from
		// ParseUtil.getEkranSenzorBlizostStoinost() is unsupported.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if (!powerManager.isWakeLockLevelSupported(ParseUtil.getEkranSenzorBlizostStoinost()))
			{
				proximityOffPref.setEnabled(false);
			}
			else
			{
				proximityOffPref.setOnPreferenceChangeListener(this);
			}
		}
		else
		{
			proximityOffPref.setOnPreferenceChangeListener(this);
		}

		// The stored value is shown even when the switch was disabled above.
		proximityOffPref.setChecked(SharedPrefs.getIsProximityScreenOffActive(context));
		patternLockPref = (SwitchPreference) preferenceScreen.findPreference(patternLockKey);
		patternLockPref.setOnPreferenceChangeListener(this);
		patternLockPref.setChecked(SharedPrefs.getIsPatternLockingMode(context));
		inactivityTimeoutPref = (SwitchPreference) preferenceScreen.findPreference(inactivityTimeoutEnabledKey);
		inactivityTimeoutPref.setOnPreferenceChangeListener(this);
		inactivityTimeoutPref.setChecked(SharedPrefs.getIsInactivityTimeoutEnabled(context));
		inactivityDurationPref = (ListPreference) preferenceScreen.findPreference(inactivityDurationKey);
		inactivityDurationPref.setOnPreferenceChangeListener(this);
		refreshInactivityDurationSummary(inactivityDurationKey.toString());
		floatingLockSizePref = (SeekBarPreference) preferenceScreen.findPreference(floatingLockSizeKey);
		// Seek bars are seeded from SharedPrefs by hand rather than by a summary refresh.
		floatingLockSizePref.setCurrentValue(SharedPrefs.getFloatingLockSize(context));
		floatingLockSizePref.setOnPreferenceChangeListener(this);
		floatingLockOpacityPref = (SeekBarPreference) preferenceScreen.findPreference(floatingLockOpacityKey);
		floatingLockOpacityPref.setCurrentValue(SharedPrefs.getFloatingLockIconOpacity(context));
		floatingLockOpacityPref.setOnPreferenceChangeListener(this);
		floatingLockIconTypePref = (ListPreference) preferenceScreen.findPreference(floatingLockIconTypeKey);
		floatingLockIconTypePref.setOnPreferenceChangeListener(this);
		refreshIconTypeSummary(floatingLockIconTypeKey.toString());
		fingerprintPref = (SwitchPreference) preferenceScreen.findPreference(fingerprintKey);
		
		// Without fingerprint hardware or enrolment, as FingerprintUtil reports, the switch is
		// greyed out and never reaches onPreferenceChange.
		if(FingerprintUtil.isFingerprintAvailable(context))
		{
			fingerprintPref.setOnPreferenceChangeListener(this);
		}
		else
		{
			fingerprintPref.setEnabled(false);
		}

		fingerprintPref.setChecked(SharedPrefs.getIsFingerprintEnabled(context));
		floatingLockVisiblePref = (SwitchPreference) preferenceScreen.findPreference(floatingLockVisibleKey);
		floatingLockVisiblePref.setOnPreferenceChangeListener(this);
		floatingLockVisiblePref.setChecked(SharedPrefs.getIsFloatingLockVisibleByDefault(context));
		shakeToLockPref = (SwitchPreference) preferenceScreen.findPreference(shakeEnabledKey);
		shakeToLockPref.setOnPreferenceChangeListener(this);
		// The shake switch shows its stored value only while the trial is active; otherwise it
		// starts off, and the inventory listener turns it back on for a purchaser.
		boolean isShake = false;

		if (SharedPrefs.getIsShakeInTrialMode(context))
		{
			isShake = SharedPrefs.getIsShakeEnabled(context);
		}

		shakeToLockPref.setChecked(isShake);
		shakeToLockPref.setSummary(getText(R.string.general_setting_shake_to_lock_summary));
		shakeDurationPref = (ListPreference) preferenceScreen.findPreference(shakeDurationKey);
		shakeDurationPref.setOnPreferenceChangeListener(this);
		refreshShakeDurationSummary(shakeDurationKey.toString());
		screenOnWhenLockedPref = (SwitchPreference) preferenceScreen.findPreference(screenOnWhenLockedKey);
		screenOnWhenLockedPref.setOnPreferenceChangeListener(this);
		screenOnWhenLockedPref.setChecked(SharedPrefs.getIsScreenOnWhenLocked(context));
		removeLockCallPref = (SwitchPreference) preferenceScreen.findPreference(removeLockIncomingCallKey);
		removeLockCallPref.setOnPreferenceChangeListener(this);
		removeLockCallPref.setChecked(SharedPrefs.getIsRemoveLockIncomingCall(context));
		transparentModePref = (SwitchPreference) preferenceScreen.findPreference(transparentModeKey);
		transparentModePref.setOnPreferenceChangeListener(this);
		transparentModePref.setChecked(SharedPrefs.getIsTransparentMode(context));
		powerButtonUnlockPref = (SwitchPreference) preferenceScreen.findPreference(powerButtonUnlockKey);
		powerButtonUnlockPref.setOnPreferenceChangeListener(this);
		powerButtonUnlockPref.setChecked(SharedPrefs.getIsPowerButtonToUnlock(context));
		unlockPatternDimmedPref = (SwitchPreference) preferenceScreen.findPreference(unlockPatternDimmedKey);
		unlockPatternDimmedPref.setOnPreferenceChangeListener(this);
		unlockPatternDimmedPref.setChecked(SharedPrefs.getIsUnlockPatternDimmed(context));

		//If the phone is Samsung, notify the user to set the hardware button unlock setting
		if (Build.MANUFACTURER.trim().toUpperCase().equals("SAMSUNG"))
		{
			if (!SharedPrefs.getIsFirstTimeSamsungHardwareButtonsMessageShown(context))
			{
				SharedPrefs.setIsFirstTimeSamsungHardwareButtonsMessageShown(context, true);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            
	            builder.setCancelable(false)
				           .setMessage(getString(R.string.dialog_check_hardware_button_lock_setting_for_samsung_message))
				           .setTitle(getString(R.string.dialog_check_hardware_button_lock_setting_for_samsung_title))
				           .setPositiveButton(getString(R.string.dialog_proud_owner_full_version_positive_btn), new DialogInterface.OnClickListener()
					           {
									@Override
									public void onClick(DialogInterface arg0, int arg1)
									{
									}
					           });

				builder.show();
			}
		}
		
		// Init Billing
		String publicKey = BillingUtil.geTyeKcilbuP();
		// The key string from BillingUtil.geTyeKcilbuP() is passed to IabHelper as its public key.
		billingHelper = new IabHelper(this, publicKey);
		billingHelper.enableDebugLogging(false);

		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			   @Override
			   public void onSetupFinished(IabResult result) 
			   {
			      // If setup fails no inventory is queried, so unlimitedPurchased stays false for
			      // this session.
			      if(!result.isSuccess()) return;
			      
			      try 
			      {
			    	  // The query runs asynchronously and reports back through inventoryListener;
			    	  // starting it while another async billing call is in progress throws, which
			    	  // is shown as a toast.
			    	  billingHelper.queryInventoryAsync(inventoryListener);
			      }
			      catch(IabHelper.IabAsyncInProgressException e)
			      {
			    	  Toast toast = Toast.makeText(context, "error getting full version subscription!", Toast.LENGTH_SHORT);
					  toast.show();
			      }
			   }
			});
		
		// Runs last, before the async inventory result can arrive, so unlimitedPurchased is still
		// false at this point.
		handleLaunchIntent(getIntent());
	}

	private void handleLaunchIntent(final Intent intent)
	{
		if (intent != null)
		{
	        final String data = intent.getDataString();
	        if (data != null)
	        {
	            if (data.startsWith("alarm://") && !unlimitedPurchased && SharedPrefs.getIsDialogBuyUnlimitedToShow(context))
	            {
	            	//Offer the full version
	    			showUnlimitedDialog();
	            }
	        }
	    }
	}

	/**
	 * Looks up the stored int, defaulting to entryValues[1], and sets the summary to the entry
	 * whose value matches. For example, values {"5","10","20"} and a stored 10 give entries[1];
	 * with no match the summary is left unchanged. At least two entries are required for the
	 * default index.
	 */
	private void refreshShakeDurationSummary(String key)
	{
		final CharSequence[] entries = shakeDurationPref.getEntries();
		final CharSequence[] entryValues = shakeDurationPref.getEntryValues();
		int prefValue = prefs.getInt(key, Integer.valueOf(entryValues[1].toString()));
		
		for (int i = 0; i < entries.length; i++)
		{
			if (prefValue == Integer.valueOf(entryValues[i].toString()))
			{
				shakeDurationPref.setSummary(entries[i]);
			}
		}
	}
	
	/**
	 * Results the billing helper does not claim are matched by request code: 55555 from the share
	 * intent starts the purchase flow, 43333 from the pattern screen confirms or cancels pattern
	 * mode, and 3832 from accessibility settings syncs fingerprint with the monitor service.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
		{
			if (requestCode == 55555)
			{
				startPurchaseFlow();
			}
			else if (requestCode == 43333)
			{
				// Only RESULT_OK keeps pattern mode, so backing out of the pattern screen turns
				// the switch and the stored flag off again.
				boolean isPatternLockingMode = resultCode == RESULT_OK;
				patternLockPref.setChecked(isPatternLockingMode);
				SharedPrefs.setIsPatternLockingMode(context, isPatternLockingMode);
			}
			else if(requestCode == 3832)
			{
				// Fingerprint is enabled only if PokeLockMonitor is now running, in which case the
				// stored denial flag is cleared; otherwise the denial is recorded and fingerprint
				// is switched off.
				if(isServiceClassRunning(PokeLockMonitor.class.getName()))
				{
					SharedPrefs.setIsOpenAppTrackingByAccessibilityDenied(context, false);
					
					if(!fingerprintPref.isChecked())
					{
						fingerprintPref.setChecked(true);
					}
		
					SharedPrefs.setIsFingerprintEnabled(context, true);
				}
				else
				{
					SharedPrefs.setIsOpenAppTrackingByAccessibilityDenied(context, true);
	
					if(fingerprintPref.isChecked())
					{
						fingerprintPref.setChecked(false);
					}
		
					SharedPrefs.setIsFingerprintEnabled(context, false);
				}
			}
			
			SharedPrefs.setIsDialogBuyUnlimitedToShow(context, true);

			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The billing helper is disposed and cleared, and a showing usage dialog is dismissed so
		// its window does not outlive the activity.
		super.onDestroy();
		if (billingHelper != null) billingHelper.disposeWhenFinished();
		
		billingHelper = null;
		
		if(usageStatsDialog != null)
		{
			usageStatsDialog.dismiss();
		}
	}

	@Override
	public void onNewIntent(final Intent intent)
	{
		// setIntent makes getIntent return the newest intent, and the launch check runs again for
		// it.
		setIntent(intent);
		handleLaunchIntent(intent);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// While paused, preference writes no longer refresh summaries until onResume registers
		// again.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Returning true lets the preference persist and show the new value; returning false rejects
	 * it and leaves the control unchanged. A null value or preference is always rejected.
	 */
	@Override 
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if ((newValue != null) && (preference != null))
		{
			final String key = preference.getKey();
			
			String strValue = "";
		    
			try
			{
		        strValue = newValue.toString();
		    }
			catch (Exception e)
			{
		    }
		    
			// Pattern mode is saved as on right away; the result for request 43333 later confirms
			// or clears it.
			if (key.equals(patternLockKey))
			{
				boolean isPatternLockingMode = Boolean.parseBoolean(strValue);
				SharedPrefs.setIsPatternLockingMode(context, isPatternLockingMode);
				
				if (isPatternLockingMode)
				{
					Intent intent = new Intent(context, PokeLockPatternActivity.class);
		        	startActivityForResult(intent, 43333);
				}
			}
			else if (key.equals(shakeEnabledKey))
			{
				// Without an accelerometer the change is refused with a toast before any trial or
				// purchase logic runs.
				Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				
				if(sensor == null)
				{
					Toast.makeText(context, getString(R.string.general_setting_shake_no_accelerometer), Toast.LENGTH_LONG).show();
				
					return false;
				}
				
				boolean isShake = Boolean.parseBoolean(strValue.toString());
				
				boolean isShakeInTrialMode = SharedPrefs.getIsShakeInTrialMode(context);
				
				// Purchasers and users in the shake trial toggle freely.
				if(unlimitedPurchased || isShakeInTrialMode)
				{
					SharedPrefs.setIsShakeEnabled(context, isShake);
				}
				else
				{
					// A free user turning shake on gets a dialog and the switch stays off. While
					// the trial is not yet used, the message gains a second part and the negative
					// button starts the trial; after that, that button only declines.
					if(isShake)
					{
						//Notify the user that only the full version will have shake enabled
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						
						String alertMessage = getString(R.string.dialog_unlock_shake_alert_message_1);
						
						if(!SharedPrefs.getIsShakeInTrialDepleted(context))
						{
							alertMessage += getString(R.string.dialog_unlock_shake_alert_message_2);
						}
						
						builder.setMessage(alertMessage).setPositiveButton(getString(R.string.dialog_unlock_shake_alert_positive_btn), shakeDialogListener);
						
						if(!SharedPrefs.getIsShakeInTrialDepleted(context))
						{
							builder.setNegativeButton(getString(R.string.dialog_unlock_shake_alert_negative_btn_1), shakeDialogListener);
						}
						else
						{
							builder.setNegativeButton(getString(R.string.dialog_unlock_shake_alert_negative_btn_2), shakeDialogListener);
						}
						
						builder.show();
						
						return false;
					}
					else
					{
						// Turning shake off is always accepted.
						SharedPrefs.setIsShakeEnabled(context, false);
					}
				}
			}
			else if (key.equals(shakeDurationKey))
			{
				// List entry values must be integer strings; Integer.valueOf throws
				// NumberFormatException otherwise. The same holds for the other list and seek-bar
				// branches below.
				int shakeDuration = Integer.valueOf(strValue);
				SharedPrefs.setShakeLockDuration(context, shakeDuration);
			}
			else if (key.equals(removeLockIncomingCallKey))
			{
				boolean isRemoveLockIncomingCall = Boolean.parseBoolean(strValue);
				SharedPrefs.setIsRemoveLockIncomingCall(context, isRemoveLockIncomingCall);
			}
			else if (key.equals(inactivityTimeoutEnabledKey))
			{
				boolean isAutoTimeout = Boolean.parseBoolean(strValue.toString());
				
				// Inactivity timeout has no trial: free users who turn it on get the unlimited
				// dialog and the change is refused.
				if(unlimitedPurchased)
				{
					SharedPrefs.setIsInactivityTimeoutEnabled(context, isAutoTimeout);
				}
				else
				{
					if(isAutoTimeout)
					{
						showUnlimitedDialog();
						
						return false;
					}
					else
					{
						SharedPrefs.setIsInactivityTimeoutEnabled(context, false);
					}
				}
			}
			else if (key.equals(inactivityDurationKey))
			{
				int inactivityDuration = Integer.valueOf(strValue);
				SharedPrefs.setInactivityTimeDuration(context, inactivityDuration);
			}
			else if (key.equals(floatingLockSizeKey))
			{
				// The size is saved first, then the running service is sent an action-only intent
				// with no extras.
				int floatingLockSize = Integer.valueOf(strValue);
				SharedPrefs.setFloatingLockSize(context, floatingLockSize);
				
				if(isPokeLockServiceRunning())
				{
					Intent pokeLockService = new Intent();
					pokeLockService.setAction(ParseUtil.RESIZE_START_BUTTON_ACTION);
					pokeLockService.setClassName(context, PokeLockService.class.getName());
					startService(pokeLockService);
				}
			}
			else if (key.equals(floatingLockOpacityKey))
			{
				int floatingLockIconOpacity = Integer.valueOf(strValue);
				SharedPrefs.setFloatingLockIconOpacity(context, floatingLockIconOpacity);
				
				if(isPokeLockServiceRunning())
				{
					Intent setOpacityIntent = new Intent();
					setOpacityIntent.setAction(ParseUtil.SET_OPACITY_START_BUTTON_ACTION);
					setOpacityIntent.setClassName(context, PokeLockService.class.getName());
					startService(setOpacityIntent);
				}
			}
			else if (key.equals(floatingLockIconTypeKey))
			{
				int floatingLockIconType = Integer.valueOf(strValue);
				SharedPrefs.setFloatingLockIconType(context, floatingLockIconType);
				
				if(isPokeLockServiceRunning())
				{
					Intent setFloatingIconTypeIntent = new Intent();
					setFloatingIconTypeIntent.setAction(ParseUtil.SET_FLOATING_ICON_TYPE_ACTION);
					setFloatingIconTypeIntent.setClassName(context, PokeLockService.class.getName());
					startService(setFloatingIconTypeIntent);
				}
			}
			else if (key.equals(tapsToUnlockKey))
			{
				int taps = Integer.valueOf(strValue);
				SharedPrefs.setNumberOfTapsToUnlock(context, taps);
			}
			else if (key.equals(transparentModeKey))
			{
				// Transparent mode and pattern mode exclude each other, so enabling transparent
				// mode clears the pattern switch and its stored flag.
				boolean isTransparentMode = Boolean.parseBoolean(strValue);
				
				if(isTransparentMode)
				{
					patternLockPref.setChecked(false);
					SharedPrefs.setIsPatternLockingMode(context, false);
				}
				
				SharedPrefs.setIsTransparentMode(context, isTransparentMode);
			}
			else if (key.equals(screenOnWhenLockedKey))
			{
				boolean isScreenOnWhenLocked = Boolean.parseBoolean(strValue);
				
				// The explanatory dialog is only informational; the new value is saved whether or
				// not it is shown.
				if(isScreenOnWhenLocked)
				{
					showScreenOnDialog();
				}
				
				SharedPrefs.setIsScreenOnWhenLocked(context, isScreenOnWhenLocked);
			}
			else if (key.equals(powerButtonUnlockKey))
			{
				boolean isPowerButtonToUnlock = Boolean.parseBoolean(strValue);
				
				// Power-button unlock is refused while proximity screen-off is active; turning it
				// off is always allowed.
				if(SharedPrefs.getIsProximityScreenOffActive(context) && isPowerButtonToUnlock)
				{
					Toast.makeText(context, getString(R.string.general_setting_power_unlocks_not_working_with_proximity), Toast.LENGTH_LONG).show();
					
					return false;
				}
				
				SharedPrefs.setIsPowerButtonToUnlock(context, isPowerButtonToUnlock);
			}
			else if (key.equals(unlockPatternDimmedKey))
			{
				boolean isUnlockPatternDimmed = Boolean.parseBoolean(strValue);
				SharedPrefs.setIsUnlockPatternDimmed(context, isUnlockPatternDimmed);
			}
			else if (key.equals(proximityScreenOffKey))
			{
				// The power-button switch is always set to the opposite of proximity, so turning
				// proximity on turns power-button unlock off and vice versa.
				boolean isProximityScreenOffActive = Boolean.parseBoolean(strValue);
				powerButtonUnlockPref.setChecked(!isProximityScreenOffActive);
				SharedPrefs.setIsPowerButtonToUnlock(context, !isProximityScreenOffActive);
				SharedPrefs.setIsProximityScreenOffActive(context, isProximityScreenOffActive);
			}
			else if (key.equals(fingerprintKey))
			{
				boolean isFingerprintEnabled = Boolean.parseBoolean(strValue);
				
				// When the monitor service is not running, enabling shows the accessibility dialog
				// without saving; the switch still shows on because true is returned, and the
				// result for request 3832 later sets both the switch and the stored value.
				if(!isServiceClassRunning(PokeLockMonitor.class.getName()) && isFingerprintEnabled)
				{
					showUsageStatsDialog();
				}
				else
				{
					SharedPrefs.setIsFingerprintEnabled(context, isFingerprintEnabled);
				}
			}
			else if (key.equals(floatingLockVisibleKey))
			{
				boolean isFloatingLockVisible = Boolean.parseBoolean(strValue);
				SharedPrefs.setIsFloatingLockVisibleByDefault(context, isFloatingLockVisible);
			}
			
			return true;
		}
			
		return false;
	}
	
	@Override
    public void onResume()
	{
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Only the four list preferences need their summary text rebuilt; all other keys are ignored.
	 */
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if(key.equals(shakeDurationKey))
		{
			//refresh
			refreshShakeDurationSummary(key);
		}
		else if(key.equals(inactivityDurationKey))
		{
			//refresh
			refreshInactivityDurationSummary(key);
		}
		else if(key.equals(tapsToUnlockKey))
		{
			//refresh
			refreshTapsSummary(key);
		}
		else if(key.equals(floatingLockIconTypeKey))
		{
			//refresh
			refreshIconTypeSummary(key);
		}
	}
	
	/**
	 * Same lookup as refreshShakeDurationSummary but defaulting to entryValues[2], so the list
	 * needs at least three entries.
	 */
	private void refreshInactivityDurationSummary(String key)
	{
		final CharSequence[] entries = inactivityDurationPref.getEntries();
		final CharSequence[] entryValues = inactivityDurationPref.getEntryValues();
		int prefValue = prefs.getInt(key, Integer.valueOf(entryValues[2].toString()));
		
		for (int i = 0; i < entries.length; i++)
		{
			if (prefValue == Integer.valueOf(entryValues[i].toString()))
			{
				inactivityDurationPref.setSummary(entries[i]);
			}
		}
	}

	
	/**
	 * Defaults to entryValues[0] when nothing is stored.
	 */
	private void refreshIconTypeSummary(String key)
	{
		final CharSequence[] entries = floatingLockIconTypePref.getEntries();
		final CharSequence[] entryValues = floatingLockIconTypePref.getEntryValues();
		int prefValue = prefs.getInt(key, Integer.valueOf(entryValues[0].toString()));
		
		for (int i = 0; i < entries.length; i++)
		{
			if (prefValue == Integer.valueOf(entryValues[i].toString()))
			{
				floatingLockIconTypePref.setSummary(entries[i]);
			}
		}
	}
	
	/**
	 * Defaults to entryValues[1]; for values {"1","2","3"} with nothing stored, the summary
	 * becomes entries[1].
	 */
	private void refreshTapsSummary(String key)
	{
		final CharSequence[] entries = tapsToUnlockPref.getEntries();
		final CharSequence[] entryValues = tapsToUnlockPref.getEntryValues();
		int prefTapValue = prefs.getInt(key, Integer.valueOf(entryValues[1].toString()));
		
		for (int i = 0; i < entries.length; i++)
		{
			if (prefTapValue == Integer.valueOf(entryValues[i].toString()))
			{
				tapsToUnlockPref.setSummary(entries[i]);
			}
		}
	}
	
	/**
	 * Builds the upgrade prompt; the extra message line appears only while the LockStore value
	 * under kliuch_otstupka is 0 or less, which shareText later sets to 1.
	 */
	private void showUnlimitedDialog()
	{
		StringBuilder dialogMessage = new StringBuilder();

		dialogMessage.append(getString(R.string.dialog_get_unlimited_message_1));
		
		LockStore prilojeniq = new LockStore(context);
		String haz = context.getResources().getString(R.string.kliuch_otstupka);

		if(prilojeniq.getValue(haz) <= 0)
		{
			dialogMessage.append("\n");
			dialogMessage.append(getString(R.string.dialog_get_unlimited_message_2));
		}
		
		//Offer the full version: buy it, or share the app by SMS
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// Both buttons go to shareDialogListener: positive starts the purchase and negative shares
		// by SMS; tapping outside just dismisses.
		builder.setCancelable(true).setMessage(dialogMessage.toString()).setTitle(getString(R.string.dialog_get_unlimited_title))
			       .setPositiveButton(getString(R.string.dialog_get_unlimited_positive_btn), shareDialogListener)
			       .setNegativeButton(getString(R.string.dialog_get_unlimited_negative_btn), shareDialogListener);
		
		builder.show();
	}
	
	/**
	 * Handles the shake upsell dialog from onPreferenceChange.
	 */
	DialogInterface.OnClickListener shakeDialogListener = new DialogInterface.OnClickListener()
	{
        @Override
        public void onClick(DialogInterface dialog, int id)
        {
            switch (id)
			{
            case DialogInterface.BUTTON_POSITIVE:
            {
            	startPurchaseFlow();
            	break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            {
            	// The first decline starts the one-time trial: it sets trial mode and marks the
            	// trial used, then enables shake and checks the switch. From then on
            	// onPreferenceChange lets the user toggle shake freely.
            	if(!SharedPrefs.getIsShakeInTrialDepleted(context))
            	{
            		SharedPrefs.setIsShakeInTrialMode(context, true);
            		SharedPrefs.setIsShakeInTrialDepleted(context);
            		SharedPrefs.setIsShakeEnabled(context, true);

            		shakeToLockPref.setChecked(true);
            	}
            	else
            	{
            		// Once the trial is used, declining just keeps shake stored as off.
            		SharedPrefs.setIsShakeEnabled(context, false);
            	}
            }
			}
		}
    };
    
	/**
	 * Handles the upgrade dialog built in showUnlimitedDialog.
	 */
	DialogInterface.OnClickListener shareDialogListener = new DialogInterface.OnClickListener()
	{
        @Override
        public void onClick(DialogInterface dialog, int id)
        {
            switch (id)
			{
            case DialogInterface.BUTTON_POSITIVE:
            {
            	startPurchaseFlow();
            	
            	break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            {
            	// Sharing grants the discount and on newer releases returns through request 55555,
            	// which opens the purchase flow.
            	String message = context.getResources().getString(R.string.sms_share_message);
				shareText(message);
            }
			}
		}
    };

	/**
	 * Does nothing once unlimited is owned. The SKU depends on the LockStore value under
	 * kliuch_otstupka: after shareText stores 1, broi is 1 and the discounted
	 * "poke_lock50off_unlimited" is sold; at 0 the full-price SKU is used. The purchase uses
	 * request code 10001 and reports to purchaseListener.
	 */
	private void startPurchaseFlow()
	{
		if(!unlimitedPurchased)
		{
			String payload = obtainDeveloperPayload();
			
			try
			{
				LockStore prilojeniq = new LockStore(context);
				String haz = context.getResources().getString(R.string.kliuch_otstupka);
				int broi = prilojeniq.getValue(haz);
				
				String sku = broi > 0 ? "poke_lock50off_unlimited" : "pokelock_100unlimited";
				billingHelper.launchPurchaseFlow(PokeLockPreferenceActivity.this, sku, 10001, purchaseListener, payload);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * When no payload is stored yet, a random UUID with a fixed suffix is generated and saved, so
	 * every later call, including validation, returns the same string.
	 */
	private String obtainDeveloperPayload()
	{
		String devPayload = SharedPrefs.getDeveloperPayload(context);
		
		if(devPayload.equals(""))
		{
			devPayload = UUID.randomUUID().toString() + "_lock#pokemon#pokelock";
			SharedPrefs.setDeveloperPayload(context, devPayload);
		}
		
		return devPayload;
	}
	
	boolean isValidPurchase(Purchase purchase)
	{
		String devPayload = obtainDeveloperPayload();
		// A purchase is accepted only if it carries the payload this install sent with its
		// purchase request.
		return purchase.getDeveloperPayload().equals(devPayload);
	}
	
	/**
	 * Reached after a purchase flow; failed results and payload mismatches are ignored without
	 * feedback.
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			if (result.isFailure())
			{
				return;
			}

			if (!isValidPurchase(purchase))
			{
				return;
			}

			String haz = purchase.getSku();
			
			// A successful purchase of either SKU turns both paid features on, stops future buy
			// prompts, stores the unlocked value in LockStore and removes the banner.
			if (haz.equals("pokelock_100unlimited") || haz.equals("poke_lock50off_unlimited"))
			{
				unlimitedPurchased = true;
				
				SharedPrefs.setIsShakeEnabled(context, unlimitedPurchased);
				shakeToLockPref.setChecked(unlimitedPurchased);
				SharedPrefs.setIsInactivityTimeoutEnabled(context, unlimitedPurchased);
				inactivityTimeoutPref.setChecked(unlimitedPurchased);
				
				SharedPrefs.setIsDialogBuyUnlimitedToShow(context, false);
				
				LockStore prilojeniq = new LockStore(context);
				String hash = context.getString(R.string.kliuch_platena_versia);
				prilojeniq.setValue(hash, ParseUtil.getMaksimalenBroiBezplatniPrilojeniq());

				((RelativeLayout)findViewById(R.id.ad_preference_layout)).removeView(adView);
			}
		}
	};
	
	private void showScreenOnDialog()
	{
		//Explain the keep-screen-on setting
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	// Cancelable information dialog; its button only dismisses it.
    	builder.setCancelable(true)
    	           .setMessage(getString(R.string.dialog_keep_screen_on_message))
		           .setTitle(getString(R.string.dialog_keep_screen_on_title))
		           .setPositiveButton(getString(R.string.dialog_proud_owner_full_version_positive_btn), new DialogInterface.OnClickListener()
			           {
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
							}
			           });

		builder.show();
	}
	
	private void showUsageStatsDialog()
	{
		// Created once and reused; it cannot be cancelled, so the user must press OK, which opens
		// accessibility settings.
		if(usageStatsDialog == null)
		{
			//Send the user to the accessibility settings, fingerprint unlock needs the monitor service running
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	
	    	builder.setCancelable(false).setTitle(getString(R.string.dialog_usage_stats_title)).setMessage(getString(R.string.dialog_usage_stats_message))
				           .setPositiveButton(getString(R.string.dialog_main_ok), new DialogInterface.OnClickListener()
				           {	
		    		   @Override
		    		   public void onClick(DialogInterface dialog, int which)
		    		   {
		    				openAccessibilitySettings();
		    		   }
		           });
	    	
	    	usageStatsDialog = builder.create();
	    }
		
		// The isShowing check stops a second toggle from reopening a dialog that is already on
		// screen.
		if(!usageStatsDialog.isShowing())
		{
			usageStatsDialog.show();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP) 
	private void openAccessibilitySettings()
    {
		Intent accessibilitySettingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		// Request 3832 is handled in onActivityResult, which checks on return whether the monitor
		// service now runs.
		startActivityForResult(accessibilitySettingsIntent, 3832);
	}
    
	/**
	 * Scans the running services for an exact class-name match; an empty list gives false.
	 */
	private boolean isServiceClassRunning(String serviceClassName)
	{
		List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
		
		for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices)
		{
			if (serviceClassName.equals(runningServiceInfo.service.getClassName()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The discount marker is stored before the share screen opens, so it is kept even if the user
	 * cancels the share.
	 */
	private void shareText(String text)
	{
		LockStore prilojeniq = new LockStore(context);
		String haz = context.getString(R.string.kliuch_otstupka);
		prilojeniq.setValue(haz, 1);
		
		// From KitKat the text goes to the default SMS app when one is reported, otherwise to any
		// ACTION_SEND handler, and the result opens the purchase flow; older releases use an
		// "sms:" view intent with no result, so no purchase flow follows.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
		    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
		    Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		    sendIntent.putExtra("exit_on_sent", true);

		    if (defaultSmsPackageName != null)
		    {
		        sendIntent.setPackage(defaultSmsPackageName);
		    }
		   
		    startActivityForResult(sendIntent, 55555);
		}
		else
		{
		    Intent sendIntent = new Intent(Intent.ACTION_VIEW);      
		    sendIntent.setData(Uri.parse("sms:"));
		    sendIntent.putExtra("sms_body", text); 
		    context.startActivity(sendIntent);
		}
    }

	/**
	 * Same scan as isServiceClassRunning, fixed to PokeLockService; it decides whether size,
	 * opacity and icon changes are sent to the service.
	 */
	private boolean isPokeLockServiceRunning()
	{
		for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE))
		{
			if (PokeLockService.class.getName().equals(runningServiceInfo.service.getClassName()))
			{
				return true;
			}
		}
		
		return false;
	}
}
