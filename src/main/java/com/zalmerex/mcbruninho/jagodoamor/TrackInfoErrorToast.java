/*
 * Runnable that removes dialog 3 from the held Audio333230 instance, then uses that instance as
 * the context for a long toast saying track info could not be fetched.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio333230 audio;

    TrackInfoErrorToast(Audio333230 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG)
                    .show();
    }
}
