// Replacement for the app's servers (configuration, REST core, REST upload, XMPP): the state that
// its REST and XMPP sides share, kept in memory for the run. See LocalServer.
package localserver;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServerState {

	/** The XMPP domain of accounts, and the one of groups. */
	public static final String DOMAIN = "chat.local";
	public static final String GROUP_DOMAIN = "group." + DOMAIN;
	/** The conference's address on the SIP network, as the account answer gives it. */
	public static final String CONFERENCE = "conference@" + DOMAIN;

	/** An account, made by a registration: its user id is also its XMPP user name. */
	public static class Account {
		public final String msisdn;
		public final String id;
		public String password;
		public String xmppPassword;
		public String name;
		public String surname;
		public String avatarUrl;
		/** REST side: activated by the profile step; country (ISO code); settings; address book (numbers as the device has them). */
		public boolean active;
		public String country;
		public final Map<String, String> settings = new LinkedHashMap<String, String>();
		public final Set<String> addressBook = new LinkedHashSet<String>();
		public int addressBookVersion = 1;
		/** Third-party apps connected (app id -> the channels chosen there), their version, and OTPs made for apps (OTP -> app id). */
		public final Map<String, Map<String, Boolean>> apps = new LinkedHashMap<String, Map<String, Boolean>>();
		public int appsVersion = 1;
		public final Map<String, String> otps = new LinkedHashMap<String, String>();
		/** Chats with push notifications suspended (chat xid -> until, ms), sticker families got (-> when, s) and removed. */
		public final Map<String, Long> suspended = new LinkedHashMap<String, Long>();
		public final Map<String, Long> stickersGot = new LinkedHashMap<String, Long>();
		public final Set<String> stickersRemoved = new LinkedHashSet<String>();

		public Account(String msisdn, String id) {
			this.msisdn = msisdn;
			this.id = id;
		}
	}

	public final Map<String, Account> byMsisdn = new LinkedHashMap<String, Account>();
	public final Map<String, Account> byId = new LinkedHashMap<String, Account>();
	/** PINs sent by SMS, by number, until a registration takes them. */
	public final Map<String, String> pins = new ConcurrentHashMap<String, String>();

	/** The base URL of the HTTP side (configuration, REST core, REST upload), e.g. http://127.0.0.1:8080. */
	public volatile String httpUrl;
	/** The port of the XMPP side, on 127.0.0.1. */
	public volatile int xmppPort;

	public synchronized Account account(String id) {
		return byId.get(id);
	}

	public synchronized Account accountByMsisdn(String msisdn) {
		return byMsisdn.get(msisdn);
	}

	public synchronized void add(Account account) {
		byMsisdn.put(account.msisdn, account);
		byId.put(account.id, account);
	}
}
