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
		Audio472452.access$5300(activity);
		Audio472452.access$5500(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackNotes = "";
		activity.trackDescription = item.description;
		Audio472452.access$5100(activity);
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
