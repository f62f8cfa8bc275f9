/*
 * Runs playlist loading, expanding and saving on the background worker thread of an IntentService,
 * chosen by the intent's action. Each step records a PlaylistStatus both in an instance field and
 * in private SharedPreferences, so the static is* helpers can report progress to other components
 * without a service reference. Results go out as local broadcasts that carry the filename, the
 * playlist id or the status name. A successfully loaded or expanded playlist is kept in a static
 * field, and an expand request works on that field, so a load must succeed before an expand. A
 * cancel request is caught in onStartCommand on the main thread and flags the loader and expander
 * that the worker may be using.
 */
package com.qualeZo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_Background_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.example_Mp3_Offline_2021.Audioplayer_1615436846_aafe864928";
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	private static final String ACTION_CANCEL = "com.example_Mp3_Offline_2021.Audioplayer_1615436846_aafe864928.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_BASE_ACTION_NAME = "com.example_Mp3_Offline_2021.Audioplayer_1615436846_aafe864928.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_BASE_ACTION_NAME + "ERROR";
	private static final String EXTRA_STATUS = "com.example_Mp3_Offline_2021.PlaylistManager.extra.STATUS", EXTRA_FILENAME = "com.example_Mp3_Offline_2021.PlaylistManager.extra.FILENAME", EXTRA_PLAYLIST_ID = "com.example_Mp3_Offline_2021.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_EXPAND = "com.example_Mp3_Offline_2021.Audioplayer_1615436846_aafe864928.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.example_Mp3_Offline_2021.PlaylistManager.extra.FILES_RES_ID", EXTRA_TITLES_RES_ID = "com.example_Mp3_Offline_2021.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example_Mp3_Offline_2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID = "com.example_Mp3_Offline_2021.PlaylistManager.extra.TRACK_TYPES_RES_ID", EXTRA_SAVE_AFTER_EXPANDING = "com.example_Mp3_Offline_2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = "com.example_Mp3_Offline_2021.Audioplayer_1615436846_aafe864928.PlaylistManager.action.LOAD";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example_Mp3_Offline_2021.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_ACTION_NAME + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_ACTION_NAME + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_ACTION_NAME + "PLAYLIST_NOT_LOADED";
	private static final String STATUS_KEY = "STATUS";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_ACTION_NAME + "PLAYLIST_SAVED";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	// 1 day
	private static final String ACTION_SAVE = "com.example_Mp3_Offline_2021.Audioplayer_1615436846_aafe864928.PlaylistManager.action.SAVE";
	/**
	 * Static, so it outlives any one service instance. Load and expand replace it,
	 * setCurrentPlaylist can replace it from outside, and the expand and save actions read it as
	 * their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * @return String containing the prefix of the playlist manager's names
	 */
	public static String getPrefix() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}

	public Audioplayer_Background_PlaylistManager() {
		super("Audioplayer_1615436846_aafe864928_PlaylistManager");
	}

	/**
	 * return an intent to load a playlist
	 *
	 * @param context  the context
	 * @param fileName the filename of the playlist to load
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context,
								   String fileName) {
		// A max age of 0 turns the staleness check in loadPlaylist off, so a playlist loaded
		// through this intent is accepted however old its file is.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_Background_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Returns null for every outcome except success, and the cause is left in status
	 * (ERROR_LOADING, STALE, NOT_FOUND), which onHandleIntent then copies into its not-loaded
	 * broadcast.
	 */
	private Playlist loadPlaylist(String fileName,
								  long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist savedPlaylist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A loader that failed or was cancelled gives no playlist; the cancelled case is
				// reported by the caller, which checks loader.isCancelled() again.
				if (loader.isCancelled() || loader.isFailed())
				{
					return null;
				}
				// Example: now = 10,000 and lastModified = 4,000 give an age of 6,000, which is
				// stale for a max age of 5,000. A negative age, meaning the file time is later
				// than now, also counts as stale.
				long fileAge = now - loader.lastModified;
				if (maxAgeMilliSecs > 0
						&& (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// AudioService is told about the new playlist here, before onHandleIntent sets
				// currentPlaylist and sends its broadcast.
				savedPlaylist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// set current playlist
				AudioService.onPlaylistLoaded(savedPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return savedPlaylist;
	}

	/**
	 * Reads the status that setStatus last persisted, so it also works from other components.
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(
			android.content.ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences saved = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (saved != null && saved.contains(STATUS_KEY)) {
			String statusText = saved.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusText);
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_Background_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist,
							  String fileName) {
		// A null playlist, such as a save with no current playlist, or an empty filename ends as
		// ERROR_SAVING with an error broadcast, and nothing is written.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader so that saving uses the same object that onDestroy
		// inspects; onDestroy leaves it running while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)

		{
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		return;
	}

	/**
	 * Sets the field first and then writes to preferences, so broadcasts built afterwards and the
	 * static readers both see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedListIntent = new Intent();
		savedListIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedListIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedListIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedListIntent);
	}

	private void saveStatus(String key,
							PlaylistStatus status) {
		SharedPreferences saved = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (saved != null) {
			SharedPreferences.Editor editor = saved.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status is stored before the next step
				// of the worker begins.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(
			android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
			android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is cancelled on destroy, but a save is not, so the playlist file can
		// still be finished.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents to this method one at a time on its worker thread, so load,
		// expand and save never overlap within one instance.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String filename;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist loadedPlaylist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else

				// load playlist, then check if we have been cancelled
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Once cancelled is set it stays true for this instance, because nothing in
					// this class clears it.
					if (cancelled || loader != null && loader.isCancelled() || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// playlist loaded, notify listeners
						if (loadedPlaylist != null) {
							Intent loadListIntent = new Intent();
							loadListIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadListIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							loadListIntent.putExtra(EXTRA_FILENAME, filename);
							loadListIntent.putExtra(EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadListIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				final Resources resources;
				boolean saveAfterExpanding;
				final String filename;
				String[] files, titles, descriptions;
				String[] trackTypes;
				Playlist expandedPlaylist = null;
				// Expansion needs a playlist already loaded or set; with none, the result is
				// ERROR_EXPANDING and an error broadcast with no filename or id.
				Playlist playlistToExpand = currentPlaylist;
				String playlistToExpandId = null;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
				else

				{
					playlistToExpandId = playlistToExpand.id;
					// A missing extra defaults to 0, which is never a valid resource id, so
					// getStringArray below would throw Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding = false;
					// A null filename passes this test, so saving can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// expand playlist if we haven't been cancelled, the playlist to expand has been loaded, and the resources are available
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
						return;
					} else if (playlistToExpand != null
							&& (resources = getResources()) != null
							&& (expander = new Playlist.PlaylistExpander(
							playlistToExpand.id,
							playlistToExpand.name)) != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						// Copying the playback state onto the expander keeps the current track,
						// position, shuffle and repeat settings in the expanded playlist.
						expander.currentTrack = playlistToExpand.currentTrack;
						expander.currentPosition = playlistToExpand.currentPosition;
						expander.shuffle = playlistToExpand.shuffle;
						expander.repeat = playlistToExpand.repeat;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
					// after the expansion, check if we haven't been cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);

					} else if (expandedPlaylist != null)
					// playlist expanded, notify listeners
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, because
						// currentPlaylist is replaced only further down.
						AudioService.onPlaylistExpanded(playlistToExpand);
						Intent expandedListIntent;
						if (expandedPlaylist != null) {
							expandedListIntent = new Intent();
							expandedListIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedListIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedListIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedListIntent);
						}
						if (saveAfterExpanding) {
							// The save overwrites the EXPANDED status with SAVING and then SAVED
							// or ERROR_SAVING, so anyone reading the status afterwards sees the
							// save result.
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				}
				return;

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment; savePlaylist sets SAVING
				// again and handles the case where there is none.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Holds the last value passed to setStatus; broadcasts read it, and onDestroy checks it,
	 * possibly from another thread, which is why it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	private void broadcastError(String filename, String playlistID) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell which failure happened only from this status name, because every
		// error uses the same broadcast action.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can flag work the
			// worker thread is still doing. The intent is still passed to super and later reaches
			// the empty CANCEL branch in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
