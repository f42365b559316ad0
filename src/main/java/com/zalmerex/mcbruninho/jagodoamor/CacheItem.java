/*
 * A mutable entry. Its defaults (empty path, size 0, not saved, READY) are what an unknown URI
 * reads as.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * One cache entry: the file's path relative to the map's directory, its size, whether the file is
 * saved on disk, and its download status.
 */
public class CacheItem {
  public enum Status {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  String path = "";
  int size;
  boolean saved;
  Status status = Status.READY;

  public static CacheItem empty() {
    // A new object on each call, so no two callers share an empty item.
    return new CacheItem();
  }
}
