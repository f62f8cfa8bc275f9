/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load action reads
 * a file through a Playlist.PlaylistLoader and checks how old it is, an expand action builds a
 * larger playlist from four resource string arrays, and a save action writes the current playlist
 * to a file. The loaded or expanded playlist is kept in a static field, so expand and save act on
 * whatever an earlier load or expansion left there. Every status change goes through setStatus,
 * which writes both a volatile field and a shared-preference entry that the static query methods
 * read. A cancel action is caught on the main thread in onStartCommand so it can reach a loader or
 * expander that is still running, and every outcome is sent as a local broadcast.
 */
package com.qualeZo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

/**
 An intent service that loads, expands and saves playlists and reports the outcome through local broadcasts.

<p>
 The current status is also kept in the shared preferences so that it can be read with readStatus.
 </p>
 */
public class Audioplayer_1615437319_8a6ebcae7f_PlaylistManager extends IntentService
{
    /**
     * Prefix for the action and broadcast names. The extras use a different fixed prefix, so
     * receivers must use the constants below rather than building names themselves. The same text
     * without the trailing dot is the shared-preferences file name used by readStatus and
     * saveStatus.
     */
    public static String keyPrefix() { return "com.audioapp_Mp3_Offline_2021.Audioplayer_1615437319_8a6ebcae7f.PlaylistManager."; }

    /**
     * Actions handled by onHandleIntent. ACTION_CANCEL is acted on earlier, in onStartCommand, and
     * ignored once it reaches the queue.
     */
    public static final String ACTION_LOAD = (keyPrefix() + "action.LOAD");
    public static final String ACTION_SAVE = (keyPrefix() + "action.SAVE");
    public static final String ACTION_EXPAND = (keyPrefix() + "action.EXPAND");
    public static final String ACTION_CANCEL = (keyPrefix() + "action.CANCEL");

    public static final String EXTRA_FILENAME = "com.audioapp_Mp3_Offline_2021.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age for a load, in milliseconds. When the extra is absent it defaults to one
     * day, and 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.audioapp_Mp3_Offline_2021.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of four parallel string arrays used by the expand action. A missing extra reads
     * as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.audioapp_Mp3_Offline_2021.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.audioapp_Mp3_Offline_2021.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.audioapp_Mp3_Offline_2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.audioapp_Mp3_Offline_2021.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.audioapp_Mp3_Offline_2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.audioapp_Mp3_Offline_2021.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.audioapp_Mp3_Offline_2021.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = (keyPrefix() + "broadcast.PLAYLIST_LOADED");
    public static final String BROADCAST_PLAYLIST_SAVED = (keyPrefix() + "broadcast.PLAYLIST_SAVED");

    public static final String BROADCAST_PLAYLIST_EXPANDED = (keyPrefix() + "broadcast.PLAYLIST_EXPANDED");

    /**
     * Sent when a load ends without a playlist and without being cancelled. EXTRA_STATUS tells the
     * receiver why.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = (keyPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

    /**
     * Sent for cancellations and failures of any action, with whichever of filename and playlist
     * id is known.
     */
    public static final String BROADCAST_ERROR = (keyPrefix() + "broadcast.ERROR");

    /**
     * Static, so it outlives a single service instance within the process. The worker thread
     * writes it through setCurrentPlaylist before sending the loaded or expanded broadcast.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, which is why it is
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save. onDestroy reads status to tell which of
     * the two is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, it stays true for the life of this service instance, so intents still queued in
     * that instance take their cancelled branches.
     */
    private volatile boolean cancelled = false;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1615437319_8a6ebcae7f_PlaylistManager()
    {
        // The name passed to IntentService is used for its worker thread.
        super("Audioplayer_1615437319_8a6ebcae7f_PlaylistManager");
    }

    /**
     Creates an intent to load the playlist saved in the specified file using Context.startService.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // A max age of 0 disables the staleness check, so any file that reads without error is
        // accepted however old it is.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.class);
        intent.putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status from shared preferences rather than from a service field, so callers can
     * query it without a bound or running service. If no entry has been written yet, it returns
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(final android.content.ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final android.content.SharedPreferences sharedPreferences = context.getSharedPreferences("com.audioapp_Mp3_Offline_2021.Audioplayer_1615437319_8a6ebcae7f.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(final android.content.ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Treats EXPANDING as a form of loading, so a caller waiting for a playlist also waits during
     * expansion.
     */
    static boolean isLoading(final android.content.ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Unlike isLoading, LOADING does not count here, and SAVING does.
     */
    static boolean isBusy(final android.content.ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get a handle to the broadcast manager in this app context
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save runs, the loader field holds the saving loader, so it is left alone and
        // only a load is cancelled. The state is assigned directly rather than through a method.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A pending or running expansion is stopped through its own cancel method.
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {

        // This runs on the main thread before the intent is queued, so a cancel takes effect even
        // while the worker is busy with an earlier intent. It sets the instance flag, marks the
        // loader and expander, and stops the service.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        // Even the cancel intent is passed on and queued. When it reaches onHandleIntent, that
        // method does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents that do not come from createLoadIntent get the one-day default.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename)))
                {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading, using any of three signals: the
                    // instance flag, a cancelled loader, or a cancelled expander. A cancelled load
                    // then reports CANCELLED_LOADING as an error even if the file was read.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                                // The playlist becomes current before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist sees it.
                                setCurrentPlaylist(loadedPlaylist);

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Here the status field normally holds STALE, NOT_FOUND or
                            // ERROR_LOADING as set by loadPlaylist, and it is sent so the receiver
                            // can tell these cases apart.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                        // A null or empty filename never reaches the loader.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlistToExpand = getCurrentPlaylist();

                if (playlistToExpand != null)
                {
                    // we'll use the id of playlistToExpand as the id of the unexpanded playlist if something goes wrong
                    final String unexpandedPlaylistId = playlistToExpand.id;

                    // These ids are passed straight to getStringArray, so the caller must supply
                    // all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. In that case savePlaylist rejects it later
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    final Playlist expandedPlaylist;

                    // If an earlier cancel already set the flag, nothing is built and the method
                    // returns here with CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        expandedPlaylist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        final Resources resources = getResources();
                        // This local shadows the field, and it becomes non-null only when
                        // resources are available, which guards the array lookups below.
                        Playlist.PlaylistExpander expander = null;

                        if (resources != null)
                        {
                            // Storing the expander in the field lets onStartCommand and onDestroy
                            // cancel it from the main thread while expand runs.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                            expander = this.expander;
                        }

                        if (expander != null)
                        {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the source playlist's metadata. Only the
                            // tracks come from the resource arrays.
                            expander.description = playlistToExpand.description;
                            expander.version = playlistToExpand.version;
                            expander.author = playlistToExpand.author;
                            expander.autoDownload = playlistToExpand.autoDownload;

                            // The four arrays are passed in the same order the expander receives
                            // them, and build produces the new playlist.
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }

                    // This checks the local expander, so a cancel that arrived during expand is
                    // reported with the id of the unexpanded playlist.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is handed the playlist as it was before expansion,
                            // before the current playlist is replaced below.
                            AudioService.onPlaylistExpanded(playlistToExpand);

                            if (expandedPlaylist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                                setCurrentPlaylist(expandedPlaylist);

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving happens after the expanded broadcast, so receivers see
                            // EXPANDED first and then SAVED or an error for the save.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                        }
                    }
                }
                else
                {
                    // Expansion needs a current playlist from an earlier load or expansion.
                    // Without one, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist handles a missing current playlist or filename by reporting
                // ERROR_SAVING.
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // already handled in onStartCommand (early)
            }
        }
    }

    /**
     * A new loader is created for each call and stored in the field so a cancel can reach it. The
     * method returns a playlist only when the file loads and is fresh, and otherwise leaves the
     * reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null)
        {
            try
            {
                // The time is taken before load, so a slow read does not add to the measured age.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Age is measured from the time the load began. Example: file last modified at
                    // 1000, started at 87401000, giving an age of 87400000, which is over the
                    // one-day default, so STALE. A negative age, meaning a modified time in the
                    // future, also counts as stale.
                    final long age = start - loader.lastModified;

                    // Any maxAge of 0 or less skips the age test entirely.
                    if ((maxAge > 0L) && ((age < 0) || (age > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist object is built only in the fresh case, and AudioService is
                        // told about it before onHandleIntent sends the loaded broadcast.
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final java.io.FileNotFoundException nfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final java.io.IOException ioe)
            {
                ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The method returns early only on success, with status SAVED and a saved broadcast. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            // SAVING is set before the field is replaced, so onDestroy will not mark the saving
            // loader as cancelled.
            setStatus(PlaylistStatus.SAVING);

            // do the save

            final Playlist.PlaylistLoader loader = (this.loader = new Playlist.PlaylistLoader(playlist));

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (final java.io.IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(final String statusKey, final PlaylistStatus status)
    {
        // This uses the same file and key that readStatus reads.
        final android.content.SharedPreferences sharedPreferences = getSharedPreferences("com.audioapp_Mp3_Offline_2021.Audioplayer_1615437319_8a6ebcae7f.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null)
            {
                edit.putString(statusKey, status.name());
                // commit applies the change before returning, so readStatus sees the new value as
                // soon as setStatus returns.
                edit.commit();
            }
        }
    }

    /**
     * The field is updated first because broadcastError and the not-loaded broadcast read
     * status.name() from it.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        saveStatus("STATUS", status);
    }

    /**
     * The status name comes from the field, so callers set the failing status first. The filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The saved broadcast carries only the filename, with no status or playlist id.
     */
    private void broadcastPlaylistSaved(final String playlistFilename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
