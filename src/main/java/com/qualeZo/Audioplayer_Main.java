/*
 * The launcher track list, wired to Audioplayer_1615437319_8a6ebcae7f_PlaylistManager for its
 * playlist broadcasts, load and expand intents and current-playlist holder. Each fetch clears the
 * loaded flag and the error, and its result goes through onFetched with three handlers. Both info
 * handlers fill the item fields, format R.string.item_label from them together with the last
 * error, and show dialog 2.
 */
package com.qualeZo;

import android.content.Intent;

/**
 * The launcher screen: the track list of the playlist kept by
 * Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.
 */
public class Audioplayer_Main extends TrackListActivity {
    /**
     * Shared by load and expand, so with EXTRA_SAVE_AFTER_EXPANDING the expanded list lands in the
     * file the next load reads.
     */
    static final String PLAYLIST_FILE_NAME = "main_playlist.json";

    /**
     * Null unless the last fetch reported code -3 or -1; passed to setItemLabel with the label
     * text.
     */
    String onItemFetchError;
    String itemCopyrightAlbum;
    String itemArtist;
    String itemTitle;
    String itemCopyrightYear;
    String itemCopyrightNotice;
    String itemSource;
    /**
     * Set once either info handler has filled the fields; checkDoItem mirrors it into the item's
     * checked state.
     */
    boolean itemLoaded;

    @Override
    String[] playlistBroadcasts() {
        return new String[]{Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED};
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
    }

    @Override
    Intent createExpandIntent() {
        return new Intent(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.class)
                .putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.playlist_descriptions)
                .putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.playlist_track_types)
                .putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME)
                .putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Override
    Playlist getPlaylist() {
        // The playlist lives in the manager class, not in this activity.
        return Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void fetch(ItemFetcher fetcher, AudioItem item) {
        // Cleared first so a failed fetch leaves no stale error or loaded flag from the previous
        // item.
        itemLoaded = false;
        onItemFetchError = null;
        fetcher.fetch(item, new FetchCallback(item));
    }

    void onItemResult(AudioItem item, ItemResult result) {
        onFetched(result, new ShowTrackInfo(item), new ShowItemDetails(item),
                new ShowUnreadableToast());
    }

    void setItemLabelContent() {
        // The argument order fixes each field's slot in the format: title, artist, album, year,
        // notice, source.
        setItemLabel(getString(R.string.item_label, itemTitle, itemArtist, itemCopyrightAlbum, itemCopyrightYear,
                itemCopyrightNotice, itemSource), onItemFetchError);
    }

    void checkDoItem() {
        setItemChecked(itemLoaded);
    }

    /**
     * Carries the item across the fetch, since the callback's methods get only a result or an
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
        public final void onError(String message, int code) {
            // Other codes leave onItemFetchError null, as reset in fetch.
            if (code == -3 || code == -1) {
                onItemFetchError = message;
            }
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
            // Album and source always come from the item; title, artist and year come from
            // TrackInfo.
            itemCopyrightAlbum = item.album;
            // With a null TrackInfo those three fields become empty strings rather than null, so
            // the formatted label never prints null for them.
            if (trackInfo != null) {
                itemArtist = trackInfo.artist;
                itemTitle = trackInfo.title;
                itemCopyrightYear = trackInfo.copyrightYear;
            } else {
                itemArtist = "";
                itemTitle = "";
                itemCopyrightYear = "";
            }
            // The notice is empty in both info handlers.
            itemCopyrightNotice = "";
            itemSource = item.source;
            setItemLabelContent();
            itemLoaded = true;
            // Runs after itemLoaded is set, so the item is checked.
            checkDoItem();
            showDialog(2);
        }
    }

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
            // Without TrackInfo only album and source carry text; the other four fields are
            // blanked.
            itemCopyrightAlbum = item.album;
            itemArtist = "";
            itemTitle = "";
            itemCopyrightYear = "";
            itemCopyrightNotice = "";
            itemSource = item.source;
            setItemLabelContent();
            itemLoaded = true;
            showDialog(2);
        }
    }
}
