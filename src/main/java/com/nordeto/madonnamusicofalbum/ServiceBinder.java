package com.nordeto.madonnamusicofalbum;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind, giving the service back to its client.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(final T service) {
		this.service = service;
	}

	/**
	 * A client in another process receives a proxy, not this Binder.
	 */
	public T getService() {
		return service;
	}
}
