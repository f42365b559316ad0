/*
 * Looks up one track's tags away from the main thread and hands the listener a LoadResult once the
 * lookup ends. The LoadResult holds either a TrackInfo or nothing, plus a flag that is true only
 * when reading the file threw.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's tags with MediaMetadataRetriever in the background and hands the result to
 * the track's load listener on the main thread.
 */
final class ResultLoader extends AsyncTask<AudioItem, Void, LoadResult> {
    /**
     * A screen's load listener. onStatus gets dialog 2's text with the code of the button pressed
     * (DialogInterface.BUTTON_POSITIVE -1, BUTTON_NEGATIVE -2, BUTTON_NEUTRAL -3).
     */
    interface ResultListener {
        void onResult(LoadResult result);

        void onStatus(String message, int code);
    }

    private final ResultListener listener;

    ResultLoader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(AudioItem... items) {
        // Only items[0] is read, so callers pass exactly one item.
        String path = items[0].path;
        // A missing or empty path never reaches the retriever. The result has no tags and its flag
        // is false, which keeps it apart from a failed read.
        if (path == null || path.isEmpty()) {
            return new LoadResult(null, false);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new LoadResult(new TrackInfo(retriever), false);
        } catch (RuntimeException e) {
            // Any runtime exception from setDataSource or from reading the tags, such as for an
            // unreadable file, becomes a result with no tags and the flag true.
            return new LoadResult(null, true);
        } finally {
            // The finally releases the retriever on both paths, after TrackInfo has already copied
            // every tag into its own strings.
            try {
                retriever.release();
            } catch (IOException ignored) {
                // The tags are read; nothing is left to release.
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // AsyncTask calls this on the main thread, so the listener may update views and dialogs.
        listener.onResult(result);
    }
}
