/*
 * Opens dialog 2 for one item without track data, using only the item's title and description.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class Audio297298FallbackRunnable implements Runnable {
    final Audio297298 audio;
    final AudioItem item;

    Audio297298FallbackRunnable(Audio297298 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same sequence as the TrackInfoCallback path, but with no track data: every track field
        // is emptied. Here refreshTrackList runs before the fields are set.
        this.audio.removeDialog(3);
        Audio297298.removeTrackDialog(this.audio);
        Audio297298.refreshTrackList(this.audio);
        // updateTrackInfo below reads these six fields, so all of them are assigned before it
        // runs.
        this.audio.infoItemTitle = this.item.title;
        this.audio.infoTrackTitle = "";
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoComment = "";
        this.audio.infoItemDescription = this.item.description;
        Audio297298.updateTrackInfo(this.audio);
        // Set just before showDialog(2), in the same place as in the track info callback.
        this.audio.showTrackInfo = true;
        this.audio.showDialog(2);
    }

}
