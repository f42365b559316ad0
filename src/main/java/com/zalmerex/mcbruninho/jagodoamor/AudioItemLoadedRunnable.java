/*
 * Runnable for an Audio297299 owner once an item has loaded: it closes its dialogs, refreshes the
 * list, takes title and search title from the item with other track fields blank, then updates
 * info and shows dialog 2.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class AudioItemLoadedRunnable implements Runnable {
	final Audio297299 owner;
	final AudioItem item;

	AudioItemLoadedRunnable(final Audio297299 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio297299.removeTrackDialog(owner);
		Audio297299.refreshTrackList(owner);

		// Copy values over
		owner.trackTitle = item.title;

		owner.trackSingular = "";
		owner.trackPlural = "";
		owner.trackArtist = "";
		owner.trackCollection = "";
		owner.trackTitleSearch = item.titleSearch;

		Audio297299.updateTrackInfo(owner);

		owner.trackInfoUpdated = true;

		owner.showDialog(2);
	}
}
