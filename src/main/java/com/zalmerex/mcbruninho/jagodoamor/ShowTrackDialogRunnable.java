package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Shows dialog 2 with only the title and path known and the other tags blanked. refreshTrackList
 * runs before the fields are set.
 */
final class ShowTrackDialogRunnable implements Runnable
{
	ShowTrackDialogRunnable(final Audio351051 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio351051.removeTrackDialog(owner);
		Audio351051.refreshTrackList(owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.year = "";
		owner.comment = "";
		owner.path = item.path;
		Audio351051.updateTrackInfo(owner);
		owner.dialogReady = true;
		owner.showDialog(2);
	}
	final Audio351051 owner;
	final AudioItem item;
}
