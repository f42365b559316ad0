/*
 * Listener bound to one screen and one item. Results go to Audio297300.handleLoadResult with that
 * item, and dialogInput keeps the string from two buttons.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.content.DialogInterface;

final class Audio297300ResultListener
  implements ResultLoader.ResultListener
{
  final Audio297300 audio;
  final AudioItem item;

  Audio297300ResultListener(Audio297300 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    Audio297300.handleLoadResult(this.audio, this.item, result);
  }

  @Override
  public final void onStatus(String message, int which)
  {
    // Only the neutral and positive buttons store the selected string into dialogInput. Every
    // other button returns without changing it.
    switch (which)
    {
    default:
      return;
    // The neutral case falls into the positive one, and both leave the switch to reach the
    // assignment. For example, which = BUTTON_NEGATIVE (-2) returns from default instead.
    case DialogInterface.BUTTON_NEUTRAL:
    case DialogInterface.BUTTON_POSITIVE:
    }
    this.audio.dialogInput = message;
  }
}
