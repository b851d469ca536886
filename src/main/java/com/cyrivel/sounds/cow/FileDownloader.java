/*
 * Each start intent first passes through onStartCommand on the main thread, which only records
 * CANCEL times in a concurrent map. It then reaches onHandleIntent on the single worker thread,
 * which skips CANCELs and performs downloads. A download checks that map before it starts and
 * after each read. It writes into a sibling .part file and renames that over the target only once
 * the download is complete. Every broadcast copies the request's extras, so a receiver can tell
 * downloads apart by their URL or path.
 */
package com.cyrivel.sounds.cow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time, and tells how it goes
 * through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the
 * request's extras. A CANCEL for a URL stops its downloads requested before the CANCEL's TIMESTAMP,
 * whether they run or wait.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.cyrivel.sounds.cow.FileDownloader.";
    private static final String EXTRA = "com.cyrivel.sounds.cow.extra.";

    /** URL to the time of its last CANCEL. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here, on the main thread, while a download may run on the worker thread.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())
                && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            // A CANCEL without TIMESTAMP counts as sent now, so it stops every download for that
            // URL requested up to this moment.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long requestTime) {
        Long cancelTime = cancelTimes.get(url);
        // Example: a request stamped 1000 is stopped by a cancel stamped 1000 or later, but not by
        // one stamped 999. A request with no TIMESTAMP counts as 0, so any recorded cancel at or
        // after 0 stops it.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private Intent broadcast(String event, Intent request) {
        Intent intent = new Intent(PREFIX + "broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void error(Intent request, String message) {
        broadcastManager.sendBroadcast(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        // Drops media type parameters and compares case-insensitively, so "Audio/MPEG; charset=x"
        // matches a refused "audio/mpeg". A missing Content-Type or a missing list refuses
        // nothing.
        String type = contentType.split(";")[0].trim();
        for (String refused : unacceptable) {
            if (type.equalsIgnoreCase(refused)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || (PREFIX + "action.CANCEL").equals(request.getAction())) {
            return;
        }
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(url, requestTime)) {
            broadcastManager.sendBroadcast(broadcast("CANCELLED", request));
            return;
        }
        File target = new File(path);
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            error(request, getString(R.string.download_error_exists, path));
            return;
        }
        broadcastManager.sendBroadcast(broadcast("DOWNLOADING", request));
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 is an error: 206 passes because 206/100 is 2, while 304
            // and 404 fail.
            if (code / 100 != 2) {
                error(request, getString(R.string.download_error_http, code));
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                error(request, getString(R.string.download_error_type, contentType));
                return;
            }
            // getContentLength is -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long done = 0;
            boolean cancelled = false;
            // The .part file sits beside the target, so the target's folder must exist before the
            // output stream opens.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read of up to 16384 bytes, so a cancel takes effect
                    // within one chunk and the chunk just read is not written.
                    if (isCancelled(url, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    broadcastManager.sendBroadcast(broadcast("PROGRESS", request)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (cancelled) {
                part.delete();
                broadcastManager.sendBroadcast(broadcast("CANCELLED", request));
            } else if (part.renameTo(target)) {
                broadcastManager.sendBroadcast(broadcast("DOWNLOADED", request));
            } else {
                throw new IOException("Unable to write " + path);
            }
        } catch (IOException e) {
            part.delete();
            error(request, e.toString());
        } finally {
            // Runs on every path, including the early returns after an HTTP status or content type
            // error.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
