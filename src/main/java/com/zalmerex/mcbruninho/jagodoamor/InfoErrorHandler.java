/*
 * Runnable that removes dialog 3 from audio and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.widget.Toast;

final class InfoErrorHandler implements Runnable {
  final Audio299884 audio;
  
  InfoErrorHandler(Audio299884 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
