package com.zalmerex.mcbruninho.jagodoamor;

final class Audio297300TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio297300 this$0;
  final AudioItem val$item;

  Audio297300TrackInfoCallback(Audio297300 paramAudio297300, AudioItem paramAudioItem)
  {
    this$0 = paramAudio297300;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio297300.access$5300(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    // Without track info, artist, album and year are cleared to empty strings rather than left
    // from the previous track.
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackUrl = this.val$item.path;
    Audio297300.access$5100(this.this$0);
    this.this$0.editingTrackInfo = true;
    Audio297300.access$5500(this.this$0);
    // Dialog 2 is shown last, after every field is filled in and editingTrackInfo is set.
    this.this$0.showDialog(2);
  }
}
