/*
 * A track list screen that supplies TrackListActivity with the playlist broadcasts, load and
 * expand intents and playlist holder of AudioplayerPlaylistManager. Each fetch resets the info
 * flag and the error, then passes the result to onFetched with three handlers. The two info
 * handlers fill the track fields, build the item label from them and the last error, and show
 * dialog 2.
 */
package com.qualeZo;

import android.content.Intent;

/**
 * The track list screen over AudioplayerPlaylistManager.
 */
public class Audioplayer_1615437998_458b92551b extends TrackListActivity {
    /**
     * Used by both the load and the expand intent, so the playlist saved after expanding is the
     * file a later load reads.
     */
    static final String PLAYLIST_FILE_NAME = "playlist_1615437998.json";

    /**
     * Set only for error codes -3 and -1, and passed to setItemLabel next to the label text.
     */
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * checkDoItem copies this flag into the item's checked state.
     */
    boolean trackInfoReady;

    @Override
    String[] playlistBroadcasts() {
        return new String[]{AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED,
                AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED};
    }

    @Override
    Intent createLoadIntent() {
        return AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
    }

    @Override
    Intent createExpandIntent() {
        return new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME)
                .putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Override
    Playlist getPlaylist() {
        return AudioplayerPlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void fetch(ItemFetcher fetcher, AudioItem item) {
        // Both are reset before each fetch so the label and check of a new item never carry the
        // state of the previous one.
        trackInfoReady = false;
        lastErrorMessage = null;
        fetcher.fetch(item, new FetchCallback(item));
    }

    private void onItemResult(AudioItem item, ItemResult result) {
        onFetched(result, new ShowTrackInfo(item), new ShowItemDetails(item),
                new ShowUnreadableToast());
    }

    private void setItemLabelContent() {
        setItemLabel(getString(R.string.track_label, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment,
                trackDescription), lastErrorMessage);
    }

    private void checkDoItem() {
        setItemChecked(trackInfoReady);
    }

    /**
     * Binds the item to the fetch, since the ItemCallback methods receive only a result or an
     * error.
     */
    private final class FetchCallback implements ItemFetcher.ItemCallback {
        final AudioItem item;

        FetchCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onResult(ItemResult result) {
            onItemResult(item, result);
        }

        @Override
        public final void onError(String errorMessage, int statusCode) {
            // Any other status code is ignored, leaving lastErrorMessage null from the reset in
            // fetch.
            if (statusCode == -3 || statusCode == -1)
                lastErrorMessage = errorMessage;
        }
    }

    private final class ShowTrackInfo implements TrackInfoCallback {
        final AudioItem item;

        ShowTrackInfo(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            removeDialog(3);
            doListItemActionCommand();
            trackTitle = item.title;
            // A null TrackInfo still yields a label: artist, album and genre become empty strings
            // while title and description come from the item.
            if (trackInfo != null) {
                trackArtist = trackInfo.artist;
                trackAlbum = trackInfo.album;
                trackGenre = trackInfo.genre;
            } else {
                trackArtist = "";
                trackAlbum = "";
                trackGenre = "";
            }
            // trackComment is empty in both info handlers.
            trackComment = "";
            trackDescription = item.description;
            setItemLabelContent();
            // Set before checkDoItem runs, so the item ends up checked.
            trackInfoReady = true;
            checkDoItem();
            showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and shows the track info dialog with only the audio item's own
     * details.
     */
    private final class ShowItemDetails implements Runnable {
        final AudioItem item;

        ShowItemDetails(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            removeDialog(3);
            doListItemActionCommand();
            checkDoItem();
            // Only the item's title and description reach the label; every TrackInfo field is
            // blank here.
            trackTitle = item.title;
            trackArtist = "";
            trackAlbum = "";
            trackGenre = "";
            trackComment = "";
            trackDescription = item.description;
            setItemLabelContent();
            trackInfoReady = true;
            showDialog(2);
        }
    }
}
