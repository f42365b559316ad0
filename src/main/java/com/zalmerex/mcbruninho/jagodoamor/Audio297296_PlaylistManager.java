/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome through local broadcasts and a status name persisted in private
 * SharedPreferences. A load reads a file through a PlaylistLoader, rejects it when older than the
 * requested maximum age, and on success stores it in the static loadedPlaylist that every instance
 * and caller shares. An expand needs that loaded playlist first; it appends tracks read from four
 * string-array resources through a PlaylistExpander, replaces loadedPlaylist and can chain a save.
 * Cancel requests are acted on in onStartCommand on the main thread as soon as they arrive,
 * setting a flag and cancelling the current loader or expander so the worker sees it once its step
 * returns.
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

public class Audio297296_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names only; extras use the separate EXTRA_PREFIX below,
     * which lacks the Audio297296 segment, so senders and receivers must use these constants
     * rather than rebuilt strings.
     */
    private static final String PACKAGE_PREFIX = "com.zalmerex.mcbruninho.jagodoamor.Audio297296.PlaylistManager.";

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio297296_PlaylistManager() {
        super(Audio297296_PlaylistManager.class.getSimpleName());
    }

    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * LOADED carries the filename and playlist id; NOT_LOADED carries the status and filename;
     * EXPANDED carries the playlist id; SAVED carries the filename; ERROR carries the status plus
     * the filename or playlist id when known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or negative disables the age check; when the extra is absent, a load uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Preferences file that holds the status name under the key "STATUS", readable by readStatus
     * without a running service.
     */
    public static final String SHARED_PREFERENCES = "com.zalmerex.mcbruninho.jagodoamor.Audio297296.PlaylistManager";

    /**
     * Static so the playlist outlives each service instance, which IntentService destroys once its
     * queue empties; it is set only after a successful load or expand.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Never reset, so after a cancel every later load or expand handled by this same instance
     * reports as cancelled; saves ignore it.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status; setStatus keeps it and the stored preference in step, and
     * broadcastError reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * regardless of the file's age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio297296_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so any file age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or hits an I/O error. On the
     * cancelled path the status is left as the caller set it, which is LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        boolean success = false;
        if (loader != null) {
            try {
                final long loadStartedMillis = System.currentTimeMillis();
                // Blocks the worker thread; a cancel arriving meanwhile flips loader.state from
                // the main thread, which isCancelled reports afterwards.
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    final long lastModifiedMilliSecs = loader.timestamp;
                    final long ageMilliSecs = loadStartedMillis - lastModifiedMilliSecs;
                    // Age is load start minus the file timestamp. With a one-day max of 86,400,000
                    // ms and a file last modified two days earlier, age is 172,800,000, so it is
                    // STALE; a timestamp later than the start gives a negative age and is also
                    // rejected unless the max is 0 or less.
                    if ((maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs))) {
                        playlist = loader.createPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                } else {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                success = true;
            } catch (FileNotFoundException e) {
                success = false;
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
            if (success) {
                // Runs only on the FRESH path, before onHandleIntent assigns loadedPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, null filename or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; an IOException during the write falls through to the same path, while success
     * sets SAVED and broadcasts SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        PlaylistStatus newStatus = PlaylistStatus.SAVED;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field; because status is SAVING at this point, onDestroy
            // leaves this loader uncancelled so the write can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(newStatus);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        newStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(newStatus);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = this.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus called right after this returns sees
                // the new value.
                spe.commit();
            }
        }
    }

    /**
     * Sends the status currently held in the field, so each caller sets the failure status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS"))) {
            final String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and isSaving below also counts it as saving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Replaces the shared playlist that the next expand or save will use; nothing guards it
     * against a worker reading it at the same time.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // delivered, so it is set before onHandleIntent needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy saving is left alone so the file write is not cut off; any other running
        // or pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || (loader.isPending()))) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            // Cancels an expander that is running or finished; one in any other state is left as
            // is.
            if (expander.isRunning() || expander.isFinished()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            String filename;
            Intent broadcastIntent;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day, used when the sender gives no max age.
                final long maxDataAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING and never creates a
                // loader.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxDataAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of three signals counts as a cancel: the flag, the loader state, or the
                // state of an expander possibly left from an earlier expand in this instance.
                if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                    if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before the broadcast so receivers calling getLoadedPlaylist
                            // already see the new playlist.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Overwrites whatever status loadPlaylist set, such as FRESH, with
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot so a concurrent setLoadedPlaylist cannot change the playlist partway
                // through the expand.
                final Playlist previousPlaylist = loadedPlaylist;
                if (previousPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String prevPlaylistId = previousPlaylist.id;

                // Each of the four ids must name a string array; a missing extra reads as 0, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test when the flag is true; savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = ((!("".equals(saveFilename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylist.id);
                    return;
                } else if (previousPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander is seeded with the existing playlist's arrays before
                            // the resource arrays are passed to addTracks.
                            expander.files = previousPlaylist.files;
                            expander.titles = previousPlaylist.titles;
                            expander.descriptions = previousPlaylist.descriptions;
                            expander.trackTypes = previousPlaylist.trackTypes;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // Cancellation is checked before the result, so a cancel during the build reports
                // CANCELLED_EXPANDING even when a playlist was built.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before loadedPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast, moving the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared; with none loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // signals reach the request the worker is already processing.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop once the worker returns; the cancel intent is still
                // handed to super below, and onHandleIntent ignores it.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
