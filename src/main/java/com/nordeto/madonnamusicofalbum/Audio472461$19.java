/*
 * Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.nordeto.madonnamusicofalbum;

import android.widget.Toast;

final class Audio472461$19
	implements Runnable
{
	final Audio472461 activity;

	Audio472461$19(Audio472461 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
