/*
 * Handles the track info lookup for one item by closing dialog 3 and filling the activity's info
 * fields from the item and the result. It uses empty strings when the result is null, then applies
 * the fields and shows dialog 2.
 */
package com.nordeto.madonnamusicofalbum;

final class Audio472457$17 implements TrackInfoCallback
{
	final Audio472457 audio;
	final AudioItem item;
	Audio472457$17(Audio472457 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.infoTitle = item.title;
		if (trackInfo != null)
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoPath = item.path;
		audio.applyTrackInfo();
		audio.trackInfoShown = true;
		audio.refreshTrackInfo();
		audio.showDialog(2);
	}
}
