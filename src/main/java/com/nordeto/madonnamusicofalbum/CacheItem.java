package com.nordeto.madonnamusicofalbum;

/**
 * One entry of the audio cache: the key (the track's URL), where its file goes, whether it has
 * been downloaded, its status and its download progress.
 */
public class CacheItem {
	enum Status {
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR
	}

	final String key;

	/**
	 * Starts empty rather than null.
	 */
	volatile String path = "";

	volatile boolean downloaded;

	/**
	 * Null until set. Saving writes a null status as READY.
	 */
	volatile Status status;

	volatile int progress;

	CacheItem(final String key) {
		this.key = key;
	}

	/**
	 * Returns a new entry on each call, belonging to no map.
	 */
	static CacheItem empty() {
		return new CacheItem("");
	}
}
