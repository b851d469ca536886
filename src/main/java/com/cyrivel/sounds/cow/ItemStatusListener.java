/*
 * Callback that receives a key together with a CacheItem status.
 */
package com.cyrivel.sounds.cow;

interface ItemStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
