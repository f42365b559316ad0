package com.zalmerex.mcbruninho.jagodoamor;

final class Audio297300FallbackRunnable
  implements Runnable
{
  final Audio297300 this$0;
  final AudioItem val$item;

  Audio297300FallbackRunnable(Audio297300 paramAudio297300, AudioItem paramAudioItem)
  {
    this$0 = paramAudio297300;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that opens dialog 2 with only the item's title and url. All other track fields are
    // cleared to empty strings.
    this.this$0.removeDialog(3);
    Audio297300.access$5300(this.this$0);
    Audio297300.access$5500(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackComment = "";
    this.this$0.trackUrl = this.val$item.path;
    Audio297300.access$5100(this.this$0);
    this.this$0.editingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
