/*
 * Sets up an audio screen by passing its playlist manager class, action prefix, current playlist
 * getter and setter, four R.array ids and four constructor references to AudioScreen. text()
 * formats six track fields with R.string.track_info_297302.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Audio screen 297302: its manager, track arrays and four classes, the fields they fill, and its
 * dialog text.
 */
public class Audio297302 extends AudioScreen<Audio297302> {
    /**
     * Not read by text(), which formats only the six track fields below.
     */
    String statusMessage;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackYear, trackDescription;
    /**
     * Also left out of text(), so the flag never changes the formatted string.
     */
    boolean trackDialogRequested;

    public Audio297302() {
        super(Audio297302_PlaylistManager.class, Audio297302_PlaylistManager.getActionPrefix(),
                Audio297302_PlaylistManager::getCurrentPlaylist,
                Audio297302_PlaylistManager::setCurrentPlaylist,
                new int[] {R.array.audio297302_files, R.array.audio297302_titles,
                        R.array.audio297302_descriptions, R.array.audio297302_track_types},
                SelectionResultListener::new, TrackInfoLoadedCallback::new, ClearTrackInfoRunnable::new,
                TrackInfoErrorRunnable::new);
    }

    @Override
    String text() {
        return getString(R.string.track_info_297302, trackTitle, trackArtist, trackAlbum, trackGenre,
                trackYear, trackDescription);
    }
}
