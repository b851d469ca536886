package com.cyrivel.sounds.cow;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page /7.html on the stream URL's host
 * and port, whose body holds seven comma-separated fields: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and song title. LoadResult.empty() when the
 * page can't be had or read.
 */
final class StreamInfoTask extends TrackInfoTask<String, LoadResult> {
    interface Listener {
        void onStreamInfo(LoadResult result);
    }

    private final Listener listener;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // SHOUTcast serves the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return LoadResult.empty();
        }
    }

    static LoadResult parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return LoadResult.empty();
        }
        try {
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return LoadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        listener.onStreamInfo(result);
    }
}
