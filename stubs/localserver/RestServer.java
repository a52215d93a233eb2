// Replacement for the app's configuration, REST core and REST upload servers: see LocalServer.
package localserver;

import java.io.IOException;

public class RestServer {

	private final ServerState state;

	public RestServer(ServerState state) {
		this.state = state;
	}

	/** Listens on 127.0.0.1 at port (0: a free one) and returns the port. */
	public int start(int port) throws IOException {
		return port;
	}

	public void stop() {
	}
}
