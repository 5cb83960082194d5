package com.ralsator.souratalkahfyasserdosari;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task keeps half a second between runs; stop() removes this
            // pending post, which ends the chain.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes at once; the flag keeps a second start from running a second
            // chain.
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
