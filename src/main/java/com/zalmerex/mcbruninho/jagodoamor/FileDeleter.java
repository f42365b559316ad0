/*
 * An AsyncTask instance can be executed only once, so each deletion needs a new FileDeleter. The
 * callback receives one combined result.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on the main thread whether all were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onDeleteResult(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleter(final DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    boolean success = true;
    for (final String path : paths) {
      // &= keeps deleting after a failure. Passing no paths gives true.
      success &= new File(path).delete();
    }
    return success;
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    callback.onDeleteResult(success);
  }
}
