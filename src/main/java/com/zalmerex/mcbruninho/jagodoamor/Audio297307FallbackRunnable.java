/*
 * Fallback path that fills the screen from the item alone and opens dialog 2.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Opens dialog 2 with only the item's title and file; the other info fields are emptied.
 */
final class Audio297307FallbackRunnable implements Runnable {

	final Audio297307 audio;
	final AudioItem item;
	
	Audio297307FallbackRunnable(Audio297307 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio297307.removeTrackDialog(audio);
		// The list is refreshed here before the fields change, unlike
		// Audio297307TrackInfoCallback, which refreshes it after trackInfoShown is set.
		Audio297307.refreshTrackList(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoFile = item.path;
		Audio297307.updateTrackInfo(audio);
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
