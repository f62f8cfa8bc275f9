package com.qualeZo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: what it is, where playback stands in it, and its tracks. PlaylistLoader keeps it as
 * JSON in the app's private files; PlaylistExpander builds one from parallel arrays of track data.
 */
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
    /**
     * Starts empty, so a new playlist never has null tracks.
     */
    public List<AudioItem> tracks = new ArrayList<>();

    /** A new, empty playlist. */
    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files. The managers set
     * state to CANCELLED from the main thread while load runs on their worker thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /** Moves state on only from the expected value, so a CANCELLED set meanwhile stays. */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /**
         * Volatile, so the read loop in load sees a CANCELLED set from the main thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** Last-modified time of the file load read, in milliseconds since the epoch. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the playlist saved in filename. A missing file throws FileNotFoundException and an
         * unreadable one an IOException, leaving state FAILED; a cancel returns early.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader reads at most once. A cancelled or already used loader returns without
            // touching the file.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                return;
            }
            // This stays false on any throw, so the finally below marks the load FAILED.
            boolean finished = false;
            try {
                final StringBuilder text = new StringBuilder();
                try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                    final char[] buffer = new char[4096];
                    int count;
                    // Cancellation is checked between 4096-char chunks, so a cancel stops the read
                    // early.
                    while ((count = reader.read(buffer)) != -1 && !isCancelled()) {
                        text.append(buffer, 0, count);
                    }
                }
                // Read after the file is closed. File.lastModified gives 0 when the file is gone.
                lastModified = context.getFileStreamPath(filename).lastModified();
                if (!isCancelled()) {
                    // A cancel before parsing leaves playlist as it was: null for a loader made
                    // without one.
                    playlist = fromJson(new JSONObject(text.toString()));
                }
                finished = true;
            } catch (JSONException e) {
                // Callers then handle one exception type. finished is still false here, so the
                // state becomes FAILED.
                throw new IOException("Unreadable playlist file " + filename, e);
            } finally {
                // Only a RUNNING state moves on. A cancel set meanwhile wins over FINISHED and
                // FAILED.
                STATE.compareAndSet(this, LoaderState.RUNNING, finished ? LoaderState.FINISHED : LoaderState.FAILED);
            }
        }

        /** The playlist load read. */
        public Playlist createPlaylist(Context context) {
            // Null until a load parses the file, unless the constructor was given a playlist.
            return playlist;
        }

        /** Writes the playlist given to the constructor to filename, replacing the file. */
        public void save(Context context, String filename) throws IOException {
            final byte[] bytes;
            try {
                // The JSON is built in full before the file is opened, so a JSONException leaves
                // the old file untouched.
                bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException("Playlist not writable as JSON", e);
            }
            // MODE_PRIVATE truncates any existing file before the write.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("source", item.source)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("album", item.album)
                        .put("type", item.type));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("author", playlist.author)
                    .put("description", playlist.description)
                    .put("imagePath", playlist.imagePath)
                    .put("category", playlist.category)
                    .put("version", playlist.version)
                    .put("autoDownload", playlist.autoDownload)
                    .put("currentTrack", playlist.currentTrack)
                    .put("currentPosition", playlist.currentPosition)
                    .put("shuffle", playlist.shuffle)
                    .put("repeat", playlist.repeat)
                    .put("tracks", tracks);
        }

        /** A null string is saved as an absent key, so optString reads it back as null. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
            result.author = json.optString("author", null);
            result.description = json.optString("description", null);
            result.imagePath = json.optString("imagePath", null);
            result.category = json.optString("category", null);
            // These keys are required. A missing one throws JSONException, which load turns into
            // an IOException.
            result.version = json.getInt("version");
            result.autoDownload = json.getBoolean("autoDownload");
            result.currentTrack = json.getInt("currentTrack");
            result.currentPosition = json.getLong("currentPosition");
            result.shuffle = json.getBoolean("shuffle");
            result.repeat = json.getBoolean("repeat");
            final JSONArray tracks = json.getJSONArray("tracks");
            // A cancel stops adding tracks. The partial playlist is still stored, and the state
            // stays CANCELLED.
            for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem();
                item.source = track.optString("source", null);
                item.title = track.optString("title", null);
                item.description = track.optString("description", null);
                item.album = track.optString("album", null);
                item.type = track.optString("type", null);
                result.tracks.add(item);
            }
            return result;
        }
    }

    /**
     * Builds a playlist whose tracks come from parallel arrays, one AudioItem per file. The
     * managers call cancel from the main thread while expand runs on their worker thread.
     */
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

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Atomic, because cancel and expand run on different threads.
         */
        private final AtomicReference<PlaylistLoader.LoaderState> state =
                new AtomicReference<>(PlaylistLoader.LoaderState.PENDING);

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per entry of files, the other arrays giving its data at the same index. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander moves to RUNNING. A later call keeps its state but still
            // appends tracks.
            state.compareAndSet(PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING);
            // titles, descriptions and trackTypes need at least files.length entries, or indexing
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem item = new AudioItem();
                item.source = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                // Every track gets the playlist name as its album.
                item.album = name;
                tracks.add(item);
            }
            // A cancelled expand stays CANCELLED, keeping the tracks added before the cancel.
            state.compareAndSet(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FINISHED);
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist(id, name);
            playlist.author = author;
            playlist.description = description;
            playlist.imagePath = imagePath;
            playlist.category = category;
            playlist.version = version;
            playlist.autoDownload = autoDownload;
            playlist.currentTrack = currentTrack;
            playlist.currentPosition = currentPosition;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            // Copies the list, so a later expand does not change an already built playlist.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            // Set unconditionally, even over FINISHED.
            state.set(PlaylistLoader.LoaderState.CANCELLED);
        }

        public boolean isCancelled() {
            return state.get() == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state.get() == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state.get() == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
