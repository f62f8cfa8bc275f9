package com.qualeZo;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be filled by the issue 4 work.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
