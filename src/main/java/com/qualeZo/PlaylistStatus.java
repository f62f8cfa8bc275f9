package com.qualeZo;

/**
 * What the playlist managers are doing or last did; stored by name in shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant changes what is stored.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
