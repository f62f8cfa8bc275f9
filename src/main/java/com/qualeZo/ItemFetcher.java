package com.qualeZo;

import android.content.Context;

// SKELETON: to be filled by the issue 5 work.
public class ItemFetcher {
    public interface ItemCallback {
        void onResult(ItemResult result);

        void onError(String message, int code);
    }

    public ItemFetcher(Context context) {
    }

    public void fetch(AudioItem item, ItemCallback callback) {
    }

    public void close() {
    }
}
