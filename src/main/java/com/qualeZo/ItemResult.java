package com.qualeZo;

/**
 * The end of an ItemFetcher fetch: the local file, or null when the fetch failed.
 */
public class ItemResult {
    /**
     * This is null after a failed fetch, whose onError has already run.
     */
    public String path;
}
