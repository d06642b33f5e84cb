/*
 * Names the stages of loading, expanding and saving a playlist, each with its own cancelled or
 * error end.
 */
package com.braviren.shuraimAlbaqara;

/**
 * The playlist manager's state, kept in preferences.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
