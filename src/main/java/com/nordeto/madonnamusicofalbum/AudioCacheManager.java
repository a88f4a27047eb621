package com.nordeto.madonnamusicofalbum;

/**
 * The audio cache as its clients reach it: they select the album's cache file and ask for a
 * track's download.
 */
public interface AudioCacheManager {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	/**
	 * Call before downloadItem, so the download is recorded in the selected file.
	 */
	void selectCache(String fileName);

	/**
	 * The key is the track's URL. AlbumScreen reports false as unable to download.
	 */
	boolean downloadItem(String key);
}
