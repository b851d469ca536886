/*
 * Loads an AudioCacheMap from a named file on an IntentService worker thread and registers it with
 * AudioCacheService on success. The outcome is reported as a LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR local broadcast that copies the request's extras. The current load's task is kept in a
 * volatile field, so a CANCEL in onStartCommand or an onDestroy on the main thread can cancel it
 * while the load runs.
 */
package com.cyrivel.sounds.cow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader
  extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it while the main thread reads and cancels it.
   */
  private volatile CancellableTask loadTask;

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancels a load that may still be running when the service stops, such as after stopSelf from
    // a CANCEL.
    if (loadTask != null)
    {
      loadTask.cancel();
      loadTask = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A CANCEL was acted on in onStartCommand; it is no load request.
    if ("com.cyrivel.sounds.cow.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    String fileName = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FILENAME");
    Intent resultIntent;
    // A null or empty file name is reported as ERROR at once, with all of the request's extras
    // copied into the broadcast.
    if ((fileName == null) || (fileName.length() <= 0))
    {
      resultIntent = new Intent();
      resultIntent.setAction("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.ERROR");
      resultIntent.addCategory("android.intent.category.DEFAULT");
      if (intent != null) {
        resultIntent.putExtras(intent);
      }
      broadcastManager.sendBroadcast(resultIntent);
      return;
    }

    loadTask = new LoadTask();
    try
    {
      // Each request builds a fresh map at the default cache size.
      AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      audioCacheMap.load(this, fileName, loadTask);
      // A cancelled load is neither registered nor reported as LOADED.
      if (loadTask.isCancelled())
      {
        resultIntent = new Intent();
        resultIntent.setAction("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.CANCELLED");
        resultIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
          resultIntent.putExtras(intent.getExtras());
        }
        resultIntent.putExtra("com.cyrivel.sounds.cow.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(resultIntent);
        return;
      }

      // The cache is registered before the LOADED broadcast, so receivers can already find it
      // under this file name.
      AudioCacheService.registerCache(fileName, audioCacheMap);

      resultIntent = new Intent();
      resultIntent.setAction("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.LOADED");
      resultIntent.addCategory("android.intent.category.DEFAULT");
      if (intent != null) {
        resultIntent.putExtras(intent.getExtras());
      }
      broadcastManager.sendBroadcast(resultIntent);

      return;
    }
    catch (FileNotFoundException fileNotFoundException)
    {
      resultIntent = new Intent();
      resultIntent.setAction("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      resultIntent.addCategory("android.intent.category.DEFAULT");
      if (intent != null) {
        resultIntent.putExtras(intent.getExtras());
      }
      broadcastManager.sendBroadcast(resultIntent);
      return;
    }
    catch (IOException ioException)
    {
        ioException.printStackTrace();
    }
    // Reached only after an IOException other than FileNotFoundException; every other path has
    // returned above.
    resultIntent = new Intent();
    resultIntent.setAction("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.ERROR");
    resultIntent.addCategory("android.intent.category.DEFAULT");
    if (intent != null) {
      resultIntent.putExtras(intent.getExtras());
    }
    broadcastManager.sendBroadcast(resultIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // Runs on the main thread, so a CANCEL reaches the running task while the worker is still
      // inside load. The intent is then still queued, and onHandleIntent ignores it.
      if ((action != null) && (action.equals("com.cyrivel.sounds.cow.AudioCacheLoader.action.CANCEL")))
      {
        if (loadTask != null) {
          loadTask.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
