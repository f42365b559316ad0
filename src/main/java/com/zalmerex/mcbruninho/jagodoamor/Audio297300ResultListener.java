package com.zalmerex.mcbruninho.jagodoamor;

final class Audio297300ResultListener
  implements ResultLoader.ResultListener
{
  final Audio297300 audio;
  final AudioItem item;

  Audio297300ResultListener(Audio297300 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    Audio297300.handleLoadResult(this.audio, this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only -3 and -1 store the selected string into dialogInput. Every other value returns without
    // changing it.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.dialogInput = message;
  }
}
