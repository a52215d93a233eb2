package com.jalletec.indoona.testing;

import java.util.concurrent.Callable;

/**
 * Waits (up to 20 s) for what the app sends to a fake server while an AppRunner keeps the app
 * running, so callbacks posted to the main looper go on.
 */
public class Sent {

	/** The first stanza the XMPP server received containing the text, or null. */
	public static String stanza(AppRunner runner, final FakeXmppServer xmpp, final String text) throws Exception {
		runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return xmpp.await(text, 0) != null;
			}
		});
		return xmpp.await(text, 0);
	}

	/** The last request the HTTP server received on the path, or null. */
	public static FakeHttpServer.Request request(AppRunner runner, final FakeHttpServer http, final String path) throws Exception {
		runner.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return http.last(path) != null;
			}
		});
		return http.last(path);
	}
}
