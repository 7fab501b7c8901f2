/*
 * Exercises the lock-pattern setup screen reached from the settings list. openSetup builds
 * settings, taps the pattern switch row, checks that the setup activity was started for result and
 * builds it from that very intent, so the setup sees exactly what settings sent. Tests then draw
 * on its pattern view through Overlays.drawPattern and, with returnTo, feed the setup's result
 * code back to the same settings activity, checking both the saved pattern string and the pattern
 * switch.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.app.Activity;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.selvinia.batterysaver.common.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatternSetupTest {
    /**
     * Kept so returnTo can deliver the setup screen's result to the same settings activity that
     * started it.
     */
    private PokeLockPreferenceActivity settings;
    private SwitchPreference patternPref;

    // Pattern switch clicked in the settings list: the setup screen asked for result 43333.
    private PokeLockPatternActivity openSetup() {
        settings = Robolectric.buildActivity(PokeLockPreferenceActivity.class).setup().get();
        // Idling runs work posted during setup before the preference list is read.
        shadowOf(Looper.getMainLooper()).idle();
        patternPref = (SwitchPreference) settings.findPreference(settings.getString(R.string.key_is_pattern_lock_poke_lock));
        ListView list = settings.getListView();
        // The row is found by comparing each item with the switch object itself, and
        // performItemClick on it acts like a tap.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == patternPref) list.performItemClick(null, i, i);
        }
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(43333, started.requestCode);
        assertEquals(PokeLockPatternActivity.class.getName(), started.intent.getComponent().getClassName());
        PokeLockPatternActivity setup = Robolectric.buildActivity(PokeLockPatternActivity.class, started.intent).setup().get();
        // Laying out at 300x300 gives 100-pixel cells, so drawPattern's points land on cell
        // centres: dot 5 goes to (5%3*100+50, 5/3*100+50) = (250, 150). Without a layout the width
        // is 0 and PatternView ignores every point.
        setup.findViewById(R.id.patternView).layout(0, 0, 300, 300);
        return setup;
    }

    private void draw(Activity setup, int... dots) {
        Overlays.drawPattern(setup.findViewById(R.id.patternView), dots);
    }

    private String topText(Activity setup) {
        return ((TextView) setup.findViewById(R.id.top_text_view)).getText().toString();
    }

    private void returnTo(Activity setup) {
        // Hands the setup's own intent and recorded result code back as the reply to the
        // start-for-result, as the system would on return.
        shadowOf(settings).receiveResult(setup.getIntent(), shadowOf(setup).getResultCode(), null);
    }

    @Test
    public void drawingTheSamePatternTwiceSavesItAndKeepsPatternModeOn() {
        PokeLockPatternActivity setup = openSetup();
        // Pattern mode is expected to be on already while setup is open, before anything is drawn.
        assertTrue(SharedPrefs.getIsPatternLockingMode(settings));
        draw(setup, 0, 1, 2, 5);
        // A first drawing only moves on to confirmation; the screen stays open.
        assertFalse(setup.isFinishing());
        draw(setup, 0, 1, 2, 5);
        assertEquals("0125", SharedPrefs.getLockPatternString(setup));
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());
        returnTo(setup);
        assertTrue(patternPref.isChecked());
        assertTrue(SharedPrefs.getIsPatternLockingMode(settings));
    }

    @Test
    public void aDifferentConfirmationAsksToRedrawAndBackingOutTurnsPatternModeOff() {
        PokeLockPatternActivity setup = openSetup();
        // A first pattern 0-1-2 followed by a confirmation 0-3-6 that does not match it.
        draw(setup, 0, 1, 2);
        draw(setup, 0, 3, 6);
        assertFalse(setup.isFinishing());
        // An empty stored string shows nothing was saved after the mismatch.
        assertEquals("", SharedPrefs.getLockPatternString(setup));
        assertEquals(setup.getString(R.string.redraw_your_pattern), topText(setup));
        // Asked to redraw from the start: the next pattern is a first one, to be confirmed.
        draw(setup, 0, 3, 6);
        assertEquals(setup.getString(R.string.confirm_your_pattern), topText(setup));
        setup.onBackPressed();
        assertTrue(setup.isFinishing());
        returnTo(setup);
        // After backing out, the reply delivered to settings is expected to turn both the switch
        // and the stored mode off.
        assertFalse(patternPref.isChecked());
        assertFalse(SharedPrefs.getIsPatternLockingMode(settings));
    }
}
