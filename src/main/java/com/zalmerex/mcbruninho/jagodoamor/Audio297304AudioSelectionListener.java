/*
 * Receives load results and dialog choices for an Audio297304 screen and one AudioItem: onResult
 * hands both to Audio297304.handleLoadResult, and onStatus records the title as selectedTitle only
 * for the neutral or positive button.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.content.DialogInterface;

final class Audio297304AudioSelectionListener implements ResultLoader.ResultListener {
	
	
	final Audio297304 owner;

	
	final AudioItem item;
	
	
	Audio297304AudioSelectionListener(Audio297304 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onResult(LoadResult result) {
		Audio297304.handleLoadResult(owner, item, result);
	}


	@Override
	public final void onStatus(String title, int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEUTRAL:
	    case DialogInterface.BUTTON_POSITIVE:	
			{	
				owner.selectedTitle = title;
			}
	    }
	}
}
