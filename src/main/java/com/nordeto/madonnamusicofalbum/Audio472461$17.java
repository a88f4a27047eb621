/*
 * Track-info callback that removes dialog 3, fills the activity's info fields for one item and
 * shows dialog 2. Title and description always come from the item; artist, album and genre come
 * from trackInfo, or are empty when it is null.
 */
package com.nordeto.madonnamusicofalbum;

final class Audio472461$17
	implements TrackInfoCallback
{
	final Audio472461 activity;
	final AudioItem item;

	Audio472461$17(Audio472461 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.infoTitle = item.title;
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.applyTrackInfo();
		activity.infoShown = true;
		activity.refreshTrackInfo();
		activity.showDialog(2);
	}
}
