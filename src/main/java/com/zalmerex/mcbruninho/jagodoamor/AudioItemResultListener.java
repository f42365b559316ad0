package com.zalmerex.mcbruninho.jagodoamor;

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
	public final void onStatus(final String finalUrl, final int returnCode) {
		// Only return codes -1 and -3 store the URL on the owner; any other code leaves finalUrl
		// unchanged.
		switch (returnCode) {
			case -1:
			case -3:
				owner.finalUrl = finalUrl;
				break;
			default:
		}
	}	
}
