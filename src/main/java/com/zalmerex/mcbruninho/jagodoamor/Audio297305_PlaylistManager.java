/*
 * Runs playlist work off the main thread as an Android IntentService: a load intent reads a
 * playlist file and checks its age, an expand intent rebuilds the loaded playlist with tracks from
 * four string-array resources, and a save intent writes the loaded playlist back to a file. Each
 * outcome is reported through local broadcasts and recorded as a status in SharedPreferences,
 * which the static query methods read back with any context. The loaded playlist lives in a static
 * field, so an expand or save only has a playlist to work on after a successful load. A cancel
 * intent is acted on in onStartCommand, which sets volatile flags that the worker thread checks.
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

/**
 * Intents are handled one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread, so the fields they share are volatile.
 */
public class Audio297305_PlaylistManager extends IntentService {
	
	/**
	 * Actions accepted by onHandleIntent, except CANCEL, which only onStartCommand acts on.
	 */
	public static final String ACTION_LOAD = "com.zalmerex.mcbruninho.jagodoamor.Audio297305.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.zalmerex.mcbruninho.jagodoamor.Audio297305.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.zalmerex.mcbruninho.jagodoamor.Audio297305.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.zalmerex.mcbruninho.jagodoamor.Audio297305.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this
	 * app get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.zalmerex.mcbruninho.jagodoamor.Audio297305.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalmerex.mcbruninho.jagodoamor.Audio297305.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zalmerex.mcbruninho.jagodoamor.Audio297305.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalmerex.mcbruninho.jagodoamor.Audio297305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.zalmerex.mcbruninho.jagodoamor.Audio297305.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys, used both on incoming work intents and on outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.STATUS";

	private static final String platformPrefix = "com.zalmerex.mcbruninho.jagodoamor.Audio297305.";
	/**
	 * The result is the prefix shared by the ACTION_ and BROADCAST_ strings; the EXTRA_ keys do
	 * not start with it.
	 */
	public static String getActionPrefix() { return platformPrefix + "PlaylistManager."; }
	
	private static final String preferenceName = platformPrefix + "PlaylistManager";
	private static final String preferenceStatusName = "STATUS";
	
	/**
	 * In-memory copy of the last value written by setStatus; broadcastError and the not-loaded
	 * broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives this service instance, which can be destroyed between
	 * intents, and is still there for a later expand or save.
	 */
	private static Playlist loadedPlaylist;
	static Playlist getLoadedPlaylist() {		
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist loadedPlaylist) {		
		Audio297305_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
		
	/**
	 * Gives UNKNOWN when nothing has been stored yet; otherwise it parses the stored enum constant
	 * name with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

    	SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, MODE_PRIVATE);
    	if (sharedPreferences != null && sharedPreferences.contains(preferenceStatusName))
    		result = PlaylistStatus.valueOf(sharedPreferences.getString(preferenceStatusName, PlaylistStatus.UNKNOWN.name()));

    	return result;    		
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio297305_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they work without
	 * a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) result = true;

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) result = true;

		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) result = true;

		return result;
	}

	public Audio297305_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio297305_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so it is left running here and
		// only a load in progress is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
					(loader.isRunning() || loader.isPending())
					)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
				(expander.isRunning() || expander.isPending())
				)
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or the load was cancelled; the
	 * status written beforehand tells these cases apart for the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		try {
			// The time is taken before reading. Example: now 10000, timestamp 4000 gives an age
			// of 6000, accepted with a maxAge of 6000 or more. A negative age counts as stale
			// unless maxAge <= 0.
			long nowMilliSecs = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
    			long fileAge = nowMilliSecs - loader.timestamp;
    			// A non-positive maximum age accepts a file of any age
	    		if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
					// Only a fresh file is turned into a playlist and passed on to AudioService.
					result = loader.createPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
	    		}
	    		else
	    			setStatus(PlaylistStatus.STALE);
			} else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); } catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }

		return result;
	}
	
	/**
	 * Any save failure, whether a null playlist, a null or empty filename, or an IOException,
	 * falls through to the ERROR_SAVING status and an error broadcast below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);

        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) return;
    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			
        		Intent broadcastSaved = new Intent();
    			broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
    			broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastSaved.putExtra(EXTRA_FILENAME, filename);
    			broadcaster.sendBroadcast(broadcastSaved);
    			// Returning here skips the shared error path that follows the if block.
    			return;
    		} catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a receiver calling readStatus after the following
	 * broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(preferenceName, MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if (editor != null) {
    			editor.putString(preferenceStatusName, status.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * Receivers can tell which step failed from EXTRA_STATUS, which holds the current status name.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) return;

    	String action = workIntent.getAction();
		if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 24*60*60*1000 = 86,400,000 ms, one day;
			// createLoadIntent sets 0 instead, which accepts any age.
			long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);			
			if (filename != null && !"".equals(filename)) {
	    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	    		// The cancel checks come before the null check, so a cancelled load reports
	    		// CANCELLED_LOADING and not a plain not-loaded result.
	    		if (cancelled || (loader != null && loader.isCancelled()) ||  (expander != null && expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
	    		else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastLoaded = new Intent();
						broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver that reacts by sending an
						// expand or save finds the playlist in place.
						loadedPlaylist = playlist;
						broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastLoaded);
					}
	    		} else {
					Intent broadcastNotLoaded = new Intent();
					broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
					broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastNotLoaded);
	    		}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Expanding works on the statically held playlist, so a successful load must come
        	// before it.
        	Playlist loadedPlaylist = getLoadedPlaylist();
        	if (loadedPlaylist != null) {
        		String playlistId = loadedPlaylist.id;
        		Playlist playlist = null;
				// All four resource ids must name string arrays, since each one is passed to
				// getStringArray; the default of 0 names no resource.
				int filesResourceId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is not the empty string, so with the flag set savePlaylist
				// still runs and ends on its error path.
				boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null) {
		            Resources resources = getResources();
		            if (resources != null) {
		            	// The new playlist keeps the loaded playlist's id, title, description,
		            	// cover image, author and category, and only its tracks come from the
		            	// resources.
		            	expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
		            	if (expander != null) {
			        		String[] files = resources.getStringArray(filesResourceId);
			        		String[] titles = resources.getStringArray(titlesResourceId);
			        		String[] descriptions = resources.getStringArray(descriptionsResourceId);
			        		String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.description = loadedPlaylist.description;
							expander.coverImage = loadedPlaylist.coverImage;
							expander.author = loadedPlaylist.author;
							expander.category = loadedPlaylist.category;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            	}
		            }
				}
	    		// The expander may be cancelled from the main thread while addTracks or build
	    		// runs, so this is checked before the result is used.
	    		if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastExpanded = new Intent();
						broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the loaded playlist, so a later save writes the expanded
						// version.
						Audio297305_PlaylistManager.loadedPlaylist = playlist;
						broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastExpanded);
					}
					// Runs after the expanded broadcast, so receivers learn of the expansion
					// before the save status is known.
					if (saveAfterExpanding) savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
        	} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
        	}
		} else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
			// With no playlist loaded or no filename, this ends with ERROR_SAVING and an error
			// broadcast.
			savePlaylist(getLoadedPlaylist(), workIntent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent arrives, instead of waiting
				// in the worker queue behind the task it should stop.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which cancels again any loader or expander still
				// running or pending.
				stopSelf();				
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
