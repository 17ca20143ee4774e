package com.gardedex.ncsmusic2018;

/**
 * What a playlist manager last did with its playlist. The name is stored in preferences and sent in the
 * STATUS extra, and read back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant makes valueOf throw on names already stored in preferences.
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
