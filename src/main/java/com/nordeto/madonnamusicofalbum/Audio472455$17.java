/*
 * Fills the owner's track fields from the item and the given tag info, blanking artist, album and
 * year when info is null, then sets infoReady, refreshes, and replaces dialog 3 with dialog 2.
 */
package com.nordeto.madonnamusicofalbum;

/** Shows the track info dialog once the track info is known. */
final class Audio472455$17 implements TrackInfoCallback {

	final Audio472455 owner;
	final AudioItem item;
	
	Audio472455$17(Audio472455 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		owner.removeDialog(3);
		owner.resetTrackInfo();
		
		owner.trackName = item.title;
		if (info != null) {
			owner.artist = info.artist;
			owner.album = info.album;
			owner.year = info.year;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.year = "";
		}
		owner.comment = "";
		owner.path = item.path;
		
		owner.applyTrackInfo();
		
		owner.infoReady = true;
		owner.refreshTrackInfo();
		
		owner.showDialog(2);
	}
}
