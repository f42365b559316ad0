package com.zalmerex.mcbruninho.jagodoamor;

import android.widget.Toast;

/**
 * Removes dialog 3 from {@link Audio297302} and tells the user that the track
 * info could not be retrieved.
 */

final class TrackInfoErrorRunnable implements Runnable {
	final Audio297302 audio;

	TrackInfoErrorRunnable(Audio297302 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The Audio297302 instance serves as the Toast's Context.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
