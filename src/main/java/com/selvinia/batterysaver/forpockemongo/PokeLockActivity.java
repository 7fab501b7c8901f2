package com.selvinia.batterysaver.forpockemongo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.selvinia.batterysaver.common.ParseUtil;
import com.selvinia.batterysaver.common.SharedPrefs;

/**
 * The main screen: starts a manual lock session or the automatic lock of the chosen apps, stops
 * both, and leads to the settings and the app list.
 */
public class PokeLockActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poke_lock);

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are written before the service starts, as the monitors read them to
                // leave a manual session alone.
                SharedPrefs.setIsAppStopped(PokeLockActivity.this, false);
                SharedPrefs.setIsManuallyRun(PokeLockActivity.this, true);
                // A running automatic session ends: the manual one starts afresh, with its button.
                stopService(new Intent(PokeLockActivity.this, PokeLockService.class));
                startService(new Intent(PokeLockActivity.this, PokeLockService.class));
            }
        });
        findViewById(R.id.btn_auto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From now on PokeLockMonitor, or MainBackgroundService where accessibility was
                // refused, locks the chosen apps when they come to the front.
                SharedPrefs.setIsAppStopped(PokeLockActivity.this, false);
                SharedPrefs.setIsManuallyRun(PokeLockActivity.this, false);
                // The lock shown for an app is stopped here; the monitors start it again when a
                // chosen app comes to the front.
                stopService(new Intent(PokeLockActivity.this, PokeLockService.class));
                if (SharedPrefs.getIsOpenAppTrackingByAccessibilityDenied(PokeLockActivity.this)) {
                    startService(new Intent(PokeLockActivity.this, MainBackgroundService.class));
                }
            }
        });
        findViewById(R.id.btn_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PokeLockMonitor then ignores new windows, and MainBackgroundService stops itself
                // on its next tick.
                SharedPrefs.setIsAppStopped(PokeLockActivity.this, true);
                stopService(new Intent(PokeLockActivity.this, PokeLockService.class));
            }
        });
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PokeLockActivity.this, PokeLockPreferenceActivity.class));
            }
        });
        findViewById(R.id.btn_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PokeLockActivity.this, InstalledAppsActivity.class));
            }
        });

        // A launch carrying alarm data goes straight on to the settings screen.
        handleAlarmData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls return this intent, not the one that first started the activity.
        setIntent(intent);
        handleAlarmData(intent);
    }

    /**
     * "alarm://" data (the remove-ads button, the fingerprint notification) ends at the settings
     * screen, which offers the full version.
     */
    private void handleAlarmData(Intent intent) {
        String data = intent.getDataString();
        // Other data, or none, leaves the main screen as it is.
        if (data != null && data.startsWith(ParseUtil.PROTOCOL_ALARM_DATA)) {
            Intent preferencesIntent = new Intent(this, PokeLockPreferenceActivity.class);
            // The data passes unchanged, so the settings screen sees which item was asked for.
            preferencesIntent.setData(intent.getData());
            startActivity(preferencesIntent);
        }
    }
}
