package com.jallelix.billieeilish.songsoffline;

/**
 * Stand-in for the app's audio player, which is not in this code: it only keeps the playlist that
 * the playlist manager hands it as the one it plays.
 */
public class AudioService {
    /** The playlist being played. */
    static Playlist playlist;

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
