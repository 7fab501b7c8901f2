/*
 * Calls a listener every interval milliseconds while enabled, through one Runnable that reposts
 * itself on the Handler; start and stop flip the flag and add or remove the pending post.
 */
package com.selvinia.batterysaver.common;

import android.os.Handler;

public class PokeLockTimer {
    public int interval;
    /**
     * The no-argument Handler binds to the creating thread's Looper, so the timer must be
     * constructed on a thread that has one.
     */
    Handler handler = new Handler();
    OnTickListener tickListener;
    public boolean enabled;

    public PokeLockTimer(int interval) {
        this.interval = interval;
    }

    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (PokeLockTimer.this.enabled){
                // Because the next post is queued before tickNow, a listener that calls stop
                // inside onTick still removes it.
                handler.postDelayed(tickRunnable, interval);
                tickNow();
            }
        }
    };

    public void tickNow() {
        if (tickListener != null) {
            tickListener.onTick(this);
        }
    }

    public void refresh() {
        stop();
        start();
    }

    public void start() {
        if (!enabled) {
            enabled = true;
            handler.postDelayed(tickRunnable, interval);
        }
    }

    public void stop() {
        if (enabled) {
            enabled = false;
            try {
                handler.removeCallbacks(tickRunnable);
            } catch (Exception e) {
            }
        }
    }

    public void setOnTickListener(OnTickListener tickListener) {
        this.tickListener = tickListener;
    }

    public interface OnTickListener {
        public void onTick(PokeLockTimer sender);
    }
}
