package com.nordeto.madonnamusicofalbum;

/** Anonymous class of Audio472455. */
final class Audio472455$16 implements ServiceRequest.ResultCallback {

	final Audio472455 owner;
	final AudioItem item;
	
	Audio472455$16(Audio472455 thisIn, AudioItem item) {
		owner = thisIn;
		this.item = item;
	}
	
	@Override
	public final void onResult(ServiceResult result) {
		owner.handleItemResult(item, result);
	}

	@Override
	public final void onStatus(String messageText, int messageId) {
		// Only the codes -3 and -1 store the message on the owner. Other codes are dropped.
		switch (messageId) {
		
		case -3:
		case -1:
			owner.errorMessage = messageText;
			break;

		default:
			// Do nothing
		}
	}
}
