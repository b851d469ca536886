package com.cyrivel.sounds.cow;

interface TrackInfoListener {
    /** trackInfo is null when nothing could be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
