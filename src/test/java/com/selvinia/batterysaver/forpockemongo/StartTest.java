/*
 * Covers the launch chain: PermissionsActivity moves on to InitialActivity, which goes on to
 * PokeLockActivity when overlays may be drawn, and otherwise asks for the overlay permission and,
 * if it is still refused, returns to PermissionsActivity. Each step is checked with next, which
 * takes the next started intent, checks its target class and that the starting activity is
 * finishing. The returned intent then builds the following activity, so each screen sees what its
 * predecessor sent.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Taking the intent removes it from the shadow's queue, so a later call sees the following
     * start.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return intent;
    }

    @Test
    public void withOverlayPermissionLauncherGoesOnToMainScreen() {
        // Granted before any activity is built, so no permission card is needed.
        ShadowSettings.setCanDrawOverlays(true);
        Activity gate = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        Intent initial = next(gate, InitialActivity.class);
        next(Robolectric.buildActivity(InitialActivity.class, initial).setup().get(), PokeLockActivity.class);
    }

    @Test
    public void withoutPermissionCardAsksForItShowsAgainWhenRefusedAndGoesOnOnceGranted() {
        // Nothing grants the overlay permission here, so the gate is expected to wait until its
        // card is tapped.
        Activity gate = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // The first round refuses and the second grants; after a refusal the gate is rebuilt from
        // the returned intent, so round two starts on a fresh card screen.
        for (boolean granted : new boolean[]{false, true}) {
            assertNull(shadowOf(gate).peekNextStartedActivity());
            assertFalse(gate.isFinishing());
            gate.findViewById(R.id.enable_permission_overlay_cardview).performClick();
            Activity activity = Robolectric.buildActivity(InitialActivity.class, next(gate, InitialActivity.class)).setup().get();
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
            shadow.getNextStartedActivity(); // the same start, also kept in the plain list
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
            // The request names this app through a package: URI built from its package name.
            assertEquals("package:" + activity.getPackageName(), ask.intent.getDataString());

            // The settings screen gives RESULT_CANCELED even when granted; the permission decides.
            ShadowSettings.setCanDrawOverlays(granted);
            shadow.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
            if (granted) {
                next(activity, PokeLockActivity.class);
            } else { // refused: the permission card shows again
                gate = Robolectric.buildActivity(PermissionsActivity.class, next(activity, PermissionsActivity.class)).setup().get();
            }
        }
    }
}
