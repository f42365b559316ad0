package com.zalmerex.mcbruninho.jagodoamor;

import android.content.DialogInterface;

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
  public final void onStatus(String phrase, int which) {
    // Only the neutral and positive buttons record the phrase; any other button is dropped here.
    if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_POSITIVE) {
      audio.lastPhrase = phrase;
    }
  }
}
