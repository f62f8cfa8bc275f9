package com.qualeZo;

/**
 * The app's audio side as far as the playlist managers reach it: it keeps the playlist last
 * handed over.
 */
public class AudioService {
    /**
     * volatile, so a playlist set on one thread is visible to the others.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
