package com.ralsator.souratalkahfyasserdosari;

/**
 * The state of a playlist manager's last load, expand or save, kept in its preferences.
 */
public enum LoadStatus {
    /**
     * Stored in preferences, so renaming or reordering constants can change how earlier saved
     * values read.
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
