package com.qualeZo;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {
    /**
     * fromUri identifies the entry whose status became status.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
