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
    audio.hideProgress();
    audio.updateControls();
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoComment = "";
    audio.infoNotes = "";
    audio.infoPath = item.path;
    audio.formatInfo();
    audio.infoChanged = true;
    audio.showDialog(2);
  }
}
