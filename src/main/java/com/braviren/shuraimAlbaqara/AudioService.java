/*
 * Stores the playlist last loaded or expanded in a volatile static, so that a write from the
 * worker thread is seen by other threads.
 */
package com.braviren.shuraimAlbaqara;

/**
 * Only the part of the audio player that the playlist manager calls: it keeps the playlist the
 * player is to use. The player itself is not part of this code.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
