/*
 * Handles a TrackInfo result for one item. It closes dialog 3 and the track dialog, fills the
 * Audio297305 info fields from the item and the result, refreshes the track list and shows dialog
 * 2.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio297305 audio;
    final AudioItem item;

    TrackInfoCallbackImpl(Audio297305 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio297305.removeTrackDialog(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null info blanks artist, album and genre, which gives the same fields as
        // ReloadTrackInfoRunnable.
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoFileName = this.item.path;
        Audio297305.updateTrackInfo(this.audio);
        this.audio.trackInfoAvailable = true;
        Audio297305.refreshTrackList(this.audio);
        this.audio.showDialog(2);
    }
}
