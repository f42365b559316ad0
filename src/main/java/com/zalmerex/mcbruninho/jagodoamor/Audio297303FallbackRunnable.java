/*
 * Opens dialog 2 for an item using only its title and path, and empties artist, album, year and
 * genre.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class Audio297303FallbackRunnable implements Runnable {
    final Audio297303 audio;
    final AudioItem item;

    Audio297303FallbackRunnable(final Audio297303 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio297303.removeTrackDialog(audio);
        // Unlike the track info callback, this path refreshes the list before any field is
        // assigned.
        Audio297303.refreshTrackList(audio);
        audio.trackTitle = item.title;
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.genre = "";
        audio.trackPath = item.path;
        Audio297303.updateTrackInfo(audio);
        audio.infoLoaded = true;
        audio.showDialog(2);
    }
}
