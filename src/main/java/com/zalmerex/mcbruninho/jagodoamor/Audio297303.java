/*
 * Sets up the audio screen served by the four Audio297303 classes that follow. They write
 * errorMessage, the six track fields and infoLoaded, and text() formats those six with
 * R.string.track_info_297303.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Audio screen 297303: its manager, track arrays and four classes, the fields they fill, and its
 * dialog text.
 */
public class Audio297303 extends AudioScreen<Audio297303> {
    String errorMessage;
    /**
     * trackTitle and trackPath come from the item, artist, album and year come from TrackInfo when
     * it is present, and genre is always emptied.
     */
    String trackTitle, artist, album, year, genre, trackPath;
    boolean infoLoaded;

    public Audio297303() {
        super(Audio297303_PlaylistManager.class, Audio297303_PlaylistManager.getActionPrefix(),
                Audio297303_PlaylistManager::getCurrentPlaylist,
                Audio297303_PlaylistManager::setCurrentPlaylist,
                new int[] {R.array.audio297303_files, R.array.audio297303_titles,
                        R.array.audio297303_descriptions, R.array.audio297303_track_types},
                Audio297303ResultListener::new, Audio297303TrackInfoCallback::new,
                Audio297303FallbackRunnable::new, Audio297303TrackInfoErrorRunnable::new);
    }

    @Override
    String text() {
        return getString(R.string.track_info_297303, trackTitle, artist, album, year, genre, trackPath);
    }
}
