/*
 * Runnable that fills audio's track-info fields with only the item's title and path, blanking
 * artist, album, comment and notes, refreshes the track list, then sets infoChanged and shows
 * dialog 2 in place of dialog 3.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class FallbackInfoHandler implements Runnable {
  final Audio299884 audio;
  final AudioItem item;
  
  FallbackInfoHandler(Audio299884 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio299884.removeTrackDialog(audio);
    Audio299884.refreshTrackList(audio);
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoComment = "";
    audio.infoNotes = "";
    audio.infoPath = item.path;
    Audio299884.updateTrackInfo(audio);
    audio.infoChanged = true;
    audio.showDialog(2);
  }
}
