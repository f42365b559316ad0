package com.zalmerex.mcbruninho.jagodoamor;

import android.widget.Toast;

final class Audio297300TrackInfoErrorRunnable
  implements Runnable
{
  final Audio297300 this$0;

  Audio297300TrackInfoErrorRunnable(Audio297300 paramAudio297300)
  {
    this$0 = paramAudio297300;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is removed first, then a long toast reports the failure.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
