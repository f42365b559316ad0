package com.zalmerex.mcbruninho.jagodoamor;

import android.content.DialogInterface;

final class AudioItemResultListener implements ResultLoader.ResultListener {
	final Audio297299 owner;
	final AudioItem item;

	AudioItemResultListener(final Audio297299 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final LoadResult loadResult) {
		Audio297299.handleLoadResult(owner, item, loadResult);
	}

	@Override
	public final void onStatus(final String finalUrl, final int which) {
		// Only the positive and neutral buttons store the URL on the owner; any other button leaves
		// finalUrl unchanged.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				owner.finalUrl = finalUrl;
				break;
			default:
		}
	}	
}
