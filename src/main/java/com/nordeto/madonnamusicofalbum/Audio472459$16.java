/*
 * A result callback bound to one AudioItem: it passes results to the outer handleItemResult and
 * keeps the message of status codes -1 and -3 as errorMessage.
 */
package com.nordeto.madonnamusicofalbum;

final class Audio472459$16 implements ServiceRequest.ResultCallback {
	final AudioItem item;
	final Audio472459 outer;

	Audio472459$16(Audio472459 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ServiceResult result) {
		this.outer.handleItemResult(this.item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Any other code is ignored.
		switch (code) {
		case -1:
		case -3:
			this.outer.errorMessage = message;
			break;
		}
	}
}
