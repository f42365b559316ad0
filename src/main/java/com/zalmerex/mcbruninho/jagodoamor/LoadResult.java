/*
 * Immutable. In AudioScreen.handleLoadResult, failed takes precedence over info, and a null info
 * without failure selects the fallback.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * What the loader hands a load listener: the track's tags, none when the track has nothing to look
 * up, or a failed lookup.
 */
final class LoadResult {
    final TrackInfo info;
    final boolean failed;

    LoadResult(TrackInfo info, boolean failed) {
        this.info = info;
        this.failed = failed;
    }
}
