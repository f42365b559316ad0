/*
 * Failure path for the track info request. It changes no track field, leaves editingTrackInfo
 * alone and does not open dialog 2.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.widget.Toast;

final class Audio297300TrackInfoErrorRunnable
  implements Runnable
{
  final Audio297300 audio;

  Audio297300TrackInfoErrorRunnable(Audio297300 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first, then a long toast reports the failure.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
