/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's PlaylistStatus both in a field and in private shared preferences, so the
 * static isLoading, isExpanding and isSaving helpers can query progress from any ContextWrapper.
 * Results go out as local broadcasts. The loaded or expanded playlist is kept in a static field
 * that EXPAND and SAVE work on, so a successful LOAD or a setCurrentPlaylist call must come first.
 * CANCEL is handled in onStartCommand on the main thread, where it flags and cancels whatever
 * loader or expander the worker is using.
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
 * Because IntentService handles one queued intent at a time, loader and expander only ever refer
 * to the job currently running on the worker thread.
 */
public class Audio297307_PlaylistManager extends IntentService {
    /**
     * Shared by the four request actions and the five broadcast actions, and exposed through
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.zalmerex.mcbruninho.jagodoamor.Audio297307.PlaylistManager.";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Unlike ACTION_PREFIX this has no Audio297307 segment, so extra keys are not derived from the
     * action prefix.
     */
    private static final String EXTRA_PREFIX =
            "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.";

    /**
     * All broadcasts are sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so only
     * receivers registered in this app's process get them.
     */
    private static final String PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries the current status name in EXTRA_STATUS, plus the filename or playlist id when the
     * caller has them.
     */
    private static final String PLAYLIST_STATUS_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /**
     * Preferences file whose STATUS key holds the enum name of the last status passed to
     * setStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS =
            "com.zalmerex.mcbruninho.jagodoamor.Audio297307.PlaylistManager";

    private static final String STATUS =
        "STATUS";

    /**
     * One day. This applies only when a LOAD intent has no max-age extra;
     * createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =
            DateUtils.DAY_IN_MILLIS;

    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile for the same reason as expander: onStartCommand and onDestroy cancel these from the
     * main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted status rather than the field, so it works without a running service
     * instance; EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return (currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, because an expand can finish with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus currentStatus = readStatus(cw);
        return (currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so it outlives a single service instance; replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Returns UNKNOWN when no STATUS key has been written yet; otherwise it parses the stored name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * commit writes synchronously and blocks the worker thread, so a readStatus call made right
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status =  status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Builds an explicit intent for this service with a null data URI, ready to pass to
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
           Intent intent = new Intent(
                    ACTION_LOAD,null, context, Audio297307_PlaylistManager.class);
           intent.putExtra(EXTRA_FILENAME, filename);
           intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
           return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio297307_PlaylistManager() {
        super("Audio297307_PlaylistManager");
    }

    // A playlist older than maxAgeMillis is treated as stale; a non-positive maxAgeMillis disables the check.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load runs, so time spent loading does not count toward
                // the age. With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the
                // playlist is STALE; a timestamp in the future gives a negative age, which is also
                // STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader leaves the status at LOADING and returns null; onHandleIntent
                // then detects the cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent publishes the
                        // playlist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a fresh loader and writes it out. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException sets ERROR_SAVING and sends the error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Reads the status field for EXTRA_STATUS, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_STATUS_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL act while the worker
     * is busy. The CANCEL intent is still handed to super, but onHandleIntent ignores its action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action; any intent whose action is not LOAD, EXPAND or SAVE is dropped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents that come without the extra get the one-day default.
                long maxAge = intent.
                        getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancellation flag wins, even when loadPlaylist returned a playlist; that
                    // playlist is then discarded and currentPlaylist is left unchanged.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status name tells
                            // receivers which of these happened.
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before the arrays are read, so a
                        // CANCEL arriving during addTracks can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.language = playlist.language;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before success, so a cancelled expansion is not
                // published even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears about the expansion first, then currentPlaylist is
                    // replaced and PLAYLIST_EXPANDED is sent with the id but no filename.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs on the same worker thread, moving the status from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds to the filename extra; savePlaylist reports
                // an error if either is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call, which every broadcast in this class relies
        // on.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress, so the write can finish; a
        // running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
           if (loader != null && (loader.isRunning() || loader.isPending())) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
