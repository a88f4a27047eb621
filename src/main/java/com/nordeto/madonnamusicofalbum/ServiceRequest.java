package com.nordeto.madonnamusicofalbum;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds AudioCacheService and hands it to the callback as a ServiceResult. Failing to bind is
 * reported with the status code -1 and then no result; a lost connection with -3. The binding
 * lasts until cancel.
 */
final class ServiceRequest implements ServiceConnection {
	interface ResultCallback {
		void onResult(ServiceResult result);

		void onStatus(String message, int code);
	}

	private final Context context;

	private final ResultCallback callback;

	ServiceRequest(final Context context, final ResultCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/** Gives whether the service is bound, and so is to be cancelled. */
	boolean send() {
		// BIND_AUTO_CREATE starts the service if needed. On true, the result comes later through
		// onServiceConnected.
		if (context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE)) {
			return true;
		}
		// The reason is reported before the null result.
		callback.onStatus(context.getString(R.string.unable_to_reach_audio_cache), -1);
		callback.onResult(null);
		return false;
	}

	void cancel() {
		// Call this only after send returned true. Android throws IllegalArgumentException for a
		// connection it never bound.
		context.unbindService(this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		callback.onResult(new ServiceResult(((ServiceBinder<AudioCacheService>) binder).getService()));
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		// The binding is kept, so Android may connect again and onResult can come more than once.
		callback.onStatus(context.getString(R.string.audio_cache_disconnected), -3);
	}
}
