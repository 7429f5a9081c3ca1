/*
 * Wraps a service object so a client bound in the same process gets the object itself from
 * getService and calls it directly, without IPC.
 */
package com.pelmevo.littlemix.full.song;

import android.os.Binder;

/**
 * Hands a service running in this process to the client that bound to it.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(final T service) {
		this.service = service;
	}

	public T getService() {
		return this.service;
	}
}
