package com.cyrivel.sounds.cow;

/** Work on another thread that stops at its next check once cancelled. */
class CancellableTask {
    private volatile boolean cancelled;

    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
