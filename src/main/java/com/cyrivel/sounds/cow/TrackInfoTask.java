package com.cyrivel.sounds.cow;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the lookups behind the track-info dialog; cancel(true) stops one, and its listener is
 * not called then.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /** Title, album, artist and year from the retriever's source; missing tags are null. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String[] tags = {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tags;
    }
}
