// Replacement for the app's servers, which can't be had: one program on 127.0.0.1 that serves the
// configuration download, REST core (CoreAPI + "/2"), REST upload (upload_api + "/2") and XMPP,
// its state in memory for the run. The SMS with a registration PIN is printed on its output. It hears
// of the calls to its conference on the SIP stand-in's network.
package localserver;

import java.io.IOException;

import org.doubango.tinyWRAP.SipStack;

public class LocalServer {

	public final ServerState state = new ServerState();
	/** The XMPP side; its public methods play the third-party apps' own servers (see XmppServer). */
	public final XmppServer xmpp = new XmppServer(state);
	private final RestServer rest = new RestServer(state, xmpp);

	/** Starts both sides (a port of 0: a free one). */
	public LocalServer start(int httpPort, int xmppPort) throws IOException {
		state.xmppPort = xmpp.start(xmppPort);
		state.httpUrl = "http://127.0.0.1:" + rest.start(httpPort);
		SipStack.listener = xmpp::conferenceCall;
		return this;
	}

	/** The address the app downloads its configuration from (its setting KEY_CONFIG_URL). */
	public String configUrl() {
		return state.httpUrl + "/app_3_prod/android";
	}

	public void stop() {
		rest.stop();
		xmpp.stop();
	}

	public static void main(String[] args) throws IOException {
		LocalServer server = new LocalServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? Integer.parseInt(args[1]) : 5222);
		System.out.println("Server at " + server.configUrl() + ", XMPP on 127.0.0.1:" + server.state.xmppPort);
	}
}
