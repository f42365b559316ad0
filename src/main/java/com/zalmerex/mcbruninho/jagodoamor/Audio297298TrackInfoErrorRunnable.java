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
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }

}
