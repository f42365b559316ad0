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
 * A background service that loads, expands and saves playlists.
 * <p/>
 * Results are reported to clients through local broadcasts, and the status of
 * the last action is persisted in shared preferences.
 */
public class Audio299884_PlaylistManager extends IntentService {
    // Action prefix.
    private static final String PRIVATE_PREFIX =
        "com.zalmerex.mcbruninho.jagodoamor.Audio299884.PlaylistManager.";

    // Constants for storing the service status.
    private static final String PLAYLIST_SERVICE_PREFERENCES =
        "com.zalmerex.mcbruninho.jagodoamor.Audio299884.PlaylistManager";
    private static final String PLAYLIST_SERVICE_STATUS = "STATUS";

    // Actions.
    private static final String ACTION_LOAD =
        PRIVATE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
        PRIVATE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
        PRIVATE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
        PRIVATE_PREFIX + "action.CANCEL";

    // Extras.
    private static final String EXTRA_PREFIX =
        "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";

    // Broadcasts.
    private static final String BROADCAST_PREFIX =
        PRIVATE_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * The broadcaster through which to send playlist load/expand/save/etc
     * notification.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The status of the PlaylistManager, given the latest load/expand/save etc
     * action.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The loader used by the current load or save action. */
    private volatile Playlist.PlaylistLoader loader;

    /** The expander that is expanding the loaded playlist, if the current
     * action is expanding. */
    private volatile Playlist.PlaylistExpander expander;

    /** Set to true when a cancel request is received. */
    private volatile boolean cancelled;

    /**
     * The current, cached playlist.
     * <p/>
     * The playlist loaded or expanded last is stored in this field.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that loads the playlist from the given file, whatever
     * the age of the stored data.
     * @param context  Used to construct the Intent.
     * @param filename The filename the playlist is read from.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // This is an explicit component intent, so only this service receives it; onHandleIntent
        // dispatches on the action.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audio299884_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 disables the age check in loadPlaylist, so a stored copy of any age is
        // accepted. Without this extra, onHandleIntent falls back to a 24-hour limit.
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Attempts to load the playlist from the given file.
     * @param filename   The filename to load playlist metadata from.
     * @param maxAge     How tolerant the app is of stale data; 0 or less
     *                   accepts data of any age.
     * @return The loaded playlist - may be null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) return playlist;

        try {
            // The time is taken before loading, so age is measured from when the load began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // Exit if cancelled or failed.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;

            // Example: maxAge 86400000 and data modified one hour before now gives an age of
            // 3600000, which is accepted. A negative age, from a modification time ahead of the
            // clock, is rejected unless maxAge is 0 or less.
            long age = now - loader.timestamp;

            // Decide whether to get the data or not based on the maxAge
            // and age of the data in the cache.
            if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                playlist = loader.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist here, before the caller checks for
                // cancellation, caches it and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                // The playlist stays null, so the caller broadcasts PLAYLIST_NOT_LOADED with
                // status STALE.
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch must come before the
            // IOException one; in the reverse order the code would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the last playlist status from persistent storage.
     * Nothing will have been written if there hasn't been an attempt to load/
     * expand/save a playlist yet.
     * @param context The context used to get the preferences.
     * @return The persisted status of the last playlist action - if no status
     *         could be found, UNKNOWN is returned.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
            PLAYLIST_SERVICE_PREFERENCES, Context.MODE_PRIVATE);

        if (settings != null
            && settings.contains(PLAYLIST_SERVICE_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant, so renaming a constant breaks reading a status that is already stored.
            result = PlaylistStatus.valueOf(settings.getString(
                PLAYLIST_SERVICE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * IntentService subclasses need a public no-argument constructor so the system can instantiate
     * them.
     */
    public Audio299884_PlaylistManager() {
        // Names the worker thread.
        super("Audio299884_PlaylistManager");
    }

    /**
     * Returns the action prefix used by this manager.
     * @return The manager action prefix.
     */
    public static String getActionPrefix() {
        return PRIVATE_PREFIX;
    }

    /**
     * Sets the current playlist.
     * @param playlist The playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the cached playlist is shared by all callers and outlives this
        // service instance.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to storage and broadcasts the outcome.
     * @param playlist The playlist to save.
     * @param filename The filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
        // with an error broadcast.
        boolean looksLegit = playlist != null
            && filename != null && !"".equals(filename);
        boolean saved = false;

        if (looksLegit) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field lets a cancel request reach this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) return;

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Notify clients of the successful save.
                Intent successIntent = new Intent();

                successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                successIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(successIntent);

                saved = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here; broadcastError then leaves that extra out.
            broadcastError(filename, null);
        }
    }

    /**
     * Sets then persists the last playlist action status.
     * @param newStatus The latest playlist action status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // broadcastError reads the in-memory field; readStatus and the static status checks read
        // the preference copy.
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(
            PLAYLIST_SERVICE_PREFERENCES, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_SERVICE_STATUS, newStatus.name());
                // commit() writes synchronously, so the stored value is in place before this
                // method returns and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error carrying the locally-stored playlist status.
     * @param filename    The filename loaded/saved/whatever at the time of the
     *                    error.
     * @param playlistId  The id of the playlist involved, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set last, so callers set the error status before
        // calling this method.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    // GETTERS

    /**
     * Returns the cached, in-memory playlist.
     * @return The current, cached version of the playlist, or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whether the PlaylistManager is currently EXPANDING, (without regard to whether
     * or not it's been asked to cancel).
     * @param context Used to retrive the latest status from SharedPreferences.
     * @return true iff the current cached status == 'EXPANDING'.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the PlaylistManager is currently LOADING or EXPANDING, (without
     * regard to whether or not it's been asked to cancel).
     * @param context Used to retrive the latest status from SharedPreferences.
     * @return true iff LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the PlaylistManager is currently SAVING or EXPANDING, (without
     * regard to whether or not it's been asked to cancel).
     * @param context Used to retrive the latest status from SharedPreferences.
     * @return true iff SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster is created here so it exists before any intent reaches onHandleIntent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Used to cancel whatever the service is currently doing.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING, destroying the service leaves the loader's state untouched.
        if (status != PlaylistStatus.SAVING
            && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Handles cancel requests as soon as they arrive, before the queued
     * intents are processed.
     * @see android.app.IntentService#onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, while onHandleIntent runs on
        // the worker thread; the volatile fields carry the cancel across threads.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets the flag, so for the rest of this instance's life,
                // queued loads end in CANCELLED_LOADING and queued expands end in
                // CANCELLED_EXPANDING.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service; intents still in the queue check the
                // cancelled flag.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads, expands or saves the playlist, depending on the Intent's action.
     * @see {@link IntentService#onHandleIntent(android.content.Intent)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status is persisted first so that isLoadingOrExpanding reports true while
                // the load runs.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used when the intent carries no max age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                                                  DateUtils.DAY_IN_MILLIS);
                Playlist loaded = null;

                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Exit if cancelled.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    // Cancellation wins even when a playlist was loaded; caching and the loaded
                    // broadcast are then skipped.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (loaded != null) {
                    // If the data was loaded or expanded, broadcast it.
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();

                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The cache is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see this playlist.
                        currentPlaylist = loaded;

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    Intent notLoadedIntent = new Intent();

                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // Expand the currently loaded playlist.
                Playlist loaded = currentPlaylist;
                // This is computed before the null check so the error broadcast below can carry a
                // null id.
                String playlistId = (loaded == null
                    ? null : loaded.id);

                if (loaded != null) {
                    // The track metadata comes from the string array
                    // resources whose ids are passed in the Intent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra gives null here, which passes this test;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean legitSaveRequest = !"".equals(filename);
                    boolean saveAfterExpanding =
                        legitSaveRequest
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources resources = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    }
                    else if (loaded != null &&
                        (resources = getResources()) != null) {
                        expander =
                            new Playlist.PlaylistExpander(loaded.id,
                                                          loaded.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles =
                                resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            // The expander constructor takes only the id and title, so the
                            // remaining metadata is copied across.
                            expander.description = loaded.description;
                            expander.artwork = loaded.artwork;
                            expander.artist = loaded.artist;
                            expander.date = loaded.date;

                            expanded = expander.addTracks(files,
                                                       titles,
                                                       descriptions,
                                                       trackTypes).build();
                        }
                    }

                    // Exit if cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Inform the service that a playlist was expanded.
                        AudioService.onPlaylistExpanded(expanded);

                        // If the data was loaded or expanded, broadcast it.
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();

                            expandedIntent.
                                setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.
                                addCategory(Intent.CATEGORY_DEFAULT);

                            // The cache is replaced before the broadcast, for the same reason as
                            // in the load branch.
                            currentPlaylist = expanded;

                            expandedIntent.
                                putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Save iff all of this is true:
                        // 1) Expansion went ok
                        // 2) The user still hasn't cancelled
                        // 3) They want to save afterwards...
                        if (saveAfterExpanding) {
                            // Saving overwrites the EXPANDED status with SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no cached playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
}
