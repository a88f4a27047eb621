/*
 * Fills in AlbumScreen for album 471013: its id and resource arrays, its PlaylistManager's prefix,
 * load intent and playlist, and its callbacks, each built with this screen and, for the three that
 * take one, the chosen track. The track-info fields and trackInfoLoaded feed the no-argument
 * applyTrackInfo and refreshTrackInfo.
 */
package com.nordeto.madonnamusicofalbum;

import android.content.Intent;

/**
 * The screen of album 471013.
 */
public class Audio471013 extends AlbumScreen {
	String errorMessage;

	String trackTitle;

	String trackArtist;

	String trackAlbum;

	String trackGenre;

	String trackNotes;

	String trackDescription;

	boolean trackInfoLoaded;

	public Audio471013() {
		super("471013", R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions,
			R.array.audio471013_track_types);
	}

	@Override
	void resetTrackInfo() {
		// Cleared before AlbumScreen drops dialog 2's text, so the next refreshTrackInfo blanks
		// the line under the cover.
		trackInfoLoaded = false;
		super.resetTrackInfo();
	}

	void applyTrackInfo() {
		// trackTitle becomes dialog 2's title; the other five are joined by newlines with null or
		// empty ones skipped, so artist "A", album null and genre "Pop" give "A\nPop".
		applyTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackNotes, trackDescription);
	}

	void refreshTrackInfo() {
		refreshTrackInfo(trackInfoLoaded, trackTitle, trackArtist);
	}

	@Override
	String managerPrefix() {
		return Audio471013_PlaylistManager.getPrefix();
	}

	@Override
	Intent loadIntent(final String fileName) {
		return Audio471013_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(final Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ServiceRequest.ResultCallback resultCallback(final AudioItem item) {
		return new Audio471013$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(final AudioItem item) {
		return new Audio471013$17(this, item);
	}

	@Override
	Runnable noTrackInfo(final AudioItem item) {
		return new Audio471013$18(this, item);
	}

	@Override
	Runnable trackInfoError() {
		return new Audio471013$19(this);
	}

	@Override
	String keptMessage() {
		return errorMessage;
	}
}
