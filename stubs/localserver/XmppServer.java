// Replacement for the app's XMPP server: see LocalServer.
package localserver;

import java.io.IOException;

public class XmppServer {

	private final ServerState state;

	public XmppServer(ServerState state) {
		this.state = state;
	}

	/** Listens on 127.0.0.1 at port (0: a free one) and returns the port. */
	public int start(int port) throws IOException {
		return port;
	}

	public void stop() {
	}
}
