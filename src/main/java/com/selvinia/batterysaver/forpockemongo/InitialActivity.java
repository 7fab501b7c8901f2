package com.selvinia.batterysaver.forpockemongo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.selvinia.batterysaver.common.PermissionHelper;

/**
 * Asks for the overlay permission when it is missing, then goes on to the main screen.
 */
public class InitialActivity extends AppCompatActivity {
    /**
     * onActivityResult acts only on a result carrying this code.
     */
    private static final int OVERLAY_PERMISSION_REQUEST = 5469;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PermissionHelper.isPermissionGranted(this)) {
            openMainScreen();
        } else {
            // The package URI opens the overlay page for this app itself instead of the list of
            // all apps.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen gives no result code: the permission itself tells. Refused, the
        // permission card shows again.
        if (requestCode == OVERLAY_PERMISSION_REQUEST) {
            if (PermissionHelper.isPermissionGranted(this)) {
                openMainScreen();
            } else {
                startActivity(new Intent(this, PermissionsActivity.class));
                finish();
            }
        }
    }

    private void openMainScreen() {
        startActivity(new Intent(this, PokeLockActivity.class));
        // Finishing keeps Back from returning to this screen.
        finish();
    }
}
