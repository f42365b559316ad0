/*
 * Sets up another audio screen the same way. A playlist manager class and action prefix, the
 * current playlist getter and setter, four R.array ids and four constructor references go to the
 * AudioScreen constructor, and text() fills R.string.track_info_297299.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Audio screen 297299: its manager, track arrays and four classes, the fields they fill, and its
 * dialog text.
 */
public class Audio297299 extends AudioScreen<Audio297299> {
    String finalUrl;
    /**
     * These are passed to the format string in this order, so swapping two swaps their places in
     * the dialog text, and a field that is still null is passed as null.
     */
    String trackTitle, trackSingular, trackPlural, trackArtist, trackCollection, trackTitleSearch;
    boolean trackInfoUpdated;

    public Audio297299() {
        super(Audio297299_PlaylistManager.class, Audio297299_PlaylistManager.getActionPrefix(),
                Audio297299_PlaylistManager::getCurrentPlaylist,
                Audio297299_PlaylistManager::setCurrentPlaylist,
                new int[] {R.array.audio297299_files, R.array.audio297299_titles,
                        R.array.audio297299_descriptions, R.array.audio297299_track_types},
                AudioItemResultListener::new, AudioItemTrackInfoCallback::new, AudioItemLoadedRunnable::new,
                TrackInfoFailedRunnable::new);
    }

    @Override
    String text() {
        return getString(R.string.track_info_297299, trackTitle, trackSingular, trackPlural, trackArtist,
                trackCollection, trackTitleSearch);
    }
}
