package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Listener for a metadata request on an audio item; status codes -3 and -1 store the message.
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
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 update statusMessage; every other code is ignored.
      if (code != -3 && code != -1) {
         return;
      }
      audio.statusMessage = message;
   }
}
