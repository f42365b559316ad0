/*
 * Background IntentService that loads, expands and saves a Playlist one request at a time,
 * reporting each outcome as a local broadcast. LOAD reads a file through PlaylistLoader and
 * rejects it when it is older than a max age. EXPAND rebuilds the static loadedPlaylist from four
 * string-array resources through PlaylistExpander and can chain into a save, while SAVE writes
 * loadedPlaylist to a file. Each status change is recorded both in a volatile field and in shared
 * preferences, so other components can poll it through readStatus and the is* helpers. CANCEL is
 * caught in onStartCommand, ahead of the queue, and flags whichever loader or expander is running.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297298_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status set on this instance; broadcastError copies it into the STATUS extra, so
	 * setStatus has to run before an error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance; EXPAND and SAVE act on whatever LOAD, EXPAND
	 * or setLoadedPlaylist left here, and it is null until one of them runs.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this request accepts the
	 * file however old it is.
	 */
	static Intent createLoadIntent (Context context, String playlistName) {
		// - Set up intent
		Intent intent = new Intent(
				"com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager.action.LOAD",
                null,
                context,
                Audio297298_PlaylistManager.class);
        intent.putExtra(
        		"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME",
        		playlistName);
        intent.putExtra(
        		"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.MAX_AGE_MILLISECS",
        		0L);
        return intent;
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or, on
	 * cancellation, still LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String fileName, long playlistTTL) {

		Playlist retVal = null;
		long now;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// - Load playlist data
			try {
				// Taken before load, so the age is measured from when loading started.
				now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// - Cancelled or error, so keep retVal = null
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long playlistAge = now - loader.timestamp;
					// Example: with the one-day TTL of 86,400,000 ms and a file stamped 30 hours
					// earlier, the age is 108,000,000 ms, past the TTL, so the result is STALE. A
					// negative age, from a timestamp ahead of the clock, is also stale unless the
					// TTL is 0 or less.
					if (playlistTTL <= 0L || (playlistAge >= 0L && playlistAge <= playlistTTL)) {
						// - Playlist doesn't expire or is still fresh, so build playlist
						retVal = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks for cancellation, so
						// it gets the playlist even when a late CANCEL then suppresses the
						// broadcast.
						AudioService.onPlaylistLoaded(retVal);
					} else {
						// - Playlist is stale, so it will not be loaded
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is its subclass and
				// would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (retVal);
	}
	
	/**
	 * Reads the status last written by setStatus from any instance, UNKNOWN when nothing is
	 * stored; the stored string must name a PlaylistStatus constant or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager",
                Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(
				"STATUS")) {
			retVal = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	public static String getActionPrefix() {
		return "com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio297298_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * errorSaving starts true, so a null playlist or a null or empty file name skips the write and
	 * ends in ERROR_SAVING with an ERROR broadcast; on success status becomes SAVED and
	 * PLAYLIST_SAVED carries the file name.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		boolean errorSaving = true;
		Intent intent;

		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			// - Save playlist data
			try {
				loader.save(this, fileName);
				errorSaving = false;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (!errorSaving) {
			setStatus(PlaylistStatus.SAVED);

			// - Build intent
			intent = new Intent();
			intent.setAction("com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(
					"android.intent.category.DEFAULT");
			intent.putExtra(
					"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME",
					fileName);

			// - Broadcast saved playlist
			broadcastManager.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Updates the field and the preference together; commit() writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences.Editor editor;
		
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager",
                Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the failing status first; a null argument
	 * just leaves its extra out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager.broadcast.ERROR");
		intent.addCategory(
				"android.intent.category.DEFAULT");
		intent.putExtra(
				"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			intent.putExtra(
					"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also returns true here.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Has to be set before any intent is handled, since every broadcast path goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise only a loader still running or pending
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// - Cancel loading
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	public Audio297298_PlaylistManager() {
		super("Audio297298_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(
						"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				final long playlistTTL = intent.getLongExtra(
						"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				// A null or empty file name gives ERROR_LOADING and an ERROR broadcast without
				// creating a loader.
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, playlistTTL);

					// Cancellation wins over a result: a playlist built just before CANCEL is
					// neither stored nor broadcast.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {
						// - Pass on loaded playlist data
						if (loadedPlaylist != null) {

							// - Build intent
							Intent intentReply = new Intent();
							intentReply.setAction("com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentReply.addCategory(
									"android.intent.category.DEFAULT");

							// Stored before the broadcast so a receiver calling getLoadedPlaylist
							// gets this playlist.
							Audio297298_PlaylistManager.loadedPlaylist = loadedPlaylist;

							intentReply.putExtra(
									"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME",
									fileName);
							intentReply.putExtra(
									"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.PLAYLIST_ID",
									loadedPlaylist.id);

							// - Broadcast loaded playlist
							broadcastManager.sendBroadcast(intentReply);
						}
					} else {
						// STATUS carries what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						Intent intentReply = new Intent();
						intentReply.setAction(
								"com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentReply.addCategory(
								"android.intent.category.DEFAULT");
						intentReply.putExtra(
								"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.STATUS",
								status.name());
						intentReply.putExtra(
								"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME",
								fileName);

						// - Broadcast error
						broadcastManager.sendBroadcast(intentReply);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Works on the static playlist from an earlier LOAD, EXPAND or setLoadedPlaylist;
				// with none, expansion fails as ERROR_EXPANDING with no playlist id.
				final Playlist playlistToExpand = loadedPlaylist;

				if (playlistToExpand != null) {
					// - Expand loaded playlist
					// - Extract files and tracks data from intent
					final String playlistToExpandId = playlistToExpand.id;
					String[] files, tracks, descriptions, trackTypes;
					files = tracks = descriptions = trackTypes = null;

					// A missing resource-id extra defaults to 0, which names no resource, so
					// getStringArray below throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
							"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int tracksResId = intent.getIntExtra(
							"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = intent.getIntExtra(
							"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResId = intent.getIntExtra(
							"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					final String fileName = intent.getStringExtra(
							"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test, so with the flag set
					// savePlaylist still runs and reports ERROR_SAVING; only an empty name turns
					// the save off.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(
							"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false));
					Playlist expandedPlaylist = null;

					if (cancelled) {
						// - Skip playlist expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						// - Expand playlist
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlistToExpand.id,
									playlistToExpand.title);
							if (expander != null) {
								// - Load data from resources
								files = res.getStringArray(filesResId);
								tracks = res.getStringArray(tracksResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);

								// - Expand playlist content
								expander.creator = playlistToExpand.creator;
								expander.genre = playlistToExpand.genre;
								expander.description = playlistToExpand.description;
								expander.coverArt = playlistToExpand.coverArt;
								expandedPlaylist = expander.addTracks(files, tracks, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion takes precedence over a built playlist, which is
					// then dropped.
					if (expander != null && expander.isCancelled()) {
						// - Playlist expansion cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					} else if (expandedPlaylist != null) {
						// - Pass on updated playlist data
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							// - Build intent
							Intent intentReply = new Intent();
							intentReply.setAction(
									"com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentReply.addCategory(
									"android.intent.category.DEFAULT");

							// Replaces the static playlist before broadcasting, for the same
							// reason as in LOAD.
							Audio297298_PlaylistManager.loadedPlaylist = expandedPlaylist;

							intentReply.putExtra(
									"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);

							// - Broadcast update
							broadcastManager.sendBroadcast(intentReply);
						}
						// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						// - Playlist expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				} else {
					// - No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager.action.SAVE".equals(action)) {

				// Set again inside savePlaylist when its arguments are valid; with no loaded
				// playlist the write is skipped and status ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// - Save currently loaded playlist
				savePlaylist(loadedPlaylist, intent.getStringExtra(
						"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME"));
			} else if ("com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager.action.CANCEL".equals(action)) {

				// - Handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent takes queued intents one by
			// one and would only reach a CANCEL after the request it is meant to stop; the running
			// onHandleIntent reads the flags set here.
			if ("com.zalmerex.mcbruninho.jagodoamor.Audio297298.PlaylistManager.action.CANCEL".equals(action)) {

				// - Cancel loading and/or expansion (if in process)
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
