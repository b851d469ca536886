/*
 * Playback modes; STREAM is the only one defined.
 */
package com.cyrivel.sounds.cow;

enum PlaybackMode {
    STREAM
}
