/*
 * Sets up the audio screen whose four helper classes follow. The constructor hands its manager
 * class, prefix, playlist accessors, array ids and constructor references to AudioScreen, and
 * text() formats the six track fields with R.string.track_info_year.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Audio screen 297300: its manager, track arrays and four classes, the fields they fill, and its
 * dialog text.
 */
public class Audio297300 extends AudioScreen<Audio297300> {
    /**
     * Written by Audio297300ResultListener.onStatus, and only for the neutral or positive button.
     */
    String dialogInput;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl;
    /**
     * Set to true by both the track info callback and the fallback runnable, just before dialog 2
     * opens.
     */
    boolean editingTrackInfo;

    public Audio297300() {
        super(Audio297300_PlaylistManager.class, Audio297300_PlaylistManager.getActionPrefix(),
                Audio297300_PlaylistManager::getCurrentPlaylist,
                Audio297300_PlaylistManager::setCurrentPlaylist,
                new int[] {R.array.audio297300_files, R.array.audio297300_titles,
                        R.array.audio297300_descriptions, R.array.audio297300_track_types},
                Audio297300ResultListener::new, Audio297300TrackInfoCallback::new,
                Audio297300FallbackRunnable::new, Audio297300TrackInfoErrorRunnable::new);
    }

    @Override
    String text() {
        return getString(R.string.track_info_year, trackTitle, trackArtist, trackAlbum, trackYear,
                trackComment, trackUrl);
    }
}
