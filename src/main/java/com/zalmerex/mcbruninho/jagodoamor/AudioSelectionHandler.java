package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Routes load results for the one AudioItem it was created for.
 */
final class AudioSelectionHandler implements ResultLoader.ResultListener {
  final Audio299884 audio;
  final AudioItem item;
  
  AudioSelectionHandler(Audio299884 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(LoadResult loadResult) {
    Audio299884.handleLoadResult(audio, item, loadResult);
  }
  
  @Override
  public final void onStatus(String phrase, int errorCode) {
    // Only codes -3 and -1 record the phrase; any other error is dropped here.
    if (errorCode == -3 || errorCode == -1) {
      audio.lastPhrase = phrase;
    }
  }
}
