/*
 * Drives the sound screen and the playback services under Robolectric and checks what plays, which
 * row is selected and when playback stops. setUp() gives every media source a one-second duration
 * and binds a SoundboardService through the shared Host; the screen tests tap views or menus, call
 * host.run(), then read that service's state. The AudioService tests instead build their own
 * service, send it start commands and advance the main looper with play() so tracks can reach
 * their end. The other test classes reuse sounds(), context() and START.
 */
package com.cyrivel.sounds.cow;

import static com.cyrivel.sounds.cow.ScreenTest.row;
import static com.cyrivel.sounds.cow.ScreenTest.sharedText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Surface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Action used to bind the SoundboardService. RingtoneTest passes the same action to bind that
     * service and give it its own playlist.
     */
    static final String START = "com.cyrivel.sounds.cow.soundboard.action.START";
    /**
     * JUnit builds a new instance for each test method, so every test starts with a fresh Host and
     * a fresh binding.
     */
    private final Host host = new Host();
    private SoundboardService player;

    @Before
    public void setUp() {
        // The host's media engine: each sound lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The screen tests assert on this service rather than on the screen, because the screen's
        // taps and menu choices end up changing its state.
        player = host.bindable(SoundboardService.class, START);
    }

    /** Lets the sounds play for that long. */
    static void play(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due. With the
        // 1000 ms media info from setUp, play(1000) carries a track to its end. play(0) runs only
        // the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(Audio146430 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * RoboMenu.add(groupId, itemId, order, title): the group picks the action and the item id is
     * the row index. In this class groups 14 to 18 drive playback, and RingtoneTest uses groups 1
     * to 3.
     */
    static void context(Host host, Audio146430 screen, int group, int index) {
        screen.onContextItemSelected(new RoboMenu().add(group, index, 0, "item"));
        host.run();
    }

    /** The shipped sounds, with the screen's playlist id. */
    static Playlist sounds(String... titles) {
        // Titles pair with files by position, each as one ASSET track with an empty description.
        // sounds("A", "B") gives A on moo.wav and B on long_moo.wav, while sounds() gives an empty
        // list. More than three titles would overrun files and throw
        // ArrayIndexOutOfBoundsException.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio146430/playlist_0", "cow");
        String[] files = {"moo.wav", "long_moo.wav", "calf.wav"};
        for (int i = 0; i < titles.length; i++) {
            expander.addTracks(new String[] {files[i]}, new String[] {titles[i]}, new String[] {""},
                    new String[] {"ASSET"});
        }
        return expander.build();
    }

    private AudioService service(Playlist playlist, Playlist.RepeatMode mode, boolean autoAdvance) {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The repeat mode is written on the playlist itself before the service receives it.
        playlist.repeatMode = mode;
        service.setPlaylist(playlist);
        service.setAutoAdvance(autoAdvance);
        return service;
    }

    private static void send(AudioService service, String action, int index) {
        // The action is the service's own prefix plus a short name such as PLAY, PREV, NEXT, PAUSE
        // or STOP. Commands that don't target a track pass -1 as the index. play(0) then lets the
        // command take effect without letting any track time pass.
        service.onStartCommand(new Intent(service.getActionPrefix() + action)
                .putExtra("com.cyrivel.sounds.cow.extra.TRACK_INDEX", index), 0, 1);
        play(0);
    }

    @Test
    public void tappingASoundPlaysItAloneAndMarksItsRow() {
        Audio146430 screen = ScreenTest.open(host);
        row(screen, 1).performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals("Long Moo", player.getNowPlayingText());
        assertTrue(row(screen, 1).isSelected());
        assertFalse(row(screen, 0).isSelected());
        play(1000);
        assertTrue(player.isStopped());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playerButtonsAndTheStopMenuDriveTheService() {
        Audio146430 screen = ScreenTest.open(host);
        click(screen, R.id.play);
        assertEquals("Moo", player.getNowPlayingText());
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        click(screen, R.id.next);
        assertEquals("Long Moo", player.getNowPlayingText());
        click(screen, R.id.prev);
        assertEquals("Moo", player.getNowPlayingText());
        click(screen, R.id.stop);
        assertTrue(player.isStopped());
        click(screen, R.id.play);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void prevAndNextMoveTheListsCursorWhileTheServiceHoldsAnotherList() {
        Playlist other = sounds("Other");
        other.id = "other";
        player.setPlaylist(other);
        Audio146430 screen = ScreenTest.open(host);
        click(screen, R.id.next);
        click(screen, R.id.next);
        click(screen, R.id.prev);
        assertTrue(row(screen, 0).isSelected());
        assertSame(other, player.getPlaylist());
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatCyclesWithToastsAndReachesServicePlaylistAndPreferences() {
        Audio146430 screen = ScreenTest.open(host);
        String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
            assertEquals(modes[i].name(), screen.getSharedPreferences(
                    "com.cyrivel.sounds.cow.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        }
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        row(screen, 0).performClick();
        host.run();
        play(1000);
        play(1000);
        assertTrue(player.isPlaying());
        assertEquals("Moo", player.getNowPlayingText());
    }

    @Test
    public void contextGroupsPlayPauseStopAndReset() {
        Audio146430 screen = ScreenTest.open(host);
        context(host, screen, 14, 2);
        assertEquals("Calf", player.getNowPlayingText());
        context(host, screen, 15, 0);
        assertEquals("Moo", player.getNowPlayingText());
        context(host, screen, 16, 1);
        assertTrue(player.isPlaying());
        context(host, screen, 16, 0);
        assertTrue(player.isPaused());
        context(host, screen, 17, 0);
        assertTrue(player.isStopped());
        assertTrue(player.hasActiveTrack());
        context(host, screen, 15, 0);
        context(host, screen, 18, 0);
        assertTrue(player.isStopped());
        assertFalse(player.hasActiveTrack());
    }

    @Test
    public void playbackStopsWhenTheScreenIsLeftButNotWhenRotated() {
        ActivityController<Audio146430> controller = ScreenTest.launch(host, Audio146430.class, new Intent());
        row(controller.get(), 0).performClick();
        host.run();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        host.run();
        assertTrue(player.isPlaying());
        controller.pause();
        host.run();
        assertTrue(player.isStopped());

        controller.resume();
        row(controller.get(), 0).performClick();
        host.run();
        controller.userLeaving();
        host.run();
        assertTrue(player.isStopped());

        row(controller.get(), 0).performClick();
        host.run();
        controller.destroy();
        host.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnceTheListAndTheServiceAreReady() {
        // The AutoPlayTrack extra 2 starts Calf without any tap.
        ScreenTest.open(host, new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Calf", player.getNowPlayingText());
        assertTrue(player.isPlaying());
    }

    @Test
    public void shareWhilePlayingUsesTheNowPlayingText() {
        // The artist "Bessie" is set, but the shared text holds only the title.
        Playlist held = sounds("Moo");
        held.items.get(0).artist = "Bessie";
        player.setPlaylist(held);
        Audio146430 screen = ScreenTest.open(host);
        row(screen, 0).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Moo", sharedText(screen));
    }

    @Test
    public void aSoundThatCannotPlayShowsWhyInTheTitle() {
        // A null media info makes every source fail, so the failure text replaces the title and
        // the service ends up stopped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        Audio146430 screen = ScreenTest.open(host);
        row(screen, 2).performClick();
        host.run();
        assertEquals("Unable to play Calf", ((TextView) screen.findViewById(R.id.track_title)).getText());
        assertTrue(player.isStopped());
    }

    @Test
    public void atATracksEndRepeatAndAutoAdvanceDecide() {
        AudioService off = service(sounds("a", "b"), Playlist.RepeatMode.OFF, true);
        send(off, "PLAY", 0);
        play(1000);
        assertEquals("b", off.getNowPlayingText());
        play(1000);
        assertTrue(off.isStopped());

        AudioService all = service(sounds("a", "b"), Playlist.RepeatMode.ALL_TRACKS, true);
        send(all, "PLAY", 1);
        play(1000);
        assertEquals("a", all.getNowPlayingText());
        assertTrue(all.isPlaying());

        AudioService alone = service(sounds("a", "b"), Playlist.RepeatMode.ALL_TRACKS, false);
        send(alone, "PLAY", 0);
        play(1000);
        assertTrue(alone.isStopped());
        assertEquals("a", alone.getNowPlayingText());
    }

    @Test
    public void prevAndNextStopAtTheEndsUnlessRepeatingAll() {
        AudioService off = service(sounds("a", "b"), Playlist.RepeatMode.OFF, false);
        send(off, "PLAY", 0);
        send(off, "PREV", -1);
        assertEquals(0, off.getPlaylist().getCurrentIndex());
        send(off, "NEXT", -1);
        send(off, "NEXT", -1);
        assertEquals("b", off.getNowPlayingText());

        AudioService all = service(sounds("a", "b"), Playlist.RepeatMode.ALL_TRACKS, false);
        send(all, "PLAY", 0);
        send(all, "PREV", -1);
        assertEquals("b", all.getNowPlayingText());
        send(all, "NEXT", -1);
        assertEquals("a", all.getNowPlayingText());
    }

    @Test
    public void pauseKeepsThePositionStopDropsItAndResetForgetsTheTrack() {
        AudioService service = service(sounds("a"), Playlist.RepeatMode.OFF, false);
        assertEquals(-1, service.getPosition());
        send(service, "PLAY", 0);
        play(400);
        send(service, "PAUSE", -1);
        assertEquals(AudioService.PlaybackState.PAUSED, service.getPlaybackState());
        int position = service.getPosition();
        play(400);
        assertTrue(position >= 400);
        assertEquals(position, service.getPosition());
        send(service, "STOP", -1);
        assertEquals(-1, service.getPosition());
        assertEquals("a", service.getNowPlayingText());
        service.reset();
        assertFalse(service.hasActiveTrack());
        assertEquals("No sound", service.getNowPlayingText());
    }
}
