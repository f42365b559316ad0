/*
 * Receives the TrackInfo for one item and turns it into dialog state: six track fields,
 * editingTrackInfo, a refreshed track info and list, then dialog 2. Title and url come from the
 * item, and artist, album and year come from the TrackInfo.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class Audio297300TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio297300 audio;
  final AudioItem item;

  Audio297300TrackInfoCallback(Audio297300 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is gone before any field changes.
    this.audio.removeDialog(3);
    Audio297300.removeTrackDialog(this.audio);
    this.audio.trackTitle = this.item.title;
    // Without track info, artist, album and year are cleared to empty strings rather than left
    // from the previous track.
    if (trackInfo != null)
    {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    // trackComment is never read from info, so it is emptied on both branches.
    this.audio.trackComment = "";
    this.audio.trackUrl = this.item.path;
    Audio297300.updateTrackInfo(this.audio);
    this.audio.editingTrackInfo = true;
    Audio297300.refreshTrackList(this.audio);
    // Dialog 2 is shown last, after every field is filled in and editingTrackInfo is set.
    this.audio.showDialog(2);
  }
}
