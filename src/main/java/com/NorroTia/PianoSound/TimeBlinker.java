/*
 * Repeats a caller's tick on the main looper: start posts a self-reposting runnable and stop
 * removes it, while running keeps a second start from opening a second chain.
 */
package com.NorroTia.PianoSound;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop; the screens use it to
 * blink the current time while playback is paused. A start while running changes nothing.
 */
public class TimeBlinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Each run schedules the next, so ticks come 500 ms apart; the first tick runs as soon
            // as the main thread reaches it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public TimeBlinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending post ends the chain, and clearing running lets a later start post
        // it anew.
        handler.removeCallbacks(loop);
    }
}
