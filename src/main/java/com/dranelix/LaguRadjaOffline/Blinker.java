package com.dranelix.LaguRadjaOffline;

import android.os.Handler;
import android.os.Looper;

// Runs a runnable every intervalMillis on the main thread while running. The owner posts task and
// sets running to start it.

final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    Blinker(final Runnable runnable) {
        this.task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (Blinker.this.running) {
                    Blinker.this.handler.postDelayed(this, Blinker.this.intervalMillis);
                }
            }
        };
    }

    void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.task);
    }
}
