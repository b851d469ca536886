package com.cyrivel.sounds.cow;

/**
 * The player that the soundboard screen binds and plays through; its actions are
 * "com.cyrivel.sounds.cow.soundboard.action." PLAY, PAUSE, STOP, PREV and NEXT.
 */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        return "com.cyrivel.sounds.cow.soundboard.action.";
    }
}
