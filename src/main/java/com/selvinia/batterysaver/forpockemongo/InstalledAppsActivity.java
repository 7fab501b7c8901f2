package com.selvinia.batterysaver.forpockemongo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvinia.batterysaver.common.ParseUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of launchable apps, where the user chooses the apps to lock.
 */
public class InstalledAppsActivity extends AppCompatActivity {
    private TextView headerText;
    private ListView appList;
    private InstalledAppsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installed_apps);

        headerText = (TextView) findViewById(R.id.header_text);
        appList = (ListView) findViewById(R.id.app_list);
        ((EditText) findViewById(R.id.filter_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter exists only once the loader's list has arrived. Text typed before
                // that filters nothing.
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Runs as a task; until its apps arrive, the list is empty.
        new InstalledAppsLoader(this, new ArrayList<AppEntry>(), getPackageManager()).execute();
    }

    public void updateAppList(List<AppEntry> apps) {
        // Each call builds a fresh adapter, so text already in the filter box is not applied to
        // the new list. The header shows the full count.
        adapter = new InstalledAppsAdapter(this, R.layout.appitem_listview, apps);
        appList.setAdapter(adapter);
        setHeaderText(getString(R.string.all_apps) + " (" + apps.size() + ")");
    }

    public void setHeaderText(String text) {
        headerText.setText(text);
    }

    /**
     * The full version is offered and bought on the settings screen.
     */
    public void showBuyDialog() {
        Intent intent = new Intent(this, PokeLockPreferenceActivity.class);
        // The alarm-data URI names the unlimited item for the settings screen to act on.
        intent.setData(Uri.parse(ParseUtil.PROTOCOL_ALARM_DATA + getString(R.string.key_notification_get_unlimited)));
        startActivity(intent);
    }

    public void showUsageDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.usage_access_title)
                .setMessage(R.string.usage_access_message)
                .setPositiveButton(R.string.dialog_main_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This settings page returns no result; the access is checked again where
                        // it is needed.
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    }
                })
                .show();
    }
}
