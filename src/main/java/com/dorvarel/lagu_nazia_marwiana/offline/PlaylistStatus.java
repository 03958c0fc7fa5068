/*
 * Labels for the stages a playlist passes through: loading, expanding and saving, each with its
 * own outcomes.
 */
package com.dorvarel.lagu_nazia_marwiana.offline;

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
