/*
 * Reads the tags of one bundled sound: doInBackground opens the asset's descriptor range in a
 * MediaMetadataRetriever and collects four tags through readTags, and onPostExecute passes them to
 * the listener.
 */
package com.cyrivel.sounds.cow;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled sound. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failed read gives four null tags, so the listener is still called instead of the
            // array access failing.
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
