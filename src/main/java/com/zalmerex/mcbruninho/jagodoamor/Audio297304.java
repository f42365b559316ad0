/*
 * Sets up an audio screen by handing its manager class, action prefix, current playlist getter and
 * setter, four R.array ids and four constructor references to AudioScreen. text() formats six
 * track fields with R.string.track_info_297304.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Audio screen 297304: its manager, track arrays and four classes, the fields they fill, and its
 * dialog text.
 */
public class Audio297304 extends AudioScreen<Audio297304> {
    /**
     * Not passed to text(); only the six track fields below reach the format string.
     */
    String selectedTitle;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    /**
     * Likewise left out of text().
     */
    boolean trackDialogShown;

    public Audio297304() {
        super(Audio297304_PlaylistManager.class, Audio297304_PlaylistManager.getActionPrefix(),
                Audio297304_PlaylistManager::getCurrentPlaylist,
                Audio297304_PlaylistManager::setCurrentPlaylist,
                new int[] {R.array.audio297304_files, R.array.audio297304_titles,
                        R.array.audio297304_descriptions, R.array.audio297304_track_types},
                Audio297304AudioSelectionListener::new, Audio297304TrackInfoListener::new,
                Audio297304ShowTrackRunnable::new, Audio297304TrackInfoErrorRunnable::new);
    }

    @Override
    String text() {
        return getString(R.string.track_info_297304, trackTitle, trackArtist, trackAlbum, trackGenre,
                trackComment, trackDescription);
    }
}
