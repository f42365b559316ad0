/*
 * Routes load results for one item to Audio348443.handleLoadResult with that item, and records
 * status text for two dialog buttons.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.content.DialogInterface;

/**
 * Listener for a metadata request on an audio item; the neutral and positive buttons store the
 * message.
 */
final class Audio348443ResultListener implements ResultLoader.ResultListener {
   final Audio348443 audio;
   final AudioItem item;

   Audio348443ResultListener(Audio348443 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      Audio348443.handleLoadResult(audio, item, result);
   }

   @Override
   public final void onStatus(String message, int which) {
      // Only the neutral and positive buttons update statusMessage; every other button is ignored.
      if (which != DialogInterface.BUTTON_NEUTRAL && which != DialogInterface.BUTTON_POSITIVE) {
         // For example, which = BUTTON_NEGATIVE (-2) returns here without touching statusMessage.
         return;
      }
      audio.statusMessage = message;
   }
}
