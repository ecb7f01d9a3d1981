/*
 * Deletes the file at the first path passed to execute on a background thread, then hands
 * File.delete's result to the callback on the main thread.
 */
package com.ixlerel.dev21822.app842656;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteFinished(boolean ok);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Returns false both when the file was absent and when it could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null)
            callback.onDeleteFinished(ok);
    }
}
