/*
 * Tells whether the device has any network interface that is up and not loopback, using java.net
 * rather than Android system services. Failing to list the interfaces counts as not connected.
 */
package com.pelmevo.littlemix.full.song;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state, read without a Context.
 */
public final class NetworkUtil {
	private NetworkUtil() {
	}

	/**
	 * Whether any network interface other than loopback is up.
	 */
	public static boolean isConnected() {
		try {
			for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interfaces to be read: not connected.
		}
		return false;
	}
}
