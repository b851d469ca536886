/*
 * Tests the track info dialog the screen shows for a sound: a bundled asset, a local file whose
 * tags come from ShadowMediaMetadataRetriever, and live streams whose status page is fetched over
 * real loopback HTTP from ShoutcastServer or a one-off HttpServer. It also covers cancelling the
 * loading dialog, keeping the dialog across a rotation, and the screen's listener classes called
 * directly. screenWith builds the playlist and opens the screen through ScreenTest.open; showInfo
 * selects the info item without a long press; text and shown read the latest dialog. JUnit makes a
 * new instance for each test, so each test gets its own host field.
 */
package com.cyrivel.sounds.cow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The loopback host name is used to build URLs that reach servers bound to the loopback
     * address.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostName();
    private final Host host = new Host();

    /** The screen with the player holding these sounds, each given as type, url, title. */
    private Audio146430 screenWith(String... sounds) {
        Playlist held = PlayerTest.sounds();
        // Arguments come in threes, type then url then title; ("LOCAL_FILE", path, "Bessie") adds
        // one item described as "About Bessie", and the type must name a TrackType constant or
        // valueOf throws.
        for (int i = 0; i < sounds.length; i += 3) {
            held.items.add(new AudioItem(sounds[i + 1], sounds[i + 2], "About " + sounds[i + 2],
                    TrackType.valueOf(sounds[i])));
        }
        // The playlist is given to the registered service before the screen opens, so the screen
        // lists these sounds from the start.
        host.bindable(SoundboardService.class, PlayerTest.START).setPlaylist(held);
        return ScreenTest.open(host);
    }

    private static void showInfo(Audio146430 screen, int index) {
        // A menu item is built by hand rather than raised by a long press, so the row need not be
        // laid out; its id carries the row index.
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenu().add(6, index, 0, "info"));
        Host.idle();
    }

    private static String text(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null, so a test can tell a field that is not shown from one that
        // shows empty text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static boolean shown(String field) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int visible = 0;
        for (String part : new String[] {"_heading", "_line", "_text"}) {
            // Resource ids are found by name, so "year" checks year_heading, year_line and
            // year_text.
            int id = dialog.getContext().getResources().getIdentifier(field + part, "id", "com.cyrivel.sounds.cow");
            visible += dialog.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        // A field's heading, line and text must be shown or hidden together; any mix fails the
        // test.
        assertTrue(visible == 0 || visible == 3);
        return visible == 3;
    }

    /** An HTTP server whose /7.html answers with that body, counting the requests. */
    private static HttpServer statusPage(String body, AtomicInteger requests) throws Exception {
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // body.length() counts characters, which equals the byte count only for the ASCII
            // bodies these tests pass.
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes("UTF-8"));
            }
        });
        server.start();
        return server;
    }

    @Test
    public void aBundledSoundShowsItsTitleAndDescription() {
        Audio146430 screen = ScreenTest.open(host);
        showInfo(screen, 1);
        assertEquals("Long Moo", text(R.id.title_text));
        assertEquals("A cow calling across the field", text(R.id.description_text));
        // A bundled asset has no tags or stream, so none of these fields is shown.
        assertFalse(shown("artist") || shown("album") || shown("year") || shown("shoutcast"));
    }

    @Test
    public void aLocalFileShowsItsTags() {
        String path = "/sdcard/Music/bessie.wav";
        // Metadata is keyed by path and registered before the screen opens, so the lookup for this
        // file finds it.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bessie Sings");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bessie");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio146430 screen = screenWith("LOCAL_FILE", path, "Bessie");
        showInfo(screen, 0);
        assertEquals("Bessie Sings", text(R.id.title_text));
        assertEquals("Bessie", text(R.id.artist_text));
        assertEquals("2024", text(R.id.year_text));
        assertFalse(shown("album"));
        // The description comes from the playlist item ("About " + title from screenWith), not
        // from the file's tags.
        assertEquals("About Bessie", text(R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() throws Exception {
        // The path is relative to the source tree, so the test must run from the project root.
        byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/Audio146430/long_moo.wav"));
        ShoutcastServer shoutcast = ShoutcastServer.start(0, audio, "Long Moo");
        String stream = "http://" + HOST + ":" + shoutcast.port() + "/stream";
        // Connecting and reading 100 bytes makes this the server's one listener, so the status
        // page reports 1 listener, 1 unique and a peak of 1; the connection stays open while the
        // info is fetched.
        try (InputStream listener = new URL(stream).openStream()) {
            listener.read(new byte[100]);
            Audio146430 screen = screenWith("LIVE_STREAM", stream, "Radio Cow");
            showInfo(screen, 0);
        } finally {
            // The server stops only after showInfo; the assertions below read the dialog already
            // built.
            shoutcast.stop();
        }
        String eol = System.getProperty("line.separator");
        // The stream's own title, a blank line, then the song title from the status page, joined
        // with the platform line separator.
        assertEquals("Radio Cow" + eol + eol + "Long Moo", text(R.id.title_text));
        // Maximum listeners 32 and bitrate 64 are the server's fixed values.
        assertEquals(String.join(eol, "Stream is online", "Listeners: 1 (1 unique)", "Peak listeners: 1",
                "Maximum listeners: 32", "Bitrate: 64 kbps"), text(R.id.shoutcast_text));
    }

    @Test
    public void aStatusPageThatIsAbsentOrMalformedShowsTheStreamAloneAndIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // The body has commas but no status fields, so it cannot be read as a status.
        HttpServer server = statusPage("<html><body>not, a, status</body></html>", requests);
        String malformed = "http://" + HOST + ":" + server.getAddress().getPort() + "/stream";
        // The first stream points at port 1 on loopback, where the test expects no status page;
        // the second points at the malformed one.
        Audio146430 screen = screenWith("LIVE_STREAM", "http://" + HOST + ":1/stream", "Gone", "LIVE_STREAM",
                malformed, "Garbled");
        try {
            showInfo(screen, 0);
            assertEquals("Gone", text(R.id.title_text));
            assertFalse(shown("shoutcast"));
            // The host prepares a dialog that it shows again from the fields, as they are checked here.
            showInfo(screen, 1);
            // Showing row 1 a second time checks that the malformed page is not fetched again.
            showInfo(screen, 1);
        } finally {
            server.stop(0);
        }
        assertEquals("Garbled", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        // One request across both showings of row 1; the first stream never reaches this server.
        assertEquals(1, requests.get());
        // lastBadHtml holds the URL of the stream whose page was malformed.
        assertEquals(malformed, screen.lastBadHtml);
    }

    @Test
    public void cancellingTheLoadingDialogStopsTheLookup() {
        List<Runnable> waiting = new ArrayList<>();
        // Background tasks are collected in waiting instead of being run, so the loading dialog
        // stays up until the test runs them.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        Audio146430 screen = ScreenTest.open(host);
        showInfo(screen, 0);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        loading.cancel();
        Host.idle();
        // The lookup runs only after the cancel, so its result arrives once the dialog is gone.
        waiting.forEach(Runnable::run);
        Host.idle();
        assertFalse(screen.showingTrackInfo);
        assertFalse(loading.isShowing());
        // The loading dialog is still the latest, so no info dialog was made after the cancel.
        assertTrue(ShadowDialog.getLatestDialog() == loading);
    }

    @Test
    public void theShownInfoAndItsScrollSurviveARotation() {
        Playlist held = PlayerTest.sounds("Moo");
        // One hundred lines of "Moo!\n" make the description tall enough to scroll to 70.
        held.items.get(0).description = String.join("", java.util.Collections.nCopies(100, "Moo!\n"));
        host.bindable(SoundboardService.class, PlayerTest.START).setPlaylist(held);
        ActivityController<Audio146430> controller = ScreenTest.launch(host, Audio146430.class, new Intent());
        showInfo(controller.get(), 0);
        View scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 70);
        assertEquals(70, scroll.getScrollY());
        // recreate destroys the activity and builds a new one, as a rotation does; the host runs
        // again for the new screen's binds.
        controller.recreate();
        host.run();
        assertTrue(controller.get().showingTrackInfo);
        assertEquals(70, controller.get().trackInfoScrollY);
        assertEquals("Moo", text(R.id.title_text));
        assertEquals(held.items.get(0).description, text(R.id.description_text));
        // The new dialog opens at the saved scroll offset of 70.
        assertEquals(70, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void theScreensTrackInfoPartsDoWhatTheirBodiesSay() {
        Audio146430 screen = ScreenTest.open(host);
        AudioItem calf = new AudioItem("calf.wav", "Calf", "A calf", TrackType.ASSET);
        // An error code of -2 leaves lastBadHtml null, while -1 stores the given html.
        new Audio146430_StreamInfoListener(screen, calf).onError("<html>bad</html>", -2);
        assertEquals(null, screen.lastBadHtml);
        new Audio146430_StreamInfoListener(screen, calf).onError("<html>bad</html>", -1);
        assertEquals("<html>bad</html>", screen.lastBadHtml);
        TrackInfo info = new TrackInfo();
        info.artist = "Daisy";
        // Only the artist is set, so the title and description shown come from the calf item.
        new Audio146430_TrackInfoListener(screen, calf).onTrackInfo(info);
        Host.idle();
        assertEquals("Calf", text(R.id.title_text));
        assertEquals("Daisy", text(R.id.artist_text));
        assertEquals("A calf", text(R.id.description_text));
        assertFalse(shown("year") || shown("shoutcast"));
        new Audio146430_TrackInfoFailed(screen).run();
        assertEquals("Unable to get sound info", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
