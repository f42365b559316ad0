/*
 * Fallback path that fills the screen from the item alone and opens dialog 2.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Shows dialog 2 for an item with empty track info fields.
 */
final class Audio348443FallbackRunnable implements Runnable {
   final Audio348443 audio;
   final AudioItem item;

   Audio348443FallbackRunnable(Audio348443 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {

      // Same steps as the track info callback, but all track details are empty; only title and
      // file come from the item.
      audio.removeDialog(3);
      Audio348443.removeTrackDialog(audio);
      // The list is refreshed here before any field changes, the reverse of
      // Audio348443TrackInfoCallback, which does it after infoReady is set.
      Audio348443.refreshTrackList(audio);
      audio.infoTitle = item.title;
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoGenre = "";
      audio.infoNotes   = "";
      audio.infoFile = item.path;
      Audio348443.updateTrackInfo(audio);
      // Set before showDialog(2), so infoReady is already true when the dialog opens.
      audio.infoReady = true;
      audio.showDialog(2);
   }
}
