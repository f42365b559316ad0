package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Callback that shows the track details of the selected item once they are retrieved.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio297302 audio;
	final AudioItem selectedItem;

	TrackInfoLoadedCallback(Audio297302 audio, AudioItem selectedItem) {
		this.audio = audio;
		this.selectedItem = selectedItem;
	}

	/**
	 * Removes dialog 3 from {@link Audio297302} and shows the track details in dialog 2.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio297302.removeTrackDialog(audio);

		audio.trackTitle = selectedItem.title;
		// Update currently selected Track Information.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		// The year is always blank, whatever TrackInfo holds.
		audio.trackYear = "";
		audio.trackDescription = selectedItem.description;
		Audio297302.updateTrackInfo(audio);
		// refreshTrackList runs only after all fields are filled.
		audio.trackDialogRequested = true;
		Audio297302.refreshTrackList(audio);
		audio.showDialog(2);
	}
}
