package com.nordeto.madonnamusicofalbum;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app
 * file of that name, then broadcasts SAVED, CANCELLED or ERROR. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends AudioCacheFileService {
	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	String handle(final Intent intent) throws IOException {
		final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// Checked before writing, so a destroyed service writes nothing.
		if (isCancelled()) {
			return "CANCELLED";
		}
		// No map is registered under that name, so there is nothing to save.
		if (map == null) {
			return "ERROR";
		}
		map.save(this, fileName);
		return "SAVED";
	}
}
