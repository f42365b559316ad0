/*
 * Handles the TrackInfo for one item. It closes dialog 3, fills the six info fields, refreshes the
 * track info and list, and opens dialog 2.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Fills the info fields for the item and opens dialog 2. A null trackInfo leaves artist, album and
 * genre empty.
 */
final class Audio297307TrackInfoCallback implements TrackInfoCallback {

	final Audio297307 audio;
	final AudioItem item;
	
	Audio297307TrackInfoCallback(Audio297307 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio297307.removeTrackDialog(audio);
		// Title and file always come from the item, even when trackInfo is null.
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
		audio.infoFile = item.path;
		// The fields are set before updateTrackInfo and showDialog so the dialog shows the new
		// values.
		Audio297307.updateTrackInfo(audio);
		audio.trackInfoShown = true;
		// The list is refreshed only after trackInfoShown is true.
		Audio297307.refreshTrackList(audio);
		audio.showDialog(2);
	}
}
