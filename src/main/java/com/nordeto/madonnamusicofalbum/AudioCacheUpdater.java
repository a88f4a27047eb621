package com.nordeto.madonnamusicofalbum;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Its one action, SET_DOWNLOADED, marks KEY as downloaded at PATH in the audio cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, then broadcasts SAVED, CANCELLED or ERROR.
 * The map registered under that name, if any, is the one changed. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	String handle(final Intent intent) throws IOException {
		final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// With no registered map, the file's map is read. A new map is made when the file does not
		// exist yet.
		if (map == null) {
			try {
				map = AudioCacheMap.load(this, fileName);
			} catch (final FileNotFoundException e) {
				map = new AudioCacheMap(null);
			}
		}
		if (isCancelled()) {
			return "CANCELLED";
		}
		// The setters create the key's entry when it is missing.
		map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
		map.setDownloaded(key, true);
		// The whole map is rewritten, not just this entry.
		map.save(this, fileName);
		return "SAVED";
	}
}
