/*
 * Stand-in for the Android support library's LocalBroadcastManager, which no reachable registry
 * serves. It delivers each broadcast to every registered receiver whose filter matches, on the
 * main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /**
     * Returns whether any receiver matched. Matching receivers get onReceive later, on the main
     * thread, unless they have been unregistered by then.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (this) {
            String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
            for (int i = 0; i < receivers.size(); i++) {
                if (filters.get(i).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add(receivers.get(i));
                }
            }
        }
        for (final BroadcastReceiver receiver : matched) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LocalBroadcastManager.this) {
                        if (!receivers.contains(receiver)) {
                            return;
                        }
                    }
                    receiver.onReceive(appContext, intent);
                }
            });
        }
        return !matched.isEmpty();
    }
}
