package com.cyrivel.sounds.cow;

/**
 * The kind of a sound, as R.array.Audio146430_track_types names it: a sound bundled in the assets, a
 * file on the device, a file on a server, or a live stream.
 */
enum TrackType {
    ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM;

    boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
