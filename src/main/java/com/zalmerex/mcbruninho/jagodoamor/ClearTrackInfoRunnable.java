package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Clears the track details in {@link Audio297302} and shows them for the selected
 * {@link AudioItem} via {@link Audio297302#showDialog(int)}.
 */
final class ClearTrackInfoRunnable implements Runnable {
	final Audio297302 audio;
	final AudioItem selectedItem;

	ClearTrackInfoRunnable(Audio297302 audio, AudioItem selectedItem) {
		this.audio = audio;
		this.selectedItem = selectedItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio297302.removeTrackDialog(audio);
		// Here refreshTrackList runs before the fields are reset, the reverse of the order in
		// TrackInfoLoadedCallback.
		Audio297302.refreshTrackList(audio);
		// Clear currently selected Track Information.
		audio.trackTitle = selectedItem.title;
		// The details are blanked so none are left over from the previously shown track.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackYear = "";
		audio.trackDescription = selectedItem.description;
		Audio297302.updateTrackInfo(audio);

		audio.trackDialogRequested = true;
		audio.showDialog(2);
	}
}
