/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.nordeto.madonnamusicofalbum;

import android.widget.Toast;

final class Audio472459$19 implements Runnable {
	final Audio472459 outer;

	Audio472459$19(Audio472459 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
