/*
 * Resets the Audio297305 track-info fields for one item from its title and path only, blanking
 * artist, album, genre and comment. It first removes dialog 3 and the track dialog and refreshes
 * the list, then shows dialog 2.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class ReloadTrackInfoRunnable implements Runnable {
    final Audio297305 audio;
    final AudioItem item;

    ReloadTrackInfoRunnable(Audio297305 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio297305.removeTrackDialog(this.audio);
        Audio297305.refreshTrackList(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoFileName = this.item.path;
        Audio297305.updateTrackInfo(this.audio);
        this.audio.trackInfoAvailable = true;
        this.audio.showDialog(2);
    }
}
