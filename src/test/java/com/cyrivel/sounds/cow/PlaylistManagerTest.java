/*
 * Exercises the playlist manager service, which loads, saves, expands and cancels work on the
 * screen's playlist file, together with the screen's use of it. Some tests start the manager with
 * an intent from action(), run the host, then read the status from getStatus() or from broadcasts
 * caught by Host.listen(). Others launch ExpandableScreen and check what it shows and which
 * manager actions it starts across its lifecycle. saved() writes a playlist file and then rewrites
 * its timestamp, so freshness against MAX_AGE_MILLISECS can be tested without waiting. The
 * manager's status also sits in shared preferences named by MANAGER without its trailing dot, and
 * several tests set it there directly.
 */
package com.cyrivel.sounds.cow;

import static com.cyrivel.sounds.cow.ScreenTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for both the manager's actions ("action.X") and its broadcasts ("broadcast.X").
     */
    private static final String MANAGER = "com.cyrivel.sounds.cow.Audio146430.PlaylistManager.";
    private static final String EXTRA = "com.cyrivel.sounds.cow.PlaylistManager.extra.";
    private static final String FILE = "Audio146430_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    /** The screen over a track list that has a sound on a server, so its playlist is expandable. */
    public static class ExpandableScreen extends Audio146430 {
        /**
         * Built on the first call and reused, so every getResources() call returns the same
         * object.
         */
        private Resources withRemoteSound;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (withRemoteSound == null) {
                withRemoteSound = new Resources(getClassLoader()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Only the track-types array is replaced, which makes the third track
                        // REMOTE_FILE. Every other array id is passed to the real resources.
                        return id == R.array.Audio146430_track_types
                                ? new String[] {"ASSET", "ASSET", "REMOTE_FILE"} : base.getStringArray(id);
                    }
                };
                // Shares the real resources' implementation, so strings, layouts and the other
                // arrays answer as before.
                withRemoteSound.setImpl(base.getImpl());
            }
            return withRemoteSound;
        }
    }

    private ActivityController<ExpandableScreen> expandable() {
        return ScreenTest.launch(host, ExpandableScreen.class, new Intent());
    }

    private Intent action(String action) {
        // An explicit intent to the manager that always names FILE. Callers that need another name
        // call putExtra with FILENAME again, which replaces it; the save test does this with "".
        return new Intent(MANAGER + "action." + action, null, app, Audio146430_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private void run(Intent intent) {
        app.startService(intent);
        host.run();
    }

    /** The next action that the app started the manager with. */
    private String managerStarted() {
        // Drains the queue of started services and skips intents whose action lacks the MANAGER
        // prefix. Each call consumes what it reads, so the next call sees only later starts. It
        // returns null once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction().startsWith(MANAGER)) {
                return intent.getAction();
            }
        }
        return null;
    }

    private PlaylistStatus status() {
        return Audio146430_PlaylistManager.getStatus(app);
    }

    /** Saves the playlist as the manager's file, then dates it ageMillis back. */
    private void saved(Playlist playlist, long ageMillis) throws Exception {
        // Saves in the normal format first, then patches only "timestamp". For example, ageMillis
        // 60000 dates the file one minute back, and -60000 dates it one minute into the future.
        new Playlist.PlaylistFile(playlist).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private PlaylistStatus loadStatus(long maxAge) {
        // Listening starts before the LOAD is sent, so the first intent heard is the manager's
        // answer.
        List<Intent> heard = Host.listen(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        run(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        Intent answer = heard.get(0);
        // The broadcast and the stored status must agree: NOT_LOADED is sent exactly when the
        // status is anything but FRESH.
        assertEquals(answer.getAction().endsWith("NOT_LOADED"), status() != PlaylistStatus.FRESH);
        return status();
    }

    private static String title(ExpandableScreen screen, int index) {
        return ((TextView) row(screen, index).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void aFreshSavedListIsShownWithTheUsersRepeatModeAndSavedBack() throws Exception {
        Playlist list = PlayerTest.sounds("A", "B");
        list.setCurrentIndex(1);
        saved(list, 60000);
        app.getSharedPreferences("com.cyrivel.sounds.cow.SoundBoardActivity", Context.MODE_PRIVATE)
                .edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        ExpandableScreen screen = expandable().get();
        assertEquals("B", title(screen, 1));
        assertTrue(row(screen, 1).isSelected());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(SoundboardService.class).getRepeatMode());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        assertEquals("ALL_TRACKS", file.json.getString("repeatMode"));
    }

    @Test
    public void withoutAUsableSavedListTheScreenExpandsAndSavesIt() {
        ExpandableScreen screen = expandable().get();
        assertTrue(Playlist.isExpandable(screen));
        assertEquals("Calf", title(screen, 2));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadChecksTheAgeAndTellsAMissingFromACorruptFile() throws Exception {
        assertEquals(PlaylistStatus.NOT_FOUND, loadStatus(DAY));
        saved(PlayerTest.sounds("A"), DAY - 60000);
        assertEquals(PlaylistStatus.FRESH, loadStatus(DAY));
        saved(PlayerTest.sounds("A"), DAY + 60000);
        assertEquals(PlaylistStatus.STALE, loadStatus(DAY));
        assertEquals(PlaylistStatus.FRESH, loadStatus(0));
        saved(PlayerTest.sounds("A"), -60000);
        assertEquals(PlaylistStatus.STALE, loadStatus(DAY));
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, loadStatus(DAY));
    }

    @Test
    public void expandBuildsTheListFromTheArraysThenSavesIt() {
        List<Intent> heard = Host.listen(MANAGER + "broadcast.PLAYLIST_EXPANDED",
                MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
        // A bare EXPAND with no array ids reports ERROR_EXPANDING. remove(0) drops that answer so
        // the later indices count from the next broadcasts.
        run(action("EXPAND"));
        assertEquals("ERROR_EXPANDING", heard.remove(0).getStringExtra(EXTRA + "STATUS"));

        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.fileName = "Audio146430/playlist_0";
        // An empty list that carries only the file name. It serves as the current playlist that
        // the expansion fills.
        Playlist empty = template.build();
        Audio146430_PlaylistManager.setCurrentPlaylist(empty);
        run(action("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio146430_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio146430_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio146430_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio146430_track_types));
        // When SAVE_AFTER_EXPANDING is set, the EXPANDED broadcast comes first and SAVED follows
        // it.
        assertTrue(heard.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertTrue(heard.get(1).getAction().endsWith("PLAYLIST_SAVED"));
        Playlist expanded = Audio146430_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // The expanded list has three tracks and still matches the template it grew from.
        assertTrue(expanded.matches(empty));
        assertEquals("Audio146430", expanded.folder);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void refreshRunsAnExpansionWithASpinnerUntilTheListIsBack() {
        ExpandableScreen screen = expandable().get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the EXPAND is queued, the refresh item shows a ProgressBar. peekNextStartedService
        // reads the queued intent without taking it off the queue.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertEquals(MANAGER + "action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        host.run();
        // Once the expansion has run, the spinner is cleared.
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void stopSavesUnlessASaveRunsAndRestartExpandsOrReloadsByStatus() {
        ActivityController<ExpandableScreen> controller = expandable();
        // Stopping the screen starts a SAVE, and restarting it starts a LOAD.
        controller.pause().stop();
        assertEquals(MANAGER + "action.SAVE", managerStarted());
        controller.restart();
        assertEquals(MANAGER + "action.LOAD", managerStarted());
        controller.stop();
        // Discards the SAVE from this stop, so the next check sees only what the restart starts.
        managerStarted();
        app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit()
                .putString("STATUS", "EXPANDED").commit();
        controller.restart();
        assertEquals(MANAGER + "action.EXPAND", managerStarted());
        app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit()
                .putString("STATUS", "SAVING").commit();
        // While the status reads SAVING, stopping the screen starts no manager action at all.
        controller.stop();
        assertNull(managerStarted());
    }

    @Test
    public void saveWritesTheManagersPlaylistAndRefusesNoPlaylistOrNoName() throws Exception {
        List<Intent> errors = Host.listen(MANAGER + "broadcast.ERROR");
        // With no current playlist set yet in this test, SAVE fails. A playlist with an empty file
        // name fails too, and each failure sends one ERROR broadcast.
        run(action("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        Audio146430_PlaylistManager.setCurrentPlaylist(PlayerTest.sounds("A"));
        run(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(2, errors.size());
        run(action("SAVE"));
        assertEquals(PlaylistStatus.SAVED, status());
        // A successful save leaves the manager not saving, and a LOAD of the same file is FRESH
        // with the same first title.
        assertFalse(Audio146430_PlaylistManager.isSaving(app));
        assertEquals(PlaylistStatus.FRESH, loadStatus(DAY));
        assertEquals("A", Audio146430_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() throws Exception {
        saved(PlayerTest.sounds("A"), 0);
        Audio146430_PlaylistManager.setCurrentPlaylist(PlayerTest.sounds("A"));
        List<Intent> heard = Host.listen(MANAGER + "broadcast.ERROR", MANAGER + "broadcast.PLAYLIST_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED");
        for (String work : new String[] {"LOAD", "EXPAND"}) {
            // The CANCEL reaches the manager while the work waits in its queue.
            Audio146430_PlaylistManager manager =
                    Robolectric.buildService(Audio146430_PlaylistManager.class).create().get();
            manager.onStartCommand(action("CANCEL"), 0, 1);
            manager.onHandleIntent(action(work));
            Host.idle();
        }
        // Both rounds end in ERROR broadcasts carrying the matching CANCELLED status, and no
        // LOADED or EXPANDED is ever heard.
        assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", heard.get(1).getStringExtra(EXTRA + "STATUS"));
        for (Intent intent : heard) {
            assertTrue(intent.getAction().endsWith("ERROR"));
        }
    }

    @Test
    public void theStatusInThePreferencesTellsLoadingSavingAndExpanding() {
        String[] statuses = {"LOADING", "SAVING", "EXPANDING", "SAVED"};
        // The columns are isLoading, isSaving and isExpanding. LOADING and SAVING each set only
        // their own flag, EXPANDING sets all three, and SAVED sets none.
        boolean[][] expected = {{true, false, false}, {false, true, false}, {true, true, true},
                {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit()
                    .putString("STATUS", statuses[i]).commit();
            assertEquals(expected[i][0], Audio146430_PlaylistManager.isLoading(app));
            assertEquals(expected[i][1], Audio146430_PlaylistManager.isSaving(app));
            assertEquals(expected[i][2], Audio146430_PlaylistManager.isExpanding(app));
        }
    }

    @Test
    public void aPlayForAnAbsentPlaylistLoadsItThenPlaysTheTrack() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        saved(PlayerTest.sounds("A", "B"), 0);
        // Asks AudioService to play track 1 of a playlist it doesn't hold, passing a PendingIntent
        // that loads the saved file. The service loads the file and plays B.
        Intent play = new Intent("com.cyrivel.sounds.cow.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.cyrivel.sounds.cow.extra.TRACK_INDEX", 1)
                .putExtra("com.cyrivel.sounds.cow.extra.PLAYLIST_ID", "Audio146430/playlist_0")
                .putExtra("com.cyrivel.sounds.cow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio146430_PlaylistManager.createLoadIntent(app, FILE), 0));
        run(play);
        AudioService player = host.service(AudioService.class);
        assertEquals("B", player.getNowPlayingText());
        assertTrue(player.isPlaying());

        Playlist other = PlayerTest.sounds();
        other.id = "Audio146430/other";
        Audio146430_PlaylistManager.setCurrentPlaylist(other);
        // The second PLAY names "other" and has no load intent. B keeps playing until an EXPAND
        // fills the manager's "other" list, and then track 2, Calf, plays from that list.
        play.removeExtra("com.cyrivel.sounds.cow.extra.PLAYLIST_LOAD_INTENT");
        run(play.putExtra("com.cyrivel.sounds.cow.extra.PLAYLIST_ID", "Audio146430/other")
                .putExtra("com.cyrivel.sounds.cow.extra.TRACK_INDEX", 2));
        assertEquals("B", player.getNowPlayingText());
        run(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio146430_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio146430_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio146430_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio146430_track_types));
        assertEquals("Calf", player.getNowPlayingText());
        assertEquals("Audio146430/other", player.getPlaylist().id);
    }

    @Test
    public void aSavedPlaylistReadsBackEqual() throws Exception {
        Playlist list = PlayerTest.sounds("A", "B", "C");
        // The artist, current index, repeat mode and shuffle mode are all set to non-default
        // values so that each one is checked through the save and load round trip.
        list.items.get(1).artist = "Bessie";
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        new Playlist.PlaylistFile(list).save(app, FILE);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        Playlist read = new Playlist(file, app);
        assertEquals(list.items, read.items);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals("Audio146430", read.folder);
        assertTrue(read.matches(list));
    }
}
