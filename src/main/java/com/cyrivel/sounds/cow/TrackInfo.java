/*
 * A plain holder of a track's artist, album and year strings, each null until set.
 */
package com.cyrivel.sounds.cow;

final class TrackInfo {
    String artist;
    String album;
    String year;
}
