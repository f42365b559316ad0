/*
 * Holds one Audio351051 screen and, when run, uses it twice: as the owner of dialog 3 and as the
 * Context that the toast needs.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Removes dialog 3 and shows a long toast saying track info was unavailable.
 */
final class Audio351051TrackInfoErrorRunnable implements Runnable
{
	Audio351051TrackInfoErrorRunnable(final Audio351051 owner)
	{
		this.owner = owner;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info,
			android.widget.Toast.LENGTH_LONG).show();
	}
	private final Audio351051 owner;
}
