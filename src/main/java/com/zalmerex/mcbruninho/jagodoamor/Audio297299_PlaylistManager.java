/*
 * Runs playlist load, expand and save requests one at a time on a worker thread. It reports each
 * outcome as a local broadcast and keeps a status string in private shared preferences. A load
 * reads a file through a PlaylistLoader, rejects it if it is too old, and stores the built
 * playlist in the static current playlist. An expand takes that current playlist as a shell and
 * fills it with tracks from four string-array resources, optionally saving afterwards, while a
 * save writes the current playlist to a named file. Cancel requests are caught in onStartCommand
 * on the main thread and set volatile flags that the worker checks after loading or expanding.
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

/**
 * As an IntentService, onHandleIntent gets queued intents one by one on a single worker thread, so
 * a cancel must be caught in onStartCommand to reach an intent that is already running.
 */
public class Audio297299_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
			"com.zalmerex.mcbruninho.jagodoamor.Audio297299.";
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String SHARED_PREFS_NAME =
			"com.zalmerex.mcbruninho.jagodoamor.Audio297299.PlaylistManager";
	/**
	 * The key under which setStatus stores the enum constant's name(), which readStatus turns back
	 * with valueOf.
	 */
	private static final String PREF_ID = "STATUS";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_FILENAME =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so the static accessors and later service instances see it; load, expand and
	 * setCurrentPlaylist write it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy its name, so
	 * it must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio297299_PlaylistManager()
	{
		super("Audio297299_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets
	 * one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistfilename)
	{
		Intent load =
				new Intent(ACTION_LOAD, null, context,
						Audio297299_PlaylistManager.class);
		
		load.putExtra(EXTRA_FILENAME, playlistfilename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return load;
	}

	/**
	 * Returns null on cancel, loader failure, staleness or I/O error, and sets a matching status
	 * in every case but cancel, which the caller detects and reports itself.
	 */
	private Playlist loadPlaylist(String playlistfilename, long maxagemillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (null == loader)
		{
			return playlist;
		}
		
		try
		{
			// Taken before the load, so the age counts from when loading began.
			long now = System.currentTimeMillis();
			loader.load(this, playlistfilename);
			
			if (loader.isCancelled())
			{
				return playlist;
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// Example: with a max age of 86400000 and a timestamp two days old, age is 172800000,
			// which exceeds the limit, so the result is STALE; a negative age, meaning a timestamp
			// in the future, is also STALE.
			long age = now - loader.timestamp;
			
			if (maxagemillisecs > 0L)
			{
				if ((age < 0L) || (age > maxagemillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent stores it as current and
			// broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e1)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Gives UNKNOWN when the key is absent; otherwise valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
				wrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREF_ID))
		{
			status =
					PlaylistStatus.valueOf(prefs.getString(PREF_ID,
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX + "PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING plus
	 * an error broadcast. A successful write sets SAVED and broadcasts the file name. It replaces
	 * the loader field, and onDestroy leaves that loader alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistfilename)
	{
		boolean saved = true;
		
		if (playlist == null || 
				playlistfilename == null ||
				"".equals(playlistfilename))
		{
			saved = false;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (null == loader)
			{
				return;
			}
		
			try
			{
				loader.save(this, playlistfilename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistfilename);

				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				saved = false;
			}
		}
	
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistfilename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value; every caller runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = 
			getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor pe = prefs.edit();
		
			if (pe != null)
			{
				pe.putString(PREF_ID, status.name());
				pe.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the status first; the file name and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String playlistfilename, String playlistid)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (playlistfilename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistfilename);
		}
		
		if (playlistid != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted value, so a status stays in effect until the next
	 * setStatus, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
    	super.onCreate();
		
		// Created here, before any onHandleIntent call, which sends every broadcast through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Don't cancel an ongoing save, if any.
		if (status != PlaylistStatus.SAVING)
		{
			// The loader is cancelled by writing its state field directly.
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
	
		if (expander != null)
		{
			if (expander.isRunning() || expander.isFinished())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		
		if (intent != null)
		{
			final String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action))
			{
				// Set before the file name is checked, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				
				String playlistfile = intent.getStringExtra(EXTRA_FILENAME);
				long maxagemillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (playlistfile == null || "".equals(playlistfile))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistfile, null);
				}
				else
				{
					playlist =
							loadPlaylist(playlistfile, maxagemillisecs);
				
					// Overrides whatever status loadPlaylist left, because a cancel from
					// onStartCommand may have raced the load.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistfile, null);
						return;
					}
				
					// The status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, and
					// it travels in the broadcast as the reason.
					if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistfile);

						broadcastManager.sendBroadcast(broadcastIntent);
						
						return;
					}
				
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Assigned before the broadcast, so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistfile);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a prior load or setCurrentPlaylist; without a shell the request
				// ends in ERROR_EXPANDING with neither a file name nor an id.
				Playlist playlistshell = currentPlaylist;
				
				if (playlistshell != null)
				{
					String id = playlistshell.id;
					// Each of the four ids must name a string-array resource; the default 0 is not
					// a valid resource id, so getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistfilename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name turns saving off; a null name with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean savenow = ("".equals(playlistfilename)) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						// Before expanding is started.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistshell.id);
						return;
					}
					else if (playlistshell != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							expander =
									new Playlist.PlaylistExpander(playlistshell.id,
											playlistshell.title);
				
							if (expander != null)
							{
								String[] lfiles = res.getStringArray(filesResId);
								String[] ltitles = res.getStringArray(titlesResId);
								String[] ldescriptions = res.getStringArray(descriptionsResId);
								String[] ltypes = res.getStringArray(trackTypesResId);
					
								// Preserve shell's properties, including
								// image.
								expander.title = playlistshell.title;
								expander.author = playlistshell.author;
								expander.description = playlistshell.description;
								expander.imageUrl = playlistshell.imageUrl;
								
								playlist =
										expander.addTracks(lfiles, ltitles, ldescriptions, ltypes)
										.build();
							}
						}
					}
			
					// Catches a cancel that onStartCommand delivered through expander.cancel while
					// the tracks were being added or built.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The order is status, then AudioService, then the broadcast, then an
						// optional save, which moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (savenow)
						{
							savePlaylist(playlist, playlistfilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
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
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current, which may be the loaded shell or the
				// expanded playlist.
				playlist = currentPlaylist;
				String playlistfilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistfilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread, so it takes effect while the worker is still inside a
				// load or an expand.
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The superclass queues the intent for onHandleIntent, cancel intents included.
		return super.onStartCommand(intent, flags, startId);
	}
}
