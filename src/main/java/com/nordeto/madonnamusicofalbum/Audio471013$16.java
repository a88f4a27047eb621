package com.nordeto.madonnamusicofalbum;

final class Audio471013$16 implements ServiceRequest.ResultCallback {
	final Audio471013 activity;

	final AudioItem item;

	Audio471013$16(final Audio471013 audio, final AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(final ServiceResult result) {
		// The chosen result goes back to the activity with the item it was requested for.
		activity.handleItemResult(item, result);
	}

	@Override
	public final void onStatus(final String message, final int code) {
		// Only the codes -1 and -3 are kept as the error message, and all other codes are ignored.
		switch(code) {
			case -3:
			case -1: {
				activity.errorMessage = message;
				break;
			}
		}
	}
}
