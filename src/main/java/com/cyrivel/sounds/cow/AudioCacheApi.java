/*
 * Declares the audio cache operations that bound clients call: lookups by key (item, cached state,
 * presence, file name and path), starting or deleting downloads by URL, and setters for an item's
 * progress, status and downloaded flag.
 */
package com.cyrivel.sounds.cow;

import android.app.PendingIntent;

/** What the audio cache offers its bound clients. */
interface AudioCacheApi {
    CacheItem getItem(String key);

    boolean isCached(String key);

    boolean isItemPresent(String key);

    boolean downloadWithoutOverwrite(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean deleteCached(String url);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgressState(String key, int progress, CacheItem.Status status);

    void setItemDownloadedFlag(String key, boolean result);

    String getCacheDirectory();

    String getCachePath(String key);

    String getItemName(String key);
}
