/*
 * Load listener for one Audio333230 screen and one track. onResult hands the result to
 * handleLoadResult, which picks the screen's error runnable, fallback or callback.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.content.DialogInterface;

final class AudioResultHandler implements ResultLoader.ResultListener {
    final AudioItem item;
    final Audio333230 audio;

    AudioResultHandler(Audio333230 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audio333230.handleLoadResult(audio, item, result);
    }

    @Override
    public final void onStatus(String url, int which) {
        // Only the neutral and positive buttons record the url in errorUrl; any other button is
        // ignored.
        if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_POSITIVE) {
            // AudioScreen.onClick passes dialog 2's text as url, so errorUrl receives that text.
            audio.errorUrl = url;
        }
    }
}
