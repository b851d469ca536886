/*
 * Exercises the audio cache end to end under Robolectric. A loopback HTTP server serves a real
 * WAV, an empty HTML page and a slowly trickled WAV, while the soundboard screen, the cache
 * service, the downloader, the saver and the loader are driven by context-menu choices or started
 * intents. Host runs whatever services the app starts, so most tests call host.run() before
 * asserting. A few build a downloader or saver by hand and idle its worker looper, to act in the
 * middle of a job. Results are read from cache items, files in the cache folder, local broadcasts
 * and the cache service's foreground state.
 */
package com.cyrivel.sounds.cow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefixes of the action, broadcast and extra names the services use; tests append names such
     * as broadcast.ERROR or action.DOWNLOAD.
     */
    private static final String CACHE = "com.cyrivel.sounds.cow.AudioCache.";
    private static final String DOWNLOADER = "com.cyrivel.sounds.cow.FileDownloader.";
    private static final String EXTRA = "com.cyrivel.sounds.cow.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so a new Host clears the process-wide statics and no
     * cache map or broadcast manager survives from an earlier test.
     */
    private final Host host = new Host();
    private HttpServer server;
    /**
     * The bundled WAV bytes: /moo.wav serves them, and the downloaded copy is compared against
     * them.
     */
    private byte[] moo;
    private String mooUrl;
    private String pageUrl;
    private String slowUrl;

    @Before
    public void setUp() throws Exception {
        // The path is relative, so the tests must run with the module folder as the working
        // directory.
        moo = Files.readAllBytes(Paths.get("src/main/assets/Audio146430/moo.wav"));
        // Port 0 lets the system pick a free port on the loopback address, and a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Sends a fixed Content-Length of moo.length, which the last progress value in the
        // download test is checked against.
        server.createContext("/moo.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, moo.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(moo);
            }
        });
        // Length 0 means a chunked reply with an empty body; the HTML Content-Type set here is
        // what the error text in the HTML test quotes.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        // Chunked, 100 bytes every 20 ms for 200 rounds: about four seconds, long enough to cancel
        // a download while it runs.
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(moo, 0, 100);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // The client has left.
            }
        });
        server.start();
        // The real port is read back after start because port 0 was asked for.
        String base = "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort();
        mooUrl = base + "/moo.wav";
        pageUrl = base + "/page.html";
        slowUrl = base + "/slow.wav";
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, without waiting for an exchange still open, such as a slow.wav
        // still trickling.
        server.stop(0);
    }

    /** The screen, with the player holding the server's sounds under the screen's playlist id. */
    private Audio146430 screen() {
        // bindable returns the already created player if there is one, so setPlaylist replaces the
        // list on that same instance before the screen binds to it.
        host.bindable(SoundboardService.class, PlayerTest.START).setPlaylist(remoteSounds());
        return ScreenTest.open(host);
    }

    private Playlist remoteSounds() {
        // The three server sounds are appended after the list's own items, in the order moo, page,
        // slow.
        Playlist sounds = PlayerTest.sounds();
        String[] urls = {mooUrl, pageUrl, slowUrl};
        String[] titles = {"Remote Moo", "Page", "Slow"};
        for (int i = 0; i < 3; i++) {
            // REMOTE_FILE marks each as a file on a server.
            sounds.items.add(new AudioItem(urls[i], titles[i], "", TrackType.REMOTE_FILE));
        }
        return sounds;
    }

    private AudioCacheService cache() {
        // Host keys services by class, so this is null until something has started or bound the
        // cache service through Host.
        return host.service(AudioCacheService.class);
    }

    private static void choose(Audio146430 screen, int group, int index) {
        // Builds a menu item with only the group and item id as given, and hands it straight to
        // the screen's context-item handler without opening a real menu.
        screen.onContextItemSelected(new RoboMenu().add(group, index, 0, "item"));
    }

    /** The next intent that the app started that service with. */
    private Intent nextStarted(Class<?> serviceClass) {
        // Drains the started-service queue up to the first match; starts of other services ahead
        // of it are consumed, so a later host.run() will not run them.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        // Null when no start of that service was queued since the queue was last drained.
        return null;
    }

    private Intent downloaderSays(String event, String url) {
        // The broadcast a downloader would send for that event, carrying the URL and the cache's
        // current key as the cache file name, so a test can play the downloader's part.
        return new Intent(DOWNLOADER + "broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cache().currentKey);
    }

    private void broadcast(Intent intent) {
        // Local broadcasts are posted to the main looper, so idling it delivers them before the
        // caller asserts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        Host.idle();
    }

    @Test
    public void downloadFetchesTheSoundIntoTheCacheFolderWithItsProgressShown() throws Exception {
        Audio146430 screen = screen();
        // On every PROGRESS broadcast the receiver reads the shown notification's progress, so the
        // list records what the user saw at each step.
        final List<Integer> progress = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, Host.filter(DOWNLOADER + "broadcast.PROGRESS"));
        choose(screen, 12, 0);
        // Right after the choice the item is only queued, because no service runs until
        // host.run().
        assertEquals(CacheItem.Status.QUEUED, cache().getItem(mooUrl).status);
        // host.run delivers the downloader's start and idles its worker looper until the download
        // has ended.
        host.run();
        CacheItem item = cache().getItem(mooUrl);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertArrayEquals(moo, Files.readAllBytes(Paths.get(cache().getCachePath(mooUrl))));
        // The last progress seen is the full size, moo.length bytes, as the Content-Length
        // announced.
        assertEquals(Integer.valueOf(moo.length), progress.get(progress.size() - 1));
        // With no download pending, the cache service has left the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndWithoutANetworkNothingStarts() {
        Audio146430 screen = screen();
        // The listener is registered before the choice, so no ERROR broadcast can be missed.
        List<Intent> errors = Host.listen(CACHE + "broadcast.ERROR");
        choose(screen, 12, 1);
        host.run();
        assertEquals(CacheItem.Status.ERROR, cache().getItem(pageUrl).status);
        assertEquals("Not an audio file: text/html; charset=utf-8", errors.get(0).getStringExtra(EXTRA + "FILE"));
        // No file is kept in the cache folder for the rejected answer.
        assertFalse(new File(cache().getCachePath(pageUrl)).exists());

        // With no active network, the next request must stop before any downloader is started, and
        // the service must still leave the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choose(screen, 12, 0);
        assertNull(nextStarted(FileDownloader.class));
        assertFalse(cache().isCached(mooUrl));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        // Every source the shadow player opens reports a 1000 ms length and no preparation delay,
        // so playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio146430_PlaylistManager.setCurrentPlaylist(remoteSounds());
        // The list is made current and saved through the playlist manager's SAVE action; that
        // start, like the others, runs in the host.run below.
        app.startService(new Intent("com.cyrivel.sounds.cow.Audio146430.PlaylistManager.action.SAVE", null, app,
                Audio146430_PlaylistManager.class).putExtra("com.cyrivel.sounds.cow.PlaylistManager.extra.FILENAME",
                "Audio146430_playlist.json"));
        Audio146430 screen = screen();
        choose(screen, 11, 0);
        host.run();
        // Host keys services by exact class, so this is an AudioService the app started itself,
        // not the SoundboardService bound in screen().
        AudioService player = host.service(AudioService.class);
        assertEquals("Remote Moo", player.getNowPlayingText());
        assertTrue(player.isPlaying());
        // Not streaming means the player plays the cached copy rather than the URL, and the copy
        // is present.
        assertFalse(player.isStreaming());
        assertTrue(cache().isItemPresent(mooUrl));
    }

    @Test
    public void cancelWhileQueuedStopsTheDownload() {
        Audio146430 screen = screen();
        choose(screen, 12, 2);
        // Both choices come before host.run, so the cancel reaches the cache while the item is
        // still queued.
        choose(screen, 13, 2);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(slowUrl).status);
        assertFalse(cache().isItemPresent(slowUrl));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelWhileDownloadingStopsItAndDropsThePart() throws Exception {
        Audio146430 screen = screen();
        choose(screen, 12, 2);
        // Started by hand, the downloader works on slow.wav while the test keeps control; host.run
        // would wait for the whole file.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        // Polls up to 300 times, 10 ms apart (about three seconds), idling the main looper so
        // posted updates reach the cache; slow.wav takes about four, so the cancel lands
        // mid-download.
        for (int i = 0; i < 300 && cache().getItem(slowUrl).status != CacheItem.Status.DOWNLOADING; i++) {
            Thread.sleep(10);
            Host.idle();
        }
        choose(screen, 13, 2);
        // The cancel's start of the downloader is delivered to the same running instance, as start
        // id 2.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // mServiceLooper is the IntentService's private worker looper; idling it lets the
        // downloader handle what it has queued before the checks.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        Host.idle();
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(slowUrl).status);
        // Neither the partial .part file nor a finished file may remain.
        assertFalse(new File(cache().getCachePath(slowUrl) + ".part").exists());
        assertFalse(new File(cache().getCachePath(slowUrl)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsThePathItCouldNotDelete() throws Exception {
        Audio146430 screen = screen();
        List<Intent> heard = Host.listen(CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR");
        choose(screen, 12, 0);
        host.run();
        String path = cache().getCachePath(mooUrl);
        choose(screen, 19, 0);
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(cache().isItemPresent(mooUrl));
        // Deleting returns the entry to READY rather than removing it.
        assertEquals(CacheItem.Status.READY, cache().getItem(mooUrl).status);
        // The DELETED broadcast names the removed file's path in TO_PATH.
        assertEquals(path, heard.get(0).getStringExtra(EXTRA + "TO_PATH"));

        // A plain delete cannot remove a folder that still holds a file, so pointing page's entry
        // at this folder forces the failure path.
        File stuck = new File(cache().getCacheDirectory(), "stuck");
        assertTrue(new File(stuck, "inside").mkdirs());
        cache().cache.setFilename(pageUrl, "stuck");
        cache().setItemDownloadedFlag(pageUrl, true);
        choose(screen, 19, 1);
        host.run();
        // The failure reports the exact path in ERROR_MESSAGE, and the entry stays marked present.
        assertEquals("Unable to delete " + stuck.getPath(), heard.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache().isItemPresent(pageUrl));
    }

    @Test
    public void resetOfARowThatIsNotPlayingZeroesItsProgress() {
        Audio146430 screen = screen();
        // The reset is expected to take effect at once, with no host.run before the check.
        cache().setItemProgress(slowUrl, 4200);
        choose(screen, 18, 2);
        assertEquals(0, cache().getItem(slowUrl).progress);
    }

    @Test
    public void theServicesActionsDownloadSaveLoadAndDelete() throws Exception {
        List<Intent> saved = Host.listen(CACHE + "broadcast.SAVED");
        // START comes first; later actions copy this intent, changing only the action and extras.
        Intent action = new Intent(CACHE + "action.START", null, app, AudioCacheService.class);
        app.startService(action);
        app.startService(new Intent(action).setAction(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", mooUrl));
        host.run();
        assertTrue(cache().isItemPresent(mooUrl));
        app.startService(new Intent(action).setAction(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "round.dat"));
        host.run();
        // One SAVED broadcast for the save to round.dat.
        assertEquals(1, saved.size());
        // With round.dat current and nothing changed since it was saved, the ONLY_IF_CHANGED save
        // broadcasts nothing.
        cache().currentKey = "round.dat";
        app.startService(new Intent(action).setAction(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(1, saved.size());
        // A change made after the saver wrote the file, but before its answer arrives, is saved next time.
        cache().saveCache("round.dat");
        // The saver is run by hand, so a change can be made between its writing the file and its
        // answer reaching the cache on the main looper.
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class,
                nextStarted(AudioCacheSaver.class)).create().startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(saver.get(), "mServiceLooper")).idle();
        // The sleep puts the change at a later moment than the save, before the answer is
        // delivered.
        Thread.sleep(2);
        cache().cache.setStatus(pageUrl, CacheItem.Status.QUEUED);
        // Only now does the saver's answer reach the cache.
        Host.idle();
        app.startService(new Intent(action).setAction(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        // Three SAVED in all: the hand-run save, then the ONLY_IF_CHANGED save, which still sees
        // the later change as unsaved.
        assertEquals(3, saved.size());

        app.startService(new Intent(action).setAction(CACHE + "action.LOAD_CACHE"));
        host.run();
        // The loaded map is looked up under round.dat, the current key.
        CacheItem loaded = AudioCacheService.getCache("round.dat").getItem(mooUrl);
        assertTrue(loaded.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.status);
        // The file name kept is moo.wav, the last segment of the URL.
        assertEquals("moo.wav", loaded.fileName);

        String path = cache().getCachePath(mooUrl);
        app.startService(new Intent(action).setAction(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", mooUrl));
        host.run();
        assertFalse(new File(path).exists());
        // A delete counts as a change, so this ONLY_IF_CHANGED save runs and SAVED reaches four.
        app.startService(new Intent(action).setAction(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(4, saved.size());
    }

    @Test
    public void theScreenOpensTheSharedCacheAndMergesItsOwnOnce() throws Exception {
        // Writes a screen-private cache file holding progress 1234 for moo before the screen
        // starts.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setProgress(mooUrl, 1234);
        own.save(app, "Audio146430_cache.dat", new CancellableTask());
        ActivityController<Audio146430> controller = ScreenTest.launch(host, Audio146430.class, new Intent());
        // The screen moves the service onto the shared audio_cache.dat key.
        assertEquals("audio_cache.dat", cache().currentKey);
        assertEquals(1234, cache().getItem(mooUrl).progress);
        // The private entries are merged in, the private file is deleted, and its name is recorded
        // as not found.
        assertFalse(app.getFileStreamPath("Audio146430_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "Audio146430_cache.dat"));
        controller.recreate();
        // After the activity is recreated no loader start is recorded, so the merge ran only once.
        assertNull(nextStarted(AudioCacheLoader.class));
    }

    @Test
    public void aDownloadBegunForAnotherCacheIsRecordedThere() throws Exception {
        app.startService(new Intent(CACHE + "action.START", null, app, AudioCacheService.class));
        host.run();
        // The download is asked for while other.dat is current, and the key is switched back
        // before it runs.
        cache().setCurrentKey("other.dat", false);
        cache().downloadWithoutOverwrite(mooUrl);
        cache().setCurrentKey("audio_cache.dat", false);
        host.run();
        // The shared cache gets nothing; the result goes to other.dat, read back here with a fresh
        // map.
        assertFalse(cache().isCached(mooUrl));
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.load(app, "other.dat", new CancellableTask());
        assertTrue(other.isDownloaded(mooUrl));
        // The path recorded there is the cache folder plus moo.wav.
        assertEquals(cache().getCacheDirectory() + "/moo.wav", other.getPath(mooUrl));
    }

    @Test
    public void theCacheTaskClearsTheFlagOfAFileThatIsGoneAndRedrawsTheList() throws Exception {
        host.bindable(SoundboardService.class, PlayerTest.START).setPlaylist(remoteSounds());
        ActivityController<Audio146430> controller = ScreenTest.launch(host, Audio146430.class, new Intent());
        // The player moves on to another list, so reconnecting to it changes nothing in the rows.
        Playlist other = PlayerTest.sounds("Other");
        other.id = "other";
        host.service(SoundboardService.class).setPlaylist(other);
        // gone.wav is never created, so this entry claims a file that does not exist.
        cache().cache.setFilename(mooUrl, "gone.wav");
        cache().setItemDownloadedFlag(mooUrl, true);
        // A one-slot array lets the anonymous observer set a flag, since a captured local must be
        // effectively final.
        final boolean[] redrawn = {false};
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        redrawn[0] = true;
                    }
                });
        // The screen goes through stop and restart; host.run then finishes whatever that starts,
        // and the entry must come out not present with the list redrawn.
        controller.pause().stop();
        controller.restart().resume();
        host.run();
        assertFalse(cache().isItemPresent(mooUrl));
        assertTrue(redrawn[0]);
    }

    @Test
    public void theForegroundEndsWithTheLastPendingDownloadWhateverItsEnd() {
        app.startService(new Intent(CACHE + "action.START", null, app, AudioCacheService.class));
        host.run();
        // Set directly, so the final save can be checked to use this file name.
        cache().currentKey = "counted.dat";
        for (String url : new String[] {mooUrl, pageUrl, slowUrl}) {
            // Three downloads are queued, so three outcomes are pending.
            cache().downloadWithoutOverwrite(url);
        }
        // nextStarted consumes one downloader start per pass until none is left in the queue.
        while (nextStarted(FileDownloader.class) != null) {
            // The downloads are not run: the test plays the downloader's part.
        }
        broadcast(downloaderSays("DOWNLOADED", mooUrl));
        broadcast(downloaderSays("CANCELLED", slowUrl));
        // After two of three outcomes the service stays in the foreground and no save has been
        // started.
        assertFalse(shadowOf(cache()).isForegroundStopped());
        assertNull(nextStarted(AudioCacheSaver.class));
        broadcast(downloaderSays("ERROR", pageUrl));
        // The last outcome, an ERROR, ends the foreground and starts a saver for counted.dat.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertEquals("counted.dat", nextStarted(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.ERROR, cache().getItem(pageUrl).status);
    }

    @Test
    public void pastItsSizeTheMapDropsTheLeastRecentlyUsedAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, with a deletion callback that records each evicted key and its done flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + done));
        // The folder must exist, or createNewFile fails.
        new File(map.getDirectory()).mkdirs();
        for (String url : new String[] {mooUrl, pageUrl, slowUrl}) {
            String name = map.createFilename(url);
            assertTrue(new File(map.getDirectory(), name).createNewFile());
            map.setFilename(url, name);
            map.setDownloaded(url, true);
            if (url.equals(pageUrl)) {
                // Touching moo after page is added makes page the least recently used, so adding
                // slow, the third entry, evicts page.
                map.getItem(mooUrl);
            }
        }
        assertEquals("[" + pageUrl + " true]", deleted.toString());
        // page's file, page.html, is deleted along with its entry.
        assertFalse(new File(map.getDirectory(), "page.html").exists());
        assertTrue(map.contains(mooUrl) && map.contains(slowUrl));
    }

    @Test
    public void loadingACacheFileTellsAMissingFromACorruptOne() throws Exception {
        List<Intent> heard = Host.listen("com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.cyrivel.sounds.cow.AudioCacheLoader.broadcast.ERROR");
        // A CANCEL with nothing loading broadcasts nothing.
        app.startService(new Intent("com.cyrivel.sounds.cow.AudioCacheLoader.action.CANCEL", null, app,
                AudioCacheLoader.class));
        host.run();
        assertTrue(heard.isEmpty());
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "bad.dat");
        // bad.dat does not exist yet, so this first run reports FILE_NOT_FOUND.
        app.startService(load);
        host.run();
        try (OutputStream out = app.openFileOutput("bad.dat", 0)) {
            // Cut-off JSON, so the second run reports ERROR and no map is kept under bad.dat.
            out.write("{\"items\": [{\"key\": 1".getBytes("UTF-8"));
        }
        app.startService(load);
        host.run();
        assertTrue(heard.get(0).getAction().endsWith("FILE_NOT_FOUND"));
        assertTrue(heard.get(1).getAction().endsWith("ERROR"));
        assertNull(AudioCacheService.getCache("bad.dat"));
        // An intent with no FILENAME also ends in ERROR.
        app.startService(new Intent(app, AudioCacheLoader.class));
        host.run();
        assertTrue(heard.get(2).getAction().endsWith("ERROR"));
    }

    @Test
    public void aMergeOfTheOpenCacheIntoItselfIsRefused() throws Exception {
        List<Intent> loaded = Host.listen(CACHE + "broadcast.LOADED");
        ScreenTest.open(host);
        // Saves an empty map under the open cache's own file name.
        new AudioCacheMap(10, null).save(app, "audio_cache.dat", new CancellableTask());
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        // Merging the open cache into itself is refused: no LOADED broadcast, the file stays, and
        // its name is not marked as not found.
        assertTrue(loaded.isEmpty());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertFalse(AudioCacheService.wasNotFound(app, "audio_cache.dat"));
    }
}
