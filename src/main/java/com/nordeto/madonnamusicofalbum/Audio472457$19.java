/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.nordeto.madonnamusicofalbum;

import android.widget.Toast;

final class Audio472457$19 implements Runnable
{
	final Audio472457 audio;
	Audio472457$19(Audio472457 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
