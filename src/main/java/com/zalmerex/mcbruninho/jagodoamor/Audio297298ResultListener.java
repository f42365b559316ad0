/*
 * Listener built for one screen and one item. Load results go to Audio297298.handleLoadResult with
 * that item, and status strings for two dialog buttons are kept in errorMessage.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.content.DialogInterface;

final class Audio297298ResultListener implements ResultLoader.ResultListener {
    final Audio297298 audio;
    final AudioItem item;

    Audio297298ResultListener(Audio297298 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result){
        // Forwards the result together with the item captured at construction.
        Audio297298.handleLoadResult(this.audio, this.item, result);
    }

    @Override
    public final void onStatus(String error, int which){
        // Only the neutral and positive buttons store the message. Every other button returns
        // without changing errorMessage.
        switch (which) {
            // For example, which = DialogInterface.BUTTON_NEGATIVE (-2) lands here and returns.
            default:
                return;
            case DialogInterface.BUTTON_NEUTRAL:
                break;
            case DialogInterface.BUTTON_POSITIVE:
                break;
        }

        // Reached only through the two breaks above, and a null error is stored as given.
        this.audio.errorMessage = error;
    }

}
