/*
 * Sets up an audio screen whose prefix comes from getPackagePrefix(). The manager class, playlist
 * accessors, four R.array ids and four constructor references go to AudioScreen, and text()
 * formats title, artist, album, year, comment and path with R.string.track_info_year.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Audio screen 351051: its manager, track arrays and four classes, the fields they fill, and its
 * dialog text.
 */
public class Audio351051 extends AudioScreen<Audio351051> {
    String errorPath;
    /**
     * Passed to text() in this order, and a field that is still null when text() runs is passed as
     * null.
     */
    String title, artist, album, year, comment, path;
    boolean dialogReady;

    public Audio351051() {
        super(Audio351051_PlaylistManager.class, Audio351051_PlaylistManager.getPackagePrefix(),
                Audio351051_PlaylistManager::getCurrentPlaylist,
                Audio351051_PlaylistManager::setCurrentPlaylist,
                new int[] {R.array.audio351051_files, R.array.audio351051_titles,
                        R.array.audio351051_descriptions, R.array.audio351051_track_types},
                TrackResultListener::new, Audio351051TrackInfoHandler::new, ShowTrackDialogRunnable::new,
                Audio351051TrackInfoErrorRunnable::new);
    }

    @Override
    String text() {
        return getString(R.string.track_info_year, title, artist, album, year, comment, path);
    }
}
