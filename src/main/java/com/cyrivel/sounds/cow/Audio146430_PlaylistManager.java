/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome by local broadcast. Every status change goes through setStatus,
 * which keeps the status in a volatile field and commits its name to private shared preferences,
 * so the static getStatus, isLoading and similar helpers can read it from any context. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which is the playlist that EXPAND and
 * SAVE then work on. CANCEL is acted on in onStartCommand on the main thread: it sets flags that
 * the worker checks after loading or expanding.
 */
package com.cyrivel.sounds.cow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio146430_PlaylistManager
  extends IntentService
{
  /**
   * Set in onCreate, which the service runs before any onHandleIntent, so every broadcast below
   * can use it.
   */
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because the worker thread creates it while onStartCommand and onDestroy on the main
   * thread may mark it cancelled.
   */
  private volatile Playlist.PlaylistFile fileLoader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives the service instance and is shared with other code through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  public Audio146430_PlaylistManager()
  {
    super("Audio146430_PlaylistManager");
  }
  
  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.action.LOAD", null, context, Audio146430_PlaylistManager.class);
    intent.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the new Playlist only when the file loaded and is fresh enough; otherwise it returns
   * null. Every path sets a status except a cancelled load, which onHandleIntent detects
   * afterwards.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist result = null;
    this.fileLoader = new Playlist.PlaylistFile();
    if (this.fileLoader != null) {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before loading, so the time spent reading the file does not add to the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.fileLoader.load(this, fileName);
        // A cancelled load returns null without setting a status, so onHandleIntent reports it. A
        // failed one is ERROR_LOADING.
        if ((this.fileLoader.isCancelled()) || (this.fileLoader.state == Playlist.PlaylistFile.FileState.FAILED)) {
          if (this.fileLoader.state == Playlist.PlaylistFile.FileState.FAILED) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return result;
        }
        long playlistAge = now - this.fileLoader.timestamp;
        // A maxAge of 0 or less turns the age check off. A negative age, where the stored
        // timestamp is later than now, counts as stale. Example: maxAge 86400000 and an age of
        // 90000000 gives STALE.
        if ((maxAge <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAge)))
        {
          result = new Playlist(this.fileLoader, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.playlistLoaded(result);
          return result;
        }
        setStatus(PlaylistStatus.STALE);
        return result;
      }
      catch (FileNotFoundException fileNotFoundException)
      {
        // NOT_FOUND is kept apart from ERROR_LOADING so receivers of the PLAYLIST_NOT_LOADED
        // broadcast can tell a missing file from a broken one.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only after one of the two catches; a successful load returns inside the try.
      setStatus(errorStatus);
    }
    return result;
  }
  
  /**
   * Reads the status last committed by any instance of this service; it is UNKNOWN when nothing
   * has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cyrivel.sounds.cow.Audio146430.PlaylistManager", MODE_PRIVATE);
    // valueOf throws IllegalArgumentException if the stored string is not the name of a
    // PlaylistStatus constant.
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  public static String getActionPrefix()
  {
  	return "com.cyrivel.sounds.cow.Audio146430.PlaylistManager.";
  }

  /**
   * Sets the playlist that a later EXPAND or SAVE intent will use.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
  	currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name skips the save and goes straight to ERROR_SAVING.
   * An IOException during the save also falls through to ERROR_SAVING and the error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.fileLoader = new Playlist.PlaylistFile(playlist);
      if (this.fileLoader == null) {
        return;
      }
      try
      {
        this.fileLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // The status is set before broadcastError, because that broadcast copies the current status
    // into its STATUS extra.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // Each change is stored as well as kept in the field, so the static helpers, which have no
    // service instance, can read it.
    saveStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.cyrivel.sounds.cow.Audio146430.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before the broadcast that
        // follows a setStatus call.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Reads the status field, so callers must call setStatus before this method.
    intent.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
  	return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    // LOADING and EXPANDING both count as loading.
    return (status.equals(PlaylistStatus.LOADING)) || (status.equals(PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    // True for SAVING and also for EXPANDING.
    return (status.equals(PlaylistStatus.SAVING)) || (status.equals(PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Unless a save is running, a pending or running file load is marked CANCELLED; a running
   * expansion is cancelled either way.
   */
  @Override
  public void onDestroy()
  {
    PlaylistStatus currentStatus = this.status;
    if ((currentStatus != PlaylistStatus.SAVING) && 
      (this.fileLoader != null))
    {
      if ((this.fileLoader.state == Playlist.PlaylistFile.FileState.PENDING) || 
        (this.fileLoader.state == Playlist.PlaylistFile.FileState.RUNNING)) {
        this.fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }
    if (this.expander != null)
    {
      if ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || 
        (this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread and handles each action's whole flow, including every status change
   * and broadcast it causes.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILENAME");
        // If the extra is missing, the age limit defaults to 86400000 ms, which is 24 hours;
        // createLoadIntent always sets it to 0.
        long ageLimit = intent.getLongExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, ageLimit);
        // Cancellation is checked after loading, so a playlist that finished loading is still
        // reported as CANCELLED_LOADING if a cancel arrived meanwhile.
        if ((this.cancelled) || ((this.fileLoader != null) && (this.fileLoader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is set before the broadcast goes out, so receivers can already read it
          // through getCurrentPlaylist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        else
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          // Here the status is STALE, NOT_FOUND or ERROR_LOADING, since the cancelled cases have
          // already returned above.
          notLoadedIntent.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
      }
      else if ("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.action.EXPAND".equals(action))
      {
        // Builds a new playlist from the current one plus four string-array resources whose ids
        // come in the intent.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String currentPlaylistId = playlist.id;
          // All four ids must be supplied: a missing one reads as 0, and getStringArray throws
          // Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, because "".equals(null) is false; savePlaylist then
          // rejects it with ERROR_SAVING.
          boolean saveToFile = !"".equals(fileName) ? intent.getBooleanExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
          Playlist newPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Kept in a field so that CANCEL and onDestroy can reach the running expansion; the
              // metadata copied below carries over into the expanded playlist.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.title = playlist.title;
                this.expander.description = playlist.description;
                this.expander.author = playlist.author;
                this.expander.options = playlist.options;
                newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expansion discards any result and reports CANCELLED_EXPANDING with the old
          // playlist's id.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;
          }
          if (newPlaylist != null)
          {
            // The status and AudioService are updated before currentPlaylist is replaced and the
            // broadcast is sent.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.playlistExpanded(newPlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = newPlaylist;
            expandedIntent.putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
            // The save runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED first
            // and then PLAYLIST_SAVED or an error.
            if (saveToFile) {
              savePlaylist(newPlaylist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
          return;
        }
        // Reached when there is no current playlist, so the error broadcast carries neither a file
        // name nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else if ("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself when its arguments are valid.
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
      }
      else if ("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while the worker
   * is still busy with an earlier intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (fileLoader != null) {
        fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf without a start id stops the service even while other intents are queued, and
      // onDestroy then cancels the loader and the expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
