/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can answer for other components without holding the service. A successful
 * load or expansion replaces the process-wide current playlist, which later expand and save
 * requests read, so those requests need an earlier load or setCurrentPlaylist. A cancel intent is
 * caught in onStartCommand on the main thread, where it flags the service and cancels the live
 * loader or expander before stopping.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio333230_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives any one service instance within the process; load and expand write it,
    * expand and save read it.
    */
   private static Playlist currentPlaylist = null;

   /**
    * getPrefix only returns a literal, so calling it from these static initializers is safe in any
    * order.
    */
   private static final String ACTION_LOAD   = getPrefix() + "action.LOAD";
   private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
   private static final String ACTION_SAVE   = getPrefix() + "action.SAVE";
   private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

   /**
    * Extra keys use their own literal base, which differs from the prefix used for actions and
    * broadcasts.
    */
   private static final String EXTRA_FILENAME                  = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS         = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID              = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID             = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS                    = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID               = "com.zalmerex.mcbruninho.jagodoamor.PlaylistManager.extra.PLAYLIST_ID";

   private static final String PLAYLIST_LOADED_BROADCAST        = getPrefix() + "broadcast.PLAYLIST_LOADED";
   private static final String PLAYLIST_NOT_LOADED_BROADCAST    = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_EXPANDED_BROADCAST      = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
   private static final String PLAYLIST_SAVED_BROADCAST         = getPrefix() + "broadcast.PLAYLIST_SAVED";
   private static final String ERROR_BROADCAST     = getPrefix() + "broadcast.ERROR";
   /**
    * Preferences file and key under which setStatus persists the status that readStatus reads
    * back.
    */
   private static final String PREFERENCES_NAME    = "com.zalmerex.mcbruninho.jagodoamor.Audio333230.PlaylistManager";
   private static final String SERVICE_STATUS_PREF = "STATUS";

   /**
    * Volatile because onStartCommand and onDestroy touch these on the main thread while
    * onHandleIntent uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a cancel request and never cleared, so it stays true for the rest of this service
    * instance.
    */
   private volatile boolean cancelled = false;

   private LocalBroadcastManager broadcastManager = null;

   /**
    * Returns UNKNOWN when nothing is stored; otherwise valueOf maps the stored name back to its
    * constant and throws if the string names none.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (preferences != null) {
         if (preferences.contains(SERVICE_STATUS_PREF)) {
            String preferenceValue = preferences.getString(SERVICE_STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(preferenceValue);
         }
      }
      return result;
   }

   public Audio333230_PlaylistManager() {
      super("Audio333230_PlaylistManager");
   }

   static boolean isExpanding(ContextWrapper context) {
      return PlaylistStatus.EXPANDING == readStatus(context);
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, since an expand request may end
    * by saving the result.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, so any stored timestamp passes;
    * the one-day default in onHandleIntent applies only when the extra is absent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent result = new Intent(ACTION_LOAD, null, context, Audio333230_PlaylistManager.class);
      result.putExtra(EXTRA_FILENAME, filename);
      result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return result;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   public static String getPrefix() {
      return "com.zalmerex.mcbruninho.jagodoamor.Audio333230.PlaylistManager.";
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While a save runs, its loader is left alone so the file write can finish; any running or
      // pending expander is cancelled either way.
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

   @Override
   protected void onHandleIntent(Intent intent) {
      Playlist playlist = null;
      String filename = null;

      // A null intent is ignored and leaves the stored status unchanged.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default 1 day age
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // An empty name is passed to broadcastError and ends up in the broadcast, while a null
            // name is left out of it.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins over a result: even when loadPlaylist returned a playlist, it is
            // dropped and CANCELLED_LOADING is reported.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
            if (playlist != null) {
               if (playlist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Set before the broadcast goes out, so a receiver that calls getCurrentPlaylist
                  // sees the new playlist.
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            } else {
               // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
               // ERROR_LOADING.
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_STATUS, status.name());
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the playlist from an earlier load and copies its id, title and
            // other metadata into the expander.
            Playlist current = getCurrentPlaylist();
            if (current == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String playlistId = current.id;
            // Each ID must name a string-array resource; an absent extra reads as 0.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only the empty string is excluded here: a null filename with the flag true still
            // counts as saving, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Checked before any resources are read, so an early cancel skips building entirely.
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, current.id);
               return;
            } else if (current != null) {
               Resources resources = getResources();
               if (resources != null) {
                  // Stored in the field so a cancel from onStartCommand or onDestroy can reach it
                  // during addTracks and build.
                  expander = new Playlist.PlaylistExpander(current.id, current.title);
                  if (expander != null) {
                     String[] files = resources.getStringArray(filesId);
                     String[] titles = resources.getStringArray(titlesId);
                     String[] descriptions = resources.getStringArray(descriptionsId);
                     String[] trackTypes = resources.getStringArray(trackTypesId);
                     expander.description = current.description;
                     expander.category = current.category;
                     expander.subtitle = current.subtitle;
                     expander.image = current.image;
                     playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }
            // Catches a cancel that arrived while tracks were being added or built.
            if ((expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }
            if (playlist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives the expanded playlist; currentPlaylist is replaced only
               // afterwards.
               AudioService.onPlaylistExpanded(playlist);
               if (playlist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
               // Status then moves on from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
               if (saveAfterExpanding) {
                  savePlaylist(playlist, filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist or filename makes savePlaylist report ERROR_SAVING.
            playlist = getCurrentPlaylist();
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      final String action = intent != null ? intent.getAction() : null;
      // Runs on the main thread before the intent is queued, so it can stop work that
      // onHandleIntent is still doing. Nothing sets cancelled back to false.
      if (ACTION_CANCEL.equals(action)) {
         cancelled = true;
         if (loader != null) {
            // The loader is cancelled by setting its state directly, while the expander is stopped
            // through its own cancel method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         // onDestroy then runs and repeats these cancellations.
         stopSelf();
      }
      // The cancel intent is still queued, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;
      // Kept in the field so cancel requests and onDestroy can mark it cancelled while load runs.
      loader = new Playlist.PlaylistLoader();
      if (loader == null) {
         return null;
      }
      try {
         // Taken before load, so the age is measured from when loading began.
         long currentTime = System.currentTimeMillis();
         loader.load(this, filename);
         // Returns null without touching the status; onHandleIntent then records
         // CANCELLED_LOADING.
         if (loader.isCancelled()) {
            return playlist;
         }
         if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
         }
         // With maxAge equal to one day (86,400,000 ms) and a timestamp 90,000,000 ms old, the age
         // exceeds the limit and the playlist is STALE; a timestamp in the future gives a negative
         // age and is STALE too.
         long playlistAge = currentTime - loader.timestamp;
         if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge)) {
            setStatus(PlaylistStatus.STALE);
         } else {
            // Only a fresh playlist is built and handed to AudioService; a stale one returns null.
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         }
      } catch (FileNotFoundException e) {
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      // Replacing the field means onDestroy sees status SAVING and does not cancel this save.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
         return;
      }
      try {
         // SAVED and the broadcast follow only if save throws nothing.
         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(broadcastIntent);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   private void setStatus(PlaylistStatus status) {
      // The field is set first because broadcasts built afterwards read status.name().
      this.status = status;
      SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(SERVICE_STATUS_PREF, status.name());
            // commit writes synchronously, so other components calling readStatus see the new
            // value as soon as this returns; it blocks only the worker thread.
            editor.commit();
         }
      }
   }

   /**
    * Callers set the status first, since its name is what receivers get in EXTRA_STATUS; null
    * filename or id are left out of the intent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ERROR_BROADCAST);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }
}
