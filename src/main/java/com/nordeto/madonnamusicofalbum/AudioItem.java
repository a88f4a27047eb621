package com.nordeto.madonnamusicofalbum;

/**
 * One track of a playlist: its title, description, file URL and track type.
 */
public class AudioItem {
	final String title;

	final String description;

	// The track's file URL, which is also its key in the audio cache.
	final String path;

	final String type;

	/**
	 * Takes the path first, unlike the field order. Callers pass the URL, title, description and
	 * type, in that order.
	 */
	AudioItem(final String path, final String title, final String description, final String type) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
