/*
 * Sets up one audio screen by passing a playlist manager class, its action prefix, a playlist
 * getter and setter, four R.array ids and four constructor references to the AudioScreen
 * constructor. The result listener, track info callback and two runnables named there write the
 * fields below, and text() reads the six info fields back.
 */
package com.zalmerex.mcbruninho.jagodoamor;

/**
 * Audio screen 297298: its manager, track arrays and four classes, the fields they fill, and its
 * dialog text.
 */
public class Audio297298 extends AudioScreen<Audio297298> {
    String errorMessage;
    /**
     * Each stays null until the track info callback or the fallback runnable assigns it.
     */
    String infoItemTitle, infoTrackTitle, infoArtist, infoAlbum, infoComment, infoItemDescription;
    boolean showTrackInfo;

    public Audio297298() {
        super(Audio297298_PlaylistManager.class, Audio297298_PlaylistManager.getActionPrefix(),
                Audio297298_PlaylistManager::getLoadedPlaylist,
                Audio297298_PlaylistManager::setLoadedPlaylist,
                new int[] {R.array.audio297298_files, R.array.audio297298_titles,
                        R.array.audio297298_descriptions, R.array.audio297298_track_types},
                Audio297298ResultListener::new, Audio297298TrackInfoCallback::new,
                Audio297298FallbackRunnable::new, Audio297298TrackInfoErrorRunnable::new);
    }

    @Override
    String text() {
        return getString(R.string.track_info_297298, infoItemTitle, infoTrackTitle, infoArtist, infoAlbum,
                infoComment, infoItemDescription);
    }
}
