/*
 * Fills in AlbumScreen for album 472452, routing the playlist's prefix, load intent and storage to
 * Audio472452_PlaylistManager and building each callback with this screen and, where one is
 * involved, the chosen track. The track-info fields and trackInfoLoaded are read by the
 * no-argument applyTrackInfo and refreshTrackInfo.
 */
package com.nordeto.madonnamusicofalbum;

import android.content.Intent;

/**
 * The screen of album 472452.
 */
public class Audio472452 extends AlbumScreen {
	String errorMessage;

	String trackTitle;

	String trackArtist;

	String trackAlbum;

	String trackGenre;

	String trackNotes;

	String trackDescription;

	boolean trackInfoLoaded;

	public Audio472452() {
		super("472452", R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions,
			R.array.audio472452_track_types);
	}

	@Override
	void resetTrackInfo() {
		trackInfoLoaded = false;
		super.resetTrackInfo();
	}

	void applyTrackInfo() {
		applyTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackNotes, trackDescription);
	}

	void refreshTrackInfo() {
		// With trackInfoLoaded set, the line reads "title - artist", or just the title when the
		// artist is null or empty; otherwise it is blank.
		refreshTrackInfo(trackInfoLoaded, trackTitle, trackArtist);
	}

	@Override
	String managerPrefix() {
		return Audio472452_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(final String fileName) {
		return Audio472452_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472452_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setPlaylist(final Playlist playlist) {
		Audio472452_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	ServiceRequest.ResultCallback resultCallback(final AudioItem item) {
		return new Audio472452$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(final AudioItem item) {
		return new Audio472452$17(this, item);
	}

	@Override
	Runnable noTrackInfo(final AudioItem item) {
		return new Audio472452$18(this, item);
	}

	@Override
	Runnable trackInfoError() {
		return new Audio472452$19(this);
	}

	@Override
	String keptMessage() {
		// Shown as a toast by handleItemResult when a tapped track's request gives no result.
		return errorMessage;
	}
}
