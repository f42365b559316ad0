package com.zalmerex.mcbruninho.jagodoamor;

import android.content.DialogInterface;

/**
 * Forwards load results for one item to the owner. Only the neutral and positive buttons record the
 * new path as errorPath.
 */
final class TrackResultListener implements ResultLoader.ResultListener
{
	TrackResultListener(final Audio351051 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(final LoadResult result)
	{
		Audio351051.handleLoadResult(owner, item, result);
	}
	@Override
	public final void onStatus(final String newPath, final int which)
	{
		if ((which == DialogInterface.BUTTON_NEUTRAL) || (which == DialogInterface.BUTTON_POSITIVE))
			owner.errorPath = newPath;
	}
	final Audio351051 owner;
	final AudioItem item;
}
