package com.jalletec.indoona.testing;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.XmppServer;

/**
 * An XMPP server on 127.0.0.1 (a free port) for tests, as much as the client in stubs/ needs to log
 * in: stream, SASL PLAIN (any password but a wrong one set with {@link #setPassword}), bind,
 * session, the fast-auth IQ (answered with last_login 1000) and an empty roster. Any other IQ get
 * or set gets an empty result, or the child a test set with {@link #answer}. Every stanza received
 * is recorded; {@link #push} sends one to the client.
 */
public class FakeXmppServer {

	private static final Pattern IQ_HEAD = Pattern.compile("^<iq\\b[^>]*>\\s*<([\\w:]+)[^>]*xmlns=['\"]([^'\"]+)['\"]");
	private static final Pattern ID = Pattern.compile("\\bid=['\"]([^'\"]*)['\"]");
	private static final Pattern TYPE = Pattern.compile("^<iq\\b[^>]*\\btype=['\"]([^'\"]*)['\"]");

	private final ServerSocket serverSocket;
	private final List<String> stanzas = new ArrayList<String>();
	private final Map<String, String> answers = new HashMap<String, String>();
	private volatile Writer client;
	private volatile String password;
	private volatile String user;

	public FakeXmppServer() throws IOException {
		serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		answers.put("urn:ietf:params:xml:ns:xmpp-bind", "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>u@" + TestAccount.DOMAIN + "/r</jid></bind>");
		answers.put("urn:xmpp:fast_auth", "<query xmlns='urn:xmpp:fast_auth' last_login='1000'/>");
		answers.put("jabber:iq:roster", "<query xmlns='jabber:iq:roster' ver='1'/>");
		Thread acceptor = new Thread("fake xmpp server") {
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						Thread session = new Thread("fake xmpp session") {
							public void run() {
								serve(socket);
							}
						};
						session.setDaemon(true);
						session.start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	/** Only this password is accepted at login; null accepts any. */
	public void setPassword(String password) {
		this.password = password;
	}

	/** The user name of the last successful SASL login, or null. */
	public String user() {
		return user;
	}

	/** The child element of the result to IQs whose child has this namespace. */
	public synchronized void answer(String namespace, String childXml) {
		answers.put(namespace, childXml);
	}

	public synchronized List<String> stanzas() {
		return new ArrayList<String>(stanzas);
	}

	/** Waits up to timeoutMs for a received stanza containing the text; returns it, or null. */
	public String await(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			for (String stanza : stanzas())
				if (stanza.contains(text))
					return stanza;
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Sends a stanza to the client of the last connection. */
	public void push(String stanza) throws IOException {
		send(client, stanza);
	}

	public void stop() throws IOException {
		serverSocket.close();
		if (client != null)
			client.close();
	}

	private void serve(Socket socket) {
		try {
			Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			client = out;
			boolean authenticated = false;
			String element;
			while ((element = XmppServer.nextElement(in)) != null) {
				if (element.startsWith("<stream:stream")) {
					send(out, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='"
							+ TestAccount.DOMAIN + "' version='1.0'><stream:features>" + (authenticated
							? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>"
							: "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>")
							+ "</stream:features>");
				} else if (element.startsWith("</stream:stream")) {
					break;
				} else if (element.startsWith("<auth")) {
					String[] credentials = new String(Base64.getDecoder().decode(element.replaceAll("<[^>]*>", "")), "UTF-8").split("\0");
					if (password == null || password.equals(credentials[2])) {
						authenticated = true;
						user = credentials[1];
						send(out, "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
					} else {
						send(out, "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
					}
				} else {
					synchronized (this) {
						stanzas.add(element);
					}
					replyTo(out, element);
				}
			}
			socket.close();
		} catch (IOException e) {
			// the client went away
		}
	}

	private void replyTo(Writer out, String stanza) throws IOException {
		Matcher type = TYPE.matcher(stanza);
		if (!type.find() || !("get".equals(type.group(1)) || "set".equals(type.group(1))))
			return;
		Matcher id = ID.matcher(stanza);
		Matcher head = IQ_HEAD.matcher(stanza);
		String child;
		synchronized (this) {
			child = head.find() ? answers.get(head.group(2)) : null;
		}
		send(out, "<iq type='result' id='" + (id.find() ? id.group(1) : "") + "'>" + (child != null ? child : "") + "</iq>");
	}

	private static void send(Writer out, String xml) throws IOException {
		synchronized (out) {
			out.write(xml);
			out.flush();
		}
	}
}
