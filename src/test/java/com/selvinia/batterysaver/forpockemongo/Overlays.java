package com.selvinia.batterysaver.forpockemongo;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** What the tests read of the app's overlay windows, and a finger drawing on a pattern view. */
final class Overlays {
    private Overlays() {
    }

    /**
     * Views added through the window manager, as Robolectric's shadow records them.
     */
    static List<View> windowViews() {
        Context app = RuntimeEnvironment.getApplication();
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The overlay window that holds the view with this id, or null. */
    static View windowViewWith(int id) {
        for (View view : windowViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /** Draws through dots 0..8 of a 300 x 300 pattern view's 3x3 grid, one cell centre after another. */
    static void drawPattern(View pattern, int... dots) {
        // Runs one step past the last dot: DOWN at the first dot, MOVE at each later one, then UP
        // again at the last. An empty dots array throws.
        for (int i = 0; i <= dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int dot = dots[Math.min(i, dots.length - 1)];
            // Cell centres are 100 pixels apart. Dot 5 is column 2, row 1, so x is 250 and y is
            // 150. The event time is the step index.
            MotionEvent event = MotionEvent.obtain(0, i, action, dot % 3 * 100 + 50, dot / 3 * 100 + 50, 0);
            pattern.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
