/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates the helper
 * services that download, load, save and update cached audio. Requests arrive as onStartCommand
 * intents or through the CacheServiceApi methods, and the work goes to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their results come back as local
 * broadcasts to four inner receivers, which onCreate registers. Those receivers update the map and
 * the shared state fields, then re-broadcast AudioCache events to the app. Maps are shared by file
 * name through a static registry. Change and save timestamps decide whether a save runs when the
 * last active download ends or the service is destroyed.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceApi {
  /**
   * Reports the result of each file deletion made by the map. A success becomes a DELETED
   * broadcast; a failure becomes an ERROR broadcast carrying a localized message with the path.
   */
  private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

    @Override
    public final void onFileDeleted(final String fromUri,
                              final String toPath,
                              final boolean success) {
      if (success) {
        broadcastDeleted(fromUri, toPath);
      } else {
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
      }
    }
  };

  /**
   * The map for currentFile. switchFile and loader merges replace it, and onDestroy sets it to
   * null, so every API method checks it for null first.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  /**
   * Static registry of maps keyed by cache file name, shared across the process and created lazily
   * on the first putMap. startSave registers the map here and then sends AudioCacheSaver only the
   * file name.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * A null or empty name is ignored. A null map removes the entry, so putMap(name, null)
   * unregisters that name.
   */
  public static void putMap(final String fileName, final AudioCacheMap map) {
    if (fileName == null || fileName.length() <= 0) {
      return;
    }
    // The map is created lazily, so getMap must also handle a null registry.
    if (caches == null) {
      caches = new ConcurrentHashMap<>();
    }
    if (caches == null) {
      return;
    }
    if (map != null) {
      caches.put(fileName, map);
    } else {
      caches.remove(fileName);
    }
  }

  /**
   * Returns null for a null or empty name, before any map has been registered, or when nothing is
   * stored under that name.
   */
  public static AudioCacheMap getMap(final String fileName) {
    if (fileName == null || fileName.length() <= 0 || caches == null) {
      return null;
    }
    return caches.get(fileName);
  }

  /**
   * Starts as an empty string, so equals checks against incoming file names need no null guard;
   * setCurrentFile treats empty as "no file yet".
   */
  private String currentFile = "";
  /**
   * Name of the save in flight, and an empty string or null when idle. startSave refuses a second
   * save of the same name, and saver results are matched against it.
   */
  private String savingFile;
  /**
   * Name of the load in flight. startLoader refuses a duplicate load, and loader CANCELLED,
   * FILE_NOT_FOUND and ERROR results count only when they match it.
   */
  private String loadingFile;
  /**
   * A file to load once the save in flight ends. The saver receiver starts it after SAVED,
   * CANCELLED or ERROR and clears it.
   */
  private String nextFile = "";

  /**
   * Time of the last change to the cache.
   */
  private long lastChangeTime;

  /**
   * Start time of the last completed save.
   */
  private long lastSaveTime;

  /**
   * Time the save in progress was started.
   */
  private long saveStartTime;

  /**
   * Updates save time to the start of the completed save, so a change made while it ran is saved
   * next time.
   */
  private void updateSaveTime() {
    // Example: a save starts at 1000, a status change lands at 1500, and SAVED arrives at 2000.
    // lastSaveTime becomes 1000, which is below 1500, so hasChanged stays true.
    lastSaveTime = saveStartTime;
  }

  /**
   * Returns true if saves are needed.
   *
   * @return True if saves are needed, false otherwise.
   */
  private boolean hasChanged() {
    // Both times start at zero, so nothing counts as changed until a status change, merge or load
    // stamps lastChangeTime.
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Saves under currentFile. startSave silently drops the call when currentFile is empty or that
   * file is already being saved.
   */
  private void saveIfChanged() {
    if (hasChanged()) {
      startSave(currentFile, cacheMap);
    }
  }

  /**
   * Manager for the progress notification.
   */
  private NotificationManager notificationManager;

  /**
   * Progress notification builder.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Active downloads.
   */
  private int activeDownloads;

  /**
   * Built once and reused for every progress update. Later setContentText and setProgress calls
   * overwrite earlier values on the same builder, which is why startDownload resets the text to an
   * empty string. The channel id matches the channel onCreate creates on API 26 and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(
          this.getApplicationContext(),
          "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * The status listener.
   */
  private StatusListener listener;

  /**
   * Internal cache map listener.
   */
  private StatusListener cacheListener = new StatusListener() {

    // Every status change stamps lastChangeTime, so the next saveIfChanged writes the map. It then
    // broadcasts STATUS_CHANGE with the status name and key, and finally forwards the change to
    // the external listener if one is set.
    @Override
    public final void onStatusChanged(final String fromUri, final CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      final Intent intent = new Intent();
      intent.setAction("com.example.player.jagodoamor.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.player.jagodoamor.extra.STATUS", status.name());
      intent.putExtra("com.example.player.jagodoamor.extra.FILE", fromUri);
      broadcaster.sendBroadcast(intent);
      if (listener != null) {
        listener.onStatusChanged(fromUri, status);
      }
    }
  };

  /**
   * Saves the current map under the given name, which may differ from currentFile when the
   * SAVE_CACHE intent names another file.
   */
  private void saveFile(final String fileName) {
    startSave(fileName, cacheMap);
  }

  /**
   * Keys of downloads this service started or saw a DOWNLOADING event for. The field is null
   * rather than empty when nothing is pending; isPending tolerates null, and each receiver resets
   * it to null after removing the last key.
   */
  private Set<String> pendingFiles;

  /**
   * Adds a file key to the pending set.
   *
   * @param fromUri The file key to add to the set.
   */
  private void addPending(final String fromUri) {
    // Created on first use, so the field stays null when nothing is pending.
    if (pendingFiles == null) {
      pendingFiles = new ArraySet<>();
    }
    pendingFiles.add(fromUri);
  }

  /**
   * Only one save per file name can be in flight. A save for a different name replaces savingFile,
   * so saver results are matched only against the latest save started.
   */
  private void startSave(final String fileName, final AudioCacheMap map) {
    if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFile)) {
      return;
    }
    final Intent intent = new Intent(this, AudioCacheSaver.class);
    // Registers the map under the name before starting the saver, which receives only the name as
    // an extra.
    putMap(fileName, map);
    intent.putExtra("com.example.player.jagodoamor.extra.FILENAME", fileName);
    savingFile = fileName;
    // Stamped before the save starts, so updateSaveTime records the start rather than the end and
    // keeps later changes marked as unsaved.
    saveStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Stores a "notfound_" flag for the file in this service's private preferences. requestLoad
   * reads that flag and stops asking to merge the file again; nothing shown clears it.
   */
  private static void markNotFound(final Context context, final String fileName) {
    if (fileName == null || fileName.length() <= 0) {
      return;
    }
    final SharedPreferences prefs = context.getSharedPreferences(
        AudioCacheService.class.getSimpleName(),
        Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    final SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    editor.putBoolean("notfound_" + fileName, true);
    editor.apply();
  }

  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Loader receiver.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, which requestLoad sets, a loaded
     * other file is folded into the current map and its source is removed. Without it, which is
     * how startLoader sends the request, the loaded file becomes the map for currentFile, but only
     * if it is still current.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.example.player.jagodoamor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.FILENAME");
        if (fileName == null || fileName.length() <= 0) {
          return;
        }
        final boolean merge = intent.getBooleanExtra("com.example.player.jagodoamor.extra.MERGE_AND_DELETE", false);
        if (merge) {
          boolean broadcast = false;
          // A merge needs a file other than currentFile with a map registered under its name.
          // Without such a map, nothing is merged, deleted or broadcast.
          if (fileName != null
              && fileName.length() > 0
              && !fileName.equals(currentFile)) {
            final AudioCacheMap map = getMap(fileName);
            if (map != null) {
              map.mapListener = mapListener;
              map.cacheListener = cacheListener;
              // The current map's entries are copied into the loaded map. The loaded map then
              // becomes cacheMap and is re-registered under currentFile, so later saves write the
              // combined contents there.
              if (map != cacheMap
                  && cacheMap != null) {
                map.copyFrom(cacheMap);
              }
              cacheMap = map;
              AudioCacheService.putMap(currentFile, cacheMap);
              /*
               * Delete the file.
               */
              final File file = getFileStreamPath(fileName);
              final String fullPath = file.getAbsolutePath();
              if (file.exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                  @Override
                  public final void onDeleteResult(final boolean success) {
                  }
                });
                deleter.execute(fullPath);
              }
              markNotFound(AudioCacheService.this, fileName);
              if (fileName != null
                  && fileName.length() > 0
                  && caches != null) {
                // The merged map now lives under currentFile, so the entry under the source name
                // is dropped.
                caches.remove(fileName);
              }
              broadcast = true;
            }
          }
          if (broadcast) {
            // Stamps a change so the merged contents count as unsaved and get written by the next
            // saveIfChanged.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
          }
        } else if (fileName.equals(currentFile)) {
          // With load=true, switchFile reuses the map registered under the name, reattaches both
          // listeners and copies the current entries into it.
          switchFile(fileName, true);
          // Clears a queued reload of the same file, since it has just been loaded.
          if (fileName.equals(nextFile)) {
            nextFile = "";
          }
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(fileName);
          // Clearing loadingFile lets startLoader load this file again later.
          loadingFile = "";
        }
      } else if ("com.example.player.jagodoamor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.FILENAME");
        if (fileName != null
            && fileName.equals(loadingFile)) {
          broadcastCancelled(fileName);
          loadingFile = "";
        }
      } else if ("com.example.player.jagodoamor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.FILENAME");
        final boolean merge = intent.getBooleanExtra("com.example.player.jagodoamor.extra.MERGE_AND_DELETE", false);
        // A merge source that does not exist is flagged so requestLoad skips it from now on. A
        // plain load that is not found reports an ERROR with an empty FILE extra, and only when it
        // matches the load in flight.
        if (merge) {
          markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null
            && fileName.equals(loadingFile)) {
          broadcastEmptyError();
          loadingFile = "";
        }
      } else if ("com.example.player.jagodoamor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.FILENAME");
        final boolean merge = intent.getBooleanExtra("com.example.player.jagodoamor.extra.MERGE_AND_DELETE", false);
        // Merge errors are dropped without flagging the file, so a later requestLoad may try the
        // merge again.
        if (merge) {
          return;
        }
        if (fileName != null
            && fileName.equals(loadingFile)) {
          broadcastEmptyError();
          loadingFile = "";
        }
      }
    }
  }

  private AudioCacheSaverReceiver saverReceiver;

  /**
   * Saver receiver.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * A saver result counts only when it names the save in flight. Only SAVED advances
     * lastSaveTime, so after CANCELLED or ERROR hasChanged stays true and the next saveIfChanged
     * retries. Every matched result then starts the queued nextFile load.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.example.player.jagodoamor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.FILENAME");
        if (fileName != null
            && fileName.equals(savingFile)) {
          updateSaveTime();
          broadcastSaved(savingFile);
          // savingFile is cleared before the queued load starts, so a save requested during that
          // load is not rejected as a duplicate.
          savingFile = "";
          if (nextFile != null && nextFile.length() > 0) {
            startLoader(nextFile);
            nextFile = "";
          }
        }
      } else if ("com.example.player.jagodoamor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.FILENAME");
        if (fileName != null
            && fileName.equals(savingFile)) {
          broadcastCancelled(savingFile);
          savingFile = "";
          if (nextFile != null && nextFile.length() > 0) {
            startLoader(nextFile);
            nextFile = "";
          }
        }
      } else if ("com.example.player.jagodoamor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.FILENAME");
        if (fileName != null
            && fileName.equals(savingFile)) {
          broadcastEmptyError();
          savingFile = "";
          if (nextFile != null && nextFile.length() > 0) {
            startLoader(nextFile);
            nextFile = "";
          }
        }
      }
    }
  }

  private FileDownloaderReceiver downloaderReceiver;

  /**
   * FileDownloader receiver.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * An event is handled for the current map when AUDIO_CACHE_FILENAME equals currentFile or the
     * key already has an entry in cacheMap. startDownload stamps that name into the request, so
     * results of downloads started under an earlier file can still be told apart.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.AUDIO_CACHE_FILENAME");
      final boolean isCurrentFile = (fileName != null
                                     && fileName.equals(currentFile));
      if ("com.example.player.jagodoamor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.player.jagodoamor.extra.FROM_URI");
        if (fromUri != null
            && fromUri.length() > 0
            && (isCurrentFile
                || cacheMap.containsEntry(fromUri))) {
          final String toPath = intent.getStringExtra("com.example.player.jagodoamor.extra.TO_PATH");
          cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
          // Marks the key pending even when the download was not started here, so its final
          // DOWNLOADED, CANCELLED or ERROR event is counted against activeDownloads.
          addPending(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }
      if ("com.example.player.jagodoamor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.player.jagodoamor.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }
        if (isCurrentFile
            || cacheMap.containsEntry(fromUri)) {
          final String toPath = intent.getStringExtra("com.example.player.jagodoamor.extra.TO_PATH");
          // The saved flag is set before the status change that triggers the STATUS_CHANGE
          // broadcast.
          cacheMap.setSaved(fromUri, true);
          cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
          final boolean autoPlay = intent.getBooleanExtra("com.example.player.jagodoamor.extra.AUTOPLAY", false);
          if (autoPlay) {
            PendingIntent playIntent = intent.getParcelableExtra("com.example.player.jagodoamor.extra.AUTOPLAY_INTENT");
            if (playIntent != null) {
              try {
                // Auto-play is best effort: a cancelled PendingIntent is ignored and does not
                // affect the cache update.
                playIntent.send();
              } catch (final PendingIntent.CanceledException ignored) {
              }
            }
          }
          // Pending is decided before the key leaves the set; if these steps were reversed,
          // isPending would always be false here.
          boolean pending = true;
          if (!(isCurrentFile || isPending(fromUri))) {
            pending = false;
          }
          if (pendingFiles != null) {
            pendingFiles.remove(fromUri);
            if (pendingFiles.isEmpty()) {
              pendingFiles = null;
            }
          }
          broadcastDownloaded(fromUri, toPath);
          // Example: two started downloads make the counter 2. The first DOWNLOADED lowers it to 1
          // and the service stays in the foreground. The second lowers it to 0, which saves if
          // changed and removes the foreground notification.
          if (pending) {
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        // For a download that belongs to another cache file, AudioCacheUpdater is asked to record
        // it in that file. Its SAVED, CANCELLED and ERROR results arrive at
        // AudioCacheUpdaterReceiver.
        if (!isCurrentFile) {
          final String toPath = intent.getStringExtra("com.example.player.jagodoamor.extra.TO_PATH");
          if (fileName != null && fileName.length() > 0
              && fromUri != null && fromUri.length() > 0
              && toPath != null && toPath.length() > 0) {
            final Intent updaterIntent = new Intent("com.example.player.jagodoamor.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                    AudioCacheService.this.getApplicationContext(),
                                                    AudioCacheUpdater.class);
            if (intent != null) {
              // All of the downloader's extras are copied first, such as AUTOPLAY and
              // AUTOPLAY_INTENT. The explicit file name, key and path puts then override any keys
              // with the same names.
              updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.example.player.jagodoamor.extra.AUDIO_CACHE_FILENAME", fileName);
            updaterIntent.putExtra("com.example.player.jagodoamor.extra.KEY", fromUri);
            updaterIntent.putExtra("com.example.player.jagodoamor.extra.PATH", toPath);
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
          }
        }
      } else if ("com.example.player.jagodoamor.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.player.jagodoamor.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentFile
                || cacheMap.containsEntry(fromUri))) {
          final long progress = intent.getLongExtra("com.example.player.jagodoamor.extra.PROGRESS_BYTES", 0);
          final long total = intent.getLongExtra("com.example.player.jagodoamor.extra.TOTAL_BYTES", 0);
          // Shows only the last path segment, split on '/' or else '\\'. For example,
          // "cache/a/song.mp3" becomes "song.mp3", and a missing path becomes an empty string.
          String displayName = intent.getStringExtra("com.example.player.jagodoamor.extra.TO_PATH");
          if (displayName != null) {
            int index = displayName.lastIndexOf('/');
            if (index < 0) {
              index = displayName.lastIndexOf('\\');
            }
            if (index >= 0) {
              displayName = displayName.substring(index + 1);
            }
          } else {
            displayName = "";
          }
          final Notification notification = getNotificationBuilder().setContentText(displayName)
              .setProgress((int)total, (int)progress, false).build();
          // Uses the same id as startForeground, so each update replaces the foreground
          // notification instead of adding a new one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.example.player.jagodoamor.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.player.jagodoamor.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentFile
                || cacheMap.containsEntry(fromUri))) {
          // The status is updated for any handled event, but the pending set and counter change
          // only for current-file or pending downloads.
          cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
          if (isCurrentFile || isPending(fromUri)) {
            if (pendingFiles != null) {
              pendingFiles.remove(fromUri);
              if (pendingFiles.isEmpty()) {
                pendingFiles = null;
              }
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.example.player.jagodoamor.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.player.jagodoamor.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentFile
                || cacheMap.containsEntry(fromUri))) {
          cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
          final String errorMessage = intent.getStringExtra("com.example.player.jagodoamor.extra.ERROR_MESSAGE");
          // Passes on the downloader's message when there is one; otherwise sends an ERROR with no
          // message and an empty FILE extra.
          if (errorMessage != null && errorMessage.length() > 0) {
            final Intent errorIntent = new Intent();
            errorIntent.setAction("com.example.player.jagodoamor.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.example.player.jagodoamor.extra.ERROR_MESSAGE", errorMessage).putExtra("com.example.player.jagodoamor.extra.FILE", fromUri);
            broadcaster.sendBroadcast(errorIntent);
          } else {
            broadcastEmptyError();
          }
          if (isCurrentFile || isPending(fromUri)) {
            if (pendingFiles != null) {
              pendingFiles.remove(fromUri);
              if (pendingFiles.isEmpty()) {
                pendingFiles = null;
              }
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Updater receiver.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    /**
     * Handles results of AudioCacheUpdater for downloads recorded in other cache files. Only keys
     * still pending lower activeDownloads. SAVED broadcasts DOWNLOADED in both cases and fires
     * auto-play when requested.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.example.player.jagodoamor.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.player.jagodoamor.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }
        final String path = intent.getStringExtra("com.example.player.jagodoamor.extra.PATH");
        final boolean autoPlay = intent.getBooleanExtra("com.example.player.jagodoamor.extra.AUTOPLAY", false);
        if (autoPlay) {
          final PendingIntent playIntent = intent.getParcelableExtra("com.example.player.jagodoamor.extra.AUTOPLAY_INTENT");
          if (playIntent != null) {
            try {
              playIntent.send();
            } catch (final PendingIntent.CanceledException ignored) {
            }
          }
        }
        if (isPending(fromUri)) {
          if (pendingFiles != null) {
            pendingFiles.remove(fromUri);
            if (pendingFiles.isEmpty()) {
              pendingFiles = null;
            }
          }
          broadcastDownloaded(fromUri, path);
          activeDownloads -= 1;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        } else {
          broadcastDownloaded(fromUri, path);
        }
      } else if ("com.example.player.jagodoamor.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.player.jagodoamor.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }
        if (isPending(fromUri)) {
          if (pendingFiles != null) {
            pendingFiles.remove(fromUri);
            if (pendingFiles.isEmpty()) {
              pendingFiles = null;
            }
          }
          activeDownloads -= 1;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.example.player.jagodoamor.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.player.jagodoamor.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) {
          return;
        }
        if (isPending(fromUri)) {
          if (pendingFiles != null) {
            pendingFiles.remove(fromUri);
            if (pendingFiles.isEmpty()) {
              pendingFiles = null;
            }
          }
          activeDownloads -= 1;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Set in onCreate before any receiver is registered; every event this service sends or receives
   * goes through it and stays within the app.
   */
  LocalBroadcastManager broadcaster;

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    // The broadcaster is obtained first, because the receivers below register with it and the API
    // methods broadcast through it.
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // On API 26 and later, the channel must exist before startForeground posts the download
    // notification. It uses low importance, is hidden on the lock screen, and has no badge, lights
    // or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                                                               NotificationManager.IMPORTANCE_LOW);
      chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      chan.setShowBadge(false);
      chan.enableLights(false);
      chan.enableVibration(false);
      notificationManager.createNotificationChannel(chan);
    }
    // Replaces a missing map or the EMPTY map with a fresh one; either way, the status listener is
    // then attached.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapListener);
    }
    cacheMap.cacheListener = cacheListener;
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.player.jagodoamor.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.example.player.jagodoamor.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.example.player.jagodoamor.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.example.player.jagodoamor.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.example.player.jagodoamor.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcaster.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.example.player.jagodoamor.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.example.player.jagodoamor.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.example.player.jagodoamor.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcaster.registerReceiver(saverReceiver, filter);
        // The save state is reset when the receiver is registered, so no earlier save name can
        // block startSave.
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.example.player.jagodoamor.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.example.player.jagodoamor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.example.player.jagodoamor.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.example.player.jagodoamor.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcaster.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.player.jagodoamor.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.example.player.jagodoamor.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.example.player.jagodoamor.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcaster.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    final String action = intent.getAction();
    if (action.equals("com.example.player.jagodoamor.AudioCache.action.START")) {
    } else if (action.equals("com.example.player.jagodoamor.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.FILENAME");
      // A missing or empty FILENAME falls back to currentFile; if both are empty, startSave or
      // startLoader ignores the request.
      if ((fileName == null || fileName.length() == 0)
          && currentFile != null && currentFile.length() > 0) {
        fileName = currentFile;
      }
      // With ONLY_IF_CHANGED set, the save is skipped unless a change was made after the start of
      // the last completed save.
      final boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.jagodoamor.extra.ONLY_IF_CHANGED", false);
      if (onlyIfChanged) {
        if (hasChanged()) {
          saveFile(fileName);
        }
      } else {
        saveFile(fileName);
      }
    } else if (action.equals("com.example.player.jagodoamor.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0)
          && currentFile != null && currentFile.length() > 0) {
        fileName = currentFile;
      }
      startLoader(fileName);
    } else if (action.equals("com.example.player.jagodoamor.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.example.player.jagodoamor.AudioCache.action.DOWNLOAD")) {
      final String fromUri = intent.getStringExtra("com.example.player.jagodoamor.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.example.player.jagodoamor.extra.OVERWRITE", false);
      final boolean autoPlay = intent.getBooleanExtra("com.example.player.jagodoamor.extra.AUTOPLAY", false);
      final PendingIntent playIntent = intent.getParcelableExtra("com.example.player.jagodoamor.extra.AUTOPLAY_INTENT");
      startDownload(fromUri, overwrite, autoPlay, playIntent);
    } else if (action.equals("com.example.player.jagodoamor.AudioCache.action.DELETE")) {
      final String fromUri = intent.getStringExtra("com.example.player.jagodoamor.extra.FROM_URI");
      deleteCachedFile(fromUri);
    }
    return Service.START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    // Returning true asks the system to call onRebind when a client binds again.
    return true;
  }

  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cacheMap != null) {
      cacheMap.cacheListener = null;
      cacheMap.mapListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(final Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * An ERROR broadcast with an empty FILE extra and no message, used when there is no text to
   * report.
   */
  final void broadcastEmptyError() {
    final Intent intent = new Intent();
    intent.setAction("com.example.player.jagodoamor.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.player.jagodoamor.extra.FILE", "");
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(final String fileName, final String errorMessage) {
    final Intent intent = new Intent();
    intent.setAction("com.example.player.jagodoamor.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.player.jagodoamor.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.example.player.jagodoamor.extra.FILE", fileName);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDownloaded(final String fromUri,
                                 final String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.example.player.jagodoamor.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.player.jagodoamor.extra.FROM_URI", fromUri);
    intent.putExtra("com.example.player.jagodoamor.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastDownloading(final String fromUri,
                                    final String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.example.player.jagodoamor.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.player.jagodoamor.extra.FROM_URI", fromUri);
    intent.putExtra("com.example.player.jagodoamor.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastSaved(final String fileName) {
    final Intent intent = new Intent();
    intent.setAction("com.example.player.jagodoamor.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.player.jagodoamor.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastLoaded(final String fileName) {
    final Intent intent = new Intent();
    intent.setAction("com.example.player.jagodoamor.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.player.jagodoamor.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDeleted(final String fromUri,
                              final String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.example.player.jagodoamor.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.player.jagodoamor.extra.FROM_URI", fromUri);
    intent.putExtra("com.example.player.jagodoamor.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastCancelled(final String fileName) {
    final Intent intent = new Intent();
    intent.setAction("com.example.player.jagodoamor.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.player.jagodoamor.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Ignores an empty name or a load already in flight for that name. Starting the load also clears
   * a queued nextFile of the same name.
   */
  final void startLoader(final String fileName) {
    if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFile)) {
      return;
    }
    final Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.example.player.jagodoamor.extra.FILENAME", fileName);
    loadingFile = fileName;
    startService(intent);
    if (fileName.equals(nextFile)) {
      nextFile = "";
    }
  }

  @Override
  public final void requestLoad(final String fileName) {
    if (fileName.length() <= 0) {
      return;
    }
    boolean notFound = false;
    if (fileName != null && fileName.length() > 0) {
      final SharedPreferences prefs = getSharedPreferences(
          AudioCacheService.class.getSimpleName(),
          Context.MODE_PRIVATE);
      if (prefs != null) {
        notFound = prefs.getBoolean("notfound_"
                                    + fileName, false);
      }
    }
    if (notFound) {
      return;
    }
    if (fileName.equals(currentFile)) {
      return;
    }
    final Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.example.player.jagodoamor.extra.FILENAME", fileName);
    intent.putExtra("com.example.player.jagodoamor.extra.MERGE_AND_DELETE", true);
    startService(intent);
  }

  @Override
  public final void setCurrentFile(final String fileName) {
    if (fileName.length() <= 0) {
      return;
    }
    if (cacheMap != null) {
      if (fileName.equals(currentFile)) {
        return;
      }
      if (currentFile == null || currentFile.length() <= 0) {
        switchFile(fileName, true);
        return;
      }
      AudioCacheService.putMap(currentFile, cacheMap);
      saveFile(currentFile);
    }
    switchFile(fileName, false);
  }

  /**
   * With no registered map, a fresh map is registered and a load is started. Otherwise the
   * registered map is reused with both listeners reattached. Either way, load=true copies entries
   * from the previous map into it.
   */
  private void switchFile(final String fileName, final boolean load) {
    AudioCacheMap map = AudioCacheService.getMap(fileName);
    if (map == null) {
      final AudioCacheMap previous = cacheMap;
      cacheMap = new AudioCacheMap(mapListener);
      cacheMap.cacheListener = cacheListener;
      if (load && previous != null) {
        cacheMap.copyFrom(previous);
      }
      AudioCacheService.putMap(fileName, cacheMap);
      // The fresh map is registered under the name before the load starts.
      startLoader(fileName);
    } else {
      map.mapListener = mapListener;
      map.cacheListener = cacheListener;
      if (load) {
        if (cacheMap != null && map != cacheMap) {
          map.copyFrom(cacheMap);
        }
      }
      cacheMap = map;
    }
    // currentFile changes only after cacheMap is in place. A plain LOADED result for this name is
    // accepted only while it stays current.
    currentFile = fileName;
  }

  @Override
  public final void setItemSize(final String fromUri, final int size) {
    if (cacheMap != null) {
      cacheMap.setSize(fromUri,size);
    }
  }

  @Override
  public final void setItemSaved(final String fromUri, final boolean saved) {
    if (cacheMap != null) {
      cacheMap.setSaved(fromUri,saved);
    }
  }

  @Override
  public final void setItemStatus(final String fromUri, final CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(fromUri,status);
    }
  }

  /**
   * False for a null key or while no download is pending.
   */
  final boolean isPending(final String fromUri) {
    return (pendingFiles != null
            && fromUri != null
            && pendingFiles.contains(fromUri));
  }

  @Override
  public final boolean downloadFile(final String fromUri) {
    return startDownload(fromUri, false, false, null);
  }

  public final boolean startDownload(final String fromUri, final boolean overwrite,
                                     final boolean autoPlay, final PendingIntent playIntent) {
    if (isPending(fromUri)) {
      return true;
    }
    if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
      return false;
    }
    // An entry marked as cached whose file is missing from disk falls through to a fresh download.
    if (!overwrite && cacheMap.isCached(fromUri)) {
      final String cachedPath = cacheMap.getFilePath(fromUri);
      final File file = new File(cachedPath);
      if (file.exists()) {
        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
        final Intent intent = new Intent();
        intent.setAction("com.example.player.jagodoamor.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.jagodoamor.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.jagodoamor.extra.TO_PATH", cachedPath);
        broadcaster.sendBroadcast(intent);
        return true;
      }
    }
    if (!NetworkUtils.isOnline()) {
      return false;
    }
    final NotificationCompat.Builder builder = getNotificationBuilder();
    final Notification notification = builder
        .setContentText("")
        .build();
    activeDownloads += 1;
    // Only a download that is started raises the counter and enters the foreground with a
    // blank-text notification; its DOWNLOADED, CANCELLED or ERROR brings the counter down again.
    startForeground(R.id.audio_download_notification, notification);
    // The key is marked QUEUED before any downloader event arrives. The directory is created, the
    // key gets a relative path from makePath, and getFilePath then supplies the full TO_PATH.
    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
    final File directory = new File(cacheMap.getDirectory());
    directory.mkdirs();
    final String relativePath = cacheMap.makePath(fromUri);
    cacheMap.setPath(fromUri, relativePath);
    final Intent i = new Intent(this, FileDownloader.class);
    i.putExtra("com.example.player.jagodoamor.extra.FROM_URI", fromUri);
    final String toPath = cacheMap.getFilePath(fromUri);
    i.putExtra("com.example.player.jagodoamor.extra.TO_PATH", toPath);
    i.putExtra("com.example.player.jagodoamor.extra.ACCEPT_HEADER", "audio/*");
    i.putExtra("com.example.player.jagodoamor.extra.AUTOPLAY", autoPlay);
    // Records which cache file started the download, so results that arrive after a file switch
    // are routed to AudioCacheUpdater.
    i.putExtra("com.example.player.jagodoamor.extra.AUDIO_CACHE_FILENAME", currentFile);
    i.putExtra("com.example.player.jagodoamor.extra.TIMESTAMP", System.currentTimeMillis());
    if (playIntent != null) {
      i.putExtra("com.example.player.jagodoamor.extra.AUTOPLAY_INTENT", playIntent);
    }
    i.putExtra("com.example.player.jagodoamor.extra.OVERWRITE", overwrite);
    ArrayList<String> mimeTypes = new ArrayList<>();
    mimeTypes.add("text/html");
    i.putStringArrayListExtra("com.example.player.jagodoamor.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
    startService(i);
    // The key becomes pending only after the request is sent, so a second call for the same key
    // returns true without starting again.
    addPending(fromUri);
    return true;
  }

  @Override
  public final void cancelDownload(final String fromUri) {
    if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
      return;
    }
    final CacheItem.Status status = cacheMap.getStatus(fromUri);
    if (status != CacheItem.Status.QUEUED
        && status != CacheItem.Status.DOWNLOADING) {
      return;
    }
    final Intent i = new Intent("com.example.player.jagodoamor.FileDownloader.action.CANCEL", null,
                                getApplicationContext(),
                                FileDownloader.class);
    i.putExtra("com.example.player.jagodoamor.extra.FROM_URI", fromUri);
    i.putExtra("com.example.player.jagodoamor.extra.TIMESTAMP", System.currentTimeMillis());
    i.putExtra("com.example.player.jagodoamor.extra.AUDIO_CACHE_FILENAME", currentFile);
    startService(i);
  }

  @Override
  public final boolean deleteCachedFile(final String fromUri) {
    if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
      return false;
    }
    if (!NetworkUtils.isOnline()) {
      return false;
    }
    if (!cacheMap.isCached(fromUri)) {
      return false;
    }
    final String filePath = cacheMap.getFilePath(fromUri);
    if (filePath == null || filePath.length() <= 0) {
      return true;
    }
    final File file = new File(filePath);
    if (!file.exists()) {
      cacheMap.setSaved(fromUri, false);
      cacheMap.setStatus(fromUri, CacheItem.Status.READY);
      return true;
    }
    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
      @Override
      public final void onDeleteResult(final boolean success) {
        if (success) {
          cacheMap.setSaved(fromUri, false);
          cacheMap.setStatus(fromUri, CacheItem.Status.READY);
          broadcastDeleted(fromUri, filePath);
        } else {
          broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
        }
      }
    });
    deleter.execute(filePath);
    return true;
  }

  @Override
  public final CacheItem getItem(final String fromUri) {
    // Falls back to CacheItem.empty() after onDestroy has set the map to null.
    if (cacheMap != null) {
      return cacheMap.getItem(fromUri);
    } else {
      return CacheItem.empty();
    }
  }

  @Override
  public final boolean hasEntry(final String fromUri) {
    // Reports no entry while there is no map.
    if (cacheMap != null) {
      return cacheMap.containsEntry(fromUri);
    } else {
      return false;
    }
  }

  @Override
  public final boolean isCached(final String fromUri) {
    if (cacheMap != null) {
      return cacheMap.isCached(fromUri);
    } else {
      return false;
    }
  }

  @Override
  public final String getFilePath(final String fromUri) {
    // Returns an empty string while there is no map.
    if (cacheMap != null) {
      return cacheMap.getFilePath(fromUri);
    } else {
      return "";
    }
  }
}
