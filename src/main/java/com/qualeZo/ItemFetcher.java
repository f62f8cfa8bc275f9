package com.qualeZo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Fetches audio items into the cache through a bound AudioCacheService, one at a time. Fetches
 * asked for while another runs, or before the service is bound, wait their turn. Every fetch ends
 * in exactly one onResult: with the local file, or with a null path after an onError.
 */
public class ItemFetcher {
    public interface ItemCallback {
        void onResult(ItemResult result);

        void onError(String message, int code);
    }

    private final Context context;
    /**
     * An item and its callback are added and removed together, so the heads of the two queues
     * always belong to the same fetch.
     */
    private final Queue<AudioItem> waitingItems = new ArrayDeque<>();
    private final Queue<ItemCallback> waitingCallbacks = new ArrayDeque<>();
    private AudioCacheApi api;
    private AudioItem item;
    private ItemCallback callback;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            api = ((LocalBinder<AudioCacheApi>) binder).getService();
            // Fetches asked for before the service was bound start here.
            next();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While api is null, next starts nothing. A fetch already running still ends by
            // broadcast.
            api = null;
        }
    };

    /**
     * The service sends no URI with ERROR, so an ERROR while a fetch runs ends that fetch.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Broadcasts that arrive while no fetch runs are dropped.
            if (item == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCache.broadcast.ERROR".equals(action)) {
                // Code -1: the FILE extra becomes the error message.
                finish(intent.getStringExtra("com.example.audioplayer.extra.FILE"), -1, null);
            } else if ("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String status = intent.getStringExtra("com.example.audioplayer.extra.STATUS");
                // Code -2 applies only when the cancelled entry is the running item's source.
                if (CacheItem.CacheStatus.CANCELLED.name().equals(status)
                        && item.source.equals(intent.getStringExtra("com.example.audioplayer.extra.FILE"))) {
                    finish(context.getString(R.string.download_cancelled), -2, null);
                }
            } else if (item.source.equals(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"))) {
                // DOWNLOADED or ALREADY_IN_CACHE
                finish(null, 0, intent.getStringExtra("com.example.audioplayer.extra.TO_PATH"));
            }
        }
    };

    public ItemFetcher(Context context) {
        this.context = context;
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        filter.addAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void fetch(AudioItem item, ItemCallback callback) {
        waitingItems.add(item);
        waitingCallbacks.add(callback);
        next();
    }

    /**
     * Starts the next waiting fetch once the service is bound and no fetch runs. downloadFile
     * refuses a fetch only when offline, which ends it at once.
     */
    private void next() {
        // At most one fetch runs at a time.
        if (api != null && item == null && !waitingItems.isEmpty()) {
            item = waitingItems.remove();
            callback = waitingCallbacks.remove();
            if (!api.downloadFile(item.source)) {
                // Code -3: offline. finish then moves on to the next waiting fetch.
                finish(context.getString(R.string.offline), -3, null);
            }
        }
    }

    /**
     * Ends the running fetch: onError first when code is set, then onResult with path.
     */
    private void finish(String message, int code, String path) {
        // The fetch is cleared before the callbacks run. A fetch asked for from inside a callback
        // then queues normally, and the next() below starts it.
        ItemCallback ended = callback;
        item = null;
        callback = null;
        // Code 0 means success and skips onError.
        if (code != 0) {
            ended.onError(message, code);
        }
        ItemResult result = new ItemResult();
        result.path = path;
        ended.onResult(result);
        next();
    }

    public void close() {
        context.unbindService(connection);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
