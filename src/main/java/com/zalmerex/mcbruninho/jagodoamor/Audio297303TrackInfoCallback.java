/*
 * Takes the TrackInfo for one item, fills the six track fields, refreshes the track info and list,
 * and opens dialog 2. The fallback runnable does the same without TrackInfo.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class Audio297303TrackInfoCallback implements TrackInfoCallback {
    final Audio297303 audio;
    final AudioItem item;

    Audio297303TrackInfoCallback(final Audio297303 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before the fields change, and dialog 2 is shown only after
        // infoLoaded is set.
        audio.removeDialog(3);
        Audio297303.removeTrackDialog(audio);
        audio.trackTitle = item.title;
        if (info != null) {
            audio.artist = info.artist;
            audio.album = info.album;
            audio.year = info.year;
        } else {
            audio.artist = "";
            audio.album = "";
            audio.year = "";
        }
        // Genre is not taken from info, so it is emptied whether info is null or not.
        audio.genre = "";
        audio.trackPath = item.path;
        Audio297303.updateTrackInfo(audio);
        audio.infoLoaded = true;
        // The list is refreshed only after infoLoaded is set.
        Audio297303.refreshTrackList(audio);
        audio.showDialog(2);
    }
}
