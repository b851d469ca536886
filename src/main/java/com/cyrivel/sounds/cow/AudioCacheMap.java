/*
 * Keeps the audio cache's records in an access-ordered LinkedHashMap keyed by URL and evicts the
 * least recently used one past maxEntries, deleting its downloaded file and reporting through
 * deleteListener. Setters create a record on first use and report status changes to
 * statusListener, while reads fall back to CacheItem.empty() without storing it. load and save
 * move all records to and from a JSON file in the app's files dir, checking a CancellableTask
 * between steps, and record access is synchronized on the map instance.
 */
package com.cyrivel.sounds.cow;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records, keyed by the sound's URL, least recently used first. Past maxEntries the
 * least recently used record is dropped and its downloaded file deleted. Saved as JSON in the app's
 * files dir.
 */
final class AudioCacheMap {
    interface OnDeleteListener {
        void onDelete(String key, String filePath, boolean deleted);
    }

    /**
     * Has maxEntries 0, so any record put into it is evicted at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Copied to a local in tell, so the null check and the call use the same listener even if
     * another thread replaces it.
     */
    volatile ItemStatusListener statusListener;
    volatile OnDeleteListener deleteListener;
    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int maxEntries, OnDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        // The true flag orders entries by access, so get and put both move a key to the end and
        // the head is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion; with maxEntries 2, the third distinct key makes size
                // 3 and drops the head record.
                if (size() <= AudioCacheMap.this.maxEntries) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a downloaded record with a file name has a file to delete; the listener
                // hears whether the delete succeeded, and the record is dropped either way.
                if (item.downloaded && item.fileName != null) {
                    String path = getDirectory() + "/" + item.fileName;
                    boolean deleted = new File(path).delete();
                    OnDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creates and stores an empty record for an unknown key, so setters always have a record to
     * change; storing it may evict another.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void tell(String key, CacheItem.Status status) {
        ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** CacheItem.empty() when the key is absent. */
    synchronized CacheItem getItem(String key) {
        // Even this get counts as an access and moves the key to the end, so reads change the
        // order and need the lock like writes.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized String getName(String key) {
        return getItem(key).fileName;
    }

    synchronized String getPath(String key) {
        return getDirectory() + "/" + getItem(key).fileName;
    }

    /** The folder on external storage that holds the downloads. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyrivel.sounds.cow/audio_cache").getPath();
    }

    /** A file name from the URL that no file in the folder and no record has yet. */
    synchronized String createFilename(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Numbers the base until the name is free both on disk and among records: song.mp3, then
        // song-1.mp3, song-2.mp3 and so on; a leading dot is not taken as an extension.
        for (int n = 1; new File(getDirectory(), name).exists() || isNameUsed(name); n++) {
            name = base + "-" + n + extension;
        }
        return name;
    }

    private boolean isNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    synchronized void setFilename(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        itemFor(key).status = status;
        tell(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = itemFor(key);
        item.progress = progress;
        item.status = status;
        tell(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    /** Takes other's records, which win over this map's for the same key. */
    void merge(AudioCacheMap other) {
        if (other == this) {
            return;
        }
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // Entries are copied under the other map's lock and inserted under this one's, so the two
        // locks are never held together; the CacheItem objects are shared, and inserting can evict
        // this map's records.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** FileNotFoundException when there is no such file, IOException when it can't be read. */
    void load(Context context, String fileName, CancellableTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
            byte[] buffer = new byte[8192];
            // Reading stops at end of stream or once the task is cancelled; parsing below then
            // works on whatever was read.
            for (int n; (n = in.read(buffer)) > 0 && !task.isCancelled(); ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            // Records are put in file order, which save writes least recently used first, so the
            // access order is rebuilt.
            for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                // An unknown status name throws IllegalArgumentException, which, like a JSON
                // error, becomes an IOException.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.downloaded = o.getBoolean("downloaded");
                // save drops a null fileName, since put with null removes the key, and this
                // fallback turns the absent key back into null.
                item.fileName = o.optString("fileName", null);
                item.progress = o.getInt("progress");
                // The lock is taken per record, so other threads can use the map while a load
                // runs.
                synchronized (this) {
                    items.put(o.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** Writes the records, least recently used first; nothing is written once task is cancelled. */
    void save(Context context, String fileName, CancellableTask task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey())
                            .put("status", item.status.name()).put("downloaded", item.downloaded)
                            .put("fileName", item.fileName).put("progress", item.progress));
                }
            }
            byte[] json = new JSONObject().put("items", array).toString().getBytes("UTF-8");
            if (task.isCancelled()) {
                return;
            }
            File file = context.getFileStreamPath(fileName);
            // The JSON goes to a .part file first and is renamed over the target, so a failed
            // write leaves the previous file as it was.
            File part = new File(file.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(part)) {
                out.write(json);
            }
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
