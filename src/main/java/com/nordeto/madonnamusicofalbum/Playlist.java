/*
 * Holds an album's playlist and moves it between forms. PlaylistExpander builds it from parallel
 * string arrays, and PlaylistFile stores it as JSON in an app-private file and reads it back. Both
 * helpers keep a volatile state and a cancel flag, so another thread can poll their progress and
 * stop the work. A cancelled helper leaves its work undone rather than failing, except
 * PlaylistFile.write, which throws. PlaylistFile needs open before read, because read parses only
 * the text that open kept.
 */
package com.nordeto.madonnamusicofalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its fields and its tracks.
 */
public class Playlist {
	final String id;

	final String title;

	String description;

	String author;

	String category;

	String artwork;

	/**
	 * Track order is kept in the JSON array and again when the playlist is read back.
	 */
	final List<AudioItem> tracks = new ArrayList<AudioItem>();

	Playlist(final String id, final String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Keeps a playlist in an app-private file, as JSON. open reads the file, read gives the
	 * playlist from what open read, and write writes the playlist given to the constructor.
	 */
	static class PlaylistFile {
		enum CancelState {
			NOT_CANCELLED,
			CANCELLED
		}

		private enum State {
			PENDING,
			READING,
			WRITING,
			DONE,
			FAILED
		}

		/**
		 * Volatile so that a cancel set on one thread is seen by the read loop running on another.
		 */
		volatile CancelState cancelState = CancelState.NOT_CANCELLED;

		private volatile State state = State.PENDING;

		// When the file was written, in milliseconds since the epoch
		long timestamp;

		private Playlist playlist;

		private String text;

		PlaylistFile() {
		}

		PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no file of that name. A cancelled task reads
		 * nothing.
		 */
		void open(final Context context, final String name) throws IOException {
			// READING stays set until open returns or throws. A cancel before the start skips the
			// read but still ends as DONE with no text, so a later read throws "No playlist file
			// was read".
			state = State.READING;
			try {
				if(!isCancelled()) {
					final InputStream in = context.openFileInput(name);
					try {
						final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						final byte[] buffer = new byte[8192];
						// A cancel during the loop keeps only the bytes read so far, and text cut
						// short fails to parse in read.
						for(int n; !isCancelled() && (n = in.read(buffer)) > 0;) {
							bytes.write(buffer, 0, n);
						}
						text = bytes.toString(StandardCharsets.UTF_8.name());
					} finally {
						in.close();
					}
					// Taken after reading, from the file's last-modified time; write never sets
					// it.
					timestamp = context.getFileStreamPath(name).lastModified();
				}
				state = State.DONE;
			} catch(final IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		Playlist read(final Context context) throws IOException {
			if(text == null) {
				throw new IOException("No playlist file was read");
			}
			try {
				final JSONObject json = new JSONObject(text);
				// Missing keys come back as null through optString's fallback. Only "tracks" is
				// required, and its absence fails as "Not a playlist file".
				final Playlist read = new Playlist(json.optString("id", null), json.optString("title", null));
				read.description = json.optString("description", null);
				read.author = json.optString("author", null);
				read.category = json.optString("category", null);
				read.artwork = json.optString("artwork", null);
				final JSONArray tracks = json.getJSONArray("tracks");
				for(int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new AudioItem(track.optString("path", null), track.optString("title", null),
						track.optString("description", null), track.optString("type", null)));
				}
				return read;
			} catch(final JSONException e) {
				// Only a parse failure marks the file FAILED here; the missing-text case above
				// leaves the state as open left it.
				state = State.FAILED;
				throw new IOException("Not a playlist file", e);
			}
		}

		void write(final Context context, final String name) throws IOException {
			state = State.WRITING;
			try {
				if(isCancelled()) {
					throw new InterruptedIOException("Cancelled");
				}
				// In Android's org.json, putting a null value removes the key, so null fields are
				// written as absent keys and read back as null.
				final JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("description", playlist.description).put("author", playlist.author)
					.put("category", playlist.category).put("artwork", playlist.artwork);
				final JSONArray tracks = new JSONArray();
				for(final AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
						.put("description", item.description).put("type", item.type));
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
				final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				state = State.DONE;
			} catch(final JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			} catch(final IOException e) {
				// Also reached by the InterruptedIOException thrown for a cancel, so after a
				// cancelled write hasFailed is true.
				state = State.FAILED;
				throw e;
			}
		}

		boolean isCancelled() {
			return cancelState == CancelState.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}

		boolean isReading() {
			return state == State.READING;
		}

		boolean isWriting() {
			return state == State.WRITING;
		}
	}

	/**
	 * Builds a playlist with one track for each entry of the four arrays. A cancelled expander
	 * builds nothing.
	 */
	static class PlaylistExpander {
		private enum State {
			PENDING,
			EXPANDING,
			DONE
		}

		private final Playlist playlist;

		String description;

		String author;

		String category;

		String artwork;

		/**
		 * Volatile like cancelled, so isExpanding and isPending can be polled from another thread.
		 */
		private volatile State state = State.PENDING;

		private volatile boolean cancelled;

		PlaylistExpander(final String id, final String title) {
			playlist = new Playlist(id, title);
		}

		PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			state = State.EXPANDING;
			// files sets the count, so titles, descriptions and trackTypes must be at least as
			// long. A cancel stops the adding, but the state still ends as DONE, and a second call
			// appends more tracks.
			for(int i = 0; i < files.length && !cancelled; i++) {
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			state = State.DONE;
			return this;
		}

		Playlist build() {
			// A cancelled expander gives null even if every track was added.
			if(cancelled) {
				return null;
			}
			// The four fields are copied at build time, so values set after addTracks still take
			// effect.
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isExpanding() {
			return state == State.EXPANDING;
		}

		boolean isPending() {
			return state == State.PENDING;
		}
	}
}
