/*
 * Shows dialog 2 for an item from its own data, with no TrackInfo involved.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class Audio297300FallbackRunnable
  implements Runnable
{
  final Audio297300 audio;
  final AudioItem item;

  Audio297300FallbackRunnable(Audio297300 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback that opens dialog 2 with only the item's title and url. All other track fields are
    // cleared to empty strings.
    this.audio.removeDialog(3);
    Audio297300.removeTrackDialog(this.audio);
    // The list is refreshed here before any field changes, while Audio297300TrackInfoCallback
    // refreshes it after editingTrackInfo is set.
    Audio297300.refreshTrackList(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackComment = "";
    this.audio.trackUrl = this.item.path;
    Audio297300.updateTrackInfo(this.audio);
    // Set before showDialog(2), so the flag is already true when the dialog opens.
    this.audio.editingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
