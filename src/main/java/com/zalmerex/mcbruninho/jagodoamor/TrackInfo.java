/*
 * Copies eight tags out of a MediaMetadataRetriever into final strings at construction, so the
 * object stays usable after the retriever is released.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track, as MediaMetadataRetriever reads them; a tag the track lacks is "". The
 * retriever has no comment, singular or plural tag: comment is the writer, singular the track's
 * number and plural the number of tracks.
 */
final class TrackInfo {
    /**
     * Each field is set once in the constructor and is never null.
     */
    final String title, artist, album, year, genre, comment, singular, plural;

    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        comment = tag(retriever, MediaMetadataRetriever.METADATA_KEY_WRITER);
        // The numbers are kept as raw strings and never parsed, so a malformed value cannot throw
        // here.
        singular = tag(retriever, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        plural = tag(retriever, MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a tag the file lacks. Mapping that to an empty string
        // lets callers format every value without null checks.
        return value != null ? value : "";
    }
}
