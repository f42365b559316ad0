/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, leaving every
 * track field unchanged.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.widget.Toast;

final class Audio297304TrackInfoErrorRunnable implements Runnable {
	
	
	final Audio297304 owner;

		
	Audio297304TrackInfoErrorRunnable(Audio297304 owner) {
		this.owner = owner;
	}
	
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
