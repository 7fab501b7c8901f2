/*
 * Screen that waits for a permission checked by PermissionHelper. Each time it resumes it checks
 * again and, once the permission is granted, finishes and opens InitialActivity. Tapping the card
 * while the permission is still missing also finishes and opens InitialActivity.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;

import com.selvinia.batterysaver.common.PermissionHelper;

public class PermissionsActivity extends AppCompatActivity {
    Activity activity;
    CardView cardView;

    private void bindClickListener() {
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermissionHelper.isPermissionGranted(activity)) {
                    finish();
                    startActivity(new Intent(activity,InitialActivity.class));
                }
            }
        });
    }

    private void findViews() {
        cardView = (CardView) findViewById(R.id.enable_permission_overlay_cardview);
    }

    /**
     * Runs from onResume, so coming back to this screen after the permission was granted elsewhere
     * moves on without a tap.
     */
    private void redirectIfGranted() {
        if(PermissionHelper.isPermissionGranted(this)) {
            finish();
            startActivity(new Intent(activity,InitialActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onResume, since both redirect paths build their Intent from it.
        activity = this;
        setContentView(R.layout.permissions_activity);
        findViews();
        bindClickListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        redirectIfGranted();
    }
}
