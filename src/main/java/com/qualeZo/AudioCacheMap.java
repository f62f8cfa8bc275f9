/*
 * Keeps cache entries keyed by source URI in an access-ordered map bounded by maxSize. Setters
 * create a READY entry on demand, while getters return a throwaway empty item for an unknown URI,
 * so reads never grow the map. read and write move all entries to and from an app-private JSON
 * array in eldest-first order, so a saved and reloaded map evicts in the same order.
 */
package com.qualeZo;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by URI, at most maxSize of them. Past that, the least recently used entry is
 * dropped and its cached file deleted. The methods are synchronized because the saver and updater
 * read and write a registered map on their own threads.
 */
public class AudioCacheMap {
    /**
     * Told after deleting an evicted flagged entry's file was tried; success is the result of
     * File.delete.
     */
    public interface CacheDeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /** Shared empty map. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * Called from setState, and so from setProgressState, with the new state while this map's lock
     * is held.
     */
    public StatusListener statusListener;
    public CacheDeleteListener deleteListener;

    /**
     * Zero makes every put evict at once, as with emptyMap.
     */
    private final int maxSize;

    /** In access order, so the eldest entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put; for example with maxSize 2, the third new URI makes size 3, so
            // the least recently used of the three is removed.
            if (size() <= maxSize) {
                return false;
            }
            // Only a flagged entry has its file deleted, and the listener then runs inside the
            // put, still under the map's lock.
            if (eldest.getValue().flag) {
                String path = getFilePath(eldest.getKey());
                boolean success = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** The entry of uri, added as READY when absent. */
    private CacheItem entry(String uri) {
        // get also counts as an access, so touching an entry through a setter makes it most
        // recent.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not stored, so changing its fields has no effect on the map; the
        // setters must be used instead.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getState(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setState(String uri, CacheItem.CacheStatus state) {
        entry(uri).status = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setFlag(String uri, boolean flag) {
        entry(uri).flag = flag;
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public synchronized void setProgressState(String uri, int progress, CacheItem.CacheStatus state) {
        entry(uri).progress = progress;
        // Goes through setState so the listener fires; the lock is reentrant, so the nested
        // synchronized call is allowed.
        setState(uri, state);
    }

    public synchronized boolean isCached(String uri) {
        // An unknown URI reads as not cached, through the empty item's false flag.
        return getItem(uri).flag;
    }

    /** The folder downloads go to. */
    @SuppressWarnings("deprecation")
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public String getFilePath(String uri) {
        // Depends only on the URI's base name, so URIs with equal base names map to the same file.
        return getDirectory() + "/" + AudioCacheService.baseName(uri);
    }

    public String createTempFilePath(String uri) {
        return getFilePath(uri) + ".tmp";
    }

    public synchronized void setTempPath(String uri, String path) {
        entry(uri).tempPath = path;
    }

    public synchronized String getTempFilePath(String uri) {
        return getItem(uri).tempPath;
    }

    /** Adds the entries of other that this map lacks. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then other; entries already here win, and the other map's CacheItem
        // objects are shared rather than copied, so later changes show in both maps.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** Adds the entries of the app-private file fileName, least recently used first. */
    synchronized void read(Context context, String fileName) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        // Lines are joined without separators, which is harmless for JSON text; a missing file
        // throws FileNotFoundException.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                text.append(line);
            }
        }
        JSONArray array = new JSONArray(text.toString());
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            // valueOf throws IllegalArgumentException for an unknown name and a missing key throws
            // JSONException; either stops the read with earlier entries already added.
            item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
            item.flag = o.getBoolean("flag");
            item.progress = o.getInt("progress");
            item.tempPath = o.getString("tempPath");
            // Array order becomes access order, so the last element ends up most recent; a
            // duplicate URI keeps the later item.
            items.put(o.getString("uri"), item);
        }
    }

    /** Writes all entries to the app-private file fileName, least recently used first. */
    synchronized void write(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating the entry set does not count as an access, so the order written is the
        // eviction order.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("uri", e.getKey());
            o.put("status", item.status.name());
            o.put("flag", item.flag);
            o.put("progress", item.progress);
            o.put("tempPath", item.tempPath);
            array.put(o);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
