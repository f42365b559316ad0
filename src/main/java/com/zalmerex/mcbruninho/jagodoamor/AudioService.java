/*
 * Both handlers store into one volatile static, so a write made on one thread is seen by later
 * reads on any thread. Whichever call comes last wins.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Keeps, for the rest of the app, the playlist that a playlist manager last handed over: the one
 * it loaded, or the one it expanded.
 */
class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
