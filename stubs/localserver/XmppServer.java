// Replacement for the app's XMPP server: see LocalServer. It speaks what the client in stubs/ and the
// app's own IQs and extensions send: stream, SASL PLAIN against each account's XMPP password, bind,
// session, fast login, rosters with their version and counters, presence, one-to-one and group
// messages (kept until the account connects, and archived per chat), receipts, chat states, echoes,
// archive retrieve and delete, unread status, groups (custom_muc), lookups, block lists and push tokens;
// the contacts of the third-party apps an account connects in its roster, and their messages: its
// public methods (sentToApp, sendFromApp, publish) are what plays each app's own server.
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmppServer {

	private static final String MUC = "urn:xmpp:custom_muc";

	/** What the server keeps for an account: roster, archives per chat, block list, push token, queued stanzas. */
	static class Store {
		final Map<String, Entry> roster = new LinkedHashMap<String, Entry>();
		final Map<String, List<Archived>> archive = new HashMap<String, List<Archived>>();
		final Set<String> blocked = new LinkedHashSet<String>();
		final List<String> offline = new ArrayList<String>();
		String pushToken;
	}

	/** A roster item: a person or a group, with its unread counter and last message; removed ones stay as such for fast login. */
	static class Entry {
		String jid, name, contact, avatar, policy, admin, lastMessage;
		int unread;
		long stamp;
		boolean removed;
	}

	/** A message of a chat's archive: sent by the account or received, with its ack count. */
	static class Archived {
		String id, xml;
		boolean sent;
		long time;
		int ack;
	}

	/** A group: its subject, policy, avatar, admin and members (account ids). */
	static class Group {
		String jid, subject, policy, avatar, admin;
		final List<String> members = new ArrayList<String>();
	}

	private class Session {
		final Socket socket;
		final Writer out;
		ServerState.Account account;
		String jid;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		}

		void send(String xml) {
			try {
				synchronized (out) {
					out.write(xml);
					out.flush();
				}
			} catch (IOException e) {
				// the session is closing
			}
		}
	}

	private final ServerState state;
	private ServerSocket serverSocket;
	private final List<Session> sessions = new ArrayList<Session>();
	private final Map<String, Store> stores = new HashMap<String, Store>();
	private final Map<String, Group> groups = new HashMap<String, Group>();
	private long lastTime;
	private int ids;

	public XmppServer(ServerState state) {
		this.state = state;
	}

	/** Listens on 127.0.0.1 at port (0: a free one) and returns the port. */
	public int start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread("xmpp server") {
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						Thread thread = new Thread("xmpp session") {
							public void run() {
								serve(socket);
							}
						};
						thread.setDaemon(true);
						thread.start();
					}
				} catch (IOException e) {
					// stopped
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
			synchronized (this) {
				for (Session session : sessions)
					session.socket.close();
			}
		} catch (IOException e) {
			// closed anyway
		}
	}

	private void serve(Socket socket) {
		Session session = null;
		try {
			session = new Session(socket);
			Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
			String element;
			while ((element = nextElement(in)) != null && !element.startsWith("</stream:stream")) {
				if (element.startsWith("<stream:stream")) {
					session.send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
							+ nextId() + "' from='" + ServerState.DOMAIN + "' version='1.0'><stream:features>" + (session.account != null
							? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/><ver xmlns='urn:xmpp:features:rosterver'/>"
							: "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>")
							+ "</stream:features>");
					continue;
				}
				Element stanza = parse(element);
				if ("auth".equals(stanza.getLocalName())) {
					String[] credentials = new String(Base64.getDecoder().decode(stanza.getTextContent().trim()), "UTF-8").split("\0", -1);
					ServerState.Account account = credentials.length == 3 ? state.account(credentials[1]) : null;
					if (account != null && credentials[2].equals(account.xmppPassword)) {
						session.account = account;
						session.send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
					} else {
						session.send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
					}
				} else if (session.account != null) {
					synchronized (this) {
						if ("iq".equals(stanza.getLocalName()))
							iq(session, stanza);
						else if ("message".equals(stanza.getLocalName()))
							message(session, stanza);
						else if ("presence".equals(stanza.getLocalName())) {
							boolean available = !"unavailable".equals(attr(stanza, "type"));
							presence(session, available);
							if (available)
								deliverStored(session);
						}
					}
				}
			}
		} catch (Exception e) {
			// the client went away or sent what can't be read
		}
		if (session != null) {
			synchronized (this) {
				if (sessions.remove(session))
					presence(session, false);
			}
		}
		try {
			socket.close();
		} catch (IOException e) {
			// closed
		}
	}

	// ---------------------------------------------------------------------------------------------
	// IQs

	private void iq(Session s, Element iq) {
		String type = attr(iq, "type");
		if (!"get".equals(type) && !"set".equals(type))
			return;
		String id = attr(iq, "id");
		Element query = firstChild(iq);
		String ns = query == null ? "" : String.valueOf(query.getNamespaceURI());
		Store store = store(s.account.id);
		String answer = "";
		if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
			Element resource = child(query, "resource");
			s.jid = s.account.id + "@" + ServerState.DOMAIN + "/" + (resource != null ? resource.getTextContent() : nextId());
			for (Iterator<Session> it = sessions.iterator(); it.hasNext();) {
				Session old = it.next();
				if (s.jid.equals(old.jid)) {
					it.remove();
					close(old);
				}
			}
			sessions.add(s);
			answer = "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + esc(s.jid) + "</jid></bind>";
		} else if ("urn:xmpp:fast_auth".equals(ns)) {
			long lastLogin = number(attr(query, "last_login"));
			StringBuilder items = new StringBuilder();
			for (Entry entry : store.roster.values())
				if (entry.stamp > lastLogin)
					items.append(item(store, entry));
			s.send("<iq type='set' id='" + nextId() + "'><query xmlns='jabber:iq:roster' ver='" + version(store) + "'>" + items + "</query></iq>");
			Element history = child(query, "history");
			if (history != null && attr(history, "with") != null)
				s.send("<iq type='set' id='" + nextId() + "'>" + history(store, attr(history, "with"), number(attr(history, "before")),
						(int) number(attr(history, "max"))) + "</iq>");
			long now = now();
			result(s, id, "<query xmlns='urn:xmpp:fast_auth' last_login='" + now + "'/><time xmlns='urn:xmpp:custom_time'>" + now + "</time>");
			deliverStored(s);
			return;
		} else if ("jabber:iq:roster".equals(ns)) {
			answer = roster(s, store, query, type);
		} else if ("urn:xmpp:archive_retrieve".equals(ns)) {
			Element history = child(query, "history");
			Element bookmark = history == null ? null : child(history, "bookmark");
			answer = history(store, history == null ? null : attr(history, "with"), bookmark == null ? 0 : number(attr(bookmark, "before")),
					bookmark == null || attr(bookmark, "max") == null ? -1 : (int) number(attr(bookmark, "max")));
		} else if ("urn:xmpp:archive_delete".equals(ns)) {
			for (Element delete : children(query))
				deleteArchived(store, attr(delete, "to"), attr(delete, "msgid"), "delete_msg".equals(delete.getLocalName()));
			result(s, id, "");
			pushToAccount(s.account.id, null, "<iq type='set' id='" + nextId() + "'>" + xml(query) + "</iq>");
			return;
		} else if ("urn:xmpp:unread_status".equals(ns)) {
			Element item = child(query, "item");
			Entry entry = item == null ? null : store.roster.get(bare(attr(item, "jid")));
			if (entry != null) {
				entry.unread = 0;
				entry.stamp = now();
			}
			result(s, id, "");
			pushToAccount(s.account.id, s, "<iq type='set' id='" + nextId() + "'>" + xml(query) + "</iq>");
			return;
		} else if ("urn:xmpp:custom_privacy".equals(ns)) {
			answer = privacy(s, store, query);
		} else if ("urn:xmpp:lookup_request".equals(ns)) {
			StringBuilder users = new StringBuilder();
			for (Element xid : children(query)) {
				ServerState.Account account = state.account(xid.getTextContent().trim());
				if (account != null)
					users.append("<user xid='").append(esc(account.id)).append("' name='").append(esc(name(account)))
							.append("' contact='").append(esc(contact(account))).append("' system='false'/>");
			}
			answer = "<query xmlns='urn:xmpp:lookup_request'>" + users + "</query>";
		} else if ("urn:xmpp:push_register".equals(ns)) {
			Element token = child(query, "token");
			store.pushToken = token == null ? null : token.getTextContent();
		} else if (MUC.equals(ns)) {
			answer = group(s, query);
			if (answer == null) {
				s.send("<iq type='error' id='" + esc(id) + "'><error code='403' type='auth'><forbidden xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
				return;
			}
		}
		result(s, id, answer);
	}

	private void result(Session s, String id, String child) {
		s.send("<iq type='result' id='" + esc(id) + "'>" + child + "</iq>");
	}

	private String roster(Session s, Store store, Element query, String type) {
		if ("get".equals(type)) {
			String version = version(store);
			if (version.equals(attr(query, "ver")))
				return "";
			StringBuilder items = new StringBuilder();
			for (Entry entry : store.roster.values())
				if (!entry.removed)
					items.append(item(store, entry));
			return "<query xmlns='jabber:iq:roster' ver='" + version + "'>" + items + "</query>";
		}
		StringBuilder items = new StringBuilder();
		for (Element element : children(query)) {
			String jid = bare(attr(element, "jid"));
			Entry entry = entry(store, jid);
			entry.removed = "remove".equals(attr(element, "subscription"));
			if (!entry.removed && attr(element, "name") != null && attr(element, "name").length() > 0)
				entry.name = attr(element, "name");
			entry.stamp = now();
			items.append(item(store, entry));
		}
		pushToAccount(s.account.id, null, "<iq type='set' id='" + nextId() + "'><query xmlns='jabber:iq:roster' ver='" + version(store) + "'>"
				+ items + "</query></iq>");
		return "";
	}

	private String privacy(Session s, Store store, Element query) {
		Element item = child(query, "item");
		if (item == null) {
			StringBuilder list = new StringBuilder("<query xmlns='urn:xmpp:custom_privacy'><list name='blackList'>");
			int order = 0;
			for (String jid : store.blocked) {
				ServerState.Account account = state.account(node(jid));
				list.append("<item action='deny' type='jid' order='").append(++order).append("' value='").append(esc(jid))
						.append("' name='").append(esc(account != null ? name(account) : node(jid)))
						.append("' contact='").append(esc(account != null ? contact(account) : "")).append("'/>");
			}
			return list.append("</list></query>").toString();
		}
		String jid = bare(attr(item, "jid"));
		if ("block".equals(attr(item, "action")))
			store.blocked.add(jid);
		else
			store.blocked.remove(jid);
		Entry entry = store.roster.get(jid);
		if (entry != null)
			entry.stamp = now();
		pushToAccount(s.account.id, s, "<iq type='set' id='" + nextId() + "'>" + xml(query) + "</iq>");
		return "";
	}

	// ---------------------------------------------------------------------------------------------
	// Groups

	/** Answers a custom_muc request, or null when it is refused. */
	private String group(Session s, Element query) {
		String action = attr(query, "action");
		String me = s.account.id;
		Element subject = child(query, "subject");
		Element policy = child(query, "policy");
		if ("create".equals(action)) {
			Group group = new Group();
			group.jid = "g" + nextId() + "@" + ServerState.GROUP_DOMAIN;
			group.subject = subject == null ? "" : subject.getTextContent();
			group.policy = policy == null ? "open" : policy.getTextContent();
			group.admin = me;
			groups.put(group.jid, group);
			addMember(group, me);
			return "<room_jid xmlns='" + MUC + "'>" + esc(group.jid) + "</room_jid>";
		}
		Group group = groups.get(bare(attr(query, "room")));
		if (group == null || !group.members.contains(me))
			return null;
		String head = "<query xmlns='" + MUC + "' action='" + esc(action) + "' room='" + esc(group.jid) + "'>";
		if ("occupants".equals(action)) {
			StringBuilder items = new StringBuilder(head);
			for (String member : group.members)
				items.append(member(state.account(member), "item"));
			return items.append("</query>").toString();
		}
		if ("leave".equals(action)) {
			removeMember(group, me);
			if (group.admin.equals(me) && !group.members.isEmpty())
				group.admin = group.members.get(0);
			notifyGroup(group, "leave", me, me, "<admin>" + esc(group.admin) + "</admin>");
			return head + "</query>";
		}
		if ("close".equals(group.policy) && !group.admin.equals(me))
			return null;
		StringBuilder items = new StringBuilder(head);
		for (Element item : children(query)) {
			if (!"item".equals(item.getLocalName()))
				continue;
			String jid = bare(attr(item, "jid"));
			ServerState.Account account = state.account(node(jid));
			if ("invite".equals(action)) {
				if (account == null || group.members.contains(account.id)) {
					items.append("<item jid='").append(esc(jid)).append("' failed='true'/>");
				} else {
					addMember(group, account.id);
					items.append(member(account, "item"));
					notifyGroup(group, "join", account.id, me, "");
				}
			} else if ("kick".equals(action) && account != null && group.members.contains(account.id)) {
				notifyGroup(group, "kick", account.id, me, "");
				removeMember(group, account.id);
			}
		}
		if ("subject".equals(action) && subject != null) {
			group.subject = subject.getTextContent();
			notifyGroup(group, "subject", me, me, "<subject>" + esc(group.subject) + "</subject>");
		} else if ("policy".equals(action) && policy != null) {
			group.policy = policy.getTextContent();
			notifyGroup(group, "policy", me, me, "<policy>" + esc(group.policy) + "</policy>");
		} else if ("avatar".equals(action) && child(query, "avatar") != null) {
			group.avatar = child(query, "avatar").getTextContent();
			notifyGroup(group, "avatar", me, me, "<avatar>" + esc(group.avatar) + "</avatar>");
		}
		return items.append("</query>").toString();
	}

	/** The member joins: the group enters its roster, pushed to its devices. */
	private void addMember(Group group, String id) {
		group.members.add(id);
		Store store = store(id);
		Entry entry = entry(store, group.jid);
		entry.removed = false;
		groupChanged(group);
		pushToAccount(id, null, "<iq type='set' id='" + nextId() + "'><query xmlns='jabber:iq:roster' ver='" + version(store) + "'>"
				+ item(store, entry) + "</query></iq>");
	}

	private void removeMember(Group group, String id) {
		group.members.remove(id);
		Store store = store(id);
		Entry entry = entry(store, group.jid);
		entry.removed = true;
		entry.stamp = now();
		pushToAccount(id, null, "<iq type='set' id='" + nextId() + "'><query xmlns='jabber:iq:roster' ver='" + version(store) + "'>"
				+ item(store, entry) + "</query></iq>");
	}

	/** The group's name, policy, avatar and admin, as its members' rosters show them. */
	private void groupChanged(Group group) {
		for (String member : group.members) {
			Entry entry = entry(store(member), group.jid);
			entry.name = group.subject;
			entry.policy = group.policy;
			entry.avatar = group.avatar;
			entry.admin = group.admin;
			entry.stamp = now();
		}
	}

	/** A custom_muc_notify message to the members, archived and queued like any other; the target of a change is who made it. */
	private void notifyGroup(Group group, String type, String target, String requester, String children) {
		groupChanged(group);
		toMembers(group, "<x xmlns='urn:xmpp:custom_muc_notify' type='" + type + "'>"
				+ member(state.account(target), "target") + member(state.account(requester), "requester") + children + "</x>");
	}

	/** A message from the group with the extension, stamped, to its members: archived and queued like any other. */
	private void toMembers(Group group, String extension) {
		long time = now();
		String xml = "<message id='" + nextId() + "' from='" + esc(group.jid) + "' type='groupchat'>" + extension
				+ "<time xmlns='urn:xmpp:custom_time'>" + time + "</time></message>";
		for (String member : group.members) {
			archive(store(member), group.jid, null, xml, false, time);
			deliver(member, null, xml);
		}
	}

	private String member(ServerState.Account account, String element) {
		return "<" + element + " jid='" + esc(account.id + "@" + ServerState.DOMAIN) + "' name='" + esc(name(account)) + "' contact='"
				+ esc(contact(account)) + "'/>";
	}

	// ---------------------------------------------------------------------------------------------
	// Conference calls

	/** A group's conference under way: who began it and who is in it (account ids, one per call). */
	static class Conference {
		String starter;
		final List<String> in = new ArrayList<String>();
	}

	private final Map<String, Conference> conferences = new HashMap<String, Conference>();

	/**
	 * A call placed on the SIP network (placed) or ended, with its INVITE's headers: a member's call
	 * to the conference with the group's id (X-Indoona-Group-ID) joins the group's conference, the
	 * first one beginning it; its end leaves it, the last one ending it. The SIP identities are
	 * sip:<account id>@<domain>.
	 */
	public synchronized void conferenceCall(Map<String, String> headers, boolean placed) {
		String callee = headers.get("t"), groupId = headers.get("X-Indoona-Group-ID");
		if (callee == null || groupId == null || !ServerState.CONFERENCE.equals(bare(callee.replace("sip:", ""))))
			return;
		Group group = groups.get(bare(groupId.indexOf('@') < 0 ? groupId + "@" + ServerState.GROUP_DOMAIN : groupId));
		String caller = node(String.valueOf(headers.get("f")).replace("sip:", ""));
		if (group == null || !group.members.contains(caller))
			return;
		Conference conference = conferences.get(group.jid);
		if (placed) {
			if (conference == null) {
				conferences.put(group.jid, conference = new Conference());
				conference.starter = caller;
				notifyConference(group, "begin", caller);
			}
			conference.in.add(caller);
			notifyConference(group, "join", caller);
		} else if (conference != null && conference.in.remove(caller)) {
			notifyConference(group, "leave", caller);
			if (conference.in.isEmpty()) {
				conferences.remove(group.jid);
				notifyConference(group, "end", conference.starter);
			}
		}
	}

	/** A conf_call_event message from the group to its members, archived and queued as its notices are; jid: who did it. */
	private void notifyConference(Group group, String action, String id) {
		toMembers(group, "<x xmlns='urn:xmpp:conf_call_event' action='" + action + "' jid='" + esc(id + "@" + ServerState.DOMAIN) + "'/>");
	}

	// ---------------------------------------------------------------------------------------------
	// Messages and presence

	private void message(Session s, Element message) {
		String to = bare(attr(message, "to"));
		if (to == null || s.jid == null)
			return;
		// chat states go to the open sessions only, kept nowhere
		boolean chatState = child(message, "composing") != null || child(message, "paused") != null;
		if (ServerState.GROUP_DOMAIN.equals(domain(to))) {
			Group group = groups.get(to);
			if (group == null || !group.members.contains(s.account.id))
				return;
			message.setAttribute("from", group.jid + "/" + s.account.msisdn + "|" + s.account.id + "|" + resource(s.jid));
			if (chatState) {
				for (String member : group.members)
					pushToAccount(member, s, xml(message));
				return;
			}
			long time = stamp(message);
			String xml = xml(message);
			for (String member : group.members) {
				archive(store(member), group.jid, attr(message, "id"), xml, member.equals(s.account.id), time);
				deliver(member, s, xml);
			}
			ack(s, message, time);
			return;
		}
		ServerState.Account peer = state.account(node(to));
		if (peer == null) {
			toApp(s, message, to, chatState);
			return;
		}
		message.setAttribute("from", s.jid);
		Store peerStore = store(peer.id);
		boolean blocked = peerStore.blocked.contains(bare(s.jid));
		if (chatState) {
			if (!blocked)
				pushToAccount(peer.id, null, xml(message));
			return;
		}
		Element receipt = child(message, "received");
		if (receipt != null) {
			acked(store(s.account.id), to, attr(receipt, "id"));
			acked(peerStore, bare(s.jid), attr(receipt, "id"));
			if (!blocked)
				deliver(peer.id, null, xml(message));
			return;
		}
		long time = stamp(message);
		String xml = xml(message);
		archive(store(s.account.id), to, attr(message, "id"), xml, true, time);
		if (!blocked) {
			archive(peerStore, bare(s.jid), attr(message, "id"), xml, false, time);
			deliver(peer.id, null, xml);
		}
		echo(s, message, to, time);
	}

	/** The sent message to the account's other sessions, marked as an echo of one to the peer; the server's acceptance to the sender. */
	private void echo(Session s, Element message, String to, long time) {
		message.removeAttribute("type");
		message.setAttribute("to", bare(s.jid));
		String echo = xml(message);
		echo = echo.substring(0, echo.lastIndexOf("</message>")) + "<x xmlns='urn:xmpp:echo' to='" + esc(to) + "'/></message>";
		pushToAccount(s.account.id, s, echo);
		ack(s, message, time);
	}

	/** The server's acceptance of a sent message: its id and the server time, as the sender waits for it. */
	private void ack(Session s, Element message, long time) {
		s.send("<message id='" + esc(attr(message, "id")) + "' from='" + ServerState.DOMAIN + "'><time xmlns='urn:xmpp:custom_time'>" + time
				+ "</time></message>");
	}

	/** Puts the server time on the message in place of any it carries. */
	private long stamp(Element message) {
		Element old = child(message, "time");
		if (old != null)
			message.removeChild(old);
		long time = now();
		Element element = message.getOwnerDocument().createElement("time");
		element.setAttribute("xmlns", "urn:xmpp:custom_time");
		element.setTextContent(String.valueOf(time));
		message.appendChild(element);
		return time;
	}

	/** To the account's open sessions but one, or, with none open, kept with a delay stamp until a session of it is available. */
	private void deliver(String id, Session except, String xml) {
		List<Session> open = sessions(id);
		for (Session session : open)
			if (session != except)
				session.send(xml);
		if (open.isEmpty()) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			store(id).offline.add(xml.substring(0, xml.lastIndexOf("</message>")) + "<delay xmlns='urn:xmpp:delay' stamp='"
					+ format.format(new Date()) + "'/></message>");
		}
	}

	/** The account's stored messages, to its session once that is available (fast login answered, or presence sent), then no longer kept. */
	private void deliverStored(Session s) {
		Store store = store(s.account.id);
		for (String queued : store.offline)
			s.send(queued);
		store.offline.clear();
	}

	/** An available or unavailable presence, passed to the online accounts that have this one in their roster. */
	private void presence(Session s, boolean available) {
		if (s.jid == null)
			return;
		String bare = bare(s.jid);
		for (Session other : sessions) {
			Entry entry = store(other.account.id).roster.get(bare);
			if (entry != null && !entry.removed && other != s)
				other.send("<presence from='" + esc(s.jid) + "'" + (available ? "" : " type='unavailable'") + "/>");
			Entry theirs = store(s.account.id).roster.get(bare(other.jid));
			if (available && theirs != null && !theirs.removed)
				s.send("<presence from='" + esc(other.jid) + "'/>");
		}
	}

	private void pushToAccount(String id, Session except, String xml) {
		for (Session session : sessions(id))
			if (session != except)
				session.send(xml);
	}

	private List<Session> sessions(String id) {
		List<Session> list = new ArrayList<Session>();
		for (Session session : sessions)
			if (session.account.id.equals(id))
				list.add(session);
		return list;
	}

	private void close(Session session) {
		try {
			session.socket.close();
		} catch (IOException e) {
			// closed
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Third-party apps: the contacts of an app (apps.json) in the rosters of the accounts that
	// connected it, and the entry points of whoever plays the app's own server

	/** The apps (their entries of the directory) by the jids of their contacts, as accounts connect them. */
	private final Map<String, JSONObject> apps = new HashMap<String, JSONObject>();
	/** What accounts sent to the contacts of each app (by app id): the message stanzas, for the app's server to take. */
	private final Map<String, BlockingQueue<String>> sentToApps = new HashMap<String, BlockingQueue<String>>();

	/** The app's contacts enter the roster of the account that connected it, or (disconnected) leave it, pushed to its devices. */
	public synchronized void appConnected(ServerState.Account account, JSONObject app, boolean connected) throws JSONException {
		Store store = store(account.id);
		StringBuilder items = new StringBuilder();
		JSONArray contacts = app.optJSONArray("contacts");
		for (int i = 0; contacts != null && i < contacts.length(); i++) {
			Entry entry = entry(store, contacts.getJSONObject(i).getString("xid") + "@" + ServerState.DOMAIN);
			apps.put(entry.jid, app);
			entry.name = contacts.getJSONObject(i).getString("display_name");
			entry.avatar = contacts.getJSONObject(i).optString("avatar", null);
			entry.contact = "ext:" + app.getString("domain");
			entry.removed = !connected;
			entry.stamp = now();
			items.append(item(store, entry));
		}
		pushToAccount(account.id, null, "<iq type='set' id='" + nextId() + "'><query xmlns='jabber:iq:roster' ver='" + version(store) + "'>"
				+ items + "</query></iq>");
	}

	/** What accounts sent to the app's contacts, oldest first: the message stanzas (from the account, to the contact). */
	public synchronized BlockingQueue<String> sentToApp(String appId) {
		BlockingQueue<String> queue = sentToApps.get(appId);
		if (queue == null)
			sentToApps.put(appId, queue = new LinkedBlockingQueue<String>());
		return queue;
	}

	/** Sends the text from the app's contact (its xid) to the account (its id), if that connected the app; false if not. */
	public synchronized boolean sendFromApp(String xid, String accountId, String body) {
		String jid = xid + "@" + ServerState.DOMAIN;
		ServerState.Account account = state.account(accountId);
		if (!apps.containsKey(jid) || account == null || !account.apps.containsKey(apps.get(jid).optString("id"))
				|| store(accountId).blocked.contains(jid))
			return false;
		long time = now();
		String id = "m" + nextId();
		String xml = "<message id='" + id + "' from='" + esc(jid) + "' to='" + esc(accountId + "@" + ServerState.DOMAIN) + "' type='chat'><body>"
				+ esc(body) + "</body><time xmlns='urn:xmpp:custom_time'>" + time + "</time></message>";
		archive(store(accountId), jid, id, xml, false, time);
		deliver(accountId, null, xml);
		return true;
	}

	/**
	 * Publishes the text on a channel of the app, from its contact (the xid), to each account whose
	 * channels select it: as the account chose them, else the channel's default ("selected").
	 */
	public synchronized void publish(String xid, String channel, String body) throws JSONException {
		JSONObject app = apps.get(xid + "@" + ServerState.DOMAIN);
		List<ServerState.Account> accounts;
		synchronized (state) {
			accounts = new ArrayList<ServerState.Account>(state.byId.values());
		}
		for (ServerState.Account account : accounts) {
			Map<String, Boolean> chosen = app == null ? null : account.apps.get(app.getString("id"));
			if (chosen != null && (chosen.containsKey(channel) ? chosen.get(channel)
					: app.getJSONObject("channels").getJSONObject(channel).optBoolean("selected")))
				sendFromApp(xid, account.id, body);
		}
	}

	/** A message of the account to a contact of an app it connected: archived, and queued for the app's server (chat states and receipts not). */
	private void toApp(Session s, Element message, String to, boolean chatState) {
		JSONObject app = apps.get(to);
		if (app == null || !s.account.apps.containsKey(app.optString("id")) || chatState || child(message, "received") != null)
			return;
		message.setAttribute("from", s.jid);
		long time = stamp(message);
		String xml = xml(message);
		archive(store(s.account.id), to, attr(message, "id"), xml, true, time);
		sentToApp(app.optString("id")).add(xml);
		echo(s, message, to, time);
	}

	// ---------------------------------------------------------------------------------------------
	// Rosters and archives

	private Store store(String id) {
		Store store = stores.get(id);
		if (store == null)
			stores.put(id, store = new Store());
		return store;
	}

	/** The roster entry for the jid, made (from the account it names) when missing. */
	private Entry entry(Store store, String jid) {
		Entry entry = store.roster.get(jid);
		if (entry == null) {
			entry = new Entry();
			entry.jid = jid;
			ServerState.Account account = state.account(node(jid));
			if (account != null && ServerState.DOMAIN.equals(domain(jid))) {
				entry.name = name(account);
				entry.contact = contact(account);
				entry.avatar = account.avatarUrl;
			}
			entry.stamp = now();
			store.roster.put(jid, entry);
		}
		return entry;
	}

	private String item(Store store, Entry entry) {
		StringBuilder sb = new StringBuilder("<item jid='").append(esc(entry.jid)).append("' subscription='")
				.append(entry.removed ? "remove" : "both").append("' unread='").append(entry.unread).append("' blocked='")
				.append(store.blocked.contains(entry.jid)).append('\'');
		String[][] attributes = {{"name", entry.name}, {"contact", entry.contact}, {"avatar", entry.avatar}, {"policy", entry.policy},
				{"admin", entry.admin}};
		for (String[] attribute : attributes)
			if (attribute[1] != null)
				sb.append(' ').append(attribute[0]).append("='").append(esc(attribute[1])).append('\'');
		sb.append('>');
		if (entry.lastMessage != null)
			sb.append("<last_message>").append(esc(entry.lastMessage)).append("</last_message>");
		return sb.append("</item>").toString();
	}

	/** The roster's version: the time of its latest change. */
	private static String version(Store store) {
		long version = 0;
		for (Entry entry : store.roster.values())
			version = Math.max(version, entry.stamp);
		return String.valueOf(version);
	}

	/** Keeps the message in the account's archive of the chat, and as the chat's last message (counted unread when received). */
	private void archive(Store store, String chat, String id, String xml, boolean sent, long time) {
		Archived archived = new Archived();
		archived.id = id;
		archived.xml = xml;
		archived.sent = sent;
		archived.time = time;
		List<Archived> list = store.archive.get(chat);
		if (list == null)
			store.archive.put(chat, list = new ArrayList<Archived>());
		list.add(archived);
		Entry entry = entry(store, chat);
		entry.lastMessage = xml;
		entry.unread += sent ? 0 : 1;
		entry.stamp = time;
	}

	private void acked(Store store, String chat, String id) {
		List<Archived> list = store.archive.get(chat);
		for (int i = 0; list != null && i < list.size(); i++)
			if (list.get(i).id != null && list.get(i).id.equals(id))
				list.get(i).ack++;
	}

	/** One message, the messages up to one (inclusive), or (no id) the whole chat. */
	private void deleteArchived(Store store, String chat, String id, boolean single) {
		List<Archived> list = store.archive.get(bare(chat));
		if (list == null)
			return;
		long upTo = id == null ? Long.MAX_VALUE : -1;
		for (Archived archived : list)
			if (archived.id != null && archived.id.equals(id))
				upTo = archived.time;
		for (Iterator<Archived> it = list.iterator(); it.hasNext();) {
			Archived archived = it.next();
			if (single ? archived.id != null && archived.id.equals(id) : archived.time <= upTo)
				it.remove();
		}
		Entry entry = store.roster.get(bare(chat));
		if (entry != null) {
			entry.lastMessage = list.isEmpty() ? null : list.get(list.size() - 1).xml;
			if (list.isEmpty())
				entry.unread = 0;
			entry.stamp = now();
		}
	}

	/** An archive_retrieve query: up to max messages of the chat before the time (0: now), newest first, with the bookmark for the page before. */
	private String history(Store store, String with, long before, int max) {
		List<Archived> list = store.archive.get(bare(with));
		int end = 0;
		while (list != null && end < list.size() && (before <= 0 || list.get(end).time < before))
			end++;
		int start = max < 0 ? 0 : Math.max(0, end - max);
		StringBuilder sb = new StringBuilder("<query xmlns='urn:xmpp:archive_retrieve'><history with='").append(esc(String.valueOf(with)))
				.append("'><bookmark before='").append(start < end ? list.get(start).time : before).append("' historycap='")
				.append(start == 0).append("'/>");
		for (int i = end - 1; i >= start; i--) {
			Archived archived = list.get(i);
			String direction = archived.sent ? "to" : "from";
			sb.append('<').append(direction).append(" ack='").append(archived.ack).append("'><body>").append(esc(archived.xml))
					.append("</body></").append(direction).append('>');
		}
		return sb.append("</history></query>").toString();
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers

	/** Server time in ms, never the same twice. */
	private long now() {
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
		return lastTime;
	}

	private synchronized String nextId() {
		return String.valueOf(++ids);
	}

	private static String name(ServerState.Account account) {
		String name = ((account.name != null ? account.name : "") + " " + (account.surname != null ? account.surname : "")).trim();
		return name.length() > 0 ? name : account.msisdn;
	}

	private static String contact(ServerState.Account account) {
		return "e164:" + account.msisdn;
	}

	private static String bare(String jid) {
		return jid == null ? null : (jid.indexOf('/') >= 0 ? jid.substring(0, jid.indexOf('/')) : jid).toLowerCase(Locale.US);
	}

	private static String node(String jid) {
		return jid == null || jid.indexOf('@') < 0 ? null : jid.substring(0, jid.indexOf('@'));
	}

	private static String domain(String jid) {
		return bare(jid).substring(bare(jid).indexOf('@') + 1);
	}

	private static String resource(String jid) {
		return jid.substring(jid.indexOf('/') + 1);
	}

	private static long number(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String attr(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static List<Element> children(Element element) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element)
				list.add((Element) nodes.item(i));
		return list;
	}

	private static Element firstChild(Element element) {
		List<Element> list = children(element);
		return list.isEmpty() ? null : list.get(0);
	}

	private static Element child(Element element, String name) {
		for (Element child : children(element))
			if (name.equals(child.getLocalName()))
				return child;
		return null;
	}

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/** The node written back as XML, attributes (namespace declarations among them) as they are. */
	private static String xml(Node node) {
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
			return esc(node.getNodeValue());
		if (!(node instanceof Element))
			return "";
		StringBuilder sb = new StringBuilder("<").append(((Element) node).getTagName());
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			sb.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(esc(attributes.item(i).getNodeValue())).append('"');
		sb.append('>');
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			sb.append(xml(nodes.item(i)));
		return sb.append("</").append(((Element) node).getTagName()).append('>').toString();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** The next top-level element as text, or a stream open or close tag on its own (the XML declaration skipped); null at the end. */
	public static String nextElement(Reader in) throws IOException {
		StringBuilder element = new StringBuilder();
		int depth = 0;
		int c;
		while ((c = in.read()) != -1) {
			if (c != '<') {
				if (depth > 0)
					element.append((char) c);
				continue;
			}
			StringBuilder tag = new StringBuilder("<");
			while ((c = in.read()) != -1 && c != '>')
				tag.append((char) c);
			String t = tag.append('>').toString();
			if (t.startsWith("<?"))
				continue;
			if (depth == 0 && (t.startsWith("<stream:stream") || t.startsWith("</stream:stream")))
				return t;
			element.append(t);
			depth += t.startsWith("</") ? -1 : t.endsWith("/>") ? 0 : 1;
			if (depth == 0)
				return element.toString();
		}
		return null;
	}
}
