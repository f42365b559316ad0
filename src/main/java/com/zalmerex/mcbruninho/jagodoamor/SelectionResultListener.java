package com.zalmerex.mcbruninho.jagodoamor;

import com.zalmerex.mcbruninho.jagodoamor.ResultLoader.ResultListener;

/**
 * {@link ResultListener} that passes results for the selected item back to {@link Audio297302}.
 */
final class SelectionResultListener implements ResultListener {
	final Audio297302 audio;
	/**
	 * This is fixed at construction, so the result goes with the item that was selected when the
	 * listener was created.
	 */
	final AudioItem selectedItem;

	SelectionResultListener(Audio297302 audio, AudioItem selectedItem) {
		this.audio = audio;
		this.selectedItem = selectedItem;
	}

	/**
	 * Stores the message in {@link Audio297302#statusMessage} for the codes -3 and -1.
	 */
	@Override
	public final void onStatus(String message, int reqCode) {
		// Other request codes leave statusMessage unchanged.
		if (reqCode == -3 || reqCode == -1)
			audio.statusMessage = message;
	}

	/**
	 * Hands the {@link LoadResult} for the selected item to {@link Audio297302}.
	 */
	@Override
	public final void onResult(final LoadResult result) {
		// The item passed on is the one captured at construction, not the current selection.
		Audio297302.handleLoadResult(audio, selectedItem, result);
	}

}
