/*
 * Marks one download as finished in an audio cache and saves it, one request at a time on the
 * IntentService's worker thread. It prefers the map registered in AudioCacheService, so that live
 * cache holds the change, and otherwise loads a fresh map from the file before changing it. Load
 * and save share a CancellableTask that onDestroy cancels, and the result broadcast carries back
 * every extra of the request.
 */
package com.cyrivel.sounds.cow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache of AUDIO_CACHE_FILENAME (its
 * registered map, else the one in its file) and saves that cache, in the foreground. Broadcasts
 * SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.cyrivel.sounds.cow.extra.";
    private volatile CancellableTask updateTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        if (updateTask != null) {
            updateTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored without a foreground notification or broadcast.
        if (!"com.cyrivel.sounds.cow.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        updateTask = new CancellableTask();
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // A map built here isn't registered and is dropped after saving; it has no delete
                // listener for its evictions.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.load(this, fileName, updateTask);
                } catch (FileNotFoundException e) {
                    // A cache without a file yet starts empty.
                }
            }
            // Only the last path component is kept, since the map rebuilds paths from its own
            // folder; /x/y/moo.mp3 is recorded as moo.mp3.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // Status is set last, so the status listener fires after the file name and flag are in
            // place.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName, updateTask);
            result = updateTask.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent resultIntent = new Intent("com.cyrivel.sounds.cow.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
