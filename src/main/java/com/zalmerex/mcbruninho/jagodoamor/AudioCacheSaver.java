/*
 * Looks up the map registered under FILENAME with AudioCacheService.getMap, writes it with write,
 * and reports the outcome by local broadcast, keeping the request's extras. The service enters the
 * foreground in onCreate, before any request is handled. write and enterForeground are static so
 * that AudioCacheUpdater can reuse them. write produces the shape that AudioCacheLoader.read
 * parses.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, then broadcasts
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
  /**
   * Id of the notification the saver and the updater show while in the foreground. It differs from
   * AudioCacheService's, so that stopping them does not remove the download notification.
   */
  static final int NOTIFICATION_ID = 1;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before the first onHandleIntent, so the service is in the foreground before
    // any work starts.
    enterForeground(this);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.FILENAME");
    final AudioCacheMap map = AudioCacheService.getMap(fileName);
    // Starts as ERROR. A name with no registered map and a failed write both leave it that way;
    // only a completed write sets SAVED.
    String result = "ERROR";
    try {
      if (map != null) {
        write(this, fileName, map);
        result = "SAVED";
      }
    } catch (final IOException | JSONException e) {
      // ERROR is broadcast.
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.example.player.jagodoamor.AudioCacheSaver.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
  }

  /**
   * Started by startForegroundService, the service must enter the foreground. The channel is the
   * one AudioCacheService creates.
   */
  static void enterForeground(final Service service) {
    // The notification carries only a small icon and is built on the audio_cache channel.
    service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .build());
  }

  /**
   * Writes the map as a JSON object with one object (path, size, saved, status) per URI.
   */
  static void write(final Context context, final String fileName, final AudioCacheMap map)
      throws IOException, JSONException {
    final JSONObject json = new JSONObject();
    for (final Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
      final CacheItem item = entry.getValue();
      // status is stored by enum name, which is what AudioCacheLoader.read turns back with
      // valueOf.
      json.put(entry.getKey(), new JSONObject().put("path", item.path).put("size", item.size)
          .put("saved", item.saved).put("status", item.status.name()));
    }
    // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
    try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
      out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }
  }
}
