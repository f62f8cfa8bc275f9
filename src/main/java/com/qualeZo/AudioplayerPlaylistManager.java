/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and keeps the result in the static loaded playlist. An
 * expand builds a new playlist from that loaded one plus four string-array resources, replaces it,
 * and may then save it; a save writes the loaded playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * progress through the static is* helpers. A cancel intent is caught in onStartCommand before it
 * is queued, which marks the loader or expander cancelled while the worker is still using it.
 */
package com.qualeZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Public so callers can stop work; it is acted on in onStartCommand rather than
     * onHandleIntent, so it takes effect while an earlier request is still running.
     */
    public static final String ACTION_CANCEL = "com.example_Mp3_Offline_2021.Audioplayer_1615437998_458b92551b.PlaylistManager.action.CANCEL";

    /**
     * Sent for any failed or cancelled request, carrying the status name in EXTRA_STATUS and, when
     * known, the filename or playlist id.
     */
    public static final String BROADCAST_ERROR = "com.example_Mp3_Offline_2021.Audioplayer_1615437998_458b92551b.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.example_Mp3_Offline_2021.PlaylistManager.extra.STATUS";

    /**
     * Used only when a load intent carries no max-age extra; createLoadIntent always puts 0, which
     * turns the age check off.
     */
    public static final long EXTRA_MAX_AGE_DEFAULT_MS = 86400000; // 24 hours

    private static final String ACTION_LOAD = "com.example_Mp3_Offline_2021.Audioplayer_1615437998_458b92551b.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND = "com.example_Mp3_Offline_2021.Audioplayer_1615437998_458b92551b.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.example_Mp3_Offline_2021.Audioplayer_1615437998_458b92551b.PlaylistManager.action.SAVE";

    static final String EXTRA_FILENAME = "com.example_Mp3_Offline_2021.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example_Mp3_Offline_2021.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = "com.example_Mp3_Offline_2021.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.example_Mp3_Offline_2021.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example_Mp3_Offline_2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example_Mp3_Offline_2021.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * When true on an expand intent, the expanded playlist is saved to the intent's EXTRA_FILENAME
     * unless that name is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example_Mp3_Offline_2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = "com.example_Mp3_Offline_2021.Audioplayer_1615437998_458b92551b.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = "com.example_Mp3_Offline_2021.Audioplayer_1615437998_458b92551b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_PLAYLIST_ID = "com.example_Mp3_Offline_2021.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.example_Mp3_Offline_2021.Audioplayer_1615437998_458b92551b.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example_Mp3_Offline_2021.Audioplayer_1615437998_458b92551b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Private preferences file holding the latest status under PREFERENCES_KEY_STATUS, so
     * readStatus sees it from any component, not just this instance.
     */
    private static final String PREFERENCES_NAME = "com.example_Mp3_Offline_2021.Audioplayer_1615437998_458b92551b.PlaylistManager";

    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance, which an IntentService stops once its queue is
     * empty; a load stores its result here, expand reads and replaces it, save writes it out.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel intent and never cleared on this instance, so a load or expand handled after
     * it reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Mirror of the last status written to preferences; broadcastError and the not-loaded
     * broadcast send its name, so the failure status must be set before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast in this class goes through it, so none can be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioplayerPlaylistManager()
    {
        super("Audioplayer_1615437998_458b92551b_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the zero max age makes the load accept a file of
     * any age.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                AudioplayerPlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on cancel, failure, a stale file, a missing file or an I/O error; every path
     * but cancel records the reason as the status first.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        // Stored in the field before loading starts so a cancel arriving on the main thread can
        // mark this loader cancelled mid-load.
        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {
            try {
                final long starttime = System.currentTimeMillis();

                // A FileNotFoundException from here maps to NOT_FOUND, any other IOException to
                // ERROR_LOADING.
                playlistLoader.load(this, filename);

                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // A cancelled loader returns without a status of its own; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return null;
                }

                // Age is measured from when loading began, so the load's own duration doesn't
                // count. Example: maxAge 86400000 with a file modified 90000000 ms before the
                // start gives fileage 90000000, which is STALE; a negative age, from a
                // modification time after the start, is stale too.
                final long fileage = starttime - playlistLoader.lastModified;

                // A max age of zero or less accepts a playlist of any age
                if (maxAge > 0L && (fileage < 0L || fileage > maxAge)) {
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                final Playlist playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told of the new playlist before onHandleIntent stores it in
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);

                return null;
            } catch (final IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

                return null;
            }
        }

        return null;
    }

    /**
     * Returns UNKNOWN when no status was ever saved; Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
            final String status = preferences
                    .getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    public static String getPreferencesName()
    {
        return PREFERENCES_NAME + ".";
    }

    /**
     * Lets other code set the playlist that a later expand or save works on.
     */
    static void setLoadedPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True during EXPANDING as well, so it covers both the load and the expand phase.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Both states can end in a file write, since an expand may save its result.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Wraps the playlist in a new loader and writes it through that loader; because the loader
     * sits in playlistLoader, onDestroy checks the SAVING status to leave it running. Null or
     * empty input goes straight to ERROR_SAVING without a SAVING step.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        this.playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (this.playlistLoader == null) {
            return;
        }

        try {
            // Any IOException ends in ERROR_SAVING and an error broadcast, and no saved broadcast
            // is sent.
            playlistLoader.save(this, filename);
        } catch (final IOException ioe) {
            ioe.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(filename);
    }

    /**
     * Updates the field and the preferences together; the is* helpers read only the preferences
     * copy.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        saveStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a reader on another thread sees the new status as soon as
     * setStatus returns.
     */
    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }

    /**
     * Reports whatever the status field holds at call time, which is why every caller sets the
     * failure status just before.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader used for saving is not cancelled while the status is SAVING; a pending or
        // running load and any expansion are.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            // Load flow: LOADING, then PLAYLIST_LOADED with filename and id, PLAYLIST_NOT_LOADED
            // with the failure status, or an error broadcast for an empty name or a cancel.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_DEFAULT_MS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loading, so a cancel that came in mid-load overrides whatever
                // status loadPlaylist set; a cancelled expander counts too.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadIntent = new Intent();
                        broadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so receivers can fetch it with
                        // getLoadedPlaylist.
                        loadedPlaylist = playlist;

                        broadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadIntent);
                    }
                } else {
                    final Intent broadIntent = new Intent();
                    broadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Here status holds the failure loadPlaylist recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadIntent.putExtra(EXTRA_STATUS, status.name());
                    broadIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand needs a playlist from an earlier load or setLoadedPlaylist; without one
                // it ends in ERROR_EXPANDING.
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = loadedPlaylist;

                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;

                // Absent ids default to 0, and Resources.getStringArray throws
                // Resources.NotFoundException for id 0, so the intent must carry all four.
                final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                final boolean savePlaylist = !"".equals(playlistFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = this.getResources();

                    if (res != null) {
                        // Kept in the field so a cancel can reach it while expand runs.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (this.playlistExpander != null) {
                            final String[] files = res.getStringArray(playlistFilesResId);
                            final String[] titles = res.getStringArray(playlistTitlesResId);
                            final String[] descriptions = res.getStringArray(playlistDescriptionsResId);
                            final String[] trackTypes = res.getStringArray(playlistTrackTypesResId);

                            // Metadata is copied from the source playlist; id and name go in
                            // through the constructor.
                            this.playlistExpander.author = playlist.author;
                            this.playlistExpander.description = playlist.description;
                            this.playlistExpander.imagePath = playlist.imagePath;
                            this.playlistExpander.category = playlist.category;

                            newPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand wins over a built playlist: nothing is stored, broadcast
                // as expanded, or saved.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // Called before loadedPlaylist is replaced, with the source playlist as its
                    // argument.
                    AudioService.onPlaylistExpanded(playlist);

                    if (newPlaylist != null) {
                        final Intent broadIntent = new Intent();
                        broadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced so a later save or expand works on the expanded playlist.
                        loadedPlaylist = newPlaylist;

                        broadIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(broadIntent);
                    }

                    if (savePlaylist) {
                        // Runs within this same worker call, after the expanded broadcast, taking
                        // status through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // Saves whatever loadedPlaylist holds at this point; savePlaylist reports
                // ERROR_SAVING when there is none.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
