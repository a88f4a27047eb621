package com.nordeto.madonnamusicofalbum;

/**
 * Callback that forwards a service result for one item to the activity.
 */
final class Audio472461$16
	implements ServiceRequest.ResultCallback
{
	final Audio472461 activity;
	final AudioItem item;

	Audio472461$16(Audio472461 audio472461, AudioItem art)
	{
		activity = audio472461;
		item = art;
	}

	@Override
	public final void onResult(ServiceResult result)
	{
		activity.handleItemResult(item, result);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// keep the message only for the codes -3 and -1
		if (i != -3 && i != -1)
			return;
		activity.statusMessage = s;
	}
}
