/*
 * Gets the entry's URI key and its new status on each change.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Told of each status set on an entry of an AudioCacheMap.
 */
public interface StatusListener {
  void onStatusChanged(String fromUri, CacheItem.Status status);
}
