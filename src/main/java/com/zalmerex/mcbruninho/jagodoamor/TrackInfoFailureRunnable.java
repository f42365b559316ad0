/*
 * Closes dialog 3 on the Audio297305 context and shows a long toast saying the track info could
 * not be obtained.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio297305 audio;

    TrackInfoFailureRunnable(Audio297305 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
