package com.nordeto.madonnamusicofalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio472461$19
	implements Runnable
{
	final Audio472461 activity;

	Audio472461$19(Audio472461 audio472461)
	{
		activity = audio472461;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
