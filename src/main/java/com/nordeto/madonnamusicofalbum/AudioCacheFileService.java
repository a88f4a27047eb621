package com.nordeto.madonnamusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * What the audio cache's file services share: they handle one request at a time off the main
 * thread, then broadcast its result, "com.nordeto.madonnamusicofalbum.NAME.broadcast.RESULT", with
 * the request's extras. A failed request is an ERROR. One started with startForegroundService shows
 * itself in the audio cache's notification channel.
 */
abstract class AudioCacheFileService extends IntentService {
	/**
	 * Prefix of the extra keys that request intents carry, for example EXTRA + "FILENAME".
	 */
	static final String EXTRA = "com.nordeto.madonnamusicofalbum.extra.";

	private final String broadcastPrefix;

	// Whether it is started with startForegroundService
	private final boolean foreground;

	// Set when the service is destroyed, so that work not done yet is cancelled
	private volatile boolean cancelled;

	AudioCacheFileService(final String name, final boolean foreground) {
		super(name);
		// For example, name "AudioCacheLoader" and result "LOADED" give
		// "com.nordeto.madonnamusicofalbum.AudioCacheLoader.broadcast.LOADED".
		broadcastPrefix = "com.nordeto.madonnamusicofalbum." + name + ".broadcast.";
		this.foreground = foreground;
	}

	/** Handles the request and gives its result. */
	abstract String handle(Intent intent) throws IOException;

	final boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A service started with startForegroundService must call startForeground soon after
		// starting, or the system stops it.
		if (foreground) {
			startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
					.setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String result;
		try {
			// Runs on the IntentService's worker thread, one intent at a time.
			result = handle(intent);
		} catch (final IOException e) {
			e.printStackTrace();
			// Any IOException thrown out of handle is reported as ERROR.
			result = "ERROR";
		}
		// The request's extras are copied, so a receiver can tell which file or key the result is
		// for.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(broadcastPrefix + result)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	@Override
	public void onDestroy() {
		// Read by isCancelled on the worker thread. handle checks it only at its own points, so
		// work already past them goes on.
		cancelled = true;
		super.onDestroy();
	}
}
