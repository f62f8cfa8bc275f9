package com.qualeZo;

// SKELETON: to be filled by the issue 4 work.
public class CacheItem {
    public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public static CacheItem empty() {
        return new CacheItem();
    }
}
