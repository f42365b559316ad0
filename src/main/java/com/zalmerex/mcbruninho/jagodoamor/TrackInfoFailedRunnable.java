/*
 * Runnable that closes dialog 3 on its Audio297299 owner and shows a long toast saying track info
 * could not be fetched.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio297299 owner;

	TrackInfoFailedRunnable(final Audio297299 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
