package com.dranelix.LaguRadjaOffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background. The callback hears true when every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteCallback callback;

    public interface FileDeleteCallback {
        void onResult(boolean deleted);
    }

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
