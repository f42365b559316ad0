/*
 * An immutable value, built on each list click from one position of the playlist's parallel
 * arrays.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import java.util.Locale;

/**
 * A track of a screen's playlist.
 */
final class AudioItem {
    final String title;
    final String description;
    /** The track's file, which the loader looks up; empty when there is nothing to look up. */
    final String path;
    /** The title in the lower-case form a search compares. */
    final String titleSearch;

    AudioItem(String title, String description, String path) {
        this.title = title;
        this.description = description;
        this.path = path;
        // Locale.ROOT keeps lower-casing the same whatever the device's locale.
        this.titleSearch = title.toLowerCase(Locale.ROOT);
    }
}
