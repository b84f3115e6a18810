/*
 * Lists the stages of loading, expanding and saving a playlist. Renaming a constant changes the
 * stored and broadcast names.
 */
package com.NorroTia.PianoSound;

/**
 * The last step a playlist manager reached. The managers store it by name in their shared
 * preferences and send it by name in their ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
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
