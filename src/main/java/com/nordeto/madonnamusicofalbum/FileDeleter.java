package com.nordeto.madonnamusicofalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether all of
 * them were deleted.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleter(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean deleted = true;
		for (final String path : paths) {
			// &= does not short-circuit, so every path is tried even after a failure. With no
			// paths, the result is true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		// Runs on the main thread.
		callback.onComplete(deleted);
	}
}
