/*
 * Fills the screen's track fields from the AudioItem alone, keeping its title and path and
 * blanking artist, album, year and comment, then shows dialog 2 as if a lookup had found nothing.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * This gives the same end state as Audio333230TrackInfoHandler with null info, except that
 * refreshTrackList runs before the fields are filled rather than after updateTrackInfo.
 */
final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio333230 audio;

    TrackInfoFallback(Audio333230 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed rather than only dismissed, so a later showDialog(3) builds it anew.
        audio.removeDialog(3);

        Audio333230.removeTrackDialog(audio);

        Audio333230.refreshTrackList(this.audio);

        audio.trackTitle = this.item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackPath = item.path;

        Audio333230.updateTrackInfo(this.audio);

        // Set before showDialog(2), so anything that checks the flag while dialog 2 is built sees
        // it as true.
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
