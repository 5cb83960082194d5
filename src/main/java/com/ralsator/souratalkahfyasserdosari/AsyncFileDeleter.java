/*
 * Runs the deletions on an AsyncTask worker and hands one combined result back to the callback on
 * the main thread.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them went.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file already absent counts as deleted; &= keeps false once any delete fails, and
            // an empty paths list yields true.
            deleted &= !file.exists() || file.delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) callback.onResult(deleted);
    }
}
