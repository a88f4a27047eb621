package com.nordeto.madonnamusicofalbum;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, by key. It is kept in an app file as JSON.
 */
public class AudioCacheMap {
	interface DeleteListener {
		void onDeleted(String key, String path, boolean deleted);
	}

	/**
	 * A map with no delete listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;

	public AudioCacheManager.StatusListener statusListener;

	/**
	 * Concurrent because the services' worker threads change maps that the main thread reads.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** Throws FileNotFoundException when there is no app file of that name. */
	static AudioCacheMap load(final Context context, final String fileName) throws IOException {
		final InputStream in = context.openFileInput(fileName);
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			// read returns -1 at the end of the file, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			// The file holds one JSON object keyed by track, for example {"<url>": {"path": "...",
			// "downloaded": true, "status": "READY"}}.
			final JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
			final AudioCacheMap map = new AudioCacheMap(null);
			for (final Iterator<String> keys = json.keys(); keys.hasNext();) {
				final String key = keys.next();
				final JSONObject entry = json.getJSONObject(key);
				final CacheItem item = map.item(key);
				item.path = entry.getString("path");
				item.downloaded = entry.getBoolean("downloaded");
				// An unknown status name throws IllegalArgumentException. Like bad JSON, it is
				// rethrown below as an IOException.
				item.status = CacheItem.Status.valueOf(entry.getString("status"));
			}
			return map;
		} catch (final JSONException | IllegalArgumentException e) {
			// A FileNotFoundException from openFileInput is not caught here and passes through
			// unchanged.
			throw new IOException("Not an audio cache file: " + fileName, e);
		} finally {
			in.close();
		}
	}

	void save(final Context context, final String fileName) throws IOException {
		final JSONObject json = new JSONObject();
		try {
			for (final CacheItem item : items.values()) {
				// Progress is not written, so a loaded entry starts at 0. A null status is written
				// as READY.
				json.put(item.key, new JSONObject().put("path", item.path).put("downloaded", item.downloaded)
					.put("status", item.status == null ? CacheItem.Status.READY.name() : item.status.name()));
			}
		} catch (final JSONException e) {
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces the file's whole content.
		final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * Creates the entry on demand. The setters use this, but the getters do not.
	 */
	private CacheItem item(final String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	boolean contains(final String key) {
		return key != null && items.containsKey(key);
	}

	/** True when the entry's file has been downloaded. */
	boolean isCached(final String key) {
		return contains(key) && items.get(key).downloaded;
	}

	CacheItem getItem(final String key) {
		// A missing key gives a fresh entry that belongs to no map, so changes made to it are
		// lost.
		return contains(key) ? items.get(key) : CacheItem.empty();
	}

	CacheItem.Status getStatus(final String key) {
		return getItem(key).status;
	}

	void setStatus(final String key, final CacheItem.Status status) {
		item(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	void setDownloaded(final String key, final boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	void setProgress(final String key, final int percent) {
		item(key).progress = percent;
	}

	String getPath(final String key) {
		return getItem(key).path;
	}

	void setPath(final String key, final String path) {
		item(key).path = path;
	}

	/**
	 * Android points java.io.tmpdir at the app's cache directory, so the downloads go there, where
	 * the system may clear them; a cached entry whose file is gone is downloaded again.
	 */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/** A path in the download directory, named after the key, where no file is yet. */
	String generatePath(final String key) {
		// For example, a key ending "/My Song.mp3" gives "<hex hash>_My_Song.mp3". Characters
		// other than letters, digits, '_', '.' and '-' become '_'.
		final String name = Integer.toHexString(key.hashCode()) + "_"
			+ key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		File file = new File(getDirectory(), name);
		// If that name is taken, it tries "1_" plus the name, then "2_" plus the name, and so on.
		for (int i = 1; file.exists(); i++) {
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getPath();
	}

	/**
	 * Folds the other map's entries into this one. An entry of this map is kept when its file has
	 * been downloaded; when the other map has downloaded the same key to another file as well,
	 * that file is deleted.
	 */
	void merge(final AudioCacheMap other) {
		for (final CacheItem theirs : other.items.values()) {
			final CacheItem mine = items.get(theirs.key);
			if (mine == null || !mine.downloaded) {
				items.put(theirs.key, theirs);
			} else if (theirs.downloaded && !theirs.path.equals(mine.path)) {
				final boolean deleted = new File(theirs.path).delete();
				if (deleteListener != null) {
					deleteListener.onDeleted(theirs.key, theirs.path, deleted);
				}
			}
		}
	}
}
