package com.vallanor.violininstrumental;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running. Callers start it by posting
 * runnable and setting running; stop() ends it.
 */
final class BlinkController {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    BlinkController(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (BlinkController.this.running) {
                    task.run();
                    BlinkController.this.handler.postDelayed(this, BlinkController.this.interval);
                }
            }
        };
    }

    void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.runnable);
    }
}
