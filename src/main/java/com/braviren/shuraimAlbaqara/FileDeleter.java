/*
 * Deletes files in doInBackground and reports one combined result to the callback in
 * onPostExecute.
 */
package com.braviren.shuraimAlbaqara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; the callback hears on the main thread whether all
 * of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already missing counts as deleted; one failure makes the result
            // false, but the remaining paths are still tried.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed and simply drops the result.
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
