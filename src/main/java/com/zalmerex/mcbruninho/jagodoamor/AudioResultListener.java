package com.zalmerex.mcbruninho.jagodoamor;

import android.content.DialogInterface;

final class AudioResultListener implements ResultLoader.ResultListener {
    final Audio297305 audio;
    final AudioItem item;

    AudioResultListener(Audio297305 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audio297305.handleLoadResult(this.audio, this.item, result);
    }

    @Override
    public final void onStatus(String msg, int which) {
        // Only the positive and neutral buttons record msg as the error message; other buttons
        // leave it unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEUTRAL) {
            this.audio.errorMessage = msg;
        }
    }
}
