/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread, driven
 * by the intent's action, and reports each outcome as a local broadcast. Progress is kept in the
 * volatile status field and also written to private SharedPreferences, so other components can
 * query it through readStatus and the isLoading, isSaving and isExpanding checks. A successfully
 * loaded or expanded playlist is stored in the static currentPlaylist, which later expand and save
 * requests read. A cancel request is acted on in onStartCommand on the main thread: it sets a flag
 * and cancels the loader or expander that a running job is polling.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.zalmerex.mcbruninho.jagodoamor.Playlist.PlaylistExpander;
import com.zalmerex.mcbruninho.jagodoamor.Playlist.PlaylistLoader;
import com.zalmerex.mcbruninho.jagodoamor.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service responds to application requests for loading, saving or
 * expanding a playlist. It broadcasts their outcomes, success or failure.
 */
public class Audio351051_PlaylistManager extends IntentService {

	// IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_LOAD = 
			getPackagePrefix() + "action.LOAD";
	private static final String ACTION_SAVE = 
			getPackagePrefix() + "action.SAVE";
	private static final String ACTION_EXPAND =
			getPackagePrefix() + "action.EXPAND";
	/**
	 * Cancel is acted on in onStartCommand rather than onHandleIntent, because a queued cancel
	 * would only reach the worker thread after the running job had finished.
	 */
	private static final String ACTION_CANCEL =
			getPackagePrefix() + "action.CANCEL";

	// Extra information sent with the intent (e.g. timeout value for loading,
	// resources of the media files, titles and descriptions of the tracks...).
	private static final String EXTRA_FILENAME =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; zero or negative means no age limit, and a missing extra defaults to one
	 * day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell
	 * STALE, NOT_FOUND and the error cases apart.
	 */
	public static final String EXTRA_STATUS =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.STATUS";

	// Outcomes broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			getPackagePrefix() + "broadcast.ERROR";

	// Preferences file
	private static final String PREFERENCES_FILE_NAME =
			getPackagePrefix().substring(0, getPackagePrefix().length() - 1);
	/**
	 * Key under which setStatus stores the status name in the preferences file named by the
	 * package prefix without its final dot.
	 */
	private static final String STATUS_FIELD_NAME = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service and by callers of the static
	 * accessors; expand and save both operate on it.
	 */
	private static Playlist currentPlaylist;

	// broadcastManager is used for sending broadcasts only within this app
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	public static String getPackagePrefix()
	{ return "com.zalmerex.mcbruninho.jagodoamor.Audio351051.PlaylistManager."; }

	public Audio351051_PlaylistManager() {
		super("Audio351051_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load a Playlist from the
	 * specified file name.
	 * @param context The context this service will run in.
	 * @param filename The name of the file the Playlist is stored in.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio351051_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check in loadPlaylist, so a playlist loaded through this
		// intent is never reported as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a Playlist from the internal storage file named fileName
	 * @param fileName
	 * @param maxAgeInMillisecs The maximum age (if positive), or no age limit
	 *        (if zero or negative)
	 * @return The Playlist loaded, or null if some metadata could not be loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
		// Returns null on a loader cancel or failure, on a stale file, or on an exception. The
		// status is set in every case except a loader cancel.
		Playlist playlist = null;
		// Collects the status chosen in the exception handlers, so setStatus is called once after
		// the try block.
		PlaylistStatus newStatus = null;

		// Stored in the field so that onStartCommand and onDestroy can mark this loader CANCELLED
		// while load() runs.
		playlistLoader = new PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// Taken before load() so the age is measured against when the request started, not
				// when reading finished.
				long timeOfLoading = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled loader leaves the status unchanged (still LOADING); onHandleIntent
				// then sets CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long elapsedSinceLoading = timeOfLoading - playlistLoader.timestamp;
				// Example: with maxAge 86,400,000 (one day), timeOfLoading 100,000,000 and a
				// loader timestamp of 10,000,000, elapsed is 90,000,000, which exceeds the limit,
				// so the result is STALE. A timestamp later than timeOfLoading gives a negative
				// elapsed value and is also STALE.
				if ((0 < maxAgeInMillisecs) && 
						((0 > elapsedSinceLoading) || 
								(maxAgeInMillisecs < elapsedSinceLoading))){
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent makes it
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (null != newStatus) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Helper method for saving playlist, _not_ for intent handling.
	 * @param playlist
	 * @param fileName The file name for the file where the Playlist metadata 
	 *        will be saved
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		IOException exception = null;
		// Null or empty inputs fail at once with ERROR_SAVING and an error broadcast, without
		// creating a loader.
		if ((null == playlist) || (null == fileName) || 
				("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader built from a playlist serves as the writer. Because it replaces the
			// field, onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (null != playlistLoader) {
				try {
					playlistLoader.save(this, fileName);
				} catch (IOException e) {
					exception = e;
					e.printStackTrace();
				}
			} else {
				return;
			}
			// A successful save sends BROADCAST_PLAYLIST_SAVED with the file name; an IOException
			// sends BROADCAST_ERROR with status ERROR_SAVING.
			if (null == exception) {
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; it can be called from any component,
	 * since it only reads the shared preferences file.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if ((null != preferences) && 
				preferences.contains(STATUS_FIELD_NAME)) {
			// valueOf turns the stored enum name back into the constant written by setStatus.
			playlistStatus = PlaylistStatus.valueOf(
					preferences.getString(STATUS_FIELD_NAME, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step; every status change in this class
	 * goes through here.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences preferences = 
				getSharedPreferences(PREFERENCES_FILE_NAME, 
						Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(STATUS_FIELD_NAME, this.status.name());
				// commit writes synchronously, so a readStatus on another thread right after this
				// sees the new value.
				editor.commit();
			}
		}
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((PlaylistStatus.LOADING == playlistStatus) ||
				(PlaylistStatus.EXPANDING == playlistStatus)); 
	}

	/**
	 * EXPANDING also counts as saving, because an expand request may end by saving the expanded
	 * playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (PlaylistStatus.SAVING == playlistStatus) ||
				(PlaylistStatus.EXPANDING == playlistStatus); 
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (PlaylistStatus.EXPANDING == playlistStatus);
	}	 
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted when the service is destroyed, so a partly written
		// file is not left behind by a cancel.
		if (PlaylistStatus.SAVING != this.status) {
			if ((playlistLoader != null) && 
					(playlistLoader.isRunning() || playlistLoader.isPending())) {
				// Setting the state directly is how this class cancels a loader; load() is
				// expected to notice it and return.
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if ((null != playlistExpander) && 
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/*
	 * Called in response to communication sent from other components:
	 * startService(playlistManagerIntent), ...
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		

		if (null != intent) {
			String intentAction = intent.getAction();

			if (ACTION_LOAD.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = 
						intent.getStringExtra(EXTRA_FILENAME);
				// One day applies only when the extra is absent; createLoadIntent always supplies
				// 0.
				long maxAgeInMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								DateUtils.DAY_IN_MILLIS);

				if ((null == fileName) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = 
						loadPlaylist(fileName, maxAgeInMillisecs);

				// Checked after loading, so a cancel that arrives during or just after load()
				// discards even a loaded playlist and reports CANCELLED_LOADING instead.
				if (cancelled || (null != playlistLoader && 
						playlistLoader.isCancelled()) ||
						(null != playlistExpander) && 
						playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (null != playlist) {
					if (null != playlist) {
						Intent outputIntent = new Intent();
						outputIntent.setAction(
								BROADCAST_PLAYLIST_LOADED);
						outputIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes current before the broadcast goes out, so
						// receivers that call getCurrentPlaylist see it.
						setCurrentPlaylist(playlist);
						outputIntent.putExtra( 
								EXTRA_FILENAME, fileName);
						outputIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(outputIntent);
					}
				} else {
					Intent outputIntent = new Intent();
					outputIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					outputIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					outputIntent.putExtra(EXTRA_STATUS, status.name());
					outputIntent.putExtra( EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(outputIntent);
				}

			} else if (ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist curr = getCurrentPlaylist();
				if (null == curr) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expanded = null;
				String playlistId = curr.id;
				// Resource IDs of string arrays; the four arrays are passed to addTracks together.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = 
						intent.getStringExtra(EXTRA_FILENAME);
				// A null file name still gives true here when the extra is set, and savePlaylist
				// then reports ERROR_SAVING for it.
				boolean saveAfterExpanding = 
						(!"".equals(fileName) && 
								intent.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING, false));
								// A cancel received before this request started stops the
								// expansion before any resources are read.
								if (cancelled) {
									setStatus(PlaylistStatus.CANCELLED_EXPANDING);
									broadcastError(null, curr.id);
									return;
								} else if ((null != curr) && (null != getResources())) {
									playlistExpander = 
											new PlaylistExpander(
													curr.id, curr.title);
									if (null != playlistExpander) {
										String[] files = 
												getResources().getStringArray(
														filesResId);
										String[] titles = 
												getResources().getStringArray(
														titlesResId);
										String[] descriptions =
												getResources().getStringArray(
														descriptionsResId);
										String[] trackTypes = 
												getResources().getStringArray(
														trackTypesResId);
										// Copies the current playlist's metadata so the expanded
										// playlist keeps its time of saving, author, language and
										// status.
										playlistExpander.timeOfSaving = curr.timeOfSaving;
										playlistExpander.author = curr.author;
										playlistExpander.language = curr.language;
										playlistExpander.status = curr.status;
										expanded =
												playlistExpander.
												addTracks(files, 
														titles,
														descriptions, 
														trackTypes).
														build();
									}
								}
								// Checked after build(), so a cancel during expansion discards the
								// result and keeps the current playlist unchanged.
								if (null != playlistExpander && 
										playlistExpander.isCancelled()) {
									setStatus(PlaylistStatus.CANCELLED_EXPANDING);
									broadcastError(null, playlistId);
									return;
								}
								if (null != expanded) {
									setStatus(PlaylistStatus.EXPANDED);
									// AudioService receives the expanded playlist, which becomes
									// current only after this call.
									AudioService.onPlaylistExpanded(expanded);
									if (null != expanded) {
										Intent outputIntent = new Intent();
										outputIntent.setAction(
												BROADCAST_PLAYLIST_EXPANDED);
										outputIntent.addCategory(
												Intent.CATEGORY_DEFAULT);
										setCurrentPlaylist(expanded);
										outputIntent.putExtra(EXTRA_PLAYLIST_ID,
												expanded.id);
										broadcastManager.sendBroadcast(outputIntent);

									}
									// Saving happens only after the EXPANDED broadcast, and
									// savePlaylist then moves the status on to SAVING and SAVED or
									// ERROR_SAVING.
									if (saveAfterExpanding) {
										savePlaylist(expanded, fileName);
									}
								} else {
									setStatus(PlaylistStatus.ERROR_EXPANDING);
									broadcastError(null, playlistId);
								}
			} else if (ACTION_SAVE.equals(intentAction)) {
				// savePlaylist sets SAVING again and handles a null current playlist or a missing
				// file name as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING); 
				Playlist curr = 
						getCurrentPlaylist();
				String fileName = 
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(curr, fileName);
			} else if (ACTION_CANCEL.equals(intentAction)) {
				// This intent/action will be dispatched to onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId) {
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {

			// Runs on the main thread while onHandleIntent may be busy, so the running job sees
			// the flag and the cancelled loader or expander when it next checks them.
			this.cancelled = true; 
			if (null != playlistLoader) {
				playlistLoader.state = LoaderState.CANCELLED;
			}

			if (null != playlistExpander) {
				playlistExpander.cancel();
			}

			// stopSelf with no ID stops the service even if other intents are still queued, and
			// onDestroy then cancels any loader or expander that is still pending.
			this.stopSelf();
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, startFlags, startId);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent outputIntent = new Intent();
		outputIntent.setAction(BROADCAST_ERROR);
		outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status, so callers set the failure status before calling this; the file
		// name and playlist ID extras are added only when non-null.
		outputIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			outputIntent.putExtra( EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			outputIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(outputIntent);
	}
}
