/*
 * All methods except requestLoad and setCurrentFile are keyed by the URI strings that
 * AudioCacheMap uses as keys; those two take a cache file name instead.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * What a client that binds AudioCacheService can ask of its cache.
 */
public interface CacheServiceApi {
  void requestLoad(String fileName);

  void setCurrentFile(String fileName);

  void setItemSize(String fromUri, int size);

  void setItemSaved(String fromUri, boolean saved);

  void setItemStatus(String fromUri, CacheItem.Status status);

  boolean downloadFile(String fromUri);

  void cancelDownload(String fromUri);

  boolean deleteCachedFile(String fromUri);

  CacheItem getItem(String fromUri);

  boolean hasEntry(String fromUri);

  boolean isCached(String fromUri);

  String getFilePath(String fromUri);
}
