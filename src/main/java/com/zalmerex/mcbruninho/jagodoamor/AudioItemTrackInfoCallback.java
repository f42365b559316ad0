/*
 * Track-info callback for an Audio297299 owner: it closes its dialogs, copies the item's title and
 * search title plus singular, plural and artist from trackInfo, or blanks when trackInfo is null,
 * then updates, refreshes the list and shows dialog 2.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
	final Audio297299 owner;
	final AudioItem item;

	AudioItemTrackInfoCallback(final Audio297299 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);

		Audio297299.removeTrackDialog(owner);

		// Copy values over
		owner.trackTitle = item.title;

		if (trackInfo != null) {
			owner.trackSingular = trackInfo.singular;
			owner.trackPlural = trackInfo.plural;
			owner.trackArtist = trackInfo.artist;
		} else {
			owner.trackSingular = "";
			owner.trackPlural = "";
			owner.trackArtist = "";
		}
		owner.trackCollection = "";
		owner.trackTitleSearch = item.titleSearch;

		Audio297299.updateTrackInfo(owner);

		// Set before refreshTrackList runs, unlike in AudioItemLoadedRunnable.
		owner.trackInfoUpdated = true;

		Audio297299.refreshTrackList(owner);

		owner.showDialog(2);
	}
}
