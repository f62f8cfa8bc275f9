package com.qualeZo;

/**
 * Receives the track info read from a fetched file, or null when the file carries none.
 */
public interface TrackInfoCallback {
    /**
     * TrackListActivity.onFetched calls this on the main thread.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
