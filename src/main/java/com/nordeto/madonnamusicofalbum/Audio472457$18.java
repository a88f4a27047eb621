/*
 * Shows dialog 2 with only the item's title and path, leaving artist, album, genre and comment
 * empty. Here refreshTrackInfo runs before the fields are filled.
 */
package com.nordeto.madonnamusicofalbum;

final class Audio472457$18 implements Runnable
{
	final Audio472457 audio;
	final AudioItem item;
	Audio472457$18(Audio472457 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.refreshTrackInfo();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoPath = item.path;
		audio.applyTrackInfo();
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
