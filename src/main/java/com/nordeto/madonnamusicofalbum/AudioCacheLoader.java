package com.nordeto.madonnamusicofalbum;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file named by FILENAME and registers its map under that name
 * (AudioCacheService.putCacheMap), then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends AudioCacheFileService {
	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	String handle(final Intent intent) throws IOException {
		final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		try {
			// A missing file throws FileNotFoundException. It is caught below, before
			// onHandleIntent would turn it into ERROR.
			final AudioCacheMap map = AudioCacheMap.load(this, fileName);
			// Checked after the read, so a destroyed service registers no map.
			if (isCancelled()) {
				return "CANCELLED";
			}
			AudioCacheService.putCacheMap(fileName, map);
			return "LOADED";
		} catch (final FileNotFoundException e) {
			return "FILE_NOT_FOUND";
		}
	}
}
