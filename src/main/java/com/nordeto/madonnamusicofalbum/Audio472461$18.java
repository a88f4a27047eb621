package com.nordeto.madonnamusicofalbum;

/**
 * Fallback that shows the info dialog with only the item's own title and description. Compared
 * with the track info callback, refreshTrackInfo runs here before the fields are set.
 */
final class Audio472461$18
	implements Runnable
{
	final Audio472461 activity;
	final AudioItem item;

	Audio472461$18(Audio472461 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.refreshTrackInfo();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.applyTrackInfo();
		activity.infoShown = true;
		activity.showDialog(2);
	}
}
