/*
 * Sets up an audio screen whose constructor passes a manager class, action prefix, loaded playlist
 * getter and setter, four R.array ids and four constructor references to AudioScreen. text()
 * formats six info fields with R.string.track_info_genre.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Audio screen 297305: its manager, track arrays and four classes, the fields they fill, and its
 * dialog text.
 */
public class Audio297305 extends AudioScreen<Audio297305> {
    String errorMessage;
    /**
     * Their order here is the order in which text() passes them to the format string.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName;
    boolean trackInfoAvailable;

    public Audio297305() {
        super(Audio297305_PlaylistManager.class, Audio297305_PlaylistManager.getActionPrefix(),
                Audio297305_PlaylistManager::getLoadedPlaylist,
                Audio297305_PlaylistManager::setLoadedPlaylist,
                new int[] {R.array.audio297305_files, R.array.audio297305_titles,
                        R.array.audio297305_descriptions, R.array.audio297305_track_types},
                AudioResultListener::new, TrackInfoCallbackImpl::new, ReloadTrackInfoRunnable::new,
                TrackInfoFailureRunnable::new);
    }

    @Override
    String text() {
        return getString(R.string.track_info_genre, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
                infoFileName);
    }
}
