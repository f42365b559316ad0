/*
 * Callback that closes dialog 3 and the track dialog when track info arrives. It fills the owner's
 * fields from the item and the returned info, then refreshes the list and shows dialog 2.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class Audio297304TrackInfoListener implements TrackInfoCallback {
	
	
	final Audio297304 owner;

	
	final AudioItem item;
	
	
	Audio297304TrackInfoListener(Audio297304 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio297304.removeTrackDialog(owner);
	    owner.trackTitle = item.title;
	    // A null result blanks artist, album and genre, so the previous track's values are not
	    // shown.
	    if (trackInfo != null) {
		    owner.trackArtist = trackInfo.artist;
		    owner.trackAlbum = trackInfo.album;
		    owner.trackGenre = trackInfo.genre;
	    } else {
		    owner.trackArtist = "";
		    owner.trackAlbum = "";
		    owner.trackGenre = "";	    	
	    }
	    owner.trackComment = "";
	    owner.trackDescription = item.description;
		Audio297304.updateTrackInfo(owner);
		owner.trackDialogShown = true;
		// Fields are set before showDialog so dialog 2 reads this track's values.
		Audio297304.refreshTrackList(owner);
		owner.showDialog(2);
	}
}
