/*
 * Detects user inactivity by placing an invisible overlay window that sees touches and restarts a
 * PokeLockTimer on each one. When the timer ticks, the registered OnUserInactiveListener is
 * notified. start adds the overlay and starts the timer, and stop reverses both. A non-null
 * overlayView marks the running state, so repeated calls to either are ignored.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.selvinia.batterysaver.common.PokeLockTimer;

public class PokeLockOverlay implements PokeLockTimer.OnTickListener {
    Context context;
    View overlayView;
    WindowManager windowManager;
    PokeLockTimer timer;
    OnUserInactiveListener listener;

    public PokeLockOverlay(Context context, final int interval) {
        this.context = context;
        timer = new PokeLockTimer(interval);
        timer.setOnTickListener(this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void start() {
        if (overlayView == null) {
            addOverlay(context);
            timer.start();
        }
    }

    public void setInterval(int millis) {
        // Only writes the timer's field; how a running timer picks up the new value depends on
        // PokeLockTimer.
        timer.interval = millis;
    }

    // Zero-sized overlay that only watches outside touches to restart the inactivity timer
    void addOverlay(Context context) {
        // The window has zero size at 0,0, and FLAG_NOT_TOUCH_MODAL lets touches pass through to
        // the windows behind it. FLAG_WATCH_OUTSIDE_TOUCH still delivers those touches to this
        // view as outside events.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                0, 0, 0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        overlayView = new View(context);
        overlayView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return false;
            }
        });
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("DefaultLocale")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                timer.refresh();
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });
        windowManager.addView(overlayView, lp);
    }

    @Override
    public void onTick(PokeLockTimer pokeLockTimer) {
        // Ticks that arrive while no listener is set are dropped.
        if (listener != null) {
            listener.onUserInactive();
        }
    }

    public void setOnUserInactiveListener(OnUserInactiveListener listener) {
        this.listener = listener;
    }

    public void stop() {
        if (overlayView != null) {
            timer.stop();
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }

    public interface OnUserInactiveListener {
        void onUserInactive();
    }
}
