/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. A load goes
 * through loadPlaylist and a Playlist.PlaylistLoader. An expand builds a new playlist with a
 * Playlist.PlaylistExpander from resource string arrays, on top of the static current playlist. A
 * save writes that current playlist through savePlaylist. Each status change goes through
 * setStatus, which also stores the status name in a private preferences file so the static
 * readStatus helpers can query it from any context. A cancel arrives in onStartCommand on the main
 * thread and sets flags that the worker reads.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297303_PlaylistManager extends IntentService {
	
	private static final String ACTION_BASE = "org.example.audioplayer.";
	public static final String ACTION_PREFIX = ACTION_BASE + "Audio297303.PlaylistManager.";	
	
	// name of the preferences file that holds the current status
	private static final String PREFS_NAME = ACTION_BASE + "Audio297303.PlaylistManager";
	
	/**
	 * Intent actions the service accepts; CANCEL is acted on in onStartCommand, the other three in
	 * onHandleIntent.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL", 
                               ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
							   ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
							   ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
 	
	
	/**
	 * Sent after a successful load with the file name and playlist id; NOT_LOADED instead carries
	 * the status name and file name.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Carries EXTRA_STATUS, plus the file name or playlist id when the caller passed one.
	 */
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	 
	public static final String EXTRA_PREFIX = ACTION_BASE + "PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Ids of string arrays read with getStringArray during expansion; an absent extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Private, so in this class only createLoadIntent sets it, always to 0, which turns the age
	 * check off; when absent, PLAYLIST_MAX_AGE_MILLISECS applies.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
 	

	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day, which still fits in an int.
	 */
	private static final int PLAYLIST_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
	
	
	/**
	 * Static, so it outlives each service instance; expand and save use it as their base, and the
	 * loaded and expanded broadcast helpers overwrite it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; broadcastError and broadcastPlaylistNotLoaded send its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned on the worker thread and read on the main thread so a cancel can reach the running
	 * expander or loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile Playlist.PlaylistLoader loader;

	
	/**
	 * Set from onStartCommand; onHandleIntent checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	
	private LocalBroadcastManager broadcaster;

	
	
	public Audio297303_PlaylistManager(){
		super("Audio297303_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must run before any intent is handled, since every broadcast helper sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
		
	}
	

	/**
	 * A loader still running or pending is marked cancelled unless the status is SAVING, so an
	 * in-progress save is not cancelled here; a live expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// see if we should cancel any operation that might be in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
		    expander.cancel();	
		}
		super.onDestroy();
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			String action = intent.getAction();
		  	// This runs on the main thread before the intent is queued, so a cancel reaches work
		  	// the worker is already doing; the intent is still passed to super and later ignored
		  	// by onHandleIntent.
		  	if (ACTION_CANCEL.equals(action)) {
		  		// cancel any threads that might be running
		  		cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
				    expander.cancel();	
				}
				
		  		// hand over to parent and terminate as soon as possible
				stopSelf();  			
		  			
		  	}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final 	String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
												PLAYLIST_MAX_AGE_MILLISECS);
				// A null or empty name skips loading and reports ERROR_LOADING, with no filename
				// extra when the name is null.
				if (fileName != null && !"".equals(fileName)) {
					Playlist p = null;
					p = loadPlaylist(fileName, maxAgeMs);
					// Checked before the result: a cancelled load returns null with status still
					// LOADING, and here it becomes CANCELLED_LOADING with an error broadcast
					// instead of NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) 
								     || (expander != null &&
								     expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else
					if (p != null) {
						broadcastPlaylistLoaded(fileName, p);
					} else {
						// p is null here with STALE, NOT_FOUND or ERROR_LOADING already set by
						// loadPlaylist, and that status travels in the broadcast.
						broadcastPlaylistNotLoaded(fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);	
				// Use the current playlist as the base for expansion.
				Playlist p = getCurrentPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (p != null) {	
					playlistId = p.id;
					// Callers must pass all four ids; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
									 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean didExpand = false;
					boolean saveAfterExpanding = false;		
					// A null name also passes this test because "".equals(null) is false;
					// savePlaylist then rejects the null and reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion skips the work and reports
					// CANCELLED_EXPANDING with the base playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);	
						return;
					} else
					if (p != null) {
						Resources res = getResources();
						if (res != null) {
							// The result keeps the base playlist's id, title, description, image,
							// creator and location, with tracks from the four arrays given to
							// addTracks.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);	
								expander.description = p.description;
								expander.image = p.image;
								expander.creator = p.creator;
								expander.location = p.location;
								expandedPlaylist = expander.
									addTracks(files, titles, descriptions, types).build();												
								didExpand = true;
							}
						}
					}
					// A cancelled expander is reported as CANCELLED_EXPANDING even if a playlist
					// was built; any other missing result is ERROR_EXPANDING.
					if (expandedPlaylist == null || !didExpand || (expander != null && expander.isCancelled())) {
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						// AudioService is told first, then the broadcast makes the expanded
						// playlist current, and only then is it optionally saved.
						setStatus(PlaylistStatus.EXPANDED);
						// tell Audio Service that our current playlist was 
						// just expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(fileName, expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				// A null current playlist or a missing file name makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);	
				// Use the current playlist as the base for saving.
				Playlist p = getCurrentPlaylist();
				savePlaylist(p, intent.
						getStringExtra(Audio297303_PlaylistManager.EXTRA_FILENAME));			    		     
			} else
		    if  (ACTION_CANCEL.equals(action)) {
		    	// nothing to do here, cancelling is handled in onStartCommand
		    }
		}
	}
	
	
	/**
	 * Returns null on cancel, loader failure, stale file or I/O error. On cancel the status stays
	 * LOADING; the other cases set STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMs) {
		Playlist p = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		PlaylistStatus errorStatus;
    		try {
    		    // Age is measured from a time taken before the load started.
    		    long now = System.currentTimeMillis();
    			// fetch playlist from file 
    		    loader.load(Audio297303_PlaylistManager.this /* context */,
    			                            		fileName);
    		    if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}
    		    // Example: with the default 86,400,000 ms limit, a timestamp 25 hours old gives
    		    // 90,000,000 > limit, so STALE; a future timestamp gives a negative age, also
    		    // STALE; maxAgeMs 0 skips the check.
    		    long fileAgeMs = now - loader.timestamp;
    		    if (maxAgeMs > 0 &&
    		        (fileAgeMs < 0 || fileAgeMs > maxAgeMs)) {
    		    	// file too old or dated in the future
    		    	setStatus(PlaylistStatus.STALE);
    		    	return null;
    		    }
				// currentPlaylist is not set here; broadcastPlaylistLoaded sets it once
				// onHandleIntent receives this result.
				p = 
				 loader.createPlaylist(Audio297303_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				// tell AudioService about changes to playlist
			    AudioService.onPlaylistLoaded(p);
			    return p;
			} catch (FileNotFoundException e1) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e1) {
				e1.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
    	}
		return p;		
	}
	
	
	/**
	 * Success sets SAVED and sends PLAYLIST_SAVED; a null playlist, a null or empty name, or an
	 * IOException sets ERROR_SAVING and sends an error with the file name.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if (p != null && 
			fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
	    	// Replaces the loader field, so a later cancel or onDestroy inspects this saving
	    	// loader rather than an earlier loading one.
	    	loader = new Playlist.PlaylistLoader(p);
	    	if (loader == null) {
	    		return;
	    	}
    		try {
				loader.save(Audio297303_PlaylistManager.this, // context
						 fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
    		} catch (IOException e1) {
				e1.printStackTrace();
    		} 
		}
		// if we get here, something went wrong saving
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	

	
	/**
	 * commit writes synchronously, so a readStatus from another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
			        getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	

	/**
	 * Sends the status field as it stands, so callers set the status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio297303_PlaylistManager.ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio297303_PlaylistManager.EXTRA_STATUS, 
							  status.name());
		if (fileName != null) {
			i.putExtra(Audio297303_PlaylistManager.EXTRA_FILENAME, 
							 fileName);
    	}
		if (playlistId != null) {
			i.putExtra(Audio297303_PlaylistManager.EXTRA_PLAYLIST_ID, 
							 playlistId);
    	}
		broadcaster.sendBroadcast(i); 
	}
	
	
	/**
	 * The current playlist is replaced even when p is null, but a broadcast goes out only for a
	 * non-null p.
	 */
	private void broadcastPlaylistExpanded(String fileName,
										   Playlist p) {
		Intent i = new Intent();
		i.setAction(Audio297303_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		if (p != null) {
		    i.putExtra(Audio297303_PlaylistManager.EXTRA_PLAYLIST_ID, 
						   p.id);
			broadcaster.sendBroadcast(i); 
		}	
	}
	
	
	/**
	 * Same rule as the expanded broadcast: currentPlaylist is always replaced and a broadcast is
	 * sent only for a non-null p.
	 */
	private void broadcastPlaylistLoaded(String fileName, Playlist p) {
  		Intent i = new Intent();
		i.setAction(Audio297303_PlaylistManager.ACTION_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		if (p != null) {
		    i.putExtra(Audio297303_PlaylistManager.EXTRA_FILENAME, 
				 			 fileName);
		    i.putExtra(Audio297303_PlaylistManager.EXTRA_PLAYLIST_ID, 
			 				 p.id);
			broadcaster.sendBroadcast(i); 
		}	
	}
	
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(Audio297303_PlaylistManager.ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio297303_PlaylistManager.EXTRA_FILENAME, 
								 fileName);
		broadcaster.sendBroadcast(i); 
	}
	
	
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent i = new Intent();
		i.setAction(Audio297303_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio297303_PlaylistManager.EXTRA_STATUS, 
								 status.name());
		i.putExtra(Audio297303_PlaylistManager.EXTRA_FILENAME, 
								 fileName);
		broadcaster.sendBroadcast(i); 
	}
	
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio297303_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
   
    
	/**
	 * Returns UNKNOWN when nothing was stored; setStatus writes enum names, which valueOf maps
	 * back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {    	
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
			ctx.
			getSharedPreferences(Audio297303_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", 
									PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		
		return playlistStatus;
	}
	

	static boolean isExpanding(ContextWrapper ctx) {    	
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
		

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = 
		   readStatus(ctx);
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = 
		   readStatus(ctx);
		return status == PlaylistStatus.SAVING || 
			   status == PlaylistStatus.EXPANDING;
	}
	

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	

	/**
	 * The max age of 0 disables the staleness check, so a load started this way never ends as
	 * STALE.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent i = new Intent(
				ACTION_LOAD, // action
				null,	 	 // data 
				ctx,		 // context 
				Audio297303_PlaylistManager.class // component 
				);
		i.putExtra(EXTRA_FILENAME, 
				   fileName);
	    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				   0L);
		return i;
	}
}
