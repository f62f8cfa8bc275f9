/*
 * Declares the operations a bound client runs against the active cache: switching and merging
 * cache files, starting, cancelling and deleting downloads, looking up file and temp paths,
 * checking membership, and updating an entry's state, flag and progress.
 */
package com.qualeZo;

/**
 * What a client bound to AudioCacheService can ask of the active cache.
 */
public interface AudioCacheApi {
    void switchFile(String fileName);

    void mergeAndDelete(String fileName);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    String getFilePath(String fromUri);

    String getTempFilePath(String fromUri);

    boolean isCached(String fromUri);

    boolean contains(String fromUri);

    CacheItem getItem(String fromUri);

    void setItemState(String fromUri, CacheItem.CacheStatus state);

    void setItemFlag(String fromUri, boolean flag);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressState(String fromUri, int progress, CacheItem.CacheStatus state);

    String getCachePath();
}
