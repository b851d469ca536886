/*
 * Reads tags on a background thread with MediaMetadataRetriever and passes entries 0 to 3 of
 * readTags' result to the listener on the main thread.
 */
package com.cyrivel.sounds.cow;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a sound file on the device, given its path. */
final class LocalTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    LocalTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed read still reaches the listener, with four null tags.
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
