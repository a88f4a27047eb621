/*
 * Fills in AlbumScreen for album 472459, passing playlist work to Audio472459_PlaylistManager and
 * building the callbacks with this screen and, for three of them, the chosen track. The info
 * fields and trackInfoReady feed the no-argument applyTrackInfo and refreshTrackInfo.
 */
package com.nordeto.madonnamusicofalbum;

import android.content.Intent;

/**
 * The screen of album 472459.
 */
public class Audio472459 extends AlbumScreen {
	String errorMessage;

	String infoTitle;

	String infoArtist;

	String infoAlbum;

	String infoGenre;

	String infoComment;

	String infoPath;

	boolean trackInfoReady;

	public Audio472459() {
		super("472459", R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions,
			R.array.audio472459_track_types);
	}

	@Override
	void resetTrackInfo() {
		trackInfoReady = false;
		super.resetTrackInfo();
	}

	void applyTrackInfo() {
		// infoTitle titles dialog 2; the other five become its text, one per line, with null or
		// empty ones skipped, so genre "Pop" and path "/a.mp3" alone give "Pop\n/a.mp3".
		applyTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	void refreshTrackInfo() {
		// Until trackInfoReady is set the line stays blank; then it reads, for example, "Song -
		// Artist".
		refreshTrackInfo(trackInfoReady, infoTitle, infoArtist);
	}

	@Override
	String managerPrefix() {
		return Audio472459_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(final String fileName) {
		return Audio472459_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(final Playlist playlist) {
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ServiceRequest.ResultCallback resultCallback(final AudioItem item) {
		return new Audio472459$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(final AudioItem item) {
		return new Audio472459$17(this, item);
	}

	@Override
	Runnable noTrackInfo(final AudioItem item) {
		return new Audio472459$18(this, item);
	}

	@Override
	Runnable trackInfoError() {
		return new Audio472459$19(this);
	}

	@Override
	String keptMessage() {
		return errorMessage;
	}
}
