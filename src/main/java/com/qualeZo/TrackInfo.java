package com.qualeZo;

// SKELETON: to be filled by the issue 5 work.
public class TrackInfo {
    public String artist;
    public String title;
    public String album;
    public String genre;
    public String copyrightYear;

    static TrackInfo read(String path) {
        throw new UnsupportedOperationException();
    }
}
