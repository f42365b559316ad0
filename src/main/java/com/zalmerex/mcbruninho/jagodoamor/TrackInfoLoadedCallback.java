package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Callback that shows the track details of the selected item once they are retrieved.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	/**
	 * Outer Instance.
	 */
	final Audio297302 s;
	final AudioItem selectedItem;

	TrackInfoLoadedCallback(Audio297302 s, AudioItem selectedItem) {
		this.s = s;
		this.selectedItem = selectedItem;
	}

	/**
	 * Removes dialog 3 from {@link Audio297302} and shows the track details in dialog 2.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		s.removeDialog(3);
		Audio297302.access$5300(s);

		s.trackTitle = selectedItem.title;
		// Update currently selected Track Information.
		if (ti != null) {
			s.trackArtist = ti.artist;
			s.trackAlbum = ti.album;
			s.trackGenre = ti.genre;
		} else {
			s.trackArtist = "";
			s.trackAlbum = "";
			s.trackGenre = "";
		}
		// The year is always blank, whatever TrackInfo holds.
		s.trackYear = "";
		s.trackDescription = selectedItem.description;
		Audio297302.access$5100(s);
		// access$5500 runs only after all fields are filled.
		s.trackDialogRequested = true;
		Audio297302.access$5500(s);
		s.showDialog(2);
	}
}
