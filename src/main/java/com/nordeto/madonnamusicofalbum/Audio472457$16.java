package com.nordeto.madonnamusicofalbum;

/**
 * Callback for a service request on an AudioItem. It forwards the result and keeps the error message
 * for the status codes -3 and -1.
 */
final class Audio472457$16 implements ServiceRequest.ResultCallback
{
	final Audio472457 audio;
	final AudioItem item;
	Audio472457$16(Audio472457 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ServiceResult result)
	{
		audio.handleItemResult(item, result);
	}
	
	@Override
	public final void onStatus(String message, int code)
	{
		switch (code)
		{
			case -3:
			case -1:
				// Other status codes are ignored, and errorMessage keeps its previous value.
				audio.errorMessage = message;
				break;
		}
	}
}
