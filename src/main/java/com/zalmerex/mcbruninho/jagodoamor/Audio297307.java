/*
 * Sets up the audio screen served by the four Audio297307 classes that follow. They write
 * statusMessage, the six info fields and trackInfoShown, and text() formats those six with
 * R.string.track_info_genre, the same string Audio297305 uses.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Audio screen 297307: its manager, track arrays and four classes, the fields they fill, and its
 * dialog text.
 */
public class Audio297307 extends AudioScreen<Audio297307> {
    String statusMessage;
    /**
     * infoTitle and infoFile come from the item, infoComment is always emptied, and artist, album
     * and genre come from TrackInfo when it is present.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFile;
    boolean trackInfoShown;

    public Audio297307() {
        super(Audio297307_PlaylistManager.class, Audio297307_PlaylistManager.getActionPrefix(),
                Audio297307_PlaylistManager::getCurrentPlaylist,
                Audio297307_PlaylistManager::setCurrentPlaylist,
                new int[] {R.array.audio297307_files, R.array.audio297307_titles,
                        R.array.audio297307_descriptions, R.array.audio297307_track_types},
                Audio297307ResultListener::new, Audio297307TrackInfoCallback::new,
                Audio297307FallbackRunnable::new, Audio297307TrackInfoErrorRunnable::new);
    }

    @Override
    String text() {
        return getString(R.string.track_info_genre, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
                infoFile);
    }
}
