package com.qualeZo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file in that file: KEY is marked downloaded and the
 * file saved. It is started as a foreground service, so each start enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's 2, so each service posts its own notification.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses the map registered for the file, else the one in the file, else a new one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action only leaves the foreground.
        if ("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
            Intent i = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            try {
                // A registered map is changed in place, so whoever holds it sees the new state.
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        // Bad JSON or an unknown status goes to the catch below, and nothing is
                        // written.
                        map.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // No file yet: the new map is used.
                    }
                }
                // The flag is set before the state, so a status listener already sees the item as
                // cached.
                map.setFlag(key, true);
                map.setState(key, CacheItem.CacheStatus.DOWNLOADED);
                map.write(this, fileName);
                // On success all request extras are copied; on error only KEY is.
                i.putExtras(intent);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                i.setAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
                i.putExtra("com.example.audioplayer.extra.KEY", key);
            }
            i.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        stopForeground(true);
    }
}
