package com.cyrivel.sounds.cow;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Sounds are streamed: that is the only playback mode this app has. */
    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
