/*
 * Loads one app-private cache file on the service's worker thread into a fresh map and registers
 * the map only when reading succeeds. The outcome is sent as a local broadcast whose action ends
 * in the result name, carrying back the file name and the request's merge-and-delete flag.
 */
package com.qualeZo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it with AudioCacheService under the file's name
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        String result = "LOADED";
        try {
            // With no delete listener, a flagged entry evicted while reading past the default size
            // loses its file without any report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(this, fileName);
            AudioCacheService.registerCache(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent i = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        i.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
