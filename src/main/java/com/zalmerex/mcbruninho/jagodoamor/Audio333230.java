/*
 * Sets up an audio screen whose prefix comes from getPrefix(). The manager class, playlist
 * accessors, four R.array ids and four constructor references go to AudioScreen, and text()
 * formats the six track fields with R.string.track_info_year.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Audio screen 333230: its manager, track arrays and four classes, the fields they fill, and its
 * dialog text.
 */
public class Audio333230 extends AudioScreen<Audio333230> {
    String errorUrl;
    /**
     * Audio333230TrackInfoHandler fills these: title and path from the item, artist, album and
     * year from TrackInfo when it is present, and comment always empty.
     */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
    boolean trackInfoReady;

    public Audio333230() {
        super(Audio333230_PlaylistManager.class, Audio333230_PlaylistManager.getPrefix(),
                Audio333230_PlaylistManager::getCurrentPlaylist,
                Audio333230_PlaylistManager::setCurrentPlaylist,
                new int[] {R.array.audio333230_files, R.array.audio333230_titles,
                        R.array.audio333230_descriptions, R.array.audio333230_track_types},
                AudioResultHandler::new, Audio333230TrackInfoHandler::new, TrackInfoFallback::new,
                TrackInfoErrorToast::new);
    }

    @Override
    String text() {
        return getString(R.string.track_info_year, trackTitle, trackArtist, trackAlbum, trackYear,
                trackComment, trackPath);
    }
}
