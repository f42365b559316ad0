package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Fills the info fields for the item and opens dialog 2. A null trackInfo leaves artist, album and
 * genre empty.
 */
final class Audio297307$17 implements TrackInfoCallback {

	final Audio297307 audio;
	final AudioItem item;
	
	Audio297307$17(Audio297307 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoFile = item.file;
		// The fields are set before updateTrackInfo and showDialog so the dialog shows the new
		// values.
		audio.updateTrackInfo();
		audio.trackInfoShown = true;
		audio.refreshControls();
		audio.showDialog(2);
	}
}
