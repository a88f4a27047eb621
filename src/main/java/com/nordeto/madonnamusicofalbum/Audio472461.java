/*
 * Fills in AlbumScreen for album 472461, passing playlist work to Audio472461_PlaylistManager and
 * building each callback with this screen and, where one is involved, the chosen track. infoShown
 * and the info fields feed the no-argument applyTrackInfo and refreshTrackInfo.
 */
package com.nordeto.madonnamusicofalbum;

import android.content.Intent;

/**
 * The screen of album 472461.
 */
public class Audio472461 extends AlbumScreen {
	String statusMessage;

	String infoTitle;

	String infoArtist;

	String infoAlbum;

	String infoGenre;

	String infoComment;

	String infoDescription;

	boolean infoShown;

	public Audio472461() {
		super("472461", R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions,
			R.array.audio472461_track_types);
	}

	@Override
	void resetTrackInfo() {
		// Cleared before AlbumScreen forgets dialog 2, so the next refresh blanks the line under
		// the cover.
		infoShown = false;
		super.resetTrackInfo();
	}

	void applyTrackInfo() {
		// infoTitle is the dialog's title; the other five are its lines, empty ones left out.
		applyTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}

	void refreshTrackInfo() {
		refreshTrackInfo(infoShown, infoTitle, infoArtist);
	}

	@Override
	String managerPrefix() {
		return Audio472461_PlaylistManager.getPrefix();
	}

	@Override
	Intent loadIntent(final String fileName) {
		return Audio472461_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472461_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(final Playlist playlist) {
		Audio472461_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	ServiceRequest.ResultCallback resultCallback(final AudioItem item) {
		return new Audio472461$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(final AudioItem item) {
		return new Audio472461$17(this, item);
	}

	@Override
	Runnable noTrackInfo(final AudioItem item) {
		return new Audio472461$18(this, item);
	}

	@Override
	Runnable trackInfoError() {
		return new Audio472461$19(this);
	}

	@Override
	String keptMessage() {
		// statusMessage, not an errorMessage field, is what handleItemResult toasts when a request
		// gives no result.
		return statusMessage;
	}
}
