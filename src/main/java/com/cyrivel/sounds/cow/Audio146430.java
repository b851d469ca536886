package com.cyrivel.sounds.cow;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener: view clicks land in
 * onClick, row taps in onItemClick, and long presses build menus in onCreateContextMenu whose
 * choices come back through onContextItemSelected with the row position as the item id.
 */
public class Audio146430 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Static, so the first hasAds call in the process fills it and every later instance reuses
     * that answer instead of asking AdConfig again.
     */
    private static AndromoActivity.CachedBoolean adsCheck = new AndromoActivity.CachedBoolean();
    private static boolean enabledByDefault = true;
    /**
     * Filled by playerConnection when the bind completes and cleared in onDestroy; the actions
     * that need the player check it and do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection is live, while bindRequested turns true as soon
     * as bindService is called, so onStart does not bind again while a bind is still pending and
     * onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected; a menu entry is
     * added, and its action run, only while its switch is true. shareMenuEnabled instead decides
     * whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Flipped on every run of the blink timer's callback, so consecutive runs alternately show and
     * hide the current-time text.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Position of this class in R.array.activity_000_classes, found once in onCreate;
     * ActivityTitles.getTitle uses it for the share text when no track text is available. Stays -1
     * when no entry matches.
     */
    int activityClassIndex = -1;
    /**
     * Track whose details the loading dialog is fetching. onPrepareDialog reads it, the task
     * callbacks clear it, and onSaveInstanceState writes it so a recreated activity knows a lookup
     * was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running details lookup, kept so cancelling the loading dialog or destroying the activity can
     * stop it.
     */
    TrackInfoTask currentTask;
    /**
     * URL of the last live stream whose details came back null or empty; isNewBadHtml compares
     * against it so that stream is not queried again. Volatile so a write from a task callback is
     * seen by reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * The list shown by the adapter. onServiceConnected can replace it with the player's own
     * instance when the two match, after which both refer to one object.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist comes from the playlist manager service rather than straight from
     * resources; such a playlist is saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs during a configuration change
     * after onPause has cleared this flag; onDestroy and onUserLeaveHint leave playback running
     * while it is true.
     */
    private boolean retainingInstance;
    private boolean autoPlayPending;
    private int autoPlayStart;
    /**
     * Codes 1 to 3 both tag the storage-permission request and tell setSoundWithPermission and
     * onRequestPermissionsResult which RingtoneManager type to set; 50 tags the system
     * write-settings screen in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Action code and playlist position carried across the permission dialogs and callbacks; -1 in
     * either means nothing is pending, and each flow ends by resetting both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Reused by setRepeatMode so rapid repeat-mode changes replace the visible message instead of
     * queueing one toast per change.
     */
    private Toast toast = null;
    /**
     * Reconciles cache records with the playlist in the background; started when the cache service
     * connects and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value, so it stays false when the cache service could not be
     * bound and onStop then skips unbinding it.
     */
    private boolean cacheBound;
    private CacheCheck pendingCacheCheck;
    private int seekPositionUnset = -536870913;
    private int progressUnset = -536870913;
    /**
     * Records that the refresh spinner was requested while no refresh menu item existed yet;
     * onCreateOptionsMenu shows the spinner when it finds this set. Saved across recreation.
     */
    private boolean progressActive;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Display rotation seen in onCreate. onPause compares it with the current rotation to tell
     * leaving the screen from turning it.
     */
    private int lastRotation = -1;
    /**
     * Track to start, from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * refreshList and the player connection first finds both a playlist and a player consumes it
     * and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * State of the track-details dialog, kept in fields rather than only in views so
     * onSaveInstanceState can store it and updateTrackInfoViews can redraw it after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text put in the track title view, saved and restored so a status or error message
     * survives recreation.
     */
    private String statusText;

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    static final int DIALOG_LOADING = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing a maximum age in
     * milliseconds for it to apply. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, so the playlist field is
     * unchanged when this returns.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent(
                "com.cyrivel.sounds.cow.Audio146430.PlaylistManager.action.LOAD",
                null, this, Audio146430_PlaylistManager.class);
        i.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILENAME",
                "Audio146430_playlist.json");
        i.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    @Override
    public final String[] getActivityClasses() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Soundboard";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio146430_activity_title);
    }

    @Override
    protected final boolean hasAds() {
        // The cached answer comes down to whether AdConfig.get returns a configuration for this
        // context.
        if (!adsCheck.computed) {
            adsCheck.value = !"none".equals("none")
                    || (AdConfig.get(this) != null);
            adsCheck.computed = true;
        }
        return adsCheck.value;
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void setSelectedIndex(int index) {
        // Index -1 is ignored, so only a real selection overwrites autoPlayStart.
        if (index != -1) {
            autoPlayStart = index;
        }
    }

    private static String eventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    // These hooks currently do nothing.
    private static boolean initProgressViews() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean updateCacheStatus() {
        return false;
    }

    private static boolean updatePlaylistInfo() {
        return false;
    }

    /**
     * After the base class refreshes its ads, the content ad inside contentAdLayout is shown again
     * as well.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        ContentAds.show(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the list, recovers saved dialog and status state, then gets a playlist by one of
     * three routes: a load already running in the manager service is left to report through
     * PlaylistManagerReceiver, an expandable playlist is requested with loadPlaylist, and
     * otherwise it is built at once from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio146430_activity_title);
        }
        playlistView = findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip a full layout pass
        // when the adapter reports changes.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // The index is the position of the entry for which the package name + "." + entry equals
        // this class's name, for example "com.cyrivel.sounds.cow" + "." + "Audio146430". It stays -1
        // if none match.
        if (activityClassIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityClassIndex = index;
        }
        // hidePlaylist ends true when the track-details dialog was open or a details lookup was
        // running; it then selects a maximum age of 0 for the playlist load below.
        boolean hidePlaylist = false;
        if (savedInstanceState != null) {
            hidePlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hidePlaylist;
            // The bundle keys here must match those written in onSaveInstanceState character for
            // character, LastBad7Html included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hidePlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the restored message back into the title view and records it again in
                // statusText.
                setTrackTitle(statusText);
            }
            // These three flags bring back the refresh-action state, so the spinner and menu item
            // reappear as they were.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading, no new request is sent; the running one reports
        // through the receiver registered in onStart.
        boolean loading = Audio146430_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // An expandable playlist can be refreshed from the menu, so the refresh action is
                // kept.
                needRefreshAction = true;
                long maxAgeMillis;
                // Maximum age 0 while track details are showing or being fetched, otherwise
                // 86,400,000 ms, which is 24 hours.
                if (showingTrackInfo || hidePlaylist) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 86400000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable route: the four parallel arrays of files, titles, descriptions
                // and types become the playlist synchronously, with the saved repeat mode and
                // current shuffle mode, and the list is drawn straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio146430/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio146430_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio146430_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio146430_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio146430_track_types);
                expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                expander.orderType = Playlist.OrderType.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                // The class name is one of the fields syncServicePlaylist compares when deciding
                // whether two playlists are the same.
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // With no saved state the expandable flags must be derived again; with saved state
            // they were restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner; if the menu does not exist yet,
            // showRefreshAction leaves progressActive set so onCreateOptionsMenu shows it later.
            if (Audio146430_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys on this screen adjust the music stream even while nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAds.show(this, findViewById(R.id.contentAdLayout));
        // Baseline for onPause's rotation check.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
    }

    /**
     * Connects to both services and registers the three local receivers. Each step is guarded by
     * its flag or null field so a second onStart without an onStop does not bind or register
     * twice; onStop undoes each one and resets those guards.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested) {
            // Set before bindService so the bind counts as requested even before the connection
            // callback arrives.
            bindRequested = true;
            Intent intent = new Intent(
                    "com.cyrivel.sounds.cow.soundboard.action.START", null,
                    this, SoundboardService.class);
            // Player type 1 is the value this screen uses everywhere it addresses the player, both
            // in intents and in audioService.playerType.
            intent.putExtra("com.cyrivel.sounds.cow.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.cyrivel.sounds.cow.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The player broadcasts state, position, now-playing text, track changes and errors;
        // AudioServiceReceiver acts only on those that concern this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrivel.sounds.cow.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrivel.sounds.cow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrivel.sounds.cow.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrivel.sounds.cow.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrivel.sounds.cow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }
        // Results of SetRingtoneService, which setItemAsSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cyrivel.sounds.cow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrivel.sounds.cow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Every result of loadPlaylist, savePlaylist and expandPlaylist arrives here, including
        // errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves the current playlist to the JSON file through the manager service. The playlist
     * travels through the manager's static setter rather than the intent, so it is set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.cyrivel.sounds.cow.Audio146430.PlaylistManager.action.SAVE",
                null, this, Audio146430_PlaylistManager.class);
        i.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILENAME",
                "Audio146430_playlist.json");
        Audio146430_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Persists an expandable playlist unless a save is already running, stops the cache
     * reconciliation, unbinds both services and unregisters all receivers. The cached views are
     * dropped so the next use looks them up again, and the refresh spinner is removed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio146430_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when the bind was only requested, since bindService already registered
        // playerConnection.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The framework calls this when it recreates the activity for a configuration change, so the
     * flag set here tells onDestroy that the teardown is part of that and playback should go on.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops a playing track when the activity is really going away, by sending the service its own
     * stop action; during a configuration change playback continues. Any running details lookup is
     * cancelled and the references are dropped.
     */
    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent i = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            }
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Maps a RingtoneManager type to its label for messages. Any other type throws
     * IllegalArgumentException; callers here pass only the three handled types.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE counts
     * as none. That answer hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        } else {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * Before Android 6.0 the WRITE_SETTINGS permission is granted at install, so only newer
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only storage does not count as available here.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Last step of setting a system sound, run once permissions are in place. It checks in order:
     * storage mounted, playlist present, position valid, track not a live stream, and for a
     * ringtone that the device has phone service; the first failed check shows a long toast.
     * Passing all, SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setItemAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        String msg = getString(
                                R.string.unable_to_set_live_stream, typeName);
                        Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        t.show();
                    } else if (!hasPhoneService() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        t.show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.cyrivel.sounds.cow.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.cyrivel.sounds.cow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.cyrivel.sounds.cow.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    t.show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                t.show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * First step when system-settings access is missing: the request is remembered and the user is
     * asked before being sent to the write-settings screen for this package. The result returns
     * through onActivityResult with REQUEST_CODE_WRITE_SETTINGS; declining or cancelling the
     * dialog clears the pending request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showChoiceDialog wires both buttons to this listener, so anything but the
                // positive button, the negative one included, falls to default.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent i = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.cyrivel.sounds.cow"));
                        startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * The write-settings screen's result code is not relied on; the permission is checked again
     * directly. When granted and a request is pending, the flow moves on to the storage-permission
     * step with the stored code and position.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step: ensures WRITE_EXTERNAL_STORAGE, then sets the sound. The request is stored
     * first because onRequestPermissionsResult only gets the code back and takes the position from
     * pendingRequestTrack. With permission already held the code picks the type directly; for
     * example code 2 and position 5 become setItemAsSound(5, TYPE_NOTIFICATION), and the pending
     * state is cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a dialog explains first and the
            // permission is requested only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio146430.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                // Otherwise the system permission prompt is shown straight away, tagged with the
                // same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_NOTIFICATION_SOUND:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_ALARM_SOUND:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Answers the storage request. An empty grantResults array, as when the request is
     * interrupted, counts as refused. The position comes from pendingRequestTrack, and both
     * pending values are cleared afterwards for any request code, including those passed up to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * One listener serves OK and Cancel and tells them apart by the which argument; cancelListener
     * covers dismissal by back press or a touch outside.
     */
    private void showChoiceDialog(String msg,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. An invalid index or missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem playlistItem = playlist.getItem(index);
                if (playlistItem != null) {
                    menu.setHeaderTitle(playlistItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // The ringtone entry is left out on devices without phone service.
                    if (hasPhoneService()) {
                        menu.add(1, index, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Marks the repeat submenu entry matching the current repeat mode; OFF and any other value
     * select repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh actions, and stores the refresh
     * item so showRefreshAction can later put a spinner in it. A spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Kept so showRefreshAction and hideRefreshAction can swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(mi, menu);
    }

    /**
     * Each handled case sets handled so the base class sees only the rest. The repeat entries
     * change nothing while there is no playlist and then go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.goto_current_track: {
                String msg = getString(R.string.no_current_track);
                Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                t.show();
                handled = true;
                break;
            }
            // Saves the scroll position first; the expansion result calls refreshList, which
            // scrolls back to it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio146430_activity_title);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }
            // While the player has an active track, the text is listening_to formatted with the
            // now-playing text, then a space and the track URL if the item has a shareable one.
            // With no active track but a current playlist entry, describeItem builds the text; if
            // it is still empty, listening_to is formatted with this screen's title instead.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String name = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track name.
                    if (name != null && name.length() > 0 &&
                            !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String message = text.length() == 0
                        ? getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityClassIndex)) : text;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Formats an item for sharing. With a title, whichever of artist, album and year are present
     * go in brackets after it, comma-separated in that order: title Moo, artist Herd and album
     * Barn give Moo (Herd, Barn), and album Barn alone gives Moo (Barn). A shareable URL is added
     * after a space; without a title the URL alone is used. The result is wrapped in the
     * listening_to string even when the text is empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUrl()
                        ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Attaches an adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position. With a bound player, a pending auto-play starts only if the player is
     * stopped or paused on a different playlist, so a paused track of this playlist is not
     * restarted; the request is consumed either way. Without a player the request stays for
     * onServiceConnected.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean sameList =
                            playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean sameList =
                            playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Reads the repeat mode saved by setRepeatMode as an enum name, defaulting to OFF. A stored
     * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException. It
     * returns null only when getSharedPreferences gives null, the sole case in which
     * currentRepeatMode falls back to the playlist or player.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.cyrivel.sounds.cow.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Saved preference first; otherwise the playlist's mode, then the player's, then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls the list to the row saved by saveListPosition, or to the top when none is saved. The
     * value lives in this activity's own preferences from getPreferences.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, returned when no row is completely visible
     * as on an empty list, is stored as 0. commit writes synchronously, so the value is on disk
     * before the next read.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the player is bound, a playlist exists and Playlist.matches reports the
     * player's playlist as this one. Service broadcasts and the prev and next buttons depend on
     * it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (playlist.matches(activePlaylist)) {
                    isPlaying = true;
                }
            }
        }
        return isPlaying;
    }

    // Keeps the service's playlist and current track in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the player and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.verify();
                Playlist oldPlaylist = playlist;
                boolean playlistsEqual;
                // Decides whether the activity's current playlist and the player's playlist are
                // the same: either the same object, or equal in order type, id, file name, folder,
                // modes, title, version, items and class name.
                if (oldPlaylist != activePlaylist) {
                    if (oldPlaylist instanceof Playlist) {
                        playlistsEqual = ObjectUtil.equal(activePlaylist.orderType, oldPlaylist.orderType)
                                && ObjectUtil.equal(activePlaylist.id, oldPlaylist.id)
                                && ObjectUtil.equal(activePlaylist.fileName, oldPlaylist.fileName)
                                && ObjectUtil.equal(activePlaylist.folder, oldPlaylist.folder)
                                && ObjectUtil.equal(activePlaylist.shuffleMode, oldPlaylist.shuffleMode)
                                && ObjectUtil.equal(activePlaylist.title, oldPlaylist.title)
                                && ObjectUtil.equal(activePlaylist.repeatMode, oldPlaylist.repeatMode)
                                && ObjectUtil.equal(activePlaylist.version, oldPlaylist.version)
                                && ObjectUtil.equal(activePlaylist.items, oldPlaylist.items)
                                && ObjectUtil.equal(activePlaylist.activityClassName, oldPlaylist.activityClassName);
                    } else {
                        playlistsEqual = false;
                    }
                } else {
                    playlistsEqual = true;
                }
                // When they differ, the new playlist is pushed to the player only if the player's
                // playlist matches it; otherwise the method returns and the player keeps its own
                // list. Then the player's current track is located in the new list.
                if (!playlistsEqual) {
                    if (!activePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int activeTrackIndex = activePlaylist.getCurrentIndex();
                    // The player's own index is trusted only if it points at the item the player
                    // reports as current. Otherwise the item is searched by equals and then by
                    // case-insensitive URL; for example a current URL Moo.MP3 finds an entry with
                    // URL moo.mp3 at index 1 when no entry equals the item itself.
                    if (activeTrackIndex == -1 || !AudioItem.isSameItem(
                            activePlaylist.getItem(activeTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        activeTrackIndex = -1;
                        if (currentTrack != null) {
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; ++i) {
                                    if (currentTrack.equals(newPlaylist.items.get(i))) {
                                        activeTrackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (activeTrackIndex == -1) {
                                String currentUrl = currentTrack.url;
                                if (newPlaylist.items != null && currentUrl != null) {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; ++i) {
                                        if (currentUrl.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            activeTrackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still -1, or out of range, leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(activeTrackIndex)) {
                        newPlaylist.setCurrentIndex(activeTrackIndex);
                    }
                }
                // The player's playback state is copied onto the new list in both branches.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the player had no playlist; only the mismatch return above skips
            // this hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Saves the scroll row and clears retainingInstance; a configuration change sets it again
     * afterwards in onRetainCustomNonConfigurationInstance, before onDestroy checks it.
     */
    @Override
    public void onPause() {
        super.onPause();
        boolean playing = false;
        if (audioService != null) {
            if (audioService.isPlaying()) {
                playing = true;
            }
        }
        // Stop playback when leaving the screen, but not when it is only rotated.
        if (playing) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            if (d != null) {
                int rotation = d.getRotation();
                // lastRotation is taken in onCreate, so after a turn the recreated activity has a
                // new baseline. An equal rotation here means the screen is being left, and the
                // player is sent its stop action.
                if (lastRotation == rotation) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            }
        }
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs when the user leaves by choice, such as pressing Home; a playing track is stopped
     * unless the activity is only being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent i = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes everything onCreate reads back, under the same keys. The details dialog's scroll
     * offset is read from its live ScrollView only while the dialog is showing; otherwise no
     * offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Handles the transport and indicator buttons by id. Play hands this playlist to the player
     * and starts its current index, or 0 without a playlist. Prev and next go to the player when
     * it is on this playlist; otherwise they only move the playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent i = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.cyrivel.sounds.cow.extra.TRACK_INDEX",
                            trackIndex);
                    i.putExtra("com.cyrivel.sounds.cow.extra.PLAYER_TYPE", 1);
                    startService(i);
                    eventName();
                    getString(R.string.Audio146430_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(
                            audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.ChangeReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist.ShuffleMode newMode = (shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL) ?
                    Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String toastMsg = (newMode ==
                        Playlist.ShuffleMode.SHUFFLE) ?
                        getString(R.string.audio_shuffle_is_on) :
                        getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, announcing each
                // new mode in a toast.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. An empty playlist
     * carrying the file name, manual order, modes and class name goes through the static setter;
     * the intent carries the ids of the four arrays and the JSON file name and asks for a save
     * once expanded. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "com.cyrivel.sounds.cow.Audio146430.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio146430_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio146430/playlist_0";
        expander.orderType = Playlist.OrderType.MANUAL;
        expander.shuffleMode =
                currentShuffleMode();
        expander.repeatMode =
                currentRepeatMode();

        expander.activityClassName = getClass().getName();
        Playlist tempPlaylist = expander.build();
        Audio146430_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        i.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio146430_track_files);
        i.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio146430_track_titles);
        i.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio146430_track_descriptions);
        i.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio146430_track_types);
        i.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILENAME",
                "Audio146430_playlist.json");
        i.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio146430_activity_title);
    }

    /**
     * Moves the cursor, then starts the track only if the adapter has an item at that position and
     * the player is bound; otherwise only the cursor changes. The player gets this playlist with
     * auto-advance off and a play intent carrying the index; if the connection is not live yet,
     * the same intent is also used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)
                playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.cyrivel.sounds.cow.extra.TRACK_INDEX", position);
            startService(i);
            // Forgets the title view so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Runs before each showing of a managed dialog. The details dialog is refilled from the
     * fields; the loading dialog starts the lookup for pendingItem, with a stream query for live
     * streams, an asset reader for bundled files and a local reader otherwise. Results reach
     * showTrackInfo or the onTrackInfo listener, which close the loading dialog and open the
     * details.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_LOADING) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A stream already known to return nothing skips the query and shows empty
                // details.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(LoadResult result) {
                                // A null or empty result marks the URL, so the next request for it
                                // skips the query.
                                if (result == null || result == LoadResult.empty()) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        currentTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener loaderCallbacks = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album,
                                                final String artist, final String year) {
                            pendingItem = null;
                            currentTask = null;
                            if (handler != null) {
                                // The dialog changes are posted to the handler, created with the
                                // activity on the main thread, so they run there whatever thread
                                // the task calls back on.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_LOADING);
                                        // An empty or missing title from the file falls back to
                                        // the playlist item's title.
                                        trackInfoTitle = (title != null && title.length() > 0)
                                                ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(
                                loaderCallbacks);
                        currentTask = task;
                        try {
                            String assetName = item.url;
                            String directory = playlist.folder;
                            // The asset path joins the playlist folder and the item URL: folder
                            // sounds and URL moo.mp3 give sounds/moo.mp3, while a null or empty
                            // folder leaves moo.mp3.
                            String path = directory != null && !"".equals(directory)
                                    ? directory + "/" + assetName : assetName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(
                                loaderCallbacks);
                        currentTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to look up, the loading dialog is removed straight away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOADING);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the track-info dialog's views from the trackInfo fields while the dialog is shown.
     */
    void updateTrackInfoViews() {
        // Each of the five sections, artist, album, year, stream status and description, shows its
        // heading, line and text only when its text is non-empty, and is set to GONE otherwise so
        // it takes no space. The title shows a placeholder when empty.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final TextView titleText =
                        trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                            getString(R.string.track_has_no_title) : trackInfoTitle;
                    titleText.setText(title);
                }

                View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
                View titleSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleSeparator != null) {
                        titleSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleSeparator != null) {
                        titleSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleHeading = trackInfoView.findViewById(R.id.album_heading);
                titleSeparator = trackInfoView.findViewById(R.id.album_line);
                textView =
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleSeparator != null) {
                        titleSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleSeparator != null) {
                        titleSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleHeading = trackInfoView.findViewById(R.id.year_heading);
                titleSeparator = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleSeparator != null) {
                        titleSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleSeparator != null) {
                        titleSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleSeparator != null) {
                        titleSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleSeparator != null) {
                        titleSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleHeading = trackInfoView.findViewById(R.id.description_heading);
                titleSeparator = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (titleSeparator != null) {
                        titleSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it happens after layout; before layout the
                            // content has no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (titleHeading != null) {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (titleSeparator != null) {
                        titleSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Empties the fields that the track-info dialog shows.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * A newly filled track-info dialog starts at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Decodes menu choices: the group id selects the action and the item id is the playlist
     * position. Groups 1 to 3 set system sounds, first asking for write-settings access when it is
     * missing; group 4 shares the row's description; groups 11 to 19 work on the cache and player
     * for that row. Unknown groups go to the base class, handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item without an id cannot name a row, so it goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the loading dialog for the row's details; onPrepareDialog starts the
        // lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_LOADING);
                }
            }
            return true;
        }
        boolean trackEvent = false;
        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_RINGTONE, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSIONS_REQUEST_WRITE_EXTERNAL_FILESYSTEM_TO_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem activeItem = playlist.getItem(itemId);
                        if (activeItem != null) {
                            String activeMetaData = describeItem(activeItem);
                            String message = activeMetaData.length() == 0
                                    ? getString(R.string.listening_to,
                                    ActivityTitles.getTitle(this, activityClassIndex)) : activeMetaData;
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            String msg = getString(R.string.error_could_not_get_selected_item);
                            Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                            t.show();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        t.show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Download then play: the play intent for AudioService and a load intent
                        // for the playlist manager are wrapped in PendingIntents with fresh
                        // request codes from RequestCodes.next, which keeps each one, with its own
                        // extras, from being matched to an earlier PendingIntent. The cache
                        // service receives the play intent as its auto-play intent, directly when
                        // bound, otherwise through a DOWNLOAD intent with the same data.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.cyrivel.sounds.cow.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.cyrivel.sounds.cow.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.cyrivel.sounds.cow.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cyrivel.sounds.cow.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cyrivel.sounds.cow.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio146430_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyrivel.sounds.cow.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio146430_PlaylistManager.createLoadIntent(this,
                                "Audio146430_playlist.json");
                        playIntent.putExtra("com.cyrivel.sounds.cow.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, autoplayIntent);
                            } else {
                                Intent i = new Intent("com.cyrivel.sounds.cow.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.cyrivel.sounds.cow.extra.FROM_URI", audioItem.url);
                                i.putExtra("com.cyrivel.sounds.cow.extra.AUTOPLAY", true);
                                i.putExtra("com.cyrivel.sounds.cow.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(i);
                            }
                            trackEvent = true;
                        } else {
                            String msg = getString(R.string.error_unable_to_start_audio_service);
                            Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                            t.show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download only, for remote non-live items; the bound service is asked not to
                    // overwrite an existing copy.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent i = new Intent("com.cyrivel.sounds.cow.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.cyrivel.sounds.cow.extra.FROM_URI", audioItem.url);
                            i.putExtra("com.cyrivel.sounds.cow.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            cacheService.downloadWithoutOverwrite(audioItem.url);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancels a transfer of the row's URL that is queued or downloading by sending a
                // cancel intent to FileDownloader with the current cache file name; other statuses
                // are left alone.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService audioCache = cacheService;
                        String url = audioItem.url;
                        if (audioCache.cache != null && url != null && url.length() > 0) {
                            CacheItem.Status status = audioCache.cache.getStatus(url);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent i = new Intent("com.cyrivel.sounds.cow.FileDownloader.action.CANCEL",
                                        null, audioCache.getApplicationContext(), FileDownloader.class);
                                i.putExtra("com.cyrivel.sounds.cow.extra.FROM_URI", url);
                                i.putExtra("com.cyrivel.sounds.cow.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                i.putExtra("com.cyrivel.sounds.cow.extra.AUDIO_CACHE_FILENAME",
                                        audioCache.currentKey);
                                audioCache.startService(i);
                            }
                        }
                    }
                }
                break;
            }
            // Both groups play the row.
            case 14:
            case 15: {
                playTrack(itemId);
                trackEvent = true;
                break;
            }
            // Pause and stop apply only when the player is on this playlist and the row is its
            // current track.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    Intent i = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            // Resets progress: the current track of the player's playlist is also reset in the
            // player, and with a cache service the row's stored progress is set to 0. The rows are
            // redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, through the bound service or through a DELETE intent when
            // not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent i = new Intent(
                                    "com.cyrivel.sounds.cow.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.cyrivel.sounds.cow.extra.FROM_URI", audioItem.url);
                            startService(i);
                        } else {
                            cacheService.deleteCached(audioItem.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            eventName();
            getString(R.string.Audio146430_activity_title);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the mode to the player and playlist and stores its enum name under REPEAT_MODE,
     * where savedRepeatMode reads it. A null or empty message, as the options menu passes, changes
     * the mode silently; otherwise the shared toast shows it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs =
                getSharedPreferences("com.cyrivel.sounds.cow.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = repeatMode.name();
                editor.putString("REPEAT_MODE", value);
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Records the text even when the view is missing so saved state keeps it; the view is looked
     * up lazily because onStop and playTrack drop the reference.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Looks the time view up on first use; later calls reuse it.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Background pass that brings the cache service's records in line with files on disk and with
     * the player. The caller sets activity before execute. onPostExecute redraws the rows only
     * when a record changed and the task was not cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio146430 activity;

        @Override
        protected void onPostExecute(Object result) {
            boolean modified = ((Boolean) result);
            if (!isCancelled()) {
                if (modified) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter =
                                activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Returns whether any record changed, and needs both a playlist and a cache service.
         * External storage counts as available when mounted or mounted read-only, since here files
         * are only checked for existence.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean streamAllowed = DownloadPolicy.isAllowed();
                // With a player bound, statuses are also matched to playback; without one only the
                // file checks run.
                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.matches(
                            activity.audioService
                            .getPlaylist());
                    AudioItem activeTrack = (playingList) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.none();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation from onStop is checked once per row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // A row is the active one when its URL equals the active track's URL
                            // after normalizeUrl, ignoring case; each use of that result also
                            // requires playingList.
                            boolean activeUrl =
                                    ((activeTrack != null) &&
                                    (item.url != null) &&
                                    (activeTrack.url != null)) &&
                                    AudioItem.normalizeUrl(item.url)
                                    .equalsIgnoreCase(
                                    AudioItem.normalizeUrl(activeTrack.url));
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded flag whose file is gone is cleared.
                                if (cacheItem.downloaded) {
                                    boolean downloadedFileExists =
                                            (externalStorageAvailable &&
                                    (activity.cacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    new File(activity.cacheService
                                            .getCachePath(url)).exists()
                                            );
                                    if (!downloadedFileExists) {
                                        activity.cacheService.setItemDownloadedFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean downloadedFileExists =
                                            (externalStorageAvailable &&
                                    (activity.cacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    new File(activity.cacheService
                                            .getCachePath(url)).exists()
                                            );
                                    if (downloadedFileExists) {
                                        activity.cacheService.setItemDownloadedFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued remote non-live item resumes downloading when
                                // DownloadPolicy allows it; otherwise a row marked PLAYING or
                                // STREAMING that is not the active track of this playlist is set
                                // to STOPPED.
                                if (streamAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadWithoutOverwrite(item.url);
                                    }
                                } else if (status == CacheItem.Status.PLAYING ||
                                 status == CacheItem.Status.STREAMING) {
                                    if (!playingList || !activeUrl) {
                                        CacheItem.Status newStatus = CacheItem.Status.STOPPED;
                                        activity.cacheService.setItemStatus(url, newStatus);
                                        modified = true;
                                    }
                                }
                            }
                            // The active row takes STREAMING or PLAYING while playing, PAUSED
                            // while paused, and keeps its status otherwise.
                            if (playingList && activeUrl) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    newStatus = (activity.audioService
                                            .isStreaming()) ?
                                    CacheItem.Status.STREAMING :
                                    CacheItem.Status.PLAYING;
                                } else if (activity.audioService
                                        .isPaused()) {
                                    newStatus = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(url, newStatus);
                                modified = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item =
                            activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.cacheService
                                .isCached(url)) {
                            CacheItem cacheItem =
                                    activity.cacheService
                                    .getItem(url);
                            if (cacheItem.downloaded) {
                                boolean downloadedFileExists =
                                        (externalStorageAvailable &&
                                (activity.cacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                new File(activity.cacheService
                                        .getCachePath(url)).exists()
                                        );
                                if (!downloadedFileExists) {
                                    activity.cacheService
                                            .setItemDownloadedFlag(
                                            url,
                                                    false);
                                    modified =
                                            true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean downloadedFileExists =
                                    (externalStorageAvailable &&
                                    (activity.cacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    new File(activity.cacheService
                                    .getCachePath(url)).exists()
                                            );
                                if (downloadedFileExists) {
                                    activity.cacheService
                                            .setItemDownloadedFlag(
                                                    url, true);
                                } else {
                                    activity.cacheService
                                            .setItemStatus(
                                                    url,
                                                    CacheItem.Status.NONE);
                                }
                                modified =
                                        true;
                            }
                        }
                    }
                }
            }
            return modified;
        }
    }

    /**
     * Handles player broadcasts only while the player is on this playlist. State changes redraw
     * the rows, position changes move the seek bar and time text, and errors replace the title
     * text with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.cyrivel.sounds.cow.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyrivel.sounds.cow.extra.STATE");
                int playerType = intent.getIntExtra("com.cyrivel.sounds.cow.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter =
                        playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrivel.sounds.cow.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.cyrivel.sounds.cow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    initProgressViews();
                }
            } else if ("com.cyrivel.sounds.cow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("com.cyrivel.sounds.cow.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyrivel.sounds.cow.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.cyrivel.sounds.cow.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }
    }

    /**
     * Copies the player's position into the seek bar and time text, then reschedules itself every
     * 1000 ms on the seek bar while playing; once playback stops the chain ends until something
     * posts it again. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    initProgressViews();
                }
            }
        }
    };

    private ServiceConnection playerConnection
            = new ServiceConnection() {
        // Takes the player from the binder's serviceRef. When the player already holds a non-empty
        // playlist matching this one, the activity adopts that instance and points the adapter at
        // it; when the player has none or an empty one, it is given this playlist; a non-matching
        // playlist in the player is left alone. Any pending auto-play then starts.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            initProgressViews();
            if (playlist != null) {
                if (audioService != null) {
                    Playlist activePlaylist =
                            audioService.getPlaylist();
                    if (activePlaylist != null && activePlaylist.size() != 0) {
                        if (playlist.matches(activePlaylist)) {
                            playlist = activePlaylist;
                            audioService.playerType = 1;
                            audioService.setAutoAdvance(false);
                            updateCacheStatus();
                            PlaylistAdapter adapter = (PlaylistAdapter)
                                    playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(activePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                    }
                    updateCacheStatus();
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection
            = new ServiceConnection() {

        // Stores the cache service, switches it to the shared cache file, merges this screen's own
        // file into it, and starts PlaylistCacheTask to reconcile the rows.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Switch to the shared cache file, saving whichever one was open before.
            AudioCacheService audioCache = cacheService;
            if ("audio_cache.dat".length() > 0) {
                if (audioCache.cache != null) {
                    if (!"audio_cache.dat".equals(audioCache.currentKey)) {
                        if (audioCache.currentKey == null || audioCache.currentKey.length() <= 0) {
                            audioCache.setCurrentKey("audio_cache.dat", true);
                        } else {
                            audioCache.saveCache(audioCache.currentKey);
                            audioCache.closeCache(audioCache.currentKey);
                            audioCache.setCurrentKey("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCache.setCurrentKey("audio_cache.dat", false);
                }
            }
            // Merge this activity's own cache file into the shared one.
            AudioCacheService mergeTarget = cacheService;
            // The merge is handed to AudioCacheLoader with MERGE_AND_DELETE set; it is skipped
            // when the service recorded that file as not found or when it is already the open
            // file.
            if ("Audio146430_cache.dat".length() > 0
                    && !AudioCacheService.wasNotFound(mergeTarget, "Audio146430_cache.dat")
                    && !"Audio146430_cache.dat".equals(mergeTarget.currentKey)) {
                Intent intent = new Intent(mergeTarget, AudioCacheLoader.class);
                intent.putExtra("com.cyrivel.sounds.cow.extra.FILENAME", "Audio146430_cache.dat");
                intent.putExtra("com.cyrivel.sounds.cow.extra.MERGE_AND_DELETE", true);
                mergeTarget.startService(intent);
            }
            updateCacheStatus();
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio146430.this;
            cacheTask.execute();
        }

        // cacheService keeps its last value; only the bound flag and the pending check are
        // cleared.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheCheck = null;
            updateCacheStatus();
        }
    };

    /**
     * Ends the loading state and, on the main thread, fills the details fields for a live stream.
     * With a non-empty result the title becomes the item title, two line breaks and the current
     * song title, and the stream section lists server status, current and unique listeners, peak,
     * maximum and bitrate on five lines; otherwise only the item title shows. Artist, album and
     * year are blanked and the details dialog opens at its top.
     */
    void showTrackInfo(final AudioItem item,
                               final LoadResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING);
                    if (result != null && result != LoadResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                (item.title + eol + eol + result.getSongTitle()) :
                                        item.title;
                        // A serverStatus of 0 is labelled offline, any other value online.
                        String statusLabel = getString(result.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(
                                R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(
                                R.string.metadata_max_listeners, result.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
                        StringBuilder b = new StringBuilder();
                        b.append(statusLabel);
                        b.append(eol);
                        b.append(currentListeners);
                        b.append(eol);
                        b.append(peakListeners);
                        b.append(eol);
                        b.append(maxListeners);
                        b.append(eol);
                        b.append(bitRate);
                        trackInfoShoutcast = b.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * False for a null URL or the URL in lastBadHtml; for example after stream A returned nothing,
     * asking again for stream A gives false while stream B gives true.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNewHtml = true;
        if (url == null || url.equals(lastBadHtml)) {
            isNewHtml = false;
        }
        return isNewHtml;
    }

    /**
     * Creates each managed dialog. The details view is inflated and kept in trackInfoView for
     * updateTrackInfoViews, and OK or cancel clears showingTrackInfo so a later recreation does
     * not reopen it. The loading dialog, when cancelled during a lookup, stops the task and
     * removes itself from the managed dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_LOADING: {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                String message = getString(R.string.getting_track_info);
                d.setMessage(message);
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Puts a spinner in the refresh menu item. With no item yet, progressActive stays true so
     * onCreateOptionsMenu can show it once the menu exists.
     */
    private void showRefreshAction() {
        progressActive = true;
        if (refreshMenuItem != null) {
            progressActive = false;
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        }
    }

    /**
     * Restores the refresh item's normal look and drops any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Back from stopped: an expandable playlist is brought up to date by the manager's status,
     * re-expanding after an expansion or reloading a saved file with the 24-hour limit; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ContentAds.reset();
            PlaylistStatus status = Audio146430_PlaylistManager.getStatus(
                    this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrivel.sounds.cow.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyrivel.sounds.cow.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns manager broadcasts into playlist changes. Loaded and expanded playlists take the
     * current repeat and shuffle modes, are synced into the player and redrawn; a failed load
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided against the old playlist before it is replaced: the player follows when
                // it has no playlist or was on this one. playlistStarted is only true with a bound
                // player, so audioService is non-null where it is used below.
                boolean playlistStarted = false;
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.matches(playlist)) {
                        playlistStarted = true;
                    }
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio146430_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Only the loaded case saves here; the expansion intent already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if (playlistStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistInfo();
                    initProgressViews();
                    updateCacheStatus();
                }
            } else if ("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistStarted = false;
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.matches(playlist)) {
                        playlistStarted = true;
                    }
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio146430_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateCacheStatus();
                }
                hideRefreshAction();
            } else if ("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name maps back through valueOf, which throws on a name that is not a
                // PlaylistStatus constant; only ERROR_EXPANDING has an effect, ending the spinner.
                String errorName =
                        intent.getStringExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
