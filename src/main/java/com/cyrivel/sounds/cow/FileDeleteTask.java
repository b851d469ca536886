package com.cyrivel.sounds.cow;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at its path in the background and tells the callback on the main thread. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
