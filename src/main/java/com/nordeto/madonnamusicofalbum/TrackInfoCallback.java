package com.nordeto.madonnamusicofalbum;

/**
 * Gets a track's tags once they are read, on the main thread.
 */
interface TrackInfoCallback {
	/** The info is null when the track's file has no tags. */
	void onTrackInfo(TrackInfo info);
}
