/*
 * Handles the TrackInfo for one item. It closes dialog 3, fills the six info fields from the item
 * and from trackInfo, refreshes the track info and list, and opens dialog 2. The fallback runnable
 * runs the same steps without trackInfo.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class Audio297298TrackInfoCallback implements TrackInfoCallback {
    final Audio297298 audio;
    final AudioItem item;

    Audio297298TrackInfoCallback(Audio297298 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before any fields change, and dialog 2 is shown only after every
        // field is set.
        this.audio.removeDialog(3);
        Audio297298.removeTrackDialog(this.audio);
        // Title and description come from the item, so they are filled even when trackInfo is
        // null.
        this.audio.infoItemTitle = this.item.title;
        // A null trackInfo leaves the track fields as empty strings instead of null. The comment
        // field is cleared either way.
        if (trackInfo != null) {
            this.audio.infoTrackTitle = trackInfo.title;
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
        } else {
            this.audio.infoTrackTitle = "";
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
        }

        this.audio.infoComment = "";
        this.audio.infoItemDescription = this.item.description;
        Audio297298.updateTrackInfo(this.audio);
        this.audio.showTrackInfo = true;
        // The list is refreshed only after every field and showTrackInfo hold this item's values.
        Audio297298.refreshTrackList(this.audio);
        this.audio.showDialog(2);
    }

}
