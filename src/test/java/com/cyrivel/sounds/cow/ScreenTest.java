package com.cyrivel.sounds.cow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void opensWithItsTitleAndTheSoundsListedAtOnce() {
        Host host = new Host();
        host.bindable(SoundboardService.class, "com.cyrivel.sounds.cow.soundboard.action.START");
        host.bindable(AudioCacheService.class, "com.cyrivel.sounds.cow.AudioCache.action.START");
        Audio146430 screen = Robolectric.buildActivity(Audio146430.class).setup().get();
        host.run();
        assertEquals("Cow Sounds", screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Moo", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText());
        assertFalse(Playlist.isExpandable(screen));
    }
}
