package com.cyrivel.sounds.cow;

/**
 * A stream server's status, as its SHOUTcast status page gives it.
 */
final class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle;

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /** The one shared "no result", compared by identity. */
    static LoadResult empty() {
        return EMPTY;
    }
}
