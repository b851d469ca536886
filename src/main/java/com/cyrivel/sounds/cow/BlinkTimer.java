package com.cyrivel.sounds.cow;

/**
 * Holds the tick that blinks the time display; the soundboard never starts it.
 */
final class BlinkTimer {
    private final Runnable tick;

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
