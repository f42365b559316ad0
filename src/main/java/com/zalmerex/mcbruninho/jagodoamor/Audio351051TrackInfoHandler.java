/*
 * Track-info callback bound to one screen and one chosen item. It copies the item's title and path
 * and the tag values into the screen's fields, then rebuilds dialog 2 and shows it.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Replaces dialog 3 with dialog 2 for the item. Tag fields come from trackInfo, or are blanked
 * when it is null. dialogReady is set before refreshTrackList.
 */
final class Audio351051TrackInfoHandler implements TrackInfoCallback
{
	Audio351051TrackInfoHandler(final Audio351051 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		// Dialog 2 is dropped before the fields change, so the showDialog(2) at the end builds a
		// new dialog instead of showing the old text.
		Audio351051.removeTrackDialog(owner);
		owner.title = item.title;
		if (trackInfo != null)
		{
			owner.artist = trackInfo.artist;
			owner.album = trackInfo.album;
			owner.year = trackInfo.year;
		}
		else
		{
			owner.artist = "";
			owner.album = "";
			owner.year = "";
		}
		// The comment is always blanked, whether or not tags were found.
		owner.comment = "";
		owner.path = item.path;
		// Runs only after every field above is set, so it sees this track's values.
		Audio351051.updateTrackInfo(owner);
		owner.dialogReady = true;
		Audio351051.refreshTrackList(owner);
		owner.showDialog(2);
	}
	private final Audio351051 owner;
	private final AudioItem item;
}
