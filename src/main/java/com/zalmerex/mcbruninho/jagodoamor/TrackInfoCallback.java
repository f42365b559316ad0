/*
 * One method only, so a lambda or method reference can serve as the callback.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Receives the tags looked up for a track: each screen's track-info callback.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
