package com.nordeto.madonnamusicofalbum;

/**
 * Keeps the playlist that the PlaylistManagers hand on after a load or an expansion. It plays no
 * audio.
 */
public final class AudioService {
	/**
	 * volatile, so a playlist set on one thread is seen by every other thread.
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
}
