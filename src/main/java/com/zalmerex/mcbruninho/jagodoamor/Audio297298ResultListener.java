package com.zalmerex.mcbruninho.jagodoamor;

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
    public final void onStatus(String error, int level){
        // Only the two listed levels store the message. Every other level returns without changing
        // errorMessage.
        switch (level) {
            default:
                return;
            case 0xFFFFFFFD:
                break;
            case 0xFFFFFFFF:
                break;
        }

        this.audio.errorMessage = error;
    }

}
