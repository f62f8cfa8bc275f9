package com.qualeZo;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be filled by the issue 3 work.
public class Playlist {
    public String id;
    public String name;
    public String author;
    public String description;
    public String imagePath;
    public String category;
    public int version;
    public boolean autoDownload;
    public int currentTrack;
    public long currentPosition;
    public boolean shuffle;
    public boolean repeat;
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        public volatile LoaderState state = LoaderState.PENDING;
        public long lastModified;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
        }

        public boolean isPending() { return state == LoaderState.PENDING; }
        public boolean isRunning() { return state == LoaderState.RUNNING; }
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }
        public boolean isFailed() { return state == LoaderState.FAILED; }

        public void load(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException();
        }

        public Playlist createPlaylist(Context context) {
            throw new UnsupportedOperationException();
        }

        public void save(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException();
        }
    }

    public static class PlaylistExpander {
        public String author;
        public String description;
        public String imagePath;
        public String category;
        public int version;
        public boolean autoDownload;
        public int currentTrack;
        public long currentPosition;
        public boolean shuffle;
        public boolean repeat;

        public PlaylistExpander(String id, String name) {
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            throw new UnsupportedOperationException();
        }

        public Playlist build() {
            throw new UnsupportedOperationException();
        }

        public void cancel() { }
        public boolean isCancelled() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }
}
