/*
 * Saves one registered audio cache to its file as an IntentService, handling requests one at a
 * time on its worker thread. The FILENAME extra names both the cache registered in
 * AudioCacheService and the file; the save runs in the foreground with a CancellableTask that
 * onDestroy cancels, and the outcome goes out as a local broadcast.
 */
package com.cyrivel.sounds.cow;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache registered under FILENAME to that file, in the foreground, and broadcasts
 * SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile CancellableTask saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the services that write cache files. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public void onDestroy() {
        if (saveTask != null) {
            saveTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_save_notification, notification(this));
        String fileName = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Stays ERROR when no cache is registered under that name or the save throws.
        String result = "ERROR";
        if (map != null) {
            saveTask = new CancellableTask();
            try {
                map.save(this, fileName, saveTask);
                // save returns normally when cancelled, so the task tells a cancel from a finished
                // save.
                result = saveTask.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.cyrivel.sounds.cow.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.cyrivel.sounds.cow.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // true also removes the notification.
        stopForeground(true);
    }
}
