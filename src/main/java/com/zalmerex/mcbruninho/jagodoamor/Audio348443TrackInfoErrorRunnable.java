/*
 * Failure path for the track info request. It is built from the screen alone and, unlike the
 * fallback and the callback, takes no item.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user that the track info could not be retrieved.
 */
final class Audio348443TrackInfoErrorRunnable implements Runnable {
   final Audio348443 audio;


   Audio348443TrackInfoErrorRunnable(Audio348443 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // Only removes dialog 3 and shows a long toast; no info fields change and dialog 2 is not
      // shown.
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
