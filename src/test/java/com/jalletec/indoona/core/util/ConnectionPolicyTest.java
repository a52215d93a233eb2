/*
 * Checks two static helpers of ConnectionPolicy. The latency probe gives a non-negative time while
 * a local socket listens and -1 once that socket is closed. The captive-portal URL check accepts
 * http and https and rejects null, empty text and other schemes.
 */
package com.jalletec.indoona.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionPolicyTest {

	@Test
	public void latencyOfAReachableNodeOrMinusOne() throws Exception {
		ServerSocket node = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = node.getLocalPort();
		assertTrue(ConnectionPolicy.measureLatency("127.0.0.1", port, 2000) >= 0);
		// Closing the socket leaves its port with nothing listening, so the same probe must now
		// fail and report -1.
		node.close();
		assertEquals(-1, ConnectionPolicy.measureLatency("127.0.0.1", port, 2000));
	}

	@Test
	public void onlyHttpUrlsAreValidCaptivePortalUrls() {
		assertTrue(ConnectionPolicy.isValidUrl("http://portal.example/test"));
		assertTrue(ConnectionPolicy.isValidUrl("https://portal.example/test"));
		assertFalse(ConnectionPolicy.isValidUrl(null));
		assertFalse(ConnectionPolicy.isValidUrl(""));
		assertFalse(ConnectionPolicy.isValidUrl("ftp://portal.example"));
	}
}
