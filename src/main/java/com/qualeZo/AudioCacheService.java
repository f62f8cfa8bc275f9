/*
 * Keeps the in-memory map of downloaded audio for one named cache file at a time and runs as a
 * started and bound Android service that hands the actual work to other services. Loading, saving,
 * downloading and updating another file's entries go to AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater. Their results come back as local broadcasts to the four
 * receivers registered in onCreate, which update cacheMap and the bookkeeping fields and
 * rebroadcast AudioCache events. Maps are shared with other code through the static caches
 * registry, keyed by file name. A counter of download items in flight keeps the service in the
 * foreground with a progress notification, and the cache is saved when that counter returns to
 * zero or the service is destroyed.
 */
package com.qualeZo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Passed as the first constructor argument of every fresh AudioCacheMap built in this class,
     * and returned by getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Name of the private SharedPreferences file holding the "notfound_" flags that markNotFound
     * writes and mergeAndDelete reads.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";

    /**
     * A load deferred until the running save ends; each of the saver receiver's SAVED, CANCELLED
     * and ERROR branches starts it and clears it, and loadCache clears it when it loads that same
     * name. Empty means no deferred load.
     */
    private String pendingLoadFileName = "";

    /**
     * Registry shared by the whole process, created lazily by registerCache as a
     * ConcurrentHashMap; it stays null until the first registration, which getCache handles by
     * returning null.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the file whose AudioCacheLoader run is in flight, so loadCache drops a repeated
     * request for the same name; "" means none, and the loader receiver resets it when a plain
     * load ends.
     */
    private String loadingFileName;
    /**
     * Name of the file whose AudioCacheSaver run is in flight; the saver receiver only acts on
     * broadcasts carrying this name, so a result for a save that was superseded by a save of
     * another name is ignored.
     */
    private String savingFileName;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update rebuilds the same notification rather than a
     * new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of download items begun through startForegroundNotification and not yet ended by
     * onItemFinished; when it drops back to zero the service saves and leaves the foreground.
     */
    private int foregroundCount;

    /**
     * Dirty tracking uses timestamps. A status change stamps lastUpdateTime, a confirmed save
     * stamps lastSaveTime with saveStartTime, the time that save was started, and the cache is
     * unsaved while the update time is later, so a change made while the save runs stays unsaved.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * Example: a save starts at 1000, an item changes at 1500 and SAVED arrives at 2000;
     * lastSaveTime becomes 1000, 1500 > 1000, so hasUnsavedChanges still reports true and the next
     * saveIfChanged writes the change.
     */
    private long saveStartTime;

    /**
     * Source URIs whose download was queued here or announced as DOWNLOADING; the set is null when
     * empty, so every reader must accept null as isDownloadPending does. Membership decides
     * whether a finishing broadcast calls onItemFinished.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file cacheMap belongs to, "" until the first switchFile; it is sent with each
     * download request as AUDIO_CACHE_FILENAME, so the downloader receiver can tell whether a
     * result belongs to the current file.
     */
    private String currentFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Extra listener that cacheStatusListener forwards each status change to after broadcasting
     * it, when non-null.
     */
    private StatusListener statusListener;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate before any receiver is registered; every broadcast sent or received by
     * this class goes through it, so it stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Lets other code size a new AudioCacheMap the same way this service does.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * The builder posts to channel "audio_cache", which onCreate creates on API 26 and above; it
     * is ongoing and alerts only once, so repeated progress updates replace the text and bar
     * silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one item; startForeground with the same notification id replaces the shown
     * notification, so several items in flight share one notification while the count grows.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Dropping the set when it empties keeps the rule that an empty pending set is represented by
     * null.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: with the count at 1, a first finish takes it to 0, saves if changed and removes the
     * notification; an extra finish takes it to -1, is clamped back to 0 and runs the save check
     * and stopForeground again. Saving comes before stopForeground so the save request is started
     * while the service is still in the foreground.
     */
    private void onItemFinished() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Keeps the part after the last '/' and looks for '\\' only when no '/' is present. Example:
     * "/data/files/song.mp3" gives "song.mp3", "a\\b.ogg" gives "b.ogg", a path with neither
     * separator comes back unchanged, and null gives "".
     */
    static String baseName(String path) {
        if (path == null) {
            return "";
        }
        String s = path;
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            s = s.substring(pos + 1);
        }
        return s;
    }

    /**
     * A null or empty name is ignored; a non-null map replaces any map already stored under the
     * name, and a null map removes the entry.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(fileName, map);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * ArraySet keeps one entry per URI, so queueing the same URI twice still needs only one
     * removal to clear it.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Stores "notfound_" plus the name as true with apply, which writes asynchronously;
     * mergeAndDelete then skips asking the loader for that name again, and nothing in this class
     * removes the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences p = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    String fileNameKey = "notfound_" + fileName;
                    e.putBoolean(fileNameKey, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so getCache(fileName) returns
     * it during the save. A request for the name already being saved is dropped, while a request
     * for another name replaces savingFileName, so the earlier save's result no longer matches.
     * saveStartTime is stamped here, before the save begins, to feed the dirty check.
     * ContextCompat.startForegroundService uses startForegroundService on API 26 and above and
     * startService below.
     */
    private void saveCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, map);
                    intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Saves whatever map is current under the given name, whichever file that name refers to.
     */
    private void saveCacheFor(String fileName) {
        saveCache(fileName, cacheMap);
    }

    /**
     * Skipped when nothing changed since the last confirmed save; saveCache also ignores the call
     * while currentFileName is still "".
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, cacheMap);
        }
    }

    /**
     * The result returns through AudioCacheLoaderReceiver; a request for a name whose load is
     * still running is dropped, and a load that was deferred under the same name is cleared
     * because this call covers it.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * With no registered map for the name, a fresh empty map is registered and a load is started,
     * so the service works on that empty map until LOADED arrives. With a registered map, this
     * service's listeners are attached to it so its status and delete events reach this instance,
     * and when merge is true the entries of the previous cacheMap are merged into it.
     * currentFileName is set last in both cases.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(fileName, cacheMap);
            loadCache(fileName);
        } else {
            map.deleteListener = cacheDeleteListener;
            map.statusListener = cacheStatusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Merges the current map's entries into the map registered for fileName, then adopts that map
     * as the current one under currentFileName. The other file is then retired: its stream file is
     * deleted, it is flagged not found, and its registry entry is removed. Returns true only when
     * a map was registered for fileName; an empty name, the current name or no registered map
     * gives false.
     */
    private boolean mergeCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCache(fileName);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = cacheDeleteListener;
                    map.statusListener = cacheStatusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    registerCache(currentFileName, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs on a background task and its result is not used.
                File mergeFile = getFileStreamPath(fileName);
                String targetPath = mergeFile.getAbsolutePath();
                if (mergeFile.exists()) {
                    FileDeleteTask asyncTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // The result of deleting the merged file is ignored.
                        }
                    });
                    asyncTask.execute(targetPath);
                }
                // Flagging the merged file as not found makes a later mergeAndDelete for the same
                // name a no-op.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0) {
                    if (caches != null) {
                        caches.remove(fileName);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each broadcast helper sends on localBroadcastManager with CATEGORY_DEFAULT, matching the
     * category the receivers here also filter on.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used only by queueDownload, when a requested file is already present on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastErrorMessage but with an empty FILE extra and no
     * ERROR_MESSAGE, which is how listeners can tell a general error from one tied to a URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The URI goes in the FILE extra and the human-readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.audioplayer.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder holding this service instance.
        return new LocalBinder<>(this);
    }

    /**
     * The order matters: localBroadcastManager must exist before any receiver is registered, and
     * the notification channel must exist before the first foreground notification on API 26 and
     * above. Each receiver is registered once, guarded by its null check, and onDestroy
     * unregisters and nulls it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            final String channelId = "audio_cache";
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map; this replaces it only when it is null or
        // the static emptyMap, so statusListener is never set on the shared emptyMap instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the saving and loading names here means the first request of either
                // kind is never mistaken for a duplicate.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing beyond keeping the service
     * started. For SAVE_CACHE and LOAD_CACHE an empty or missing FILENAME falls back to
     * currentFileName; for example SAVE_CACHE with ONLY_IF_CHANGED true and no pending change
     * saves nothing. START_NOT_STICKY means the system does not restart the service after killing
     * it unless a new start arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFor(fileName);
            }
        } else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            queueDownload(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            deleteCachedFile(from);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, then unsaved changes are handed to the saver. Listeners
     * are detached from cacheMap because the same map can stay reachable through the static caches
     * registry after this service is gone, and its events must not call into a destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * fileName must not be null. Switching to the current name does nothing. When no file was
     * selected yet, the interim map is merged into the new file's map. Otherwise the old map is
     * registered and saved under the old name and the new file is selected without merging.
     * Example: current "a", switch to "b" saves "a", then uses the registered map for "b" or loads
     * "b" into an empty map. After onDestroy, when cacheMap is null, the old file is not saved.
     */
    @Override
    public final void switchFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(fileName, true);
                    return;
                }
                registerCache(currentFileName, cacheMap);
                saveCacheFor(currentFileName);
            }
            selectCache(fileName, false);
        }
    }

    /**
     * Nothing happens when the name is flagged as not found or is the current file. Otherwise the
     * loader is started with MERGE_AND_DELETE, and AudioCacheLoaderReceiver then either calls
     * mergeCache on LOADED or flags the name on FILE_NOT_FOUND. loadingFileName is not touched, so
     * a plain load of another file can run at the same time.
     */
    @Override
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            String fileNameKey = "notfound_" + fileName;
            if (fileName.length() > 0) {
                SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
                if (p != null) {
                    isNotFound = p.getBoolean(fileNameKey, false);
                }
            }
            if (!isNotFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
                intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Only an item in QUEUED or DOWNLOADING state is cancelled; the downloader's CANCELLED
     * broadcast then sets the state and ends the foreground item in FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", timestamp);
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the item is cached while online, even if its path is empty or the
     * asynchronous delete later fails; a failure is reported only by an error broadcast. A file
     * already missing from disk just has its flag and state reset, without a DELETED broadcast.
     * The callback runs later and uses whatever cacheMap is current at that time.
     */
    @Override
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityUtil.isOnline()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask asyncTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setFlag(fromUri, false);
                                        cacheMap.setState(fromUri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        String msg = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(fromUri, msg);
                                    }
                                }
                            });
                            asyncTask.execute(path);
                        } else {
                            cacheMap.setFlag(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null-safe for both an empty pending set and a null URI.
     */
    final boolean isDownloadPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * These delegates read the current file's map; once onDestroy has cleared cacheMap they return
     * "", false or CacheItem.empty(), or do nothing.
     */
    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getTempFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getTempFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final boolean contains(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.CacheStatus state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    @Override
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemProgressState(String fromUri, int progress, CacheItem.CacheStatus state) {
        if (cacheMap != null) {
            cacheMap.setProgressState(fromUri, progress, state);
        }
    }

    @Override
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * A URI that is already pending returns true without counting it again. Example: count 0,
     * queue A gives count 1 and pending {A}; queueing A again returns true and the count stays 1.
     * When the file is already cached on disk and overwrite is false, the item is marked READY and
     * ended at once. When online, the request goes to FileDownloader and the item stays counted
     * until a downloader or updater broadcast ends it. A null map, an empty URI or being offline
     * ends the item and returns false.
     */
    public final boolean queueDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloadPending(fromUri)) {
            return true;
        }
        // The foreground start and the count increment happen before any check, so the
        // already-cached path and every path that queues nothing end the item with
        // onItemFinished.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getFilePath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setState(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        onItemFinished();
                        return true;
                    }
                }
                if (ConnectivityUtil.isOnline()) {
                    cacheMap.setState(fromUri, CacheItem.CacheStatus.QUEUED);
                    // mkdirs returns false when the directory already exists; the result is not
                    // needed because a failure surfaces as a downloader error.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    // The map records a temporary path for the download, while TO_PATH below
                    // carries the final cached path.
                    final String path = cacheMap.createTempFilePath(fromUri);
                    cacheMap.setTempPath(fromUri, path);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.audioplayer.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    long timestamp = System.currentTimeMillis();
                    intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", timestamp);
                    if (autoplayIntent != null) {
                        intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The caller's overwrite flag only bypasses the already-cached check above;
                    // the downloader is always sent false.
                    intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
                    final ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        onItemFinished();
        return false;
    }

    /**
     * Compares the two timestamps described above; true when a status change came after the start
     * of the last confirmed save.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Every status change stamps lastUpdateTime, which marks the cache as unsaved, then broadcasts
     * STATUS_CHANGE with the status name and the URI in the FILE extra.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            intent.putExtra("com.example.audioplayer.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Turns delete results reported by AudioCacheMap into the same DELETED or ERROR broadcasts
     * that deleteCachedFile's own callback sends.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                String msg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(fromUri, msg);
            }
        }
    };

    /**
     * Field initializers run in source order, so cacheDeleteListener above is already assigned
     * when this map is built; moving this line above it would hand the constructor null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);

    /**
     * A result is handled when it names the current file or when its URI is present in the current
     * map. The separate action checks match at most one action per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Marking the URI pending here means a download announced as started is
                        // also counted when it finishes.
                        addPendingDownload(fromUri);
                        Intent i = new Intent();
                        i.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
                        i.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before removePendingDownload, because the removal would make
                        // isDownloadPending false and the finished item would never be ended.
                        boolean counted = currentFile || isDownloadPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (counted) {
                            onItemFinished();
                        }
                    }
                    // For a download tagged with another file, AudioCacheUpdater records it in
                    // that file, using the original extras plus KEY and PATH; its reply reaches
                    // AudioCacheUpdaterReceiver. This branch also runs when the URI is present in
                    // the current map, so both maps can be updated.
                    if (!currentFile) {
                        // The download belongs to another cache file, so that file is updated separately.
                        String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        if ((fileName != null && !fileName.isEmpty()) && fromUri != null && !fromUri.isEmpty() && (path != null && !path.isEmpty())) {
                            Intent i = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("com.example.audioplayer.extra.KEY", fromUri);
                            i.putExtra("com.example.audioplayer.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        // Missing byte extras default to 0, and the long values are cast to int to
                        // fit the notification's progress bar.
                        long current = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        String msg = "";
                        if (path != null) {
                            msg = baseName(path);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(msg)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Cancelling sets the state for any matching item, but only a current-file or pending
            // item is removed and ended.
            if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (currentFile || isDownloadPending(fromUri)) {
                            removePendingDownload(fromUri);
                            onItemFinished();
                        }
                    }
                }
            }
            // A supplied error message goes out in the FILE extra of the AudioCache ERROR
            // broadcast; without one, the general broadcastError is sent.
            if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.example.audioplayer.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        if (currentFile || isDownloadPending(fromUri)) {
                            removePendingDownload(fromUri);
                            onItemFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads recorded into another file. Only a reply whose KEY is still
     * pending here ends a foreground item. SAVED broadcasts DOWNLOADED and may fire autoplay
     * either way, while CANCELLED and ERROR broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onItemFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        onItemFinished();
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        onItemFinished();
                    }
                }
            }
        }
    }

    /**
     * A plain LOADED is applied only when it names the current file; selectCache then finds the
     * registered map and merges entries gathered meanwhile into it. Both LOADED paths stamp
     * lastUpdateTime, so the loaded and merged result counts as unsaved and is written back by a
     * later saveIfChanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        selectCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            // Only the load currently in flight is reported as cancelled.
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // For a merge request the name is flagged so mergeAndDelete will not ask again; for a
            // plain load of the file in flight an error is broadcast.
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
            // Errors from merge requests are dropped; errors for the plain load in flight are
            // broadcast and clear loadingFileName.
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for the file in savingFileName are handled. SAVED moves lastSaveTime to the
     * save's start time and rebroadcasts as AudioCache SAVED. CANCELLED and ERROR leave
     * lastSaveTime alone, so the changes stay unsaved for the next saveIfChanged. Every handled
     * outcome frees savingFileName and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                map = caches.get(fileName);
            }
        }
        return map;
    }
}
