package com.zalmerex.mcbruninho.jagodoamor;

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
    public final void onStatus(String msg, int code) {
        // Only codes -1 and -3 record msg as the error message; other status codes leave it
        // unchanged.
        if (code == -1 || code == -3) {
            this.audio.errorMessage = msg;
        }
    }
}
