package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Opens dialog 2 with only the item's title and file; the other info fields are emptied.
 */
final class Audio297307$18 implements Runnable {

	final Audio297307 audio;
	final AudioItem item;
	
	Audio297307$18(Audio297307 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.refreshControls();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoFile = item.file;
		audio.updateTrackInfo();
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
