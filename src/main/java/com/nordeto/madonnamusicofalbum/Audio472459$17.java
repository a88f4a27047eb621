/*
 * Fills the outer activity's track-info fields for one item after a lookup, then shows dialog 2 in
 * place of dialog 3.
 */
package com.nordeto.madonnamusicofalbum;

final class Audio472459$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio472459 outer;

	Audio472459$17(Audio472459 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.infoTitle = this.item.title;
		// Title and path always come from the item; artist, album and genre are blanked when no
		// info came back.
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoGenre = trackInfo.genre;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		this.outer.applyTrackInfo();
		this.outer.trackInfoReady = true;
		this.outer.refreshTrackInfo();
		this.outer.showDialog(2);
	}
}
