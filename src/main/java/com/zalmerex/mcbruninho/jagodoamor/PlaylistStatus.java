/*
 * Names every stage a playlist manager's request can be at, from loading through expanding to
 * saving, each with its own error or cancellation end.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * The progress of a playlist manager's current request. Each manager stores the name() of its
 * status in its shared preferences, and readStatus turns it back with valueOf.
 */
enum PlaylistStatus {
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
