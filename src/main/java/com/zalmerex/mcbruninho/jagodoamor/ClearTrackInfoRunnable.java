package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Clears the track details in {@link Audio297302} and shows them for the selected
 * {@link AudioItem} via {@link Audio297302#showDialog(int)}.
 */
final class ClearTrackInfoRunnable implements Runnable {
	/**
	 * Outer Instance.
	 */
	final Audio297302 s;
	final AudioItem selectedItem;

	ClearTrackInfoRunnable(Audio297302 s, AudioItem selectedItem) {
		this.s = s;
		this.selectedItem = selectedItem;
	}

	@Override
	public final void run() {
		s.removeDialog(3);
		Audio297302.access$5300(s);
		// Here access$5500 runs before the fields are reset, the reverse of the order in
		// TrackInfoLoadedCallback.
		Audio297302.access$5500(s);
		// Clear currently selected Track Information.
		s.trackTitle = selectedItem.title;
		// The details are blanked so none are left over from the previously shown track.
		s.trackArtist = "";
		s.trackAlbum = "";
		s.trackGenre = "";
		s.trackYear = "";
		s.trackDescription = selectedItem.description;
		Audio297302.access$5100(s);

		s.trackDialogRequested = true;
		s.showDialog(2);
	}
}
