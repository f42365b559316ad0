/*
 * Loads a playlist file, adds tracks to it from resource string arrays, and saves it, all on an
 * IntentService worker thread, and reports each result through local broadcasts. Callers send
 * action intents, and onHandleIntent dispatches on the action. Each stage is recorded as a
 * PlaylistStatus, both in a volatile field and in private shared preferences. The most recently
 * loaded or expanded playlist is kept in a static field that the expand and save actions read, so
 * a load or setCurrentPlaylist must come first. A cancel intent is handled in onStartCommand on
 * the main thread, so it can interrupt a request that is already running.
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

/**
 * A service to load, expand and save the playlist in the background.
 */
public class Audio297302_PlaylistManager extends IntentService {

    /**
     * The action and extra names share these prefixes. They must match exactly between the intents
     * callers build and the broadcasts receivers filter on.
     */
    private static final String ACTION_PREFIX = "com.zalmerex.mcbruninho.jagodoamor.Audio297302.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.zalmerex.mcbruninho.jagodoamor.Audio297302.PlaylistManager";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_LOAD_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
    /**
     * Each stage ends with one of these broadcasts. Receivers tell stages apart by EXTRA_STATUS,
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // DEFAULT - 1 Day
    static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Key in the PREFS_NAME preferences that holds the enum name of the latest status written by
     * setStatus.
     */
    private static final String PREFS_STATUS = "STATUS";
    /**
     * The loader, expander, status and cancelled fields are volatile. They are written on the
     * worker thread and read by onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel intent, this flag is not cleared anywhere in the class. It therefore
     * stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * This static field outlives service instances. It is the playlist that the expand and save
     * actions operate on.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio297302_PlaylistManager() {
        super("Audio297302_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, ctx, Audio297302_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero forces the load, regardless of the playlist's age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service. Returns UNKNOWN when the key is absent. A stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusString =
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Callers use these helpers to check progress. They reflect only the last value committed by
     * setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus currentStatus = readStatus(ctx);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus currentStatus = readStatus(ctx);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus currentStatus = readStatus(ctx);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the playlist is stale, not found or unreadable, or when the loader reports
     * cancelled or failed. Status is not changed when it is cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // The new loader is stored in the field before load runs. This lets a cancel intent or
        // onDestroy mark it CANCELLED while it reads.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation the status is left alone and null is returned. onHandleIntent
                // then sees the cancelled loader and records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // The start time is taken before the load, so time spent reading does not count
                // toward the age.
                long age = start - loader.timestamp;
                // With maxAge 86,400,000 and timestamp 30 hours before start, age is 108,000,000,
                // which is greater than maxAge, so the playlist is STALE. A negative age (timestamp
                // later than start) is also STALE. A maxAge of 0 or less skips the check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean finished = false;
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist. onDestroy leaves it
            // uncancelled while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // finished becomes true only if save returns without throwing. An IOException
                    // leaves it false, which leads to ERROR_SAVING below.
                    finished = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

            }
        }
        if (!finished) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status from the field, so each caller sets the error status before calling
        // this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Updates the field used in broadcasts and persists the same value for readStatus. commit
     * writes synchronously, so the new status is visible as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every handler broadcasts through it, and onHandleIntent runs only
        // after onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService runs onHandleIntent one intent at a time on a worker thread, but
        // onStartCommand runs on the main thread. Because of that, a cancel is seen while a load
        // or expand is still running. The cancel intent is still passed to super and queued, but
        // onHandleIntent ignores its action.
        if (intent != null && ACTION_CANCEL_LOAD_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is cancelled unless a save is in progress. This lets
        // a save finish while the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isFinished())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is committed first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built without this extra use the one-day default, while createLoadIntent
                // passes 0 to skip the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was loaded. No LOADED broadcast is sent and
                    // currentPlaylist is unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result carries the status that loadPlaylist set, such as STALE or
                    // NOT_FOUND, in EXTRA_STATUS.
                    if (newPlaylist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the static playlist from an earlier load or setCurrentPlaylist. A null
                // playlist takes the ERROR_EXPANDING path with neither filename nor id.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The caller must supply all four array ids. A missing extra defaults to 0,
                    // and getStringArray cannot resolve id 0 as a resource.
                    int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding is requested by the extra and is then turned off only
                    // when the filename is the empty string.
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false) && !"".equals(filename);
                    // A cancel that arrived before expansion started stops the work here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources rsc = getResources();
                        if (rsc != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] trackFiles = rsc.getStringArray(trackFilesResId);
                                String[] trackTitles = rsc.getStringArray(trackTitlesResId);
                                String[] trackDescriptions = rsc.getStringArray(
                                        trackDescriptionsResId);
                                String[] trackTypes = rsc.getStringArray(trackTypesResId);
                                // Include the existing track details in the expanded playlist
                                expander.files = playlist.files;
                                expander.descriptions = playlist.descriptions;
                                expander.titles = playlist.titles;
                                expander.trackTypes = playlist.trackTypes;
                                newPlaylist = expander.addTracks(trackFiles, trackTitles,
                                        trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander is checked again because a cancel can arrive while addTracks or
                    // build runs. In that case the built playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs only after a successful expansion and broadcast. It moves
                        // the status on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself. Its null and empty checks report
                // ERROR_SAVING when no playlist is loaded or no filename is given.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

}
