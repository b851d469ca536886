/*
 * Keeps an in-memory map of downloaded audio items for one named cache and starts separate
 * services that download files and that save, load and update cache files, exchanging results with
 * them over local broadcasts. Requests arrive either as start-command actions or through the
 * AudioCacheApi methods of a bound client. A download marks its URL pending, raises a counter and
 * puts the service in the foreground, and the downloader's broadcasts then update item status and
 * lower the counter. When the counter falls to zero, the current cache is saved if it changed
 * since the last save began, and the foreground notification is removed. Cache maps are shared
 * with other components through a static name-to-map registry, and change and save timestamps
 * decide whether a save is needed.
 */
package com.cyrivel.sounds.cow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Built lazily by getNotificationBuilder and reused, so each progress update changes the text
     * and bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; used to re-post the foreground notification with progress and, on Android O
     * and later, to create its channel.
     */
    private NotificationManager notificationManager;

    /**
     * Time of the most recent item status change or cache load, compared with lastSavedTime to
     * decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set from savingTime when a save of the awaited name completes; it starts at 0, so any
     * recorded change counts as unsaved.
     */
    private long lastSavedTime;
    /** When the save in flight started. */
    private long savingTime;

    /**
     * Name of the cache file the loader is working on; loadCache skips a second request for it,
     * and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies are ignored unless they match
     * it.
     */
    private String loadingFilename;
    /**
     * Name being saved; startSaver refuses another save of this name until the saver reports
     * SAVED, CANCELLED or ERROR for it, which resets it to empty.
     */
    private String savingFilename;
    /**
     * When non-empty, this name is handed to loadCache as soon as the in-flight save ends,
     * whatever its outcome.
     */
    private String queuedFilename = "";

    /**
     * Name of the cache in use: downloads are tagged with it and saves and loads default to it. It
     * stays empty until setCurrentKey runs.
     */
    String currentKey = "";

    /**
     * Count of downloads started through startForegroundNotification and not yet finished; every
     * finish path lowers it and clamps it at zero.
     */
    private int pendingDownloads;
    /**
     * URLs with a download in flight, kept null rather than empty when none remain, so isPending
     * can refuse to start a duplicate download.
     */
    private Set<String> pendingUrls;

    /**
     * The four receivers are registered in onCreate and removed in onDestroy; keeping them lets
     * each be unregistered and prevents registering one twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static so a map registered under a name outlives any one service instance and can be read by
     * the static getCache. It is created on first registration as a ConcurrentHashMap, which
     * rejects null keys and values, hence the guards in registerCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional extra listener to which itemListener forwards each status change.
     */
    private ItemStatusListener statusListener;

    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity argument passed to every new AudioCacheMap created here.
     */
    static int getDefaultCacheSize(){
        return 1024;
    }

    /**
     * Each call raises the counter that the download finish paths lower. It uses the same
     * notification id as the progress updates, so those updates replace this notification.
     */
    private void startForegroundNotification(Notification notification){
        ++pendingDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores a map under a non-empty name or, when the map is null, removes the entry; a null or
     * empty name is ignored.
     */
    public static void registerCache(String key, AudioCacheMap map){
        if(key != null && key.length() > 0){
            if(null == cacheMaps) cacheMaps = new ConcurrentHashMap<>();
            if(null != cacheMaps){
                if(map != null) cacheMaps.put(key, map);
                else cacheMaps.remove(key);
            }
        }
    }

    /**
     * A name equal to savingFilename is ignored, so repeated save requests while one is running
     * start nothing. The map is put in the registry that getCache reads before the saver starts,
     * and savingTime records the start for the SAVED handler.
     */
    private void startSaver(String filename, AudioCacheMap map){
        if(filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename)){
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.cyrivel.sounds.cow.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename){
        return (filename != null && filename.length() > 0 && cacheMaps != null) ?
                (cacheMaps.get(filename)) : (null);
    }

    /**
     * Writes a true flag under "notfound_" plus the name in the private AudioCacheService
     * preferences; for the name "a.cache" the key is "notfound_a.cache". apply writes the change
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename){
        if(filename != null && filename.length() > 0){
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if(prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null){
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and returns false when it was never written or the
     * name is empty.
     */
    static boolean wasNotFound(Context context, String filename){
        boolean b = false;
        if(filename.length() > 0){
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if(prefs != null){
                b = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return b;
    }

    /**
     * Called by a map after it tries to delete an item's file. On success it broadcasts the
     * deletion with key and path; otherwise it broadcasts an error whose formatted message names
     * the path.
     */
    private AudioCacheMap.OnDeleteListener mapListener =
        (key, value, result) -> {
            if(result) broadcastDeleted(key, value);
            else broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, value));
        };

    /**
     * Declared after mapListener because field initializers run in textual order; declared before
     * it, the listener passed here would be null. It has no status listener until onCreate or
     * setCurrentKey assigns itemListener, which is declared further down.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    // Merges the cache stored under the given name into the current one and drops its file.
    private boolean mergeCache(String filename){
        boolean b = false;
        // Only names other than the current key are merged. The registered map takes both of this
        // service's listeners, has merge called on it with the old current map when they differ,
        // and then becomes the current cache, registered under currentKey.
        if(filename != null && filename.length() > 0 && !filename.equals(currentKey)){
            AudioCacheMap map = getCache(filename);
            if(map != null){
                map.deleteListener = mapListener;
                map.statusListener = itemListener;
                if(map != cache && cache != null){
                    map.merge(cache);
                }
                cache = map;
                registerCache(currentKey, cache);
                // The file of that name in app-private storage is deleted in the background and
                // the result is ignored. The name is then flagged as not found and its registry
                // entry dropped, so getCache no longer resolves it. Returns true only when a map
                // was registered under the name.
                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if(file.exists()){
                    FileDeleteTask task = new FileDeleteTask((isDeleted) -> {
                    });
                    task.execute(filePath);
                }
                markNotFound(AudioCacheService.this, filename);
                if(filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);
                b = true;
            }
        }
        return b;
    }

    /**
     * Handles the downloader's broadcasts. currentCache is true when a broadcast was tagged with
     * the current key; a broadcast tagged with another cache is still applied when the current map
     * holds its URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String mapFilename = intent.getStringExtra(
                    "com.cyrivel.sounds.cow.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = mapFilename != null && mapFilename.equals(currentKey);
            if("com.cyrivel.sounds.cow.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FROM_URI");
                // Sets the status to DOWNLOADING, adds the URL to pendingUrls (a set, so a URL
                // already added by download is not duplicated) and sends the cache's own
                // DOWNLOADING broadcast.
                if(key != null && key.length() > 0 && (currentCache || cache.contains(key))) {
                    String filePath = intent.getStringExtra("com.cyrivel.sounds.cow.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    markPending(key);
                    broadcastDownloading(key, filePath);
                }
            }
            // The downloaded flag is set before the DOWNLOADED status, and both only when this
            // cache is the target or already knows the URL.
            if("com.cyrivel.sounds.cow.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(currentCache || cache.contains(key)) {
                        String filePath = intent.getStringExtra("com.cyrivel.sounds.cow.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // When autoplay was requested, the PendingIntent carried along from the
                        // download request is fired; a cancelled one is ignored.
                        if(intent.getBooleanExtra("com.cyrivel.sounds.cow.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.cyrivel.sounds.cow.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URL leaves pendingUrls, because after the removal
                        // isPending would be false and an item from another cache would never
                        // lower the counter.
                        boolean decrementPending = currentCache || isPending(key);
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, filePath);
                        if(decrementPending) {
                            --pendingDownloads;
                            // Example: two started downloads give a counter of 2. The first
                            // DOWNLOADED leaves 1 and the service stays in the foreground; the
                            // second reaches 0, saves the current cache if it changed and removes
                            // the notification.
                            if(pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, AudioCacheUpdater is started
                    // with the SET_DOWNLOADED action, all original extras and the cache name, key
                    // and path. Its reply comes back through AudioCacheUpdaterReceiver. This also
                    // runs when the current map holds the same URL.
                    if(!currentCache) {
                        String filePath = intent.getStringExtra("com.cyrivel.sounds.cow.extra.TO_PATH");
                        if(mapFilename != null && !mapFilename.isEmpty() && key != null && !key.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.cyrivel.sounds.cow.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if(intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.cyrivel.sounds.cow.extra.AUDIO_CACHE_FILENAME",
                                    mapFilename);
                            updaterIntent.putExtra("com.cyrivel.sounds.cow.extra.KEY", key);
                            updaterIntent.putExtra("com.cyrivel.sounds.cow.extra.PATH", filePath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if("com.cyrivel.sounds.cow.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FROM_URI");
                if(key != null && key.length() > 0 && (currentCache || cache.contains(key))) {
                    // Byte counts are cast to int for the progress bar, and the shared builder's
                    // notification is re-posted under the foreground id, showing the file name
                    // after its last separator.
                    long progress =
                            intent.getLongExtra("com.cyrivel.sounds.cow.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.cyrivel.sounds.cow.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.cyrivel.sounds.cow.extra.TO_PATH");
                    String fileBaseName = filePath != null ? (baseName(filePath)) : ("");
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileBaseName)
                            .setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download gets status CANCELLED and, if it was counted, leaves
            // pendingUrls and lowers the counter just as a finished one does.
            if("com.cyrivel.sounds.cow.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FROM_URI");
                if(key != null && key.length() > 0 && (currentCache || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    if(currentCache || isPending(key)){
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --pendingDownloads;
                        if(pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if("com.cyrivel.sounds.cow.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FROM_URI");
                if(key != null && key.length() > 0 && (currentCache || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    // A message from the downloader goes out in the FILE extra of the cache's
                    // ERROR broadcast; without one, broadcastError sends an empty FILE.
                    String errorMessage =
                            intent.getStringExtra("com.cyrivel.sounds.cow.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cyrivel.sounds.cow.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cyrivel.sounds.cow.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else broadcastError();
                    if(currentCache || isPending(key)){
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --pendingDownloads;
                        if(pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Handles the saver's results, acting only on the name currently being saved, so a late reply
     * for an older save changes nothing. Each outcome clears savingFilename, which lets a later
     * save of the same name start, and then loads any queued name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.cyrivel.sounds.cow.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Taken when the save started, not when it completes, so changes made during
                    // the save still compare as newer.
                    lastSavedTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0){
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // Cancellation and errors leave lastSavedTime unchanged, so unsaved changes still
            // count at the next saveIfChanged.
            if("com.cyrivel.sounds.cow.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0){
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if("com.cyrivel.sounds.cow.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0){
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. LOADED is accepted for a merge-and-delete load, or for a load
     * of the current key, whose registered map then becomes current. The other outcomes matter
     * only for the name in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.cyrivel.sounds.cow.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        // lastChangeTime is bumped only when a map was found to merge, so the
                        // merged result counts as unsaved.
                        if(mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentKey)) {
                        // setCurrentKey takes the map now registered under the name, calls merge
                        // on it with the previous current map if they differ, and makes it
                        // current; if no map is registered, it instead creates one and requests
                        // another load.
                        setCurrentKey(filename, true);
                        if(filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge-and-delete load, a missing file is only flagged in preferences for
            // wasNotFound. For a normal load of the awaited name, an error is broadcast and the
            // load slot is cleared.
            if("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.cyrivel.sounds.cow.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            // Errors from merge-and-delete loads produce no broadcast.
            if("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.cyrivel.sounds.cow.extra.MERGE_AND_DELETE", false);
                if(!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads tagged with another cache file. SAVED fires
     * the autoplay PendingIntent if requested and rebroadcasts the download whether or not the key
     * was pending; the counter is lowered only for a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.cyrivel.sounds.cow.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyrivel.sounds.cow.extra.KEY");
                if(key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.cyrivel.sounds.cow.extra.PATH");
                    if(intent.getBooleanExtra("com.cyrivel.sounds.cow.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.cyrivel.sounds.cow.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if(isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(key, filePath);
                        --pendingDownloads;
                        if(pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            // CANCELLED and ERROR only release the pending entry and the counter; they set no
            // status and send no broadcast.
            if("com.cyrivel.sounds.cow.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyrivel.sounds.cow.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --pendingDownloads;
                        if(pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if("com.cyrivel.sounds.cow.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyrivel.sounds.cow.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --pendingDownloads;
                        if(pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on item status changes reported by a map holding it. It records the change time that
     * hasChangedSinceSave compares, rebroadcasts the change and forwards it to statusListener when
     * one is set.
     */
    private ItemStatusListener itemListener = (key, value) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(key, value);
        if(statusListener != null){
            statusListener.onStatusChanged(key, value);
        }
    };

    /**
     * Switches the current cache to the one registered under key. When none is registered, a fresh
     * empty map is registered and a load of that name requested, with the answer arriving through
     * the loader's LOADED handler. Otherwise the registered map takes this service's listeners, is
     * merged with the previous current map only when mergeOldCache is set and they differ, and
     * becomes current. currentKey changes in both cases.
     */
    void setCurrentKey(String key, boolean mergeOldCache){
        AudioCacheMap map = getCache(key);
        if(map == null){
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cache.statusListener = itemListener;
            registerCache(key, cache);
            loadCache(key);
        }else{
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            if(mergeOldCache && cache != null && map != cache){
                map.merge(cache);
            }
            cache = map;
        }
        currentKey = key;
    }

    /**
     * Detaches this service's listeners from the map registered under the name; the map stays
     * registered, so a save just started for it still finds it.
     */
    void closeCache(String filename){
        AudioCacheMap map = getCache(filename);
        if(map != null){
            map.statusListener = null;
            map.deleteListener = null;
        }
    }

    /**
     * Saves whichever map is current under the given name, which may differ from currentKey; a
     * null or empty name starts nothing.
     */
    void saveCache(String filename){
        startSaver(filename, cache);
    }

    void loadCache(String filename){
        // A repeated request for the name already loading is skipped. The loader is started as a
        // plain service, and a queued request for the same name is cleared because that load is
        // now running.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)){
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyrivel.sounds.cow.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if(filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * Returns false for a null URL or when nothing is pending.
     */
    boolean isPending(String url){
        return (pendingUrls != null && url != null) ? (pendingUrls.contains(url)) : (false);
    }

    /**
     * pendingUrls is created on first use; ArraySet ignores a URL already present.
     */
    private void markPending(String url){
        if(null == pendingUrls) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * The broadcasts below go through LocalBroadcastManager, so only receivers registered in this
     * process get them, and each carries the DEFAULT category.
     */
    void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.cyrivel.sounds.cow.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrivel.sounds.cow.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cyrivel.sounds.cow.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrivel.sounds.cow.extra.FROM_URI", key);
        intent.putExtra("com.cyrivel.sounds.cow.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cyrivel.sounds.cow.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrivel.sounds.cow.extra.FROM_URI", key);
        intent.putExtra("com.cyrivel.sounds.cow.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cyrivel.sounds.cow.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrivel.sounds.cow.extra.FROM_URI", key);
        intent.putExtra("com.cyrivel.sounds.cow.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum constant name, with the key in the FILE extra rather than
     * FROM_URI.
     */
    void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.cyrivel.sounds.cow.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrivel.sounds.cow.extra.STATUS", status.name());
        intent.putExtra("com.cyrivel.sounds.cow.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download request finds the file already present, with the URL and the existing
     * path.
     */
    private void broadcastAlreadyCached(String key, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyrivel.sounds.cow.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrivel.sounds.cow.extra.FROM_URI", key);
        intent.putExtra("com.cyrivel.sounds.cow.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.cyrivel.sounds.cow.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrivel.sounds.cow.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction("com.cyrivel.sounds.cow.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrivel.sounds.cow.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with an empty FILE extra and no message, used when no detail is available.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyrivel.sounds.cow.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrivel.sounds.cow.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but with the key as FILE and a readable message.
     */
    void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cyrivel.sounds.cow.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrivel.sounds.cow.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cyrivel.sounds.cow.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves under the current key only when a change happened after the last completed save began.
     */
    private void saveIfChanged(){
        if(hasChangedSinceSave()) {
            saveCache(currentKey);
        }
    }

    /**
     * Example: a save begins at 100 ms, an item changes at 150 and the save completes at 200, so
     * lastSavedTime becomes 100. Since 150 > 100, the next check saves again; with no change after
     * 100, it returns false.
     */
    private boolean hasChangedSinceSave(){
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on Android O and later.
     * The builder is ongoing, alerts only once and shows no time, so repeated progress updates
     * stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(null == notificationBuilder){
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory("service")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Returns the part of the path after the last '/' or, failing that, the last '\'.
    private static String baseName(String filePath){
        if(filePath == null) return "";
        // For "/music/a.mp3" the result is "a.mp3", for "dir\b.ogg" it is "b.ogg", and a path with
        // no separator comes back whole.
        int r = filePath.lastIndexOf('/');
        if(r < 0) r = filePath.lastIndexOf('\\');
        return (r >= 0) ? (filePath.substring(r + 1)) : (filePath);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind instead of onBind when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast and notification plumbing, then registers each receiver; the null
     * checks keep a repeated call from registering a receiver twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one has low importance, is hidden on
        // the lock screen and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already made a map; it is replaced only when missing or the shared
        // EMPTY map, and is then given itemListener so status changes are tracked.
        if(cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        cache.statusListener = itemListener;

        if(null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyrivel.sounds.cow.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyrivel.sounds.cow.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyrivel.sounds.cow.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyrivel.sounds.cow.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrivel.sounds.cow.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyrivel.sounds.cow.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyrivel.sounds.cow.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrivel.sounds.cow.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clearing the saving and loading names at registration means no save or load
                // counts as in flight when the service starts.
                savingFilename = "";
            }
        }
        if(null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if(null == updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyrivel.sounds.cow.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyrivel.sounds.cow.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrivel.sounds.cow.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are removed first so no broadcast arrives during teardown. The save check must
     * come before cache is cleared because startSaver needs a non-null map, and the map's
     * listeners are detached because it may stay registered and outlive this instance.
     */
    @Override
    public void onDestroy() {
        if(null != downloaderReceiver){
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(null != saverReceiver){
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(null != loaderReceiver){
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(null != updaterReceiver){
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(null != cache) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Dispatches start-command actions. START and SET_ITEM do nothing beyond starting the service,
     * SAVE_CACHE and LOAD_CACHE fall back to currentKey when no name is given, and DOWNLOAD and
     * DELETE read the URL from FROM_URI. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new start requests arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cyrivel.sounds.cow.AudioCache.action.START")){
        }else if (action.equals("com.cyrivel.sounds.cow.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FILENAME");
            if((filename == null || filename.length() == 0) &&
                    (currentKey != null && currentKey.length() > 0)) filename = currentKey;
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.cyrivel.sounds.cow.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, nothing is written unless a change happened after the last
            // completed save began.
            if(!onlyIfChanged || hasChangedSinceSave()) saveCache(filename);
        }else if (action.equals("com.cyrivel.sounds.cow.AudioCache.action.LOAD_CACHE")){
            String filename = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FILENAME");
            if((filename == null || filename.length() == 0) &&
                    (currentKey != null && currentKey.length() > 0)) filename = currentKey;
            loadCache(filename);
        }else if (action.equals("com.cyrivel.sounds.cow.AudioCache.action.SET_ITEM")){
        }else if (action.equals("com.cyrivel.sounds.cow.AudioCache.action.DOWNLOAD")){
            String fromUrl = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyrivel.sounds.cow.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyrivel.sounds.cow.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra(
                    "com.cyrivel.sounds.cow.extra.AUTOPLAY_INTENT");
            download(fromUrl, overwrite, autoplay, pendingIntent);
        }else if (action.equals("com.cyrivel.sounds.cow.AudioCache.action.DELETE")){
            String fromUrl = intent.getStringExtra("com.cyrivel.sounds.cow.extra.FROM_URI");
            deleteCached(fromUrl);
        }

        return START_NOT_STICKY;
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared cache.
     */
    @Override
    public CacheItem getItem(String key) {
        return (cache != null) ? (cache.getItem(key)) : (CacheItem.empty());
    }

    @Override
    public boolean isCached(String key) {
        // Cached means the map has an entry for the key; present, below, means that entry is
        // flagged as downloaded.
        return (cache != null) ? (cache.contains(key)) : (false);
    }

    @Override
    public boolean isItemPresent(String key) {
        return (cache != null) ? (cache.isDownloaded(key)) : (false);
    }

    /**
     * Shorthand for a download with no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public boolean downloadWithoutOverwrite(String url){
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already present on disk or a download was
     * started. Returns false for a null or empty URL, a cleared cache or no network.
     */
    @Override
    public boolean download(String url, boolean overwrite, boolean autoplay,
                            PendingIntent pendingIntent){
        if(isPending(url)) return true;
        boolean result = false;
        if(cache != null && url != null && url.length() > 0) {
            result = true;
            if(!overwrite && cache.isDownloaded(url)) {
                // With overwrite off, a downloaded entry whose file still exists is reported as
                // already cached with status READY, and nothing is fetched; a missing file falls
                // through to a new download.
                String filePath = cache.getPath(url);
                if(new File(filePath).exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyCached(url, filePath);
                    return true;
                }
            }
            if(NetworkUtil.isAvailable()) {
                // Only a request that starts the downloader raises the counter and enters the
                // foreground state.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The map stores the generated filename before the downloader starts, and TO_PATH
                // is read back from the map afterwards. currentKey goes out as
                // AUDIO_CACHE_FILENAME so replies can be matched against the current cache.
                cache.setStatus(url, CacheItem.Status.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                final String filePath = cache.createFilename(url);
                cache.setFilename(url, filePath);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.cyrivel.sounds.cow.extra.FROM_URI", url);
                i.putExtra("com.cyrivel.sounds.cow.extra.TO_PATH", cache.getPath(url));
                i.putExtra("com.cyrivel.sounds.cow.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.cyrivel.sounds.cow.extra.AUTOPLAY", autoplay);
                i.putExtra("com.cyrivel.sounds.cow.extra.AUDIO_CACHE_FILENAME", currentKey);
                i.putExtra("com.cyrivel.sounds.cow.extra.TIMESTAMP", System.currentTimeMillis());
                if(pendingIntent != null)
                    i.putExtra("com.cyrivel.sounds.cow.extra.AUTOPLAY_INTENT", pendingIntent);
                i.putExtra("com.cyrivel.sounds.cow.extra.OVERWRITE", false);
                // The downloader gets an audio Accept header, a list naming text/html as an
                // unacceptable type and the request time.
                ArrayList<String> forbiddenMimeTypes = new ArrayList<>();
                forbiddenMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.cyrivel.sounds.cow.extra.UNACCEPTABLE_MIME_TYPES",
                        forbiddenMimeTypes);
                startService(i);
                // Once marked pending, any further request for the URL returns true at the top
                // without starting a second download.
                markPending(url);
            } else result = false;
        }
        return result;
    }

    @Override
    public boolean deleteCached(String url) {
        // Acts only with a cache, a non-empty URL, available network and a downloaded entry; then
        // it returns true even when the stored path is empty and nothing else happens.
        if(null != cache && url != null && url.length() > 0 && NetworkUtil.isAvailable()
                && cache.isDownloaded(url)) {
            String filePath = cache.getPath(url);
            if(null != filePath && filePath.length() > 0) {
                File file = new File(filePath);
                if(file.exists()) {
                    // The file is deleted in the background. The callback then clears the
                    // downloaded flag and sets READY on success, or broadcasts an error naming the
                    // path.
                    FileDeleteTask task = new FileDeleteTask((isDeleted) -> {
                        if(isDeleted) {
                            cache.setDownloaded(url, false);
                            cache.setStatus(url, CacheItem.Status.READY);
                            broadcastDeleted(url, filePath);
                        } else {
                            broadcastErrorMessage(url, getString(
                                    R.string.unable_to_delete_file, filePath));
                        }
                    });
                    task.execute(filePath);
                } else {
                    // A recorded file that no longer exists is cleared at once, without a DELETED
                    // broadcast.
                    cache.setDownloaded(url, false);
                    cache.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void setItemProgress(String key, int progress) {
        // These item setters do nothing once onDestroy has cleared cache.
        if(cache != null) cache.setProgress(key, progress);
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        if(cache != null) cache.setStatus(key, status);
    }

    @Override
    public void setItemProgressState(String key, int progress, CacheItem.Status status) {
        if(cache != null) cache.setProgressAndStatus(key, progress, status);
    }

    @Override
    public void setItemDownloadedFlag(String key, boolean result) {
        if(cache != null) cache.setDownloaded(key, result);
    }

    @Override
    public String getCacheDirectory(){
        // These getters return an empty string once cache has been cleared.
        return (cache != null) ? (cache.getDirectory()) : ("");
    }

    @Override
    public String getCachePath(String key){
        return (cache != null) ? (cache.getPath(key)) : ("");
    }

    @Override
    public String getItemName(String key){
        return (cache != null) ? (cache.getName(key)) : ("");
    }

}
