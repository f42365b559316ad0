package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Shows dialog 2 with only the title and path known and the other tags blanked. access$5500 runs
 * before the fields are set.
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
		Audio351051.access$5300(owner);
		Audio351051.access$5500(owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.year = "";
		owner.comment = "";
		owner.path = item.path;
		Audio351051.access$5100(owner);
		owner.dialogReady = true;
		owner.showDialog(2);
	}
	final com.zalmerex.mcbruninho.jagodoamor.Audio351051 owner;
	final AudioItem item;
}
