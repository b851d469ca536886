package com.cyrivel.sounds.cow;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of sounds with a current index. Its id is the file name it was built under, for example
 * "Audio146430/playlist_0", whose folder "Audio146430" holds the bundled sounds in the assets.
 */
public class Playlist {
    enum OrderType { MANUAL }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ChangeReason { MANUAL }

    String id;
    String name;
    String fileName;
    String folder;
    String title;
    String description;
    String author;
    int options;
    OrderType orderType = OrderType.MANUAL;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    int version;
    List<AudioItem> items = new ArrayList<>();
    String activityClassName;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.STOPPED;
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that file holds, as loaded. */
    Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            fileName = json.optString("fileName", null);
            folder = json.optString("folder", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            author = json.optString("author", null);
            options = json.getInt("options");
            orderType = OrderType.valueOf(json.getString("orderType"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            version = json.getInt("version");
            activityClassName = json.optString("activityClassName", null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                        o.optString("description", null), TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            setCurrentIndex(json.getInt("currentIndex"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", id).put("name", name).put("fileName", fileName)
                .put("folder", folder).put("title", title).put("description", description)
                .put("author", author).put("options", options).put("orderType", orderType.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("version", version).put("activityClassName", activityClassName)
                .put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        return json.put("items", array);
    }

    /**
     * Called before two playlists are compared field by field. A playlist holds no state shared with
     * others, so there is nothing to check.
     */
    static void verify() {
    }

    /**
     * True when the track list has sounds that are not bundled assets: those are loaded and expanded
     * by the playlist manager, while bundled sounds are listed at once.
     */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio146430_track_types)) {
            if (TrackType.valueOf(type) != TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current sound. */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return currentIndex != -1 && currentIndex == index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves to the sound before; the first wraps to the last only when repeating all. */
    boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the sound after; the last wraps to the first only when repeating all. */
    boolean next(ChangeReason reason) {
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** The key of the sound in the audio cache: its URL. */
    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The same playlist, whatever its current index or content. */
    boolean matches(Playlist other) {
        return other != null && ObjectUtil.equal(id, other.id);
    }

    /**
     * A playlist as JSON in the app's files dir, with the time it was saved.
     */
    static final class PlaylistFile {
        enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile FileState state = FileState.PENDING;
        long timestamp;
        JSONObject json;
        private Playlist playlist;

        PlaylistFile() {
        }

        /** The file that save writes playlist to. */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** FileNotFoundException when there is no such file, IOException when it can't be read. */
        void load(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(context.getFileStreamPath(name))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        void save(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            long now = System.currentTimeMillis();
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
                json = playlist.toJson().put("timestamp", now);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            timestamp = now;
            state = FileState.DONE;
        }
    }

    /**
     * Builds a playlist from the four track arrays: file names, titles, descriptions and TrackType
     * names.
     */
    static final class PlaylistExpander {
        enum ExpanderState { RESOURCES, PENDING, RUNNING, DONE, CANCELLED }

        String id;
        String name;
        String fileName;
        String title;
        String description;
        String author;
        int options;
        OrderType orderType = OrderType.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        volatile ExpanderState state = ExpanderState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /** A new playlist of this app; its id is the fileName given before build. */
        PlaylistExpander(Context context) {
            this(null, context.getPackageName());
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        private void addTrack(int i, String[] files, String[] titles, String[] descriptions,
                              String[] types) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
        }

        /** Adds the tracks at once, on the caller's thread. */
        void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                addTrack(i, files, titles, descriptions, types);
            }
        }

        /** Adds the tracks on the manager's worker thread, stopping when cancelled. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] types) {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                addTrack(i, files, titles, descriptions, types);
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.fileName = fileName != null ? fileName : id;
            playlist.id = id != null ? id : playlist.fileName;
            int slash = playlist.fileName != null ? playlist.fileName.lastIndexOf('/') : -1;
            playlist.folder = slash > 0 ? playlist.fileName.substring(0, slash) : "";
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.options = options;
            playlist.orderType = orderType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }
}
