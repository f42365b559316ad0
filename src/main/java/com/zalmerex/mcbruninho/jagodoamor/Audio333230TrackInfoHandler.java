/*
 * Takes the TrackInfo for one item, fills the six track fields, refreshes the track info and list,
 * and opens dialog 2.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class Audio333230TrackInfoHandler implements TrackInfoCallback {
    final AudioItem item;
    final Audio333230 audio;

    Audio333230TrackInfoHandler(Audio333230 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is closed before any field is written.
        audio.removeDialog(3);

        Audio333230.removeTrackDialog(audio);

        audio.trackTitle = this.item.title;

        // A null info still completes the update: artist, album and year become empty strings, and
        // dialog 2 is still shown.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        audio.trackComment = "";
        // trackPath takes the item's path. The comment is never read from info, so it is always
        // emptied.
        audio.trackPath = item.path;

        Audio333230.updateTrackInfo(this.audio);

        // This flag is set only after updateTrackInfo has run with the new fields.
        audio.trackInfoReady = true;

        // The list is refreshed after trackInfoReady is true and before dialog 2 opens.
        Audio333230.refreshTrackList(this.audio);

        audio.showDialog(2);
    }
}
