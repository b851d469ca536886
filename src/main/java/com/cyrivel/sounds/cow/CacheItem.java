package com.cyrivel.sounds.cow;

/**
 * The audio cache's record of one URL: its status, whether its file is downloaded, the file's name in
 * the cache folder and the stored playback progress.
 */
final class CacheItem {
    enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    Status status = Status.NONE;
    boolean downloaded;
    String fileName;
    int progress;

    /** A new record for a URL the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
