/*
 * Failure path for a track info request. No info field or trackInfoShown changes, and dialog 2
 * stays closed.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports with a long toast that no track info was obtained.
 */
final class Audio297307TrackInfoErrorRunnable implements Runnable {

	final Audio297307 audio;
	
	Audio297307TrackInfoErrorRunnable(Audio297307 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
