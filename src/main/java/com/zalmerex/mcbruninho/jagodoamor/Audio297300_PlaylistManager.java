/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so static helpers
 * such as isLoading can read progress from any context. A loaded or expanded playlist becomes the
 * static current playlist, which EXPAND and SAVE then read, so a LOAD or an earlier EXPAND has to
 * succeed first. A CANCEL intent is acted on in onStartCommand on the main thread, where it marks
 * the running loader and expander cancelled and sets a flag that onHandleIntent checks after its
 * work.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalmerex.mcbruninho.jagodoamor.Playlist.PlaylistExpander;
import com.zalmerex.mcbruninho.jagodoamor.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is used to load/save and expand playlists asynchronously in the background.
 * 
 * @see Playlist
 */
public class Audio297300_PlaylistManager extends IntentService {

    /**
     * Computed through the static method so actions and broadcasts share one prefix; the result
     * ends in a dot, which setStatus and getStatus strip to form the preferences name.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    // Extras use a prefix without the "Audio297300" part
    private static final String EXTRA_PREFIX = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE  = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    /**
     * Broadcast actions become the action prefix plus "broadcast." plus a suffix, so the loaded
     * event ends in "broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
	/**
     * Creates an intent that loads the specified playlist in the background.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
    	// Passing the class makes the intent explicit, so it reaches only this service; the zero
    	// max age means loadPlaylist skips the age check for such requests.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio297300_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, playlistName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
	 * Loads the specified playlist if && only if the file can be found && it not older than the 
	 * specified maximum age.
	 * @param maxAgeMillisecs The maximum age of the play list in milliseconds (E.g. 48 hours 
	 * passed in as 48 * 60 * 60 * 1000). If 0 is passed in, the age of the playlist doesn't matter.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMillisecs) {
		Playlist retval = null;
		
		// Stored in the volatile field rather than a local so onStartCommand and onDestroy, on the
		// main thread, can mark this loader cancelled while load runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long nowMillisecs = System.currentTimeMillis();
				boolean doCancel = false;
				
				// A cancelled loader makes this return null without changing the status, so the
				// LOADING status set by the caller stays. A stopped one sets ERROR_LOADING.
				loader.load(this, playlistName);
				doCancel = (loader.isCancelled() || loader.hasFailed());
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (doCancel)
					return retval;
	    		
	    		// Example: with a limit of 86,400,000 ms and a file stamped 25 hours ago, the age
	    		// is 90,000,000 ms, over the limit, so the status becomes STALE and null is
	    		// returned; a timestamp later than now gives a negative age and is also STALE.
	    		long ageMillisecs = ( nowMillisecs - loader.timestamp );
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return retval;
				}
	    		
	    		retval = loader.createPlaylist(this);

	    		setStatus(PlaylistStatus.FRESH);
	    		// AudioService is told before onHandleIntent publishes the playlist as current and
	    		// broadcasts it.
	    		AudioService.onPlaylistLoaded(retval);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retval;
	}
	
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND write it, EXPAND and SAVE
	 * read it, and the accessors give other classes in the package the same value.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return Audio297300_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist inPlaylist) {
		Audio297300_PlaylistManager.currentPlaylist = inPlaylist;
	}
	
    public static String getActionPrefix() {
		return "com.zalmerex.mcbruninho.jagodoamor.Audio297300.PlaylistManager.";
	}

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Both hold the last worker created; onStartCommand and onDestroy cancel through them from the
	 * main thread, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	public Audio297300_PlaylistManager() {
		super("Audio297300_PlaylistManager");
	}
	
	/**
	 * Saves the specified playlist if && only if it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String playlistName) {
		// A null or empty name, or no playlist, skips the save and reports ERROR_SAVING together
		// with an error broadcast.
		boolean ok = 
				(playlist != null) && 
				(playlistName != null) && 
				(!"".equals(playlistName));
		if (ok) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		loader = new PlaylistLoader(playlist);
    		if (loader != null) {
				try {
		    		loader.save(this, playlistName);
		    		
		    		setStatus(PlaylistStatus.SAVED);
		    		
		    		Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
					// Receivers get only the file name; the saved playlist is also the one
					// getCurrentPlaylist returns, whether the save came from SAVE or after EXPAND.
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistName, null);
				}
    		}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistName, null);
		}
	}
	
	/**
	 * The preferences file name is the action prefix without its trailing dot,
	 * "com.zalmerex.mcbruninho.jagodoamor.Audio297300.PlaylistManager", and getStatus must use the
	 * same name. commit() writes synchronously.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts sent by this instance, while the preference copy lets
		// getStatus answer for other components.
		this.status = status;
		
		SharedPreferences preferences = 
        		getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), 
        		MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	        	editor.putString("STATUS", status.name() );
	        	editor.commit();
	        }
        }
	}
	
	/**
     * Send an error message that loading / saving the playlist failed.
     */
	private void broadcastError(String playlistName, String requestingPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, such as ERROR_SAVING or CANCELLED_EXPANDING, so
		// receivers can tell which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
		if (requestingPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, requestingPlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving, since an expand request
	 * may end with a save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return 
				(status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return 
				(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = 
        		ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), 
        		MODE_PRIVATE);
        // Before any setStatus call the key is absent and UNKNOWN is returned; a stored string
        // that names no constant makes valueOf throw IllegalArgumentException.
        if (sp != null && sp.contains("STATUS") ) {
        	final String strStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name() );
        	status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		
		// Obtained here, before any intent is handled, since every result path broadcasts through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
	public void onDestroy() {
    	// Stop loading and expanding that may still be running; saving is left alone.
    		if ( (status != PlaylistStatus.SAVING) && 
	    		(loader != null) && 
	    		(loader.isRunning() || loader.isPending())
	    	) {
    			// The loader is cancelled by writing its state directly, while the expander
    			// exposes cancel().
    			loader.state = PlaylistLoader.LoaderState.CANCELLED;
	    	}
    		if ( (expander != null) && 
    			(expander.isRunning() || expander.isPending())
    		) {
    			expander.cancel();
    		}
    		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // LOAD the playlist in the background
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 hour default applies only when the extra is absent; createLoadIntent
				// always sets 0, which disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS);

				if ( (playlistName != null) && (!"".equals(playlistName)) ) {
					Playlist playlist = loadPlaylist(playlistName, maxAgeMillisecs);
					// Cancellation is checked after loading finishes, so a cancel during load
					// turns the result into CANCELLED_LOADING even if a playlist was read; an
					// expander cancelled by an earlier request also counts.
					boolean ok = 
							(!cancelled) &&
							((loader == null) || (!loader.isCancelled())) && 
							((expander == null) || (!expander.isCancelled()))
					;
					if (ok) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        		
								// Set before the broadcast so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
			            	Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
			            	// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			            	broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
			            	broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
			            	
			            	broadcastManager.sendBroadcast(broadcastIntent);
			            }
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					}
				} else {
					// A null or empty name is rejected without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) { // EXPAND the CURRENT playlist in the background
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist oldPlaylist = currentPlaylist;
				
				if (oldPlaylist != null) {
					String requestingPlaylistId = oldPlaylist.id;
					Playlist newPlaylist = null;
					
					// Absent extras default to 0, which is not a valid resource id, so EXPAND
					// callers need to supply all four array ids.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String playlistName = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing name with the flag set still yields
					// true; savePlaylist then rejects the null name and reports ERROR_SAVING after
					// the expansion has succeeded.
					boolean saveAfterExpanding = 
							( (!"".equals(playlistName)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) )
					;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Expand the playlist
							expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesArrayResId);
								String[] titles = res.getStringArray(titlesArrayResId);
								String[] descriptions = res.getStringArray(descriptionsArrayResId);
								String[] trackTypes = res.getStringArray(trackTypesArrayResId);
								
								expander.description = oldPlaylist.description;
								expander.version = oldPlaylist.version;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checks the cancel mark that onStartCommand may set while addTracks runs; it
					// outranks a built playlist, which is then discarded.
					boolean failed = (expander != null) && expander.isCancelled();
		    		if (failed) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, requestingPlaylistId);
	    			} else if (newPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// AudioService receives the new playlist, before currentPlaylist is
	    				// switched to it.
	    				AudioService.onPlaylistExpanded(newPlaylist);
	    				if (newPlaylist != null) {
	    					Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		
		            		currentPlaylist = newPlaylist;
		            		
		            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		            		broadcastManager.sendBroadcast(broadcastIntent);	            		
		            	}
	    				
	    				// Runs after currentPlaylist is switched, so the saved playlist is the one
	    				// just broadcast.
	    				if (saveAfterExpanding) { // Save the playlist
	    					savePlaylist(newPlaylist, playlistName);
	    				}
	    	    	} else {
	    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	    		broadcastError(null, requestingPlaylistId);
	    	    	}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { // SAVE the CURRENT playlist in the background
				// SAVE always uses the static current playlist; with none loaded yet, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		
		}
	}
	
	/**
	 * Never reset once set, so any later LOAD or EXPAND handled by this instance is treated as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Cancels loading and expanding of the current playlist as soon as a cancel intent arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches work already running on the worker thread.
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The superclass queues the intent, so a CANCEL also reaches onHandleIntent, where it is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 1000*60*60*24 = 86,400,000, small enough for int arithmetic before it is widened to long.
	 */
	private static final long TWENTY_FOUR_HOURS = 1000*60*60*24; // 24 hours in milliseconds
}
