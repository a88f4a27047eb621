package com.nordeto.madonnamusicofalbum;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * The ID3 tags of a track's file.
 */
final class TrackInfo {
	final String artist;

	final String album;

	final String genre;

	final String year;

	private TrackInfo(final ID3v1 tag) {
		artist = tag.getArtist();
		album = tag.getAlbum();
		// The genre is given by name, not by number.
		genre = tag.getGenreDescription();
		year = tag.getYear();
	}

	/** Reads the file's ID3v2 tag, or else its ID3v1 tag; null when it has neither. */
	static TrackInfo read(final String path) throws IOException, UnsupportedTagException, InvalidDataException {
		// Mp3File throws InvalidDataException for a file that holds no MPEG frames.
		final Mp3File file = new Mp3File(path);
		// An ID3v2 tag is read through the ID3v1 interface. Any field the tag lacks may be null.
		final ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
		return tag == null ? null : new TrackInfo(tag);
	}
}
