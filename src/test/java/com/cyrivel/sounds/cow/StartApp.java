/*
 * Runs the app's start as a demonstration rather than a check: it asserts nothing, so it fails
 * only when a step throws. It registers both services, sets up the activity, runs the host, then
 * prints the action bar title and each sound's title from the list's PlaylistAdapter before
 * drawing the window.
 */
package com.cyrivel.sounds.cow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would: launches Audio146430, runs the services it binds and starts, then
 * prints what the screen shows and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.bindable(SoundboardService.class, "com.cyrivel.sounds.cow.soundboard.action.START");
        host.bindable(AudioCacheService.class, "com.cyrivel.sounds.cow.AudioCache.action.START");
        // Built without an intent, so the screen gets a default one.
        Audio146430 screen = Robolectric.buildActivity(Audio146430.class).setup().get();
        host.run();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter sounds = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < sounds.getItemCount(); i++) {
            System.out.println("Sound " + (i + 1) + ": " + sounds.getItem(i).title);
        }
        View root = screen.getWindow().getDecorView();
        // The decor view has a size only because setup() has laid it out; native graphics mode
        // makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist relative
        // to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
