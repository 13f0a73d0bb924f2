/*
 * Runs an action now or after a delay on the main thread, using runId as a generation counter.
 * Each run, runWithDelay or cancel bumps the counter, and a posted callback runs only if the value
 * it captured is still current. For example, two runWithDelay calls capture 1 and 2, so only the
 * second fires.
 */
package ru.dalviza.sotalcloud.Utility;

import android.os.Handler;
import android.os.Looper;

public abstract class DelayAction {
    private long runId = 0;
    public abstract void runAction();

    public void run() {
        cancel();
        runAction();
    }

    public void runWithDelay(long delayMs) {
        runId += 1;
        final long currentId = runId;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (runId == currentId) {
                    runAction();
                }
            }
        }, delayMs);
    }

    public void cancel() {
        runId += 1;
    }
}
