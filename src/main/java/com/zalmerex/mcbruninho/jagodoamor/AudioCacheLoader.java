/*
 * Handles one request at a time on the IntentService worker thread. read parses the saved JSON
 * cache file into a fresh AudioCacheMap, and onHandleIntent registers that map with
 * AudioCacheService.putMap under the same file name. The reply's action ends in the outcome.
 * Copying the request's extras into the reply lets a receiver match it to its request.
 * AudioCacheUpdater also calls read when no map is registered.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Reads the cache saved under FILENAME and registers it under that name, then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String fileName = intent.getStringExtra("com.example.player.jagodoamor.extra.FILENAME");
    // Starts as LOADED and changes only in a catch. FileNotFoundException is caught before its
    // parent IOException, so a missing file is told apart from an unreadable or malformed one.
    String result = "LOADED";
    try {
      AudioCacheService.putMap(fileName, read(this, fileName));
    } catch (final FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (final IOException | JSONException e) {
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.example.player.jagodoamor.AudioCacheLoader.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
  }

  /**
   * Reads the map that AudioCacheSaver.write saved in the app's private file fileName.
   */
  static AudioCacheMap read(final Context context, final String fileName)
      throws IOException, JSONException {
    // Lines are joined without newlines. AudioCacheSaver.write stores the JSON on one line, and
    // JSONObject escapes newlines inside strings, so nothing is lost.
    final StringBuilder text = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        text.append(line);
      }
    }
    final JSONObject json = new JSONObject(text.toString());
    // The loaded map gets no MapListener.
    final AudioCacheMap map = new AudioCacheMap(null);
    for (final Iterator<String> keys = json.keys(); keys.hasNext();) {
      final String key = keys.next();
      final JSONObject entry = json.getJSONObject(key);
      final CacheItem item = new CacheItem();
      // getString, getInt and getBoolean throw JSONException when a key is missing, and that fails
      // the whole read.
      item.path = entry.getString("path");
      item.size = entry.getInt("size");
      item.saved = entry.getBoolean("saved");
      // status was stored by its enum name, so valueOf turns it back.
      item.status = CacheItem.Status.valueOf(entry.getString("status"));
      map.items.put(key, item);
    }
    return map;
  }
}
