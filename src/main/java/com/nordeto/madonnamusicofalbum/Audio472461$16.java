/*
 * Service-request callback for one activity and item: a result is passed to the activity's
 * handleItemResult, and some status messages are kept in its statusMessage.
 */
package com.nordeto.madonnamusicofalbum;

final class Audio472461$16
	implements ServiceRequest.ResultCallback
{
	final Audio472461 activity;
	final AudioItem item;

	Audio472461$16(Audio472461 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(ServiceResult result)
	{
		activity.handleItemResult(item, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// keep the message only for the codes -3 and -1
		if (code != -3 && code != -1)
			return;
		activity.statusMessage = message;
	}
}
