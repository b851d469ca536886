/*
 * Plays one playlist track at a time with a MediaPlayer built per track: assets open from the
 * app's assets, remote items play their downloaded copy from the audio_cache.dat cache when its
 * file exists and are streamed otherwise, and other items play from their URL. Start intents carry
 * PLAY, PAUSE, STOP, PREV and NEXT; a PLAY for a playlist not yet held is parked until the
 * playlist manager hands it over through playlistLoaded or playlistExpanded. Every state change is
 * mirrored into the playlist and announced by local broadcast.
 */
package com.cyrivel.sounds.cow;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the sounds of a playlist with MediaPlayer: a bundled asset, a local file, or a remote file
 * (its downloaded copy when the audio cache holds one, else streamed). Clients bind to it and send it
 * the actions PLAY, PAUSE, STOP, PREV and NEXT; it tells its state through local broadcasts.
 */
public class AudioService extends Service {
    /**
     * PREPARING lasts from prepareAsync until the prepared callback starts playback.
     */
    enum PlaybackState { STOPPED, PREPARING, PLAYING, PAUSED }

    private static final String EXTRA = "com.cyrivel.sounds.cow.extra.";
    private static final String BROADCAST = "com.cyrivel.sounds.cow.broadcast.";
    /** The cache file that the screen opens; its downloads are played instead of streamed. */
    private static final String CACHE_FILE = "audio_cache.dat";
    /** The services running now, which playlistLoaded and playlistExpanded reach. */
    private static final Set<AudioService> running = new CopyOnWriteArraySet<>();

    /**
     * Taken from a PLAY intent's PLAYER_TYPE extra and echoed in every STATE_CHANGED broadcast.
     */
    public int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.STOPPED;
    private boolean streaming;
    private boolean autoAdvance = true;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Set when a PLAY names a playlist the service doesn't hold; cleared once that playlist
     * arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    protected String getActionPrefix() {
        return "com.cyrivel.sounds.cow.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPrevAction() {
        return getActionPrefix() + "PREV";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    /** Called by the playlist manager, on its worker thread, with a playlist it loaded. */
    static void playlistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called by the playlist manager, on its worker thread, with a playlist it expanded. */
    static void playlistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist arrived) {
        // Posting to the main looper runs the hand-over on the thread that handles start commands,
        // so the pending fields are not raced by the manager's worker thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AudioService service : running) {
                service.onPlaylistArrived(arrived);
            }
        });
    }

    /** A PLAY that waited for this playlist plays its track now. */
    private void onPlaylistArrived(Playlist arrived) {
        // A playlist with another id, or one arriving when nothing waits, is ignored.
        if (arrived != null && pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id)) {
            int index = pendingTrackIndex;
            // The pending fields are cleared before playing, so another copy of the same playlist
            // arriving later doesn't restart the track.
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(arrived);
            play(index);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and removed in onDestroy, so hand-overs reach only live services.
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing extra keeps the current player type.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // With no PLAYLIST_ID, or the id of the held playlist, the track plays at once;
            // otherwise PLAYLIST_LOAD_INTENT is sent and the index waits for the playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here: it is asked for, and the track plays when it arrives.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // Plays only when the playlist reports, by returning true, that its current index
            // moved.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Plays the playlist's track at index (-1: its current track); a paused track resumes. */
    void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Example: a playlist whose current index is -1 starts at track 0; one at 3 replays
            // track 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resumes the same MediaPlayer only when paused on the same index with an equal item; any
        // other request builds a new player from the start.
        if (state == PlaybackState.PAUSED && index == playlist.getCurrentIndex()
                && ObjectUtil.equal(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.PLAYING);
            return;
        }
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Any earlier player is released before a new one is built, so only one player exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Both broadcasts go out before preparation, so listeners see the new track even if it
        // later fails.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(mp -> {
            mp.start();
            setState(PlaybackState.PLAYING);
        });
        mediaPlayer.setOnCompletionListener(mp -> onTrackEnd());
        // Returning true marks the error handled, so MediaPlayer doesn't also call the completion
        // listener and advance.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(item);
            return true;
        });
        streaming = false;
        try {
            String cached = item.isRemote() ? cachedFile(item.url) : null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // A non-empty playlist folder prefixes asset names: folder sounds and url moo.mp3
                // open sounds/moo.mp3.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned, as MediaPlayer
                // keeps its own reference.
                afd.close();
            } else if (cached != null) {
                mediaPlayer.setDataSource(cached);
            } else {
                // Only an item played from its remote URL counts as streaming; a local file or
                // cached copy doesn't.
                streaming = item.isRemote();
                mediaPlayer.setDataSource(item.url);
            }
            // PREPARING is broadcast before prepareAsync, so the prepared callback's PLAYING
            // always follows it.
            setState(PlaybackState.PREPARING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(item);
        }
    }

    /** The downloaded copy of a remote sound, or null. */
    static String cachedFile(String url) {
        // Only the cache registered under CACHE_FILE is consulted; with none registered, every
        // remote item streams.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && cache.isDownloaded(url)) {
            String path = cache.getPath(url);
            // A record marked downloaded whose file is gone streams instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** ONE_TRACK plays the track again; with auto-advance the next one plays; else it stops. */
    private void onTrackEnd() {
        // ONE_TRACK wins over auto-advance; next is called with MANUAL, the same reason as the
        // NEXT action.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (autoAdvance && playlist.next(Playlist.ChangeReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void fail(AudioItem item) {
        // The failed player is released and the state set to STOPPED before the ERROR broadcast
        // names the title, or the URL when the title is null.
        releasePlayer();
        setState(PlaybackState.STOPPED);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play,
                item.title != null ? item.title : item.url));
        broadcast(intent);
    }

    void pause() {
        // Only a PLAYING track pauses; a call while PREPARING, PAUSED or STOPPED does nothing.
        if (state == PlaybackState.PLAYING) {
            player.pause();
            setState(PlaybackState.PAUSED);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            // The broadcast carries the position in ms where playback paused.
            intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
            broadcast(intent);
        }
    }

    void stop() {
        releasePlayer();
        streaming = false;
        setState(PlaybackState.STOPPED);
        // stopSelf ends the started state; a bound client can still keep the service alive.
        stopSelf();
    }

    /** Stops and forgets the track. */
    void reset() {
        stop();
        // The track is forgotten after stop, so getNowPlayingText falls back to the no-track
        // string.
        currentItem = null;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isPlaying() {
        return state == PlaybackState.PLAYING || state == PlaybackState.PREPARING;
    }

    boolean isPaused() {
        return state == PlaybackState.PAUSED;
    }

    boolean isStopped() {
        return state == PlaybackState.STOPPED;
    }

    boolean hasActiveTrack() {
        return currentItem != null;
    }

    boolean isStreaming() {
        // The state check covers fail, which sets STOPPED without clearing streaming.
        return streaming && state != PlaybackState.STOPPED;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    /** In ms; -1 without a track. */
    int getPosition() {
        if (player == null) {
            return -1;
        }
        // While preparing, the position is reported as 0 instead of asking the player.
        return state == PlaybackState.PREPARING ? 0 : player.getCurrentPosition();
    }

    String getNowPlayingText() {
        return currentItem != null && currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.no_track);
    }

    Playlist.RepeatMode getRepeatMode() {
        // A held playlist's mode wins; the service's own field is used only without a playlist.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored in both places so the mode is kept without a playlist; setPlaylist doesn't copy
        // it into a new playlist.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the mode reads SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }
}
