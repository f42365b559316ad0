/*
 * Maps each URI to a CacheItem. The setters create the entry on first use, while the getters never
 * add one and fall back to a fresh empty CacheItem. Entries store bare file names, which
 * getFilePath resolves against the audio directory under the app's cache directory. Of all the
 * changes, only setStatus is reported, through cacheListener.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries by URI. Files live in one directory under the app's cache directory; entries keep
 * paths relative to it.
 */
public class AudioCacheMap {
  public interface MapListener {
    void onFileDeleted(String fromUri, String toPath, boolean success);
  }

  /**
   * One shared empty map, compared by identity.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  MapListener mapListener;
  StatusListener cacheListener;

  /**
   * The saver, loader and updater read and fill it from their worker threads.
   */
  final Map<String, CacheItem> items = new ConcurrentHashMap<>();

  public AudioCacheMap(final MapListener mapListener) {
    this.mapListener = mapListener;
  }

  /**
   * Takes in the other map's entries, which replace this map's entries for the same URIs.
   */
  void copyFrom(final AudioCacheMap other) {
    // putAll shares the same CacheItem objects, so a later change made through either map shows in
    // both.
    items.putAll(other.items);
  }

  boolean containsEntry(final String fromUri) {
    return items.containsKey(fromUri);
  }

  /**
   * Returns the entry for the URI, added if missing.
   */
  private CacheItem entry(final String fromUri) {
    CacheItem item = items.get(fromUri);
    if (item == null) {
      item = new CacheItem();
      items.put(fromUri, item);
    }
    return item;
  }

  void setStatus(final String fromUri, final CacheItem.Status status) {
    entry(fromUri).status = status;
    if (cacheListener != null) {
      cacheListener.onStatusChanged(fromUri, status);
    }
  }

  void setSaved(final String fromUri, final boolean saved) {
    entry(fromUri).saved = saved;
  }

  void setSize(final String fromUri, final int size) {
    entry(fromUri).size = size;
  }

  void setPath(final String fromUri, final String path) {
    entry(fromUri).path = path;
  }

  /**
   * An unknown URI reads as not cached, since an empty item's saved is false.
   */
  boolean isCached(final String fromUri) {
    return getItem(fromUri).saved;
  }

  /**
   * Returns the absolute path of the entry's file, or "" if it has no path.
   */
  String getFilePath(final String fromUri) {
    final String path = getItem(fromUri).path;
    // Example: a path of abc gives <cache dir>/audio/abc. The default empty path gives an empty
    // string rather than the directory itself.
    return path.length() > 0 ? new File(getDirectory(), path).getAbsolutePath() : "";
  }

  String getDirectory() {
    // Takes the application context from NetworkUtils, so it needs no Context argument.
    return new File(NetworkUtils.getContext().getCacheDir(), "audio").getAbsolutePath();
  }

  /**
   * A file name unique to the URI.
   */
  String makePath(final String fromUri) {
    // nameUUIDFromBytes makes a name-based UUID, so the same URI always yields the same name.
    return UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
  }

  CacheItem.Status getStatus(final String fromUri) {
    return getItem(fromUri).status;
  }

  /**
   * Returns the entry, or CacheItem.empty() for an unknown URI.
   */
  CacheItem getItem(final String fromUri) {
    final CacheItem item = items.get(fromUri);
    // A new empty item is made on each call, so a caller that changes it does not change the map.
    return item != null ? item : CacheItem.empty();
  }
}
