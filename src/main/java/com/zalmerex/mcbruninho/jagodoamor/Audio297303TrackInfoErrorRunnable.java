/*
 * Failure path for a track info request. It closes dialog 3 and shows a long toast, and it changes
 * no track field.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.widget.Toast;

final class Audio297303TrackInfoErrorRunnable implements Runnable {
    final Audio297303 audio;

    Audio297303TrackInfoErrorRunnable(final Audio297303 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
