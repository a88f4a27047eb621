/*
 * Runnable that completes the track-info flow for one item without looked-up data. Only title and
 * description are kept and the other fields are emptied; the info is then marked loaded and dialog
 * 3 gives way to dialog 2.
 */
package com.nordeto.madonnamusicofalbum;

final class Audio472452$18 implements Runnable {
	final Audio472452 activity;

	final AudioItem item;

	Audio472452$18(final Audio472452 audio, final AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.refreshTrackInfo();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackNotes = "";
		activity.trackDescription = item.description;
		activity.applyTrackInfo();
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
