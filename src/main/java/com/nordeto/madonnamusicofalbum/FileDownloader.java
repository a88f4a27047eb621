/*
 * Runs HTTP downloads one at a time on the IntentService worker thread and reports each step as a
 * local broadcast. Each broadcast's action is the result name and its extras are copied from the
 * request. A CANCEL intent is caught in onStartCommand on the main thread and stores a cancel time
 * for its URI in a concurrent map. The worker reads that map before starting, before each chunk
 * and after the last chunk, so a cancel reaches a download that is already running. A failed or
 * cancelled download deletes the file at TO_PATH.
 */
package com.nordeto.madonnamusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. The CANCEL action cancels
 * the downloads of FROM_URI asked for at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
	/**
	 * Prefix of every extra key, both those read from requests and those added to broadcasts, such
	 * as ERROR_MESSAGE, PROGRESS_BYTES and TOTAL_BYTES.
	 */
	private static final String EXTRA = "com.nordeto.madonnamusicofalbum.extra.";

	private static final String BROADCAST = "com.nordeto.madonnamusicofalbum.FileDownloader.broadcast.";

	private static final String ACTION_CANCEL = "com.nordeto.madonnamusicofalbum.FileDownloader.action.CANCEL";

	// When the downloads of each URI were last cancelled
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	/**
	 * Set in onCreate, before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The CANCEL intent still goes to the queue through super, and onHandleIntent then drops it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handled here, on the main thread, so that it reaches the download that is running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A later cancel of the same URI replaces the earlier time, and a missing TIMESTAMP
			// counts as 0.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(final Intent intent) {
		final Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
		// A cancel covers requests stamped at or before its time. A cancel at 500 stops requests
		// stamped 400 or 500 but not 600, and a request with no TIMESTAMP (0) is covered by any
		// cancel stamped 0 or later.
		return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
	}

	private void broadcast(final Intent request, final String result) {
		// Every broadcast carries category DEFAULT, so a receiver's filter must list that
		// category, as Host.listen does.
		broadcastManager.sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(request));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		if (isCancelled(intent)) {
			broadcast(intent, "CANCELLED");
			return;
		}
		final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// An existing file is replaced only when OVERWRITE is true; otherwise nothing is fetched.
		if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			intent.putExtra(EXTRA + "ERROR_MESSAGE", "File exists: " + file);
			broadcast(intent, "ERROR");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			final String contentType = connection.getContentType();
			final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type: " + contentType);
			}
			// This is -1 when the server sends no length, so TOTAL_BYTES can be -1 in PROGRESS
			// broadcasts.
			final long total = connection.getContentLength();
			long done = 0;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[65536];
				// Cancellation is checked before each read, so a cancel stops the copy within one
				// 64 KiB chunk.
				for (int n; !isCancelled(intent) && (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					done += n;
					// A copy of the request carries the counts, so they don't stay on the intent
					// later sent as DOWNLOADED or CANCELLED.
					broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
						.putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
				}
			} finally {
				out.close();
				in.close();
			}
			// This is checked again because the loop also ends at end of stream, so a cancel that
			// lands after the last chunk still deletes the file and reports CANCELLED.
			if (isCancelled(intent)) {
				file.delete();
				broadcast(intent, "CANCELLED");
			} else {
				broadcast(intent, "DOWNLOADED");
			}
		} catch (final IOException e) {
			// Reached for connection, status, content-type and copy failures alike. The file at
			// TO_PATH is deleted even when the failure came before it was opened.
			file.delete();
			intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
			broadcast(intent, "ERROR");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
