package com.nordeto.madonnamusicofalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device is on a network.
 */
final class NetworkChecker {
	private NetworkChecker() {
	}

	/** True when a network interface other than the loopback one is up. */
	static boolean isAvailable() {
		try {
			for (final NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// An interface that is up counts even if it has no address.
				if (network.isUp() && !network.isLoopback()) {
					return true;
				}
			}
		} catch (final SocketException e) {
			// If the interfaces can't be listed, the device is taken as offline.
			e.printStackTrace();
		}
		return false;
	}
}
