/*
 * Fills in AlbumScreen for album 472455 through Audio472455_PlaylistManager and callbacks built
 * with this screen and, for three of them, the chosen track. Its track-info fields are trackName,
 * artist, album, year, comment and path, with infoReady marking them current.
 */
package com.nordeto.madonnamusicofalbum;

import android.content.Intent;

/**
 * The screen of album 472455.
 */
public class Audio472455 extends AlbumScreen {
	String errorMessage;

	String trackName;

	String artist;

	String album;

	String year;

	String comment;

	String path;

	boolean infoReady;

	public Audio472455() {
		super("472455", R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions,
			R.array.audio472455_track_types);
	}

	@Override
	void resetTrackInfo() {
		// Cleared first, so after AlbumScreen drops dialog 2's text a refreshTrackInfo shows an
		// empty line.
		infoReady = false;
		super.resetTrackInfo();
	}

	void applyTrackInfo() {
		// trackName is the dialog's title; artist, album, year, comment and path are joined by
		// newlines, skipping null or empty ones, so with only artist "A" and path "/p" set the
		// text is "A\n/p".
		applyTrackInfo(trackName, artist, album, year, comment, path);
	}

	void refreshTrackInfo() {
		refreshTrackInfo(infoReady, trackName, artist);
	}

	@Override
	String managerPrefix() {
		return Audio472455_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(final String fileName) {
		return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(final Playlist playlist) {
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ServiceRequest.ResultCallback resultCallback(final AudioItem item) {
		return new Audio472455$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(final AudioItem item) {
		return new Audio472455$17(this, item);
	}

	@Override
	Runnable noTrackInfo(final AudioItem item) {
		return new Audio472455$18(this, item);
	}

	@Override
	Runnable trackInfoError() {
		return new Audio472455$19(this);
	}

	@Override
	String keptMessage() {
		return errorMessage;
	}
}
