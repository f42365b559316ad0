/*
 * Turns the TrackInfo for one item into dialog state: six info fields, a track info update, a
 * refreshed list and dialog 2. The fallback runnable runs the same steps without TrackInfo.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Receives the track info of an item, fills in the info fields and shows dialog 2.
 */
final class Audio348443TrackInfoCallback implements TrackInfoCallback {
   final Audio348443 audio;
   final AudioItem item;

   Audio348443TrackInfoCallback(Audio348443 audio, AudioItem audioItem) {
      this.audio = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(3);
      Audio348443.removeTrackDialog(audio);
      audio.infoTitle = item.title;
      // Without track info, artist, album and genre become empty strings rather than null.
      if (trackInfo != null) {
         audio.infoArtist = trackInfo.artist;
         audio.infoAlbum = trackInfo.album;
         audio.infoGenre = trackInfo.genre;
      } else {
         audio.infoArtist = "";
         audio.infoAlbum = "";
         audio.infoGenre = "";
      }
      // Notes are never read from trackInfo, so they are emptied on both branches, and the file
      // comes from the item's path.
      audio.infoNotes = "";
      audio.infoFile = item.path;
      Audio348443.updateTrackInfo(audio);
      // infoReady is set only after every info field has been filled.
      audio.infoReady = true;
      // The list is refreshed only after infoReady is set, just before dialog 2 opens.
      Audio348443.refreshTrackList(audio);
      audio.showDialog(2);
   }
}
