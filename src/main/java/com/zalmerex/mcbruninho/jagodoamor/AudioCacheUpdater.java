/*
 * Updates one entry of a saved cache on the IntentService worker thread. It works on the
 * registered map when AudioCacheService has one, so the in-memory map and the file agree, and
 * otherwise on a map read from the file. Either way it rewrites the whole file with
 * AudioCacheSaver.write, and it shares the saver's foreground notification.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache saved under AUDIO_CACHE_FILENAME, then broadcasts
 * SAVED, CANCELLED (no such cache) or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.enterForeground(this);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("com.example.player.jagodoamor.extra.KEY");
    final String path = intent.getStringExtra("com.example.player.jagodoamor.extra.PATH");
    // Starts as SAVED; only the catches below change it.
    String result = "SAVED";
    try {
      // The map is the registered one if the service still has it, else the saved one.
      AudioCacheMap map = AudioCacheService.getMap(fileName);
      if (map == null) {
        map = AudioCacheLoader.read(this, fileName);
      }
      // Cache files all lie in the maps' one directory.
      map.setPath(key, new File(path).getName());
      map.setSaved(key, true);
      // setStatus comes last, so the cacheListener it notifies sees the path and the saved flag
      // already set.
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      AudioCacheSaver.write(this, fileName, map);
    } catch (final FileNotFoundException e) {
      // The cache was merged away or never saved: there is nothing to update.
      result = "CANCELLED";
    } catch (final IOException | JSONException e) {
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.example.player.jagodoamor.AudioCacheUpdater.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
  }
}
