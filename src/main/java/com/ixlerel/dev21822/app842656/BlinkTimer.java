package com.ixlerel.dev21822.app842656;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms until stopped.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Posted first, so a task that calls stop() ends the blinking.
            handler.postDelayed(this, INTERVAL_MS);
            task.run();
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
