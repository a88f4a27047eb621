/*
 * Fills in AlbumScreen for album 472457: the id and four resource arrays go to the superclass, the
 * playlist calls go to Audio472457_PlaylistManager, and each callback is built with this screen
 * and, where one is involved, the chosen track. The info fields and trackInfoShown back the
 * no-argument applyTrackInfo and refreshTrackInfo.
 */
package com.nordeto.madonnamusicofalbum;

import android.content.Intent;

/**
 * The screen of album 472457.
 */
public class Audio472457 extends AlbumScreen {
	String errorMessage;

	String infoTitle;

	String infoArtist;

	String infoAlbum;

	String infoGenre;

	String infoComment;

	String infoPath;

	boolean trackInfoShown;

	public Audio472457() {
		super("472457", R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions,
			R.array.audio472457_track_types);
	}

	@Override
	void resetTrackInfo() {
		// trackInfoShown falls before AlbumScreen removes dialog 2, so a refresh then blanks the
		// line under the cover.
		trackInfoShown = false;
		super.resetTrackInfo();
	}

	void applyTrackInfo() {
		applyTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	void refreshTrackInfo() {
		refreshTrackInfo(trackInfoShown, infoTitle, infoArtist);
	}

	@Override
	String managerPrefix() {
		return Audio472457_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(final String fileName) {
		return Audio472457_PlaylistManager.buildLoadIntent(this, fileName);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472457_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(final Playlist playlist) {
		Audio472457_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	ServiceRequest.ResultCallback resultCallback(final AudioItem item) {
		return new Audio472457$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(final AudioItem item) {
		return new Audio472457$17(this, item);
	}

	@Override
	Runnable noTrackInfo(final AudioItem item) {
		return new Audio472457$18(this, item);
	}

	@Override
	Runnable trackInfoError() {
		return new Audio472457$19(this);
	}

	@Override
	String keptMessage() {
		// Toasted by handleItemResult when a tapped track's request gives no result.
		return errorMessage;
	}
}
