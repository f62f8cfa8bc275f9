package com.qualeZo;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be filled by the issue 4 work.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
