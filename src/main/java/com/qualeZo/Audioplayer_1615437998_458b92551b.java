package com.qualeZo;

import android.content.Intent;

/**
 * The track list screen over AudioplayerPlaylistManager.
 */
public class Audioplayer_1615437998_458b92551b extends TrackListActivity {
    static final String PLAYLIST_FILE_NAME = "playlist_1615437998.json";

    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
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
        trackInfoReady = false;
        lastErrorMessage = null;
        fetcher.fetch(item, new Audioplayer_1615437998_458b92551b$16(this, item));
    }

    private void onItemResult(AudioItem item, ItemResult result) {
        onFetched(result, new Audioplayer_1615437998_458b92551b$17(this, item),
                new Audioplayer_1615437998_458b92551b$18(this, item), new Audioplayer_1615437998_458b92551b$19(this));
    }

    private void setItemLabelContent() {
        setItemLabel(getString(R.string.track_label, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment,
                trackDescription), lastErrorMessage);
    }

    private void checkDoItem() {
        setItemChecked(trackInfoReady);
    }

    static void access$3300(Audioplayer_1615437998_458b92551b activity, AudioItem item, ItemResult result) {
        activity.onItemResult(item, result);
    }

    static void access$5300(Audioplayer_1615437998_458b92551b activity) {
        activity.doListItemActionCommand();
    }

    static void access$5100(Audioplayer_1615437998_458b92551b activity) {
        activity.setItemLabelContent();
    }

    static void access$5500(Audioplayer_1615437998_458b92551b activity) {
        activity.checkDoItem();
    }
}
