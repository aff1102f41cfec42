/*
 * Deletes one file off the main thread and reports to a callback on the main thread whether the
 * delete succeeded. Only the first path passed to execute is used.
 */
package com.LorsaNia.zongi;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override protected void onPostExecute(Boolean result) {
        // Runs on the main thread; callback must not be null.
        callback.onComplete(result);
    }
}
