/*
 * Deletes the given paths on a background thread, then reports on the main thread whether every
 * delete succeeded.
 */
package com.vallanor.violininstrumental;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback whether all of them went.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths this stays true.
        boolean deleted = true;
        for (String path : paths) {
            // Using &= keeps the loop going after a failure, so every path is still tried.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }
}
