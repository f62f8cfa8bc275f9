package com.qualeZo;

/**
 * One track of a playlist: where its audio comes from and what the screens show of it.
 */
public class AudioItem {
    /**
     * Audioplayer_Main shows this as the source in its item label.
     */
    public String source;
    public String title;
    public String description;
    public String album;
    public String type;
}
