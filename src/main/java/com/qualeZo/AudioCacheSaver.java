package com.qualeZo;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be filled by the issue 4 work.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
