package com.nordeto.madonnamusicofalbum;

import android.widget.Toast;

/** Closes dialog 3 and says that the track info could not be read. */
final class Audio472455$19 implements Runnable {

	final Audio472455 owner;
	
	Audio472455$19(Audio472455 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner is used as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
