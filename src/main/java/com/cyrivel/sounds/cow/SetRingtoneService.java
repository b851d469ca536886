/*
 * Handles each intent on the worker thread in one pass. It reads the item, folder and type, builds
 * MediaStore columns from them, opens the sound's bytes and copies them to storage. It then
 * registers the copy and sets it as the default. Any IOException or RuntimeException from opening
 * the sound onward becomes an ERROR broadcast instead of escaping.
 */
package com.cyrivel.sounds.cow;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets AUDIO_ITEM as the default sound of RINGTONE_TYPE (a RingtoneManager type): copies it into
 * external storage's folder for that kind (through MediaStore from Android 10), adds it to
 * MediaStore as that kind and makes it the default. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.cyrivel.sounds.cow.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; every other value,
        // TYPE_RINGTONE included, goes to Ringtones.
        String kind = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The stored file keeps the URL's last segment as its name: "sounds/moo.mp3" gives
        // "moo.mp3".
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the name's extension; it is null when URLConnection does not know the
        // extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For the three known types exactly one flag is true; any other type sets none.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Intent result;
        // This try closes the source stream whichever branch runs; copy closes the destination
        // itself.
        try (InputStream in = open(item, folder)) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore keeps the file in the kind's folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind + "/");
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(kind);
                directory.mkdirs();
                File file = new File(directory, name);
                // A file of the same name already in the folder is overwritten.
                copy(in, new FileOutputStream(file));
                // On these versions MediaStore learns the file's location from its DATA path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // This call writes system settings, so without the WRITE_SETTINGS permission it throws
            // SecurityException, which the catch turns into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        // Receivers' filters must include CATEGORY_DEFAULT to match this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Closes only the destination; the caller owns the input stream.
     */
    private static void copy(InputStream in, OutputStream destination) throws IOException {
        try (OutputStream out = destination) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** The sound's bytes: the asset, the local file, or the remote file (its downloaded copy if any). */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are read from the playlist folder: folder "Audio146430" and URL "moo.mp3"
            // give "Audio146430/moo.mp3". A null or empty folder uses the URL alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        if (!item.isRemote()) {
            return new FileInputStream(item.url);
        }
        // When AudioService.cachedFile gives a path, that downloaded copy is read instead of
        // making a network request.
        String cached = AudioService.cachedFile(item.url);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // Only 2xx statuses give a stream; a 404, for example, throws with the HTTP error message.
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException(getString(R.string.download_error_http, connection.getResponseCode()));
        }
        return connection.getInputStream();
    }
}
