package com.qualeZo;

import android.content.Intent;

/**
 * The launcher screen: the track list of the playlist kept by
 * Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.
 */
public class Audioplayer_Main extends TrackListActivity {
    static final String PLAYLIST_FILE_NAME = "main_playlist.json";

    String onItemFetchError;
    String itemCopyrightAlbum;
    String itemArtist;
    String itemTitle;
    String itemCopyrightYear;
    String itemCopyrightNotice;
    String itemSource;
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
        return Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void fetch(ItemFetcher fetcher, AudioItem item) {
        itemLoaded = false;
        onItemFetchError = null;
        fetcher.fetch(item, new Audioplayer_Main$16(this, item));
    }

    void onItemResult(AudioItem item, ItemResult result) {
        onFetched(result, new Audioplayer_Main$17(this, item), new Audioplayer_Main$18(this, item),
                new Audioplayer_Main$19(this));
    }

    void setItemLabelContent() {
        setItemLabel(getString(R.string.item_label, itemTitle, itemArtist, itemCopyrightAlbum, itemCopyrightYear,
                itemCopyrightNotice, itemSource), onItemFetchError);
    }

    void checkDoItem() {
        setItemChecked(itemLoaded);
    }
}
