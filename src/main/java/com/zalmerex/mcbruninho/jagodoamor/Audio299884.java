/*
 * Sets up an audio screen by passing its manager class, action prefix, current playlist getter and
 * setter, four R.array ids and four handler constructor references to AudioScreen. text() formats
 * six info fields with R.string.track_info_299884.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Audio screen 299884: its manager, track arrays and four classes, the fields they fill, and its
 * dialog text.
 */
public class Audio299884 extends AudioScreen<Audio299884> {
    /**
     * Not read by text().
     */
    String lastPhrase;
    String infoTitle, infoArtist, infoAlbum, infoComment, infoNotes, infoPath;
    /**
     * Also not read by text(); only the six info fields reach the format string.
     */
    boolean infoChanged;

    public Audio299884() {
        super(Audio299884_PlaylistManager.class, Audio299884_PlaylistManager.getActionPrefix(),
                Audio299884_PlaylistManager::getCurrentPlaylist,
                Audio299884_PlaylistManager::setCurrentPlaylist,
                new int[] {R.array.audio299884_files, R.array.audio299884_titles,
                        R.array.audio299884_descriptions, R.array.audio299884_track_types},
                AudioSelectionHandler::new, TrackInfoHandler::new, FallbackInfoHandler::new,
                InfoErrorHandler::new);
    }

    @Override
    String text() {
        return getString(R.string.track_info_299884, infoTitle, infoArtist, infoAlbum, infoComment, infoNotes,
                infoPath);
    }
}
