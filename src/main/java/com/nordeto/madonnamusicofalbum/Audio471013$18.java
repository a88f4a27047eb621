package com.nordeto.madonnamusicofalbum;

final class Audio471013$18 implements Runnable {
	final Audio471013 activity;

	final AudioItem item;

	Audio471013$18(final Audio471013 audio, final AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio471013.access$5300(activity);
		Audio471013.access$5500(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackNotes = "";
		activity.trackDescription = item.description;
		Audio471013.access$5100(activity);
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
