package com.qualeZo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. A tag the file lacks is an empty string.
 */
public class TrackInfo {
    public String artist;
    public String title;
    public String album;
    public String genre;
    public String copyrightYear;

    /**
     * Returns null when the file carries none of the tags. Throws when the file cannot be read:
     * setDataSource throws IllegalArgumentException for it.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.copyrightYear = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // tag never returns null, so this is empty only when all five tags are empty.
            if ((info.artist + info.title + info.album + info.genre + info.copyrightYear).isEmpty()) {
                return null;
            }
            return info;
        } finally {
            // In finally, so the retriever is released even when setDataSource throws.
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Mapping null to "" keeps "null" out of the concatenation above.
        return value != null ? value : "";
    }
}
