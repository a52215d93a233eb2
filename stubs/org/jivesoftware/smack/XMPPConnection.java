// Replacement for the patched Smack 3.x XMPP client library, written for this app.
package org.jivesoftware.smack;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An XMPP client connection over a plain TCP socket: stream open and close, SASL PLAIN, resource bind and
 * session, roster (with versioning), presence, and reconnection after an error.
 * <p>
 * Fast authentication (this app's server extension): right after the session, the client sends
 * {@code <iq type="set"><query xmlns="urn:xmpp:fast_auth" last_login="L"><history with="JID" before="B" max="M"/></query></iq>}.
 * Before its result the server pushes, as IQ sets, the roster changes since L and the history with JID; those
 * pushes carry the property {@link #PROPERTY_FROM_FAST_AUTH}. The result's query holds the new last_login anchor.
 */
public class XMPPConnection extends Connection {

    public static final String PROPERTY_FROM_FAST_AUTH = "indoona3.fast_auth.PROPERTY_FROM_FAST_AUTH";

    private Socket socket;
    private Reader reader;
    private Writer writer;
    private final BlockingQueue<String> streamEvents = new LinkedBlockingQueue<String>();
    private String features = "";
    private volatile boolean connected;
    private volatile boolean authenticated;
    private volatile boolean done;
    private volatile boolean reconnectionAllowed = true;
    private volatile boolean reconnecting;
    private String username;
    private String password;
    private String resource;

    private boolean fastAuth;
    private String fastAuthHistoryTarget;
    private long fastAuthLastLogin;
    private long fastAuthHistoryBefore;
    private int fastAuthHistoryMax;
    private volatile String fastAuthRequestId;
    private Packet fastAuthResponse;
    private long lastLoginTime;

    public XMPPConnection(ConnectionConfiguration config) {
        super(config);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    /** Opens the socket and the stream and waits for the stream features; does nothing when connected. */
    public synchronized void connect() throws XMPPException {
        if (connected) {
            return;
        }
        try {
            socket = new Socket();
            // Opens a plain socket with no TLS and no stream compression; Smack's XMPPConnection
            // negotiates TLS when the server offers it and the configuration allows it, and can
            // compress the stream.
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), SmackConfiguration.getPacketReplyTimeout());
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            done = false;
            streamEvents.clear();
            final XmlPullParser parser = newParser();
            Thread readerThread = new Thread("Smack Packet Reader") {
                public void run() {
                    readStream(parser);
                }
            };
            readerThread.setDaemon(true);
            readerThread.start();
            openStream();
            features = nextStreamEvent();
            connected = true;
        } catch (Exception e) {
            shutdown();
            throw e instanceof XMPPException ? (XMPPException) e
                    : new XMPPException("Can't connect to " + config.getHost() + ":" + config.getPort(), e);
        }
    }

    /** SASL PLAIN, resource bind, session, then fast authentication when it was set. */
    public synchronized void login(String username, String password, String resource) throws XMPPException {
        if (!connected) {
            throw new IllegalStateException("Not connected to server.");
        }
        if (authenticated) {
            throw new IllegalStateException("Already logged in to server.");
        }
        // Only SASL PLAIN is tried, and the login fails when the server does not list it; Smack
        // chooses among several SASL mechanisms, DIGEST-MD5 among them, and can fall back to
        // non-SASL authentication.
        if (!features.contains(">PLAIN<")) {
            throw new XMPPException("The server does not offer SASL PLAIN.", null);
        }
        byte[] credentials = ("\0" + username + "\0" + password).getBytes(java.nio.charset.Charset.forName("UTF-8"));
        try {
            write("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">"
                    + Base64.encodeToString(credentials, Base64.NO_WRAP) + "</auth>");
            if (!"success".equals(nextStreamEvent())) {
                throw new XMPPException("SASL authentication failed for " + username, null);
            }
            openStream();
        } catch (IOException e) {
            throw new XMPPException("Login failed", e);
        }
        features = nextStreamEvent();
        request(iq(IQ.Type.SET, "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><resource>"
                + StringUtils.escapeForXML(resource) + "</resource></bind>"));
        if (features.contains("urn:ietf:params:xml:ns:xmpp-session")) {
            request(iq(IQ.Type.SET, "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>"));
        }
        authenticated = true;
        this.username = username;
        this.password = password;
        this.resource = resource;
        if (fastAuth) {
            fastAuthenticate();
        }
        if (config.isRosterLoadedAtLogin()) {
            fetchRoster(false);
        }
        if (config.isSendPresence()) {
            sendPacket(new Presence(Presence.Type.available));
        }
    }

    private void fastAuthenticate() throws XMPPException {
        String history = TextUtils.isEmpty(fastAuthHistoryTarget) ? ""
                : "<history with=\"" + StringUtils.escapeForXML(fastAuthHistoryTarget) + "\" before=\"" + fastAuthHistoryBefore
                + "\" max=\"" + fastAuthHistoryMax + "\"/>";
        IQ request = iq(IQ.Type.SET, "<query xmlns=\"urn:xmpp:fast_auth\" last_login=\"" + fastAuthLastLogin + "\">" + history + "</query>");
        fastAuthRequestId = request.getPacketID();
        fastAuthResponse = request(request);
        String xml = ((IQ) fastAuthResponse).getChildElementXML();
        int start = xml.indexOf("last_login=\"") + "last_login=\"".length();
        try {
            lastLoginTime = Long.parseLong(xml.substring(start, xml.indexOf('"', start)));
            fastAuthLastLogin = lastLoginTime;
        } catch (RuntimeException e) {
            lastLoginTime = 0L;
        }
    }

    /** Sets up fast authentication for the next login: history with the target JID, roster changes since lastLogin. */
    public void setFastAuthentication(String historyTargetJid, long lastLogin, long historyBefore, int historyMax) {
        this.fastAuth = true;
        this.fastAuthHistoryTarget = historyTargetJid;
        this.fastAuthLastLogin = lastLogin;
        this.fastAuthHistoryBefore = historyBefore;
        this.fastAuthHistoryMax = historyMax;
    }

    public String getFastAuthHistoryTarget() {
        return fastAuthHistoryTarget;
    }

    /** The last-login anchor the server gave at fast authentication, 0 when none. */
    public long getLastLoginTime() {
        return lastLoginTime;
    }

    /** The server's reply to fast authentication, null when none. */
    public Packet getFastAuthResponse() {
        return fastAuthResponse;
    }

    /** Whether a connection lost on error is opened and logged in again by itself. */
    public void setReconnectionAllowed(boolean allowed) {
        this.reconnectionAllowed = allowed;
        if (!allowed) {
            reconnecting = false;
        }
    }

    /** The roster, requested from the server and waited for if none is held yet. */
    public Roster getRoster() {
        if (roster == null) {
            fetchRoster(true);
        }
        return roster;
    }

    /** Requests the roster (with the held version), waiting for it or not, then sends the available presence. */
    public Roster loadRoster(boolean synchronously) {
        fetchRoster(synchronously);
        sendPacket(new Presence(Presence.Type.available));
        return roster;
    }

    private void fetchRoster(boolean synchronously) {
        if (roster == null) {
            new Roster(new RosterPacket()).setConnection(this);
        }
        RosterPacket request = new RosterPacket();
        if (features.contains("urn:xmpp:features:rosterver")) {
            request.setVersion(roster.getVersion() == null ? "" : roster.getVersion());
        }
        if (!synchronously) {
            sendPacket(request);
            return;
        }
        try {
            request(request);
        } catch (XMPPException e) {
            // the roster stays as it was
        }
    }

    @Override
    public void sendPacket(Packet packet) {
        if (!connected) {
            throw new IllegalStateException("Not connected to server.");
        }
        try {
            write(packet.toXML());
        } catch (IOException e) {
            connectionError(e);
        }
    }

    /** Closes the stream and the socket; listeners are told the connection closed. */
    public void disconnect() {
        // Closes without sending an unavailable presence first, unlike Smack's disconnect(), which
        // sends one before it closes the stream.
        boolean wasConnected = connected;
        done = true;
        reconnecting = false;
        if (wasConnected) {
            try {
                write("</stream:stream>");
            } catch (IOException e) {
                // closing anyway
            }
        }
        shutdown();
        if (wasConnected) {
            for (ConnectionListener listener : connectionListeners) {
                listener.connectionClosed();
            }
        }
    }

    private void readStream(XmlPullParser parser) {
        try {
            int stanzaDepth = 0;
            while (!done) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("stream".equals(name)) {
                        stanzaDepth = parser.getDepth() + 1;
                    } else if (parser.getDepth() != stanzaDepth) {
                        PacketParserUtils.readElement(parser);
                    } else if ("message".equals(name)) {
                        received(PacketParserUtils.parseMessage(parser));
                    } else if ("iq".equals(name)) {
                        receivedIQ(PacketParserUtils.parseIQ(parser));
                    } else if ("presence".equals(name)) {
                        received(PacketParserUtils.parsePresence(parser));
                    } else if ("success".equals(name)) {
                        PacketParserUtils.readElement(parser);
                        // the stream restarts: a fresh parser reads the server's new stream header
                        parser = newParser();
                        streamEvents.add(name);
                    } else if ("error".equals(name)) {
                        throw new XMPPException("Stream error: " + PacketParserUtils.readElement(parser), null);
                    } else {
                        streamEvents.add(PacketParserUtils.readElement(parser));
                    }
                } else if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG && "stream".equals(parser.getName())) {
                    throw new IOException("Stream closed by the server.");
                }
            }
        } catch (Exception e) {
            connectionError(e);
        }
    }

    private void receivedIQ(IQ iq) {
        String fastAuthId = fastAuthRequestId;
        if (fastAuthId != null) {
            if (fastAuthId.equals(iq.getPacketID())) {
                fastAuthRequestId = null;
            } else if (iq.getType() == IQ.Type.SET) {
                iq.setProperty(PROPERTY_FROM_FAST_AUTH, Boolean.TRUE);
            }
        }
        if (iq instanceof RosterPacket && iq.getType() != IQ.Type.ERROR) {
            // on the listener queue, so the roster changes in the order the packets came, ahead of this one's listeners
            listenerExecutor.execute(new Runnable() {
                public void run() {
                    synchronized (unboundRosterPushes) {
                        if (roster != null) {
                            roster.apply((RosterPacket) iq, iq.getType() == IQ.Type.RESULT);
                        } else if (iq.getType() == IQ.Type.SET) {
                            unboundRosterPushes.add((RosterPacket) iq);
                        }
                    }
                }
            });
        }
        if (iq instanceof RosterPacket && iq.getType() == IQ.Type.SET) {
            IQ reply = iq(IQ.Type.RESULT, null);
            reply.setPacketID(iq.getPacketID());
            sendPacket(reply);
        }
        received(iq);
    }

    private void received(Packet packet) {
        if (config.isDebuggerEnabled()) {
            Log.d("SMACK", "RCV " + packet.toXML());
        }
        processPacket(packet);
    }

    private void connectionError(Exception e) {
        if (done) {
            return;
        }
        done = true;
        boolean wasAuthenticated = authenticated;
        shutdown();
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosedOnError(e);
        }
        if (wasAuthenticated && reconnectionAllowed && config.isReconnectionAllowed()) {
            reconnect();
        }
    }

    /** Counts down, reporting each second, then connects and logs in again until it works or is stopped. */
    private void reconnect() {
        reconnecting = true;
        Thread thread = new Thread("Smack Reconnection") {
            public void run() {
                int attempts = 0;
                while (reconnecting) {
                    try {
                        // The wait is fixed: 10 seconds for each of the first six attempts and 60
                        // seconds after that, counted down one second at a time. Smack's
                        // ReconnectionManager instead draws a random base delay and lengthens it
                        // as the attempts grow.
                        for (int seconds = ++attempts < 7 ? 10 : 60; seconds > 0 && reconnecting; seconds--) {
                            for (ConnectionListener listener : connectionListeners) {
                                listener.reconnectingIn(seconds);
                            }
                            Thread.sleep(1000);
                        }
                        if (!reconnecting) {
                            return;
                        }
                        connect();
                        login(username, password, resource);
                        reconnecting = false;
                        for (ConnectionListener listener : connectionListeners) {
                            listener.reconnectionSuccessful();
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        shutdown();
                        for (ConnectionListener listener : connectionListeners) {
                            listener.reconnectionFailed(e);
                        }
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void shutdown() {
        connected = false;
        authenticated = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void openStream() throws IOException {
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><stream:stream to=\"" + StringUtils.escapeForXML(config.getServiceName())
                + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
    }

    private void write(String xml) throws IOException {
        if (config.isDebuggerEnabled()) {
            Log.d("SMACK", "SENT " + xml);
        }
        synchronized (writer) {
            writer.write(xml);
            writer.flush();
        }
    }

    /** The next stream-level element from the server (features, SASL outcome), within the reply timeout. */
    private String nextStreamEvent() throws XMPPException {
        try {
            String event = streamEvents.poll(SmackConfiguration.getPacketReplyTimeout(), TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new XMPPException("No response from the server.", null);
    }

    private XmlPullParser newParser() throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(reader);
        return parser;
    }

    private static IQ iq(IQ.Type type, final String childXML) {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return childXML;
            }
        };
        iq.setType(type);
        return iq;
    }
}
