/*
 * Same dialog switch as the tag-info callback, but artist, album, year and comment are always
 * blank, and refreshTrackInfo runs before the fields are filled and infoReady is set.
 */
package com.nordeto.madonnamusicofalbum;

/** Shows the track info dialog without any tag info. */
final class Audio472455$18 implements Runnable {

	final Audio472455 owner;
	final AudioItem item;
	
	Audio472455$18(Audio472455 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfo();
		
		owner.trackName = item.title;
		owner.artist = "";
		owner.album = "";
		owner.year = "";
		owner.comment = "";
		owner.path = item.path;

		owner.applyTrackInfo();
		
		owner.infoReady = true;
		
		owner.showDialog(2);
	}
}
