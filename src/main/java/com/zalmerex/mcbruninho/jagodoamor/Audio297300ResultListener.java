package com.zalmerex.mcbruninho.jagodoamor;

final class Audio297300ResultListener
  implements ResultLoader.ResultListener
{
  final Audio297300 this$0;
  final AudioItem val$item;

  Audio297300ResultListener(Audio297300 paramAudio297300, AudioItem paramAudioItem)
  {
    this$0 = paramAudio297300;
    val$item = paramAudioItem;
  }

  @Override
  public final void onResult(LoadResult paramAudioResult)
  {
    Audio297300.access$3300(this.this$0, this.val$item, paramAudioResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only -3 and -1 store the selected string into dialogInput. Every other value returns without
    // changing it.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.dialogInput = paramString;
  }
}
