package com.zalmerex.mcbruninho.jagodoamor;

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
    public final void onStatus(final String description, final int code) {
        // Only codes -3 and -1 store the description in errorMessage. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                audio.errorMessage = description;
                break;
        }
    }
}
