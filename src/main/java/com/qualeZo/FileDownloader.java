package com.qualeZo;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be filled by the issue 4 work.
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
