/*
 * Failure path for a track info request. It closes dialog 3 and shows a long toast, and it leaves
 * the info fields and showTrackInfo unchanged.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.widget.Toast;

final class Audio297298TrackInfoErrorRunnable implements Runnable {
    final Audio297298 audio;

    Audio297298TrackInfoErrorRunnable(Audio297298 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
