/*
 * Sets up the audio screen served by the four Audio348443 classes that follow. They write
 * statusMessage, the six info fields and infoReady, and text() formats those six with
 * R.string.track_info_348443.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Audio screen 348443: its manager, track arrays and four classes, the fields they fill, and its
 * dialog text.
 */
public class Audio348443 extends AudioScreen<Audio348443> {
    String statusMessage;
    /**
     * infoTitle and infoFile come from the item, infoNotes is always emptied, and artist, album
     * and genre come from TrackInfo when it is present.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoNotes, infoFile;
    boolean infoReady;

    public Audio348443() {
        super(Audio348443_PlaylistManager.class, Audio348443_PlaylistManager.getActionPrefix(),
                Audio348443_PlaylistManager::getCurrentPlaylist,
                Audio348443_PlaylistManager::setCurrentPlaylist,
                new int[] {R.array.audio348443_files, R.array.audio348443_titles,
                        R.array.audio348443_descriptions, R.array.audio348443_track_types},
                Audio348443ResultListener::new, Audio348443TrackInfoCallback::new,
                Audio348443FallbackRunnable::new, Audio348443TrackInfoErrorRunnable::new);
    }

    @Override
    String text() {
        return getString(R.string.track_info_348443, infoTitle, infoArtist, infoAlbum, infoGenre, infoNotes,
                infoFile);
    }
}
