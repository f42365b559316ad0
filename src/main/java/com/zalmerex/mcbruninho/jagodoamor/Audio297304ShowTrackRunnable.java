/*
 * Closes dialog 3 and the track dialog, refreshes the list, and fills the owner's track fields
 * from the item's title and description, with the other fields blank. It then calls
 * updateTrackInfo and shows dialog 2 with trackDialogShown set.
 */
package com.zalmerex.mcbruninho.jagodoamor;

final class Audio297304ShowTrackRunnable implements Runnable {
	
	
	final Audio297304 owner;

	
	final AudioItem item;
	
		
	Audio297304ShowTrackRunnable(Audio297304 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio297304.removeTrackDialog(owner);
		Audio297304.refreshTrackList(owner);
	    owner.trackTitle = item.title;
	    owner.trackArtist = "";
	    owner.trackAlbum = "";
	    owner.trackGenre = "";
	    owner.trackComment = "";
	    owner.trackDescription = item.description;
		Audio297304.updateTrackInfo(owner);
		owner.trackDialogShown = true;
		owner.showDialog(2);				
	}
}
