package com.nordeto.madonnamusicofalbum;

/** Hands Audio472455 the service result for one track, and keeps the error message. */
final class Audio472455$16 implements ServiceRequest.ResultCallback {

	final Audio472455 owner;
	final AudioItem item;
	
	Audio472455$16(Audio472455 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ServiceResult result) {
		owner.handleItemResult(item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only the codes -3 and -1 store the message on the owner. Other codes are dropped.
		switch (code) {
		
		case -3:
		case -1:
			owner.errorMessage = message;
			break;

		default:
			// Do nothing
		}
	}
}
