package com.zalmerex.mcbruninho.jagodoamor;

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
    public final void onStatus(String url, int messageId) {
        // Only message ids -3 and -1 record the url in errorUrl; any other message is ignored.
        if (messageId == -3 || messageId == -1) {
            audio.errorUrl = url;
        }
    }
}
