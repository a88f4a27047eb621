/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track information could not be
 * obtained.
 */
package com.nordeto.madonnamusicofalbum;

import android.widget.Toast;

final class Audio471013$19 implements Runnable {
	final Audio471013 activity;

	Audio471013$19(final Audio471013 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
