/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches by action.
 * LOAD reads a file through a PlaylistLoader with an optional age limit. EXPAND rebuilds
 * currentPlaylist with tracks from string-array resources through a PlaylistExpander and may then
 * save it. SAVE writes currentPlaylist to a file. Each step stores a PlaylistStatus in
 * SharedPreferences, so the static status helpers can check progress from other components. CANCEL
 * is caught in onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Audio297304_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist. LOAD and EXPAND replace it only on success, and SAVE and EXPAND read it
     * as their source.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
     * while the worker thread uses it. loadPlaylist and savePlaylist each replace it with a new
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status written by setStatus. Broadcasts and onDestroy read this
     * copy, while other components read the stored one through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio297304_PlaylistManager() {
        super("Audio297304_PlaylistManager");
    }
    
    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a readable file is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager.action.LOAD", null, context, Audio297304_PlaylistManager.class);
        result.putExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader is cancelled
     * or failed. If the loader is cancelled without an exception, the status is left unchanged.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the load.
                // Example: a timestamp 25 h old with a 24 h limit gives an age of 90,000,000 ms,
                // which is more than 86,400,000, so the status is STALE and the result is null.
                long millis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = millis - loader.timestamp;
                    // A negative age means the saved timestamp is later than now, and it is also
                    // treated as stale. A maxAgeMillis of 0 or less skips both checks.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and stores the playlist as current.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the stored status written by setStatus, so it works from any context without a running
     * service instance. The stored string must be a PlaylistStatus name, since Enum.valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final PlaylistStatus result;
        SharedPreferences state;
        // Retrieve the current status or UNKNOWN
        result = PlaylistStatus.UNKNOWN;
        state = context.getSharedPreferences("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager", MODE_PRIVATE);
        if (state != null && state.contains("STATUS")) {
            return PlaylistStatus.valueOf(state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist value) {
        Audio297304_PlaylistManager.currentPlaylist = value;
    }

    /**
     * Reports ERROR_SAVING through broadcastError when the playlist is null, the filename is null
     * or empty, or the write throws IOException. On success it broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the save loader in the field while the status is SAVING is what makes
            // onDestroy leave this save running. A CANCEL in onStartCommand still sets its state
            // to CANCELLED.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and stores the name with commit(), which writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences state;
        state = getSharedPreferences("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the failure status
     * first. FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status;

        status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status;

        status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before any intent reaches onHandleIntent, so every
        // broadcast can use this broadcaster. It reaches only receivers in this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending save is left to finish; any other running load is cancelled
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result. A playlist loaded while a cancel arrived is
                    // reported as CANCELLED_LOADING and is not stored, though loadPlaylist has
                    // already passed it to AudioService.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist source = currentPlaylist;
                Playlist target = null;
                final String sourceId;
                if (source != null) {
                    sourceId = source.id;
                    // Each id must name a string-array resource. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that doesn't, such as the default 0.
                    final int currentPlaylistFilesResId = intent.getIntExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int currentPlaylistTitlesResId = intent.getIntExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int currentPlaylistDescriptionsResId = intent.getIntExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int currentTrackTypesResId = intent.getIntExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so with SAVE_AFTER_EXPANDING set,
                    // savePlaylist is still called and ends in ERROR_SAVING. An empty filename
                    // turns saving off.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before the resources are read, so a cancel that has already arrived
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(source.id, source.title);
                                if (expander != null) {
                                    String[] currentPlaylistFiles = resources.getStringArray(currentPlaylistFilesResId);
                                    String[] currentPlaylistTitles = resources.getStringArray(currentPlaylistTitlesResId);
                                    String[] currentPlaylistDescriptions = resources.getStringArray(currentPlaylistDescriptionsResId);
                                    String[] currentTrackTypes = resources.getStringArray(currentTrackTypesResId);
                                    // Copied from the source, together with the id and title
                                    // passed to the constructor, so the expanded playlist keeps
                                    // the source's metadata.
                                    expander.author = source.author;
                                    expander.artwork = source.artwork;
                                    expander.description = source.description;
                                    expander.genre = source.genre;
                                    target = expander.addTracks(currentPlaylistFiles, currentPlaylistTitles, currentPlaylistDescriptions, currentTrackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build discards the target, and
                    // currentPlaylist stays the source.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (target != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the target before currentPlaylist is replaced
                        // by it.
                        AudioService.onPlaylistExpanded(target);
                        if (target != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = target;
                            broadcastIntent.putExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.PLAYLIST_ID", target.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(target, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always writes currentPlaylist. If none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME"));
            } else if ("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager.action.CANCEL".equals(action)) {
                // Ignore
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // IntentService queues intents and handles them one by one on its worker thread, so
            // CANCEL is acted on here, on the main thread, where it can reach a job still running.
            // super still queues the intent, and onHandleIntent then ignores it.
            if ("com.zalmerex.mcbruninho.jagodoamor.Audio297304.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Called without a start id, so the stop request doesn't depend on which intent
                // arrived last. When the service stops, onDestroy cancels whatever is still
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
