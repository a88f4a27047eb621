/*
 * Shows dialog 2 for an item with only its title and path, all other info blank, after closing
 * dialog 3.
 */
package com.nordeto.madonnamusicofalbum;

final class Audio472459$18 implements Runnable {
	final Audio472459 outer;
	final AudioItem item;

	Audio472459$18(Audio472459 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		// Unlike the track-info callback, this refreshes before the fields are set and applied.
		this.outer.refreshTrackInfo();
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		this.outer.applyTrackInfo();
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
