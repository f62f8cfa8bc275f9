package com.qualeZo;

// SKELETON: to be filled by the issue 4 work.
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public CacheDeleteListener deleteListener;

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String uri) { throw new UnsupportedOperationException(); }
    public CacheItem getItem(String uri) { throw new UnsupportedOperationException(); }
    public CacheItem.CacheStatus getState(String uri) { throw new UnsupportedOperationException(); }
    public void setState(String uri, CacheItem.CacheStatus state) { throw new UnsupportedOperationException(); }
    public void setFlag(String uri, boolean flag) { throw new UnsupportedOperationException(); }
    public void setProgress(String uri, int progress) { throw new UnsupportedOperationException(); }
    public void setProgressState(String uri, int progress, CacheItem.CacheStatus state) { throw new UnsupportedOperationException(); }
    public boolean isCached(String uri) { throw new UnsupportedOperationException(); }
    public String getDirectory() { throw new UnsupportedOperationException(); }
    public String getFilePath(String uri) { throw new UnsupportedOperationException(); }
    public String createTempFilePath(String uri) { throw new UnsupportedOperationException(); }
    public void setTempPath(String uri, String path) { throw new UnsupportedOperationException(); }
    public String getTempFilePath(String uri) { throw new UnsupportedOperationException(); }
    public void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
}
