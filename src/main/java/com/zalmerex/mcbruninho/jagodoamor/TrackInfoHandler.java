/*
 * Callback that copies a TrackInfo's artist, album and comment into audio's info fields, or blanks
 * them when trackInfo is null, keeping the item's title and path and empty notes. It follows the
 * same sequence as FallbackInfoHandler, except that refreshTrackList runs after infoChanged is set
 * rather than before.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class TrackInfoHandler implements TrackInfoCallback {
  final Audio299884 audio;
  final AudioItem item;
  
  TrackInfoHandler(Audio299884 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    Audio299884.removeTrackDialog(audio);
    audio.infoTitle = item.title;
    if (trackInfo != null) {
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoComment = trackInfo.comment;
    } else {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoComment = "";
    }
    audio.infoNotes = "";
    audio.infoPath = item.path;
    // All fields must be set before updateTrackInfo. infoChanged must be set before showDialog(2).
    Audio299884.updateTrackInfo(audio);       
    audio.infoChanged = true;
    Audio299884.refreshTrackList(audio);
    audio.showDialog(2);
  }
}
