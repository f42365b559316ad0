/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is recorded in shared preferences, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. A load reads a playlist file,
 * rejects it as stale when it is older than a requested age, and on success hands it to
 * AudioService and keeps it in the static currentPlaylist. An expand rebuilds currentPlaylist with
 * tracks from string-array resources and can save the result. Outcomes go out as local broadcasts,
 * and cancel intents skip the queue in onStartCommand to flag the loader and expander held in
 * volatile fields.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio348443_PlaylistManager extends IntentService
{
	/**
	 * IntentService uses the name passed to super as the name of its worker thread.
	 */
	public Audio348443_PlaylistManager()
	{
		super("Audio348443_PlaylistManager");
	}
	public static final String ACTION_PREFIX =
	"com.zalmerex.mcbruninho.jagodoamor.Audio348443.PlaylistManager.";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * This is ACTION_PREFIX without its trailing dot, and it serves as the shared-preferences file
	 * name for setStatus and readStatus.
	 */
	public static final String PREFERENCE_SET = ACTION_PREFIX.substring(0,
		ACTION_PREFIX.length() - 1);
	public static final String EXTRA_PREFIX =
	"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.";
	private static final String STATUS_KEY = "STATUS";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
	"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
	"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
	"PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
	"PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
	"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
	"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
	"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
	"TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
	"SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
	"MAX_AGE_MILLISECS";
	/**
	 * Set in onCreate. Every result is sent through it, so receivers must register with
	 * LocalBroadcastManager rather than the system.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, and volatile because onStartCommand and onDestroy set
	 * its state to CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance. A successful load, a successful expand or
	 * setCurrentPlaylist sets it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * It is only ever set to true, so once a cancel arrives it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio348443_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns the playlist or null. Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
	 * stays LOADING on a cancel, and onHandleIntent reads it to build its broadcast.
	 */
	private Playlist loadPlaylist(final String filename,
		final long maxAgeMillis)
	{
		PlaylistStatus newStatus = null;
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null)
		{
			try
			{
				// Taken before load, so the time spent reading the file does not add to its age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed open returns null. A cancel leaves the status unchanged,
				// and onHandleIntent decides what to report; a failure sets ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					playlist = null;
					if (playlistFile.hasFailed())
					{
						newStatus = PlaylistStatus.ERROR_LOADING;
					}
				}
				else
				{
					final long age = now - playlistFile.timestamp;
					// For example, a max age of 86,400,000 ms and a timestamp 90,000,000 ms before
					// now gives STALE. A negative age, from a timestamp in the future, is also
					// stale. A max age of 0 or less skips the check.
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
					{
						newStatus = PlaylistStatus.STALE;
						playlist = null;
					}
					else
					{
						playlist = playlistFile.createPlaylist(this);
						// FRESH is written before AudioService is called, so status already reads
						// FRESH when the audio service receives the playlist.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
				playlist = null;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				playlist = null;
			}
			// Only the outcomes that chose a status are written here, because the success path
			// wrote FRESH itself.
			if (newStatus != null)
			{
				setStatus(newStatus);
			}
		}
		return playlist;
	}
	/**
	 * Works from any component without a running service and returns UNKNOWN when nothing has been
	 * stored. A stored string that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFERENCE_SET, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
				PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast that carries the filename when it is not null.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in playlistFile makes it the one a cancel marks, while
			// onDestroy leaves it alone as long as status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
			{
			}
			else try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCE_SET,
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus on any thread sees the new value once
				// setStatus returns.
				editor.commit();
			}
		}
	}
	private void broadcastError(final String filename,
		final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the failure status first, so the receiver learns which step failed from this
		// extra.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving below counts it as saving too.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// An unfinished loader is marked cancelled unless a save is in progress, and an unfinished
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is written before the filename check, so isLoading reports true for the
				// whole request, including the error path.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is one day. createLoadIntent
				// always passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				final Playlist playlist;
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel outranks a loaded playlist. When the cancel lands after the load
					// has finished, the request still reports CANCELLED_LOADING and
					// currentPlaylist is not updated, though AudioService already received the
					// playlist inside loadPlaylist.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							bintent.putExtra(EXTRA_FILENAME, filename);
							bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bintent);
						}
					}
					else
					{
						final Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bintent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever currentPlaylist holds. With none, the request
				// ends in ERROR_EXPANDING with neither a filename nor an id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String oldPlaylistId = playlist.id;
					// A missing resource id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesParamId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesParamId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsParamId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesParamId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the extra set to true and a filename that is not empty. A null
					// filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final Playlist expandedPlaylist;
					// A cancel received before this request began stops it before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = this.getResources();
						// The expander is kept in a field so onStartCommand or onDestroy can cancel
						// it while it builds.
						if ((resources != null) && ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null))
						{
							final String[] files = resources.getStringArray(filesParamId);
							final String[] titles = resources.getStringArray(titlesParamId);
							final String[] descriptions = resources.getStringArray(
								descriptionsParamId);
							final String[] trackTypes = resources.getStringArray(
								trackTypesParamId);
							// The expanded playlist takes its metadata from the playlist being
							// expanded, and the expander takes its id and title from its
							// constructor.
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.version = playlist.version;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
					// A cancelled expander is reported as cancelled even if build() returned a
					// playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist. currentPlaylist is replaced only
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							final Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers, and a SAVE queued after
							// this request, work on the expanded playlist.
							currentPlaylist = expandedPlaylist;
							bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(bintent);
						}
						if (saveAfterExpanding)
						{
							// Runs in this same request, so status moves from EXPANDED to SAVING
							// and then to SAVED or ERROR_SAVING, all after the EXPANDED broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist overrides this with ERROR_SAVING when currentPlaylist is null or
				// the filename is missing or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
					EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancel requests are handled in onStartCommand.
			}
		}
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId)
	{
		// Cancel requests are handled immediately instead of being queued.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Runs on the main thread, so a request already running on the worker sees the flag
			// the next time it checks.
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf stops the service, which leads to onDestroy. The cancel intent is still
			// handed to super below, and onHandleIntent ignores it if it is ever delivered.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
