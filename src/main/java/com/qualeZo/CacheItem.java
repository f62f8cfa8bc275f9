package com.qualeZo;

/**
 * One entry of an AudioCacheMap: its status, whether its file is in the cache, its download
 * progress and its temp path.
 */
public class CacheItem {
    /**
     * Entries are stored in the cache file by name(), so renaming a constant makes older files
     * fail to load.
     */
    public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public CacheStatus status = CacheStatus.READY;

    /** Set while the entry's file is downloaded into the cache. */
    public boolean flag;

    public int progress;

    public String tempPath = "";

    /** A fresh READY item, for a URI the map does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
