package com.zalmerex.mcbruninho.jagodoamor;

import android.content.DialogInterface;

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
	 * Stores the message in {@link Audio297302#statusMessage} for the neutral and positive
	 * buttons.
	 */
	@Override
	public final void onStatus(String message, int which) {
		// Other buttons leave statusMessage unchanged.
		if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_POSITIVE)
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
