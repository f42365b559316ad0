/*
 * Routes load results for one item to Audio297303.handleLoadResult and keeps a status description
 * for two dialog buttons.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.content.DialogInterface;

/**
 * Listener bound to one activity and one item. The result is passed on with that item.
 */
final class Audio297303ResultListener implements ResultLoader.ResultListener {
    final Audio297303 audio;
    final AudioItem item;

    Audio297303ResultListener(final Audio297303 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final LoadResult result) {
        Audio297303.handleLoadResult(audio, item, result);
    }

    @Override
    public final void onStatus(final String description, final int which) {
        // Only the neutral and positive buttons store the description in errorMessage. All other
        // buttons are ignored.
        switch (which) {
            // The neutral case falls through to the positive one. There is no default, so which =
            // BUTTON_NEGATIVE (-2) leaves errorMessage as it was.
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                audio.errorMessage = description;
                break;
        }
    }
}
