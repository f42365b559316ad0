/*
 * Routes load results for one item to Audio297307.handleLoadResult and records a status string for
 * two dialog buttons.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.content.DialogInterface;

/**
 * Listener tied to one item; each load result is handed back with that item.
 */
final class Audio297307ResultListener implements ResultLoader.ResultListener {

	final Audio297307 audio;
	final AudioItem item;
	
	Audio297307ResultListener(Audio297307 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audio297307.handleLoadResult(audio, item, result);
	}

	@Override
	public final void onStatus(String string, int which) {
		// Only the neutral and positive buttons keep the message
		if (which != DialogInterface.BUTTON_NEUTRAL && which != DialogInterface.BUTTON_POSITIVE) {
			// For example, which = BUTTON_NEGATIVE (-2) returns here, and statusMessage keeps its
			// old value.
			return;
		}
		audio.statusMessage = string;
	}
	
}
