/*
 * Callback that fills the activity's track fields for one item once its track info arrives. It
 * then marks the info loaded, refreshes it and replaces dialog 3 with dialog 2.
 */
package com.nordeto.madonnamusicofalbum;

final class Audio471013$17 implements TrackInfoCallback {
	final Audio471013 activity;

	final AudioItem item;

	Audio471013$17(final Audio471013 audio, final AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackTitle = item.title;
		// A null result still completes the flow, with artist, album and genre set to empty
		// strings instead of stopping.
		if(trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackNotes = "";
		activity.trackDescription = item.description;
		activity.applyTrackInfo();
		activity.trackInfoLoaded = true;
		activity.refreshTrackInfo();
		activity.showDialog(2);
	}
}
