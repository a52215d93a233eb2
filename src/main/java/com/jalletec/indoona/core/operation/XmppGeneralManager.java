package com.jalletec.indoona.core.operation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.ui.CaptivePortalChecker;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.TitledItem;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.analytics.NetworkMonitor;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.CollectionUtils;
import com.jalletec.indoona.core.util.CurrencyUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.e.extensions.ComposingState;
import com.jalletec.indoona.core.e.extensions.ConferenceExtensions;
import com.jalletec.indoona.core.e.extensions.ContactExtension;
import com.jalletec.indoona.core.e.extensions.CustomTime;
import com.jalletec.indoona.core.e.extensions.DelayExtension;
import com.jalletec.indoona.core.e.extensions.EchoExtension;
import com.jalletec.indoona.core.e.extensions.Geolocation;
import com.jalletec.indoona.core.e.extensions.MucNotifyExtension;
import com.jalletec.indoona.core.e.extensions.OobExtension;
import com.jalletec.indoona.core.e.extensions.PausedState;
import com.jalletec.indoona.core.e.extensions.PaymentExtension;
import com.jalletec.indoona.core.e.extensions.ReceiptExtension;
import com.jalletec.indoona.core.e.extensions.UserEvent;
import com.jalletec.indoona.core.e.iq.ArchiveDeleteIq;
import com.jalletec.indoona.core.e.iq.LookupRequestIq;
import com.jalletec.indoona.core.e.iq.MucQuery;
import com.jalletec.indoona.core.e.iq.PrivacyListIq;
import com.jalletec.indoona.core.e.iq.PushRegisterIq;
import com.jalletec.indoona.core.e.iq.RetrieveHistoryIq;
import com.jalletec.indoona.core.e.iq.UnreadStatusIq;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.message.ConferenceCallEvent;
import com.jalletec.indoona.core.message.ConferenceLifecycleEvent;
import com.jalletec.indoona.core.message.MucNotifyEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackAndroid;
import org.json.JSONObject;

public class XmppGeneralManager
    extends RetryingOperation
    implements ConnectionListener {

    private static XmppGeneralManager instance;
    
    private static final String logTag = XmppGeneralManager.class.getCanonicalName();
    public static final String ACTION_ROSTER_UPDATED = logTag + ".ACTION_NOTIFY_XMPP_ROSTER_UPDATED";

    private XMPPConnection connection;
    private Roster roster;
    private RetrieveHistoryIq chatHistory;
    private boolean connectionError;
    private int reconnectCountdown = 20000;
    private final List<RosterContact> contacts = new ArrayList<RosterContact>();
    private final List<RosterContact> ownEntries = new ArrayList<RosterContact>();
    private Map<String, RosterContact> entriesByJid = new HashMap<String, RosterContact>();
    private Map<String, PendingUpdate> pendingUpdates = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<Listener>();
    private BroadcastReceiver connectivityReceiver;


    protected XmppGeneralManager() {
        super(1);
        SmackAndroid.init(Indoona.getAppContext());
        SmackConfiguration.setPacketReplyTimeout(10000);
        this.registerMucProviders();
        registerExtensions();
    }
	
	public static boolean isSelfEntry(RosterEntry entry, String selfXid) {
		return TextUtils.isEmpty(selfXid) ? false : selfXid.equals(StringUtils.parseServer(entry.getUser()));
	}

    public static XmppGeneralManager trimCompleted() {
        return instance;
    }

    public static XmppGeneralManager getOrCreate() {
        if (instance == null) {
            instance = new XmppGeneralManager();
        }
        return instance;
    }

	public static void shutdownInstance(Handler handler) {
		if (instance != null) {
			instance.shutdown(handler);
			instance = null;
		}
	}

    public void clearState() {
        this.connection = null;
        this.roster = null;
        this.reconnectCountdown = 20000;
        synchronized(this.contacts) {
            this.contacts.clear();
        }
        synchronized(this.ownEntries) {
            this.ownEntries.clear();
        }
        synchronized(this.entriesByJid) {
            this.entriesByJid.clear();
        }
        synchronized (pendingUpdates) {
            pendingUpdates.clear();
        }
    }

    public void putPendingUpdate(String jid, BaseStanza lastMessage, boolean incrementUnread) {
        pendingUpdates.put(jid, new PendingUpdate(lastMessage, incrementUnread));
    }

    public void registerExtensions() {
        ProviderManager pm = ProviderManager.getInstance();
        pm.addExtensionProvider("contact", "indoona:x:contact", new ContactExtension.ContactProvider());
        pm.addExtensionProvider("x", "urn:xmpp:custom_muc_notify", new MucNotifyExtension.MucNotifyProvider());
        pm.addExtensionProvider("time", "urn:xmpp:custom_time", new CustomTime.CustomTimeProvider());
        pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayExtension.DelayProvider());
        pm.addExtensionProvider("x", "urn:xmpp:echo", new EchoExtension.EchoProvider());
        pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", new ComposingState.ComposingStateProvider());
        pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", new PausedState.PausedStateProvider());
        pm.addExtensionProvider("received", "urn:xmpp:custom_receipts", new ReceiptExtension.ReceiptProvider());
        pm.addExtensionProvider("x", "indoona:x:oob", new OobExtension.OobProvider());
        pm.addExtensionProvider("geoloc", "http://jabber.org/protocol/geoloc", new Geolocation.GeolocationProvider());
        pm.addExtensionProvider("x", "urn:xmpp:user_event", new UserEvent.UserEventProvider());
        pm.addExtensionProvider("x", "urn:xmpp:conf_call_event", new ConferenceExtensions.ConferenceCallProvider());
        pm.addExtensionProvider("x", "urn:xmpp:custom_payment", new PaymentExtension.PaymentProvider());
    }

    private void registerMucProviders() {
        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider("query", "urn:xmpp:custom_muc", new MucQuery.MucItemsProvider());
        pm.addIQProvider("room_jid", "urn:xmpp:custom_muc", new MucQuery.MucRoomProvider());
        pm.addIQProvider("query", "urn:xmpp:archive_delete", new ArchiveDeleteIq.ArchiveDeleteIqProvider());
        pm.addIQProvider("query", "urn:xmpp:archive_retrieve", new RetrieveHistoryIq.RetrieveHistoryIqProvider());
        pm.addIQProvider("query", "urn:xmpp:unread_status", new UnreadStatusIq.UnreadStatusProvider());
        pm.addIQProvider("query", "urn:xmpp:custom_privacy", new PrivacyListIq.PrivacyListIqProvider());
        pm.addIQProvider("query", "urn:xmpp:lookup_request", new LookupRequestIq.LookupRequestIqProvider());
    }

    public XMPPConnection getConnection() {
        return this.connection;
    }

    public Roster getRoster() {
        return this.roster;
    }

    public RetrieveHistoryIq getChatHistory() {
        return this.chatHistory;
    }

    public void clearChatHistory() {
        this.chatHistory = null;
    }

    public boolean isConnectionError() {
        return this.connectionError;
    }

    public boolean isConnected() {
        return this.connection != null && this.connection.isAuthenticated();
    }

    /**
     * A reconnection is scheduled while the countdown differs from its idle value 20000.
     */
    public boolean isReconnecting() {
        return this.reconnectCountdown != 20000;
    }

    public List<RosterContact> getContacts() {
        List<RosterContact> list;
        synchronized(this.contacts) {
            list = this.contacts;
        }
        return list;
    }

    public List<RosterContact> getOwnEntries() {
        List<RosterContact> list;
        synchronized(this.ownEntries) {
            list = this.ownEntries;
        }
        return list;
    }

    public List<RosterContact> getAllEntries() {
        synchronized(this.entriesByJid) {
            return new ArrayList<RosterContact>(this.entriesByJid.values());
        }
    }
    private void loadUnknownUsers(String userId){

        final LookupOperation request = new LookupOperation(userId);
        final Handler handler = new Handler(Looper.getMainLooper());
        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), request, handler, new Runnable() {

            @Override
            public void run() {
                List<XmppUser> list = request.getUsers();
                List<String> users = new ArrayList<>();
                ContactsService service = ContactsService.getInstance();

                for (int i = 0; i < list.size(); i++) {
                    Logger.info("users Lista risposta=", list.get(i).getDisplayId());

                    if (service != null) {
                        if (service.findContact(list.get(i).getDisplayId()) == null && XmppUtils.isXPrefixed(list.get(i).getDisplayId()))
                            users.add(list.get(i).getDisplayId());
                    }
                }
                if (users.size() > 0) {
                    fetchEntries(users, null, null);
                }
            }
        }, null, 100L);

    }

    public synchronized void fetchEntries(List<String> idList , Runnable onSuccess, Runnable onFailure) {

        if(idList == null || idList.isEmpty()) return;

        final List<String> users = new ArrayList<String>();
        final List<String> contacts = new ArrayList<String>();
        for (int i = 0; i < idList.size(); i++) {
            if (XmppUtils.isXPrefixed(idList.get(i))) {
                contacts.add(idList.get(i));
            } else {
                users.add(idList.get(i));
            }
        }

        if (!contacts.isEmpty()) {
            fetchContacts(contacts, onSuccess, onFailure);
        }

        if (!users.isEmpty()) {
            fetchUsers(users, onSuccess, onFailure);
        }
    }

    public synchronized void fetchEntry(String id, Runnable onSuccess,  Runnable onFailure) {

        final List<String> users = new ArrayList<String>();
        final List<String> contacts = new ArrayList<String>();

        if (XmppUtils.isXPrefixed(id)) {
            contacts.add(id);
            fetchContacts(contacts, onSuccess, onFailure);
        } else {
            users.add(id);
            fetchUsers(users, onSuccess, onFailure);
        }
    }

    public void fetchUsers(List<String> users, final Runnable onSuccess, final Runnable onFailure) {
        ContactsService contactsService = ContactsService.getInstance();

        if (contactsService != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final FetchUsersOperation operation = new FetchUsersOperation(users);
            enqueue(operation, handler, new Runnable() {
                @Override
                public void run() {

                    List<XmppUser> users = operation.getUsers();
                    ContactSyncTask.FeedXmppContactsTask feedTask = new ContactSyncTask.FeedXmppContactsTask(users);
                    OperationQueue.enqueueOn(ContactSyncTask.trimCompleted(), feedTask, handler, onSuccess, onFailure, 0L);
                }
            }, onFailure, 0L);
        }
    }

    public void fetchContacts(List<String> contacts, final Runnable onSuccess, final Runnable onFailure) {
        ContactsService contactsService = ContactsService.getInstance();
        if (contactsService != null && !contacts.isEmpty()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final String xids = XmppUtils.join(contacts);
            final ThirdPartyOperation.ContactLookupRequest request = new ThirdPartyOperation.ContactLookupRequest(xids);
            OperationQueue.enqueueOn(ThirdPartyOperation.trimCompleted(), request, handler, new Runnable() {
                @Override
                public void run() {

                    JSONObject result = (JSONObject) request.getResult();
                    if (result != null) {

                        List<UserAddress> discovered = ThirdPartyOperation.parseContacts(result);
                        if (discovered != null) {
                            ThirdPartyOperation.AddDiscoveredContactsOperation addOperation = new ThirdPartyOperation.AddDiscoveredContactsOperation(discovered);
                            OperationQueue.enqueueOn(ThirdPartyOperation.trimCompleted(), addOperation, handler, onSuccess, onFailure, 0L);
                        }
                    }
                }
            }, onFailure, 0L);
        }
    }
    
    public String getEntryName(String jid) {
        synchronized(this.entriesByJid) {
            String string = "";
            RosterContact entry = this.entriesByJid.get(jid);
            if (entry != null) {
                string = entry.getRosterEntry().getName();
            }
            return string;
        }
    }
    
    public String getDisplayName(String jid) {
        synchronized(this.entriesByJid) {
            String text = "";
            RosterContact entry = this.entriesByJid.get(jid);
            if (entry != null) {
                text = entry.getRosterEntry().getAvatarUrl();
            }
            return text;
        }
    }
	
	@Override
	public void shutdown(Handler handler) {
		super.shutdown(handler);
		if (this.connectivityReceiver != null) {
			LocalBroadcastManager.getInstance(Indoona.getAppContext()).unregisterReceiver(this.connectivityReceiver);
		}
	}

    public static void addListener(Listener l) {
        if (instance != null) {
            synchronized (instance.listeners) {
                if (!instance.listeners.contains(l)) {
                    instance.listeners.add(l);
                }
            }
        }
    }

    public static void removeListener(Listener l) {
        if (instance != null) {
            synchronized (instance.listeners) {
                instance.listeners.remove(l);
            }
        }
    }

    private void notifyReconnecting(final int seconds) {
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                XmppGeneralManager m = trimCompleted();
                if (m != null) {
                    List<Listener> listeners = new ArrayList<Listener>();
                    synchronized (XmppGeneralManager.this.listeners) {
                        listeners.addAll(XmppGeneralManager.this.listeners);
                    }
                    Iterator<?> it$ = listeners.iterator();
                    while (it$.hasNext()) {
                        Listener l = (Listener)it$.next();
                        if (l != null) {
                            l.onReconnecting(seconds);
                        }
                    }
                }
            }
        });
    }

    private void notifyChatUpdated(final String remoteId, final RetrieveHistoryIq chatHistory) {
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                XmppGeneralManager m = trimCompleted();
                if (m != null) {
                    List<Listener> listeners = new ArrayList<Listener>();
                    synchronized (XmppGeneralManager.this.listeners) {
                        listeners.addAll(XmppGeneralManager.this.listeners);
                    }
                    Iterator<?> it$ = listeners.iterator();
                    while (it$.hasNext()) {
                        Listener l = (Listener)it$.next();
                        if (l != null) {
                            l.onChatUpdated(remoteId, chatHistory);
                        }
                    }
                }
            }
        });
    }

    private void notifyConnectionClosed(final Exception e) {
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                XmppGeneralManager m = trimCompleted();
                if (m != null) {
                    List<Listener> listeners = new ArrayList<Listener>();
                    synchronized (XmppGeneralManager.this.listeners) {
                        listeners.addAll(XmppGeneralManager.this.listeners);
                    }
                    Iterator<?> it$ = listeners.iterator();
                    while (it$.hasNext()) {
                        Listener l = (Listener)it$.next();
                        if (l != null) {
                            l.onConnectionClosed(e);
                        }
                    }
                }
            }
        });
    }

    private void notifyReconnectFailed() {
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                XmppGeneralManager m = trimCompleted();
                if (m != null) {
                    List<Listener> listeners = new ArrayList<Listener>();
                    synchronized (XmppGeneralManager.this.listeners) {
                        listeners.addAll(XmppGeneralManager.this.listeners);
                    }
                    Iterator<?> it$ = listeners.iterator();
                    while (it$.hasNext()) {
                        Listener l = (Listener)it$.next();
                        if (l != null) {
                            l.onReconnectFailed();
                        }
                    }
                }
            }
        });
    }

    @Override
	protected boolean perform(final OperationQueue.Operation<?, ?> operation) {
		boolean performed = false;

		if (operation instanceof ConnectOperation) {
			Logger.info(logTag, "Performing XmppConnectAndAuthenticateOperation...");
			ConnectOperation connectOperation = (ConnectOperation)operation;
			
			boolean newConnection = false;
            if (true == (Boolean)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__USE_PRESENT_CONNECTION") && this.connection != null) {
                newConnection = false;
            } else {
                this.resetConnection();
                String realm = (String)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__REALM");
                String[] servers = (String[])operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__SERVERS");
                int[] ports = (int[])operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__PORTS");
                String selectedServer = servers[connectOperation.getServerIndex()];
				int selectedPort = ports[connectOperation.getPortIndex()];
				this.connection = this.createConnection(selectedServer, selectedPort, realm);
                this.connection.addConnectionListener(this);
                newConnection = true;
            }

            if (newConnection) {
                MessageRouter.getInstance().registerPacketListeners(this.connection);
                MessageRouter.getInstance().registerChatListeners(this.connection);
                try {
                    org.jivesoftware.smackx.ping.PingManager.getInstanceFor(this.connection);
                } catch (IllegalStateException e) {
                }
            }
			
			XMPPError error = null;
			try {
				this.connection.setReconnectionAllowed(false);
				this.connection.connect();
				if (!this.connection.isAuthenticated()) {
					String xid = (String)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__XID");
					String password = (String)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__PASSWORD");

                    String fastAuthHistoryTargetJid = (String)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__FAST_AUTH_HISTORY_TARGET_JID");
                    long fastAuthPrevLogin = PrefsCache.getLong("KEY_FAST_AUTHENTICATE_LAST_LOGIN", 0L);

                    this.chatHistory = null;
                    this.connection.setFastAuthentication(fastAuthHistoryTargetJid, fastAuthPrevLogin, 0L, 25);

                    final ResponseHolder holder = new ResponseHolder();
                    if (!TextUtils.isEmpty(this.connection.getFastAuthHistoryTarget())) {
                        this.connection.addPacketListener(new PacketListener() {
                            @Override
                            public void processPacket(Packet packet) {
                                if (packet instanceof RetrieveHistoryIq) {
                                    XmppGeneralManager.this.connection.removePacketListener(this);
                                    XmppGeneralManager.this.applyChatHistory((RetrieveHistoryIq)packet);
                                    synchronized (holder) {
                                        holder.response = (RetrieveHistoryIq)packet;
                                        holder.notify();
                                    }
                                }
                            }
                        }, new org.jivesoftware.smack.filter.IQTypeFilter(IQ.Type.SET));
                    }

                    long t1 = System.currentTimeMillis();
                    this.connection.login(xid, password, XmppUtils.getDeviceResource());
					if (!TextUtils.isEmpty(this.connection.getFastAuthHistoryTarget())) {
                        synchronized(holder) {
                            boolean interrupted = false;
                            do {
                                interrupted = false;
                                if (holder.response == null) {
                                    try {
                                        holder.wait(10000L); // max wait in millis
                                    } catch (InterruptedException e) {
                                        interrupted = true;
                                    }
                                }
                            } while (interrupted);
                        }
                    }
                    if (this.roster != null) {
                        this.roster.setConnection(this.connection);
                        long t2 = System.currentTimeMillis();
                        XmppUtils.syncClock(t1, t2, connection.getFastAuthResponse());
                    }
					
					connectOperation.setResult(holder.response);
				}
				this.connection.setReconnectionAllowed(true);
                this.chatHistory = connectOperation.getResult();
				this.connectionError = false;
                notifyChatUpdated(this.connection.getFastAuthHistoryTarget(), this.chatHistory);
                performed = true;
			} catch (XMPPException e) {
				e.printStackTrace();
                if (CaptivePortalChecker.getInstance().isCaptivePortal()) {
                    error = XmppUtils.createCaptivePortalError();
                    CaptivePortalChecker.getInstance().check();
                } else {
                    if (e.getXMPPError() != null) {
                        error = e.getXMPPError();
                    } else {
                        error = XmppUtils.createUnspecifiedError();
                    }
                }
			} catch (IllegalStateException e) {
				e.printStackTrace();
				error = XmppUtils.createIllegalStateError(e);
			}

			if (error != null) {
				connectOperation.setError(error);
                notifyReconnectFailed();
			} else {
				performed = true;
			}
		} else if (operation instanceof ReconnectOperation) {
			performed = this.resetConnection();
		} else if (operation instanceof RosterFetchOperation) {
			final Handler handler = (Handler)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__RESULT_HANDLER");
			final SqliteOperationHandler.FetchRosterOp fetch = new SqliteOperationHandler.FetchRosterOp();
			OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), fetch, handler, new Runnable() { public void run() {
				RosterPacket rosterPacket = (RosterPacket)fetch.getResult();
				Roster roster = new Roster(rosterPacket);
				applyEntries(roster, true);

                long lastAnchor = PrefsCache.getLong("KEY_FAST_AUTHENTICATE_LAST_LOGIN", 0L);
                if ((roster == null || roster.getEntryCount() == 0) && lastAnchor > 0L) {
                    PrefsCache.put(new PrefsCache.PrefEntry("KEY_FAST_AUTHENTICATE_LAST_LOGIN", Long.valueOf(0L), 0));
                }

				// Bound like the roster present at login, when the login came first
				if (XmppGeneralManager.this.connection != null && XmppGeneralManager.this.connection.isAuthenticated()) {
					roster.setConnection(XmppGeneralManager.this.connection);
				}
				XmppGeneralManager.this.roster = roster;
			}}, null, 0L);
		} else if (operation instanceof PresenceOperation) { 
			if (this.connection != null) {
				if (this.connection.isAuthenticated()) {
					boolean synchronously = (Boolean)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__SYNCHRONOUSLY");
					boolean sendPresence = (Boolean)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__SEND_PRESENCE");
					this.roster = this.connection.loadRoster(synchronously);
                    this.applyEntries(this.roster, false);
					
					performed = true;
				}
			}
		} else if (operation instanceof RosterAddOperation) {
			RosterAddOperation addOperation = (RosterAddOperation)operation;
			if (this.connection != null) {
				if (this.connection.isAuthenticated()) {
					XMPPError error = null;
					if (this.roster == null) {
						this.roster = this.connection.getRoster();
                        this.applyEntries(this.roster, false);
                    }
					String xid = (String)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_XID");
					String name = (String)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_NAME");
					String messagingXid = XmppUtils.joinJid(xid, XmppUtils.getConfigDomain(false));
					if (messagingXid == null) {
						error = XmppUtils.createUnspecifiedError();
					} else {
						try {
							this.roster.createEntry(messagingXid, name, new String[] { "Conversations" });
							performed = true;
						} catch (XMPPException e) {
							e.printStackTrace();
							error = e.getXMPPError();
							if (error == null) {
								error = XmppUtils.createUnspecifiedError();
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
							error = XmppUtils.createIllegalStateError(e);
						}
					}
					if (error != null) {
						addOperation.setError(error);
					}
				} else {
					addOperation.setError(XmppUtils.createUnspecifiedError());
				}
			} else {
				addOperation.setError(XmppUtils.createUnspecifiedError());
			}
		} else if (operation instanceof RosterRemoveOperation) {
			RosterRemoveOperation removeOperation = (RosterRemoveOperation)operation;

			if (this.connection != null) {
                if (this.connection.isAuthenticated()) {
					XMPPError error = null;
					if (this.roster == null) {
						this.roster = this.connection.getRoster();
                        this.applyEntries(this.roster, false);
                    }

                    List<String> entryJids = (List<String>)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__ENTRIES_JID");
                    if(entryJids == null || entryJids.isEmpty())
                    {
                        entryJids = new ArrayList<String>();
                        String jid = (String)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_JID");
                        if(!TextUtils.isEmpty(jid))
                            entryJids.add(jid);
                    }

                    if(entryJids.isEmpty())
                        error = XmppUtils.createUnspecifiedError();
                    else {

                        List<RosterEntry> rosterEntries = new ArrayList<>();
                        RosterEntry entry = null;

                        for (String jid : entryJids) {
                            entry = this.roster.getEntry(jid);
                            if (entry != null)
                                rosterEntries.add(entry);
                        }

                        if (rosterEntries.isEmpty())
                            error = XmppUtils.createUnspecifiedError();
                        else {
                            try {
                                this.roster.removeEntries(rosterEntries);
                                performed = true;
                            } catch (XMPPException e) {
                                e.printStackTrace();
                                error = e.getXMPPError();
                                if (error == null) {
                                    error = XmppUtils.createUnspecifiedError();
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                error = XmppUtils.createIllegalStateError(e);
                            }
                        }
                    }

					if (error != null) {
						removeOperation.setError(error);
					}
				} else {
					removeOperation.setError(XmppUtils.createUnspecifiedError());
				}
			} else {
				removeOperation.setError(XmppUtils.createUnspecifiedError());
			}
		} else if (operation instanceof ContactRemoveOperation) {
			String jid = (String)((ContactRemoveOperation)operation).getParams().get("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_JID");
            performed = this.clearUnreadCount(jid);
            if (performed) {
                OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), new SqliteOperationHandler.UpdateUnreadCountOp(jid, 0, false), null, null, null, 0L);
                this.broadcastRosterUpdated(false, false, true, false);
            }
		} else if (operation instanceof MessageAckOperation) {
			MessageAckOperation ackOperation = (MessageAckOperation)operation;
			String jid = (String)ackOperation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_JID");
            String messageId = (String)ackOperation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_LAST_MESSAGE_ID");
            performed = markAckReceived(jid, messageId);
            if (performed) {
                this.broadcastRosterUpdated(false, false, false, true);
            }
        } else if (operation instanceof RosterSetOperation) {

            RosterPacket rosterPacket = (RosterPacket)operation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__ROSTER");
            final boolean fromFastAuth = rosterPacket.getProperty("indoona3.fast_auth.PROPERTY_FROM_FAST_AUTH") instanceof Boolean ? (Boolean)rosterPacket.getProperty("indoona3.fast_auth.PROPERTY_FROM_FAST_AUTH") : false;

            for (RosterPacket.Item item : rosterPacket.getRosterItems()) {
                if (!RosterPacket.ItemType.remove.equals(item.getItemType())) {
                    PendingUpdate pendingUpdate = pendingUpdates.get(item.getUser());
                    if (pendingUpdate != null && pendingUpdate.getLastMessage() != null) {
                        if (pendingUpdate.getLastMessage().getStanza() != null) {
                            item.setLastMessage(pendingUpdate.getLastMessage().getStanza().toXML(), false);
                            if (pendingUpdate.isIncrementUnread() && item.getNotificationCount() == 0) {
                                item.setNotificationCount(1);
                            }
                        }
                        pendingUpdates.remove(item.getUser());
                    }
                }
            }

            ArrayList<String> usersXids = new ArrayList<>();
            for (RosterPacket.Item item : rosterPacket.getRosterItems()) {
                if (!RosterPacket.ItemType.remove.equals(item.getItemType()) && "ext".equals(XmppUtils.getHostPart(item.getContact()))) {
                    ContactsService contactsService = ContactsService.getInstance();
                    if (contactsService != null) {
                        String id = StringUtils.parseName(item.getUser());
                        ContactProfile contactProfile = (ContactProfile) contactsService.getThirdPartyContacts().get(id);
                        if (contactProfile == null) {
                            usersXids.add(id);
                        }
                    }
                }
            }

            if (usersXids.size() > 0) {
                trimCompleted().fetchEntries(usersXids, new Runnable() {
                    @Override
                    public void run() {
                        XmppGeneralManager.this.broadcastRosterUpdated(true, true, true, true);
                    }
                }, null);

                ContactsService contactsService = ContactsService.getInstance();
                if (contactsService != null) {
                    contactsService.fetchThirdPartyContacts();
                }
            }

            this.applyRoster(rosterPacket);
            OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), new SqliteOperationHandler.RosterSyncOp(rosterPacket, false), new Handler(Looper.getMainLooper()), new Runnable() {
                @Override
                public void run() {
                    XmppGeneralManager manager = XmppGeneralManager.trimCompleted();
                    if (manager != null && fromFastAuth) {
                        XMPPConnection connection = manager.getConnection();
                        if (connection != null) {
                            long lastLoginTimeAnchor = connection.getLastLoginTime();
                            Logger.debug(logTag, "Fast authentication: RosterPacket SET received, last-login time is " + lastLoginTimeAnchor);
                            if (lastLoginTimeAnchor != 0) {
                                PrefsCache.put(new PrefsCache.PrefEntry("KEY_FAST_AUTHENTICATE_LAST_LOGIN", Long.valueOf(lastLoginTimeAnchor), 0));
                            }
                        }
                    }
                }
            }, null, 0L);
            this.broadcastRosterUpdated(true, true, true, true);
			performed = true;
		} else if (operation instanceof ChatUpdateOperation) {
			ChatUpdateOperation updateOperation = (ChatUpdateOperation)operation;
			String jid = (String)updateOperation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_JID");
			boolean incrementUnreadCount = (Boolean)updateOperation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_INCREMENT_UNREAD_COUNT");
			BaseStanza stanza = (BaseStanza)updateOperation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_LAST_MESSAGE");
            boolean forceUpdated = (Boolean)updateOperation.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_FORCE_UPDATED");
            performed = this.updateLastMessage(jid, stanza, incrementUnreadCount);
            if (performed) {
                OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), new SqliteOperationHandler.UpdateRosterItemOp(jid, stanza, incrementUnreadCount), null, null, null, 0L);
                this.broadcastRosterUpdated(forceUpdated, true, incrementUnreadCount, false);
            }
		} else if (operation instanceof IqOperation) {
			if (this.connection != null && this.connection.isAuthenticated()) {
				IqOperation iqOperation = (IqOperation)operation;
				if (!iqOperation.isReadyToSend()) {
					if (iqOperation.getError() == null) {
						iqOperation.setError(XmppUtils.createUnspecifiedError());
					}
				} else {
					IQ packet = iqOperation.buildPacket();
					boolean expectsResponse = iqOperation.expectsResponse();
					XMPPError error = null;
					try {
						Packet response = XmppUtils.sendPacketInternal(this.connection, packet, expectsResponse);
						boolean ok = !expectsResponse || response != null;
						if (ok) {
                            iqOperation.setResult((IQ)response);
                            applyChatHistoryResult(iqOperation);
							Logger.debug(logTag, "IQ packet response: " + packet.getChildElementXML());
                            performed = true;
						}
					} catch (XMPPException e) {
						Logger.warn(logTag, "Exception sending the IQ packet: " + packet);
						e.printStackTrace();
						error = e.getXMPPError();
						if (error == null) {
							error = XmppUtils.createUnspecifiedError();
						}
					}
					if (error != null) {
						iqOperation.setError(error);
					}
				}
			}
		}
		return performed;
	}

    public void applyChatHistory(RetrieveHistoryIq chatHistory) {
        List<BaseStanza> outMessages = chatHistory.getMessages();
        boolean fromFastAuth = chatHistory.getProperty("indoona3.fast_auth.PROPERTY_FROM_FAST_AUTH") instanceof Boolean ? (Boolean) chatHistory.getProperty("indoona3.fast_auth.PROPERTY_FROM_FAST_AUTH") : false;

        ContactsService contactsService = ContactsService.getInstance();
        if (contactsService != null && outMessages != null && outMessages.size() > 0) {
            List<String> contacts = new ArrayList<>();
            List<String> users = new ArrayList<>();
            for (BaseStanza message : outMessages) {
                String occupantId = null;
                if (message instanceof ConferenceLifecycleEvent) {
                    occupantId = StringUtils.parseName(((ConferenceLifecycleEvent) message).getConferenceId());
                } else if (message instanceof ConferenceCallEvent) {
                    occupantId = StringUtils.parseName(((ConferenceCallEvent) message).getConferenceId());
                } else if (message instanceof MucNotifyEvent) {
                    occupantId = StringUtils.parseName(((MucNotifyEvent) message).getTargetNick());
                } else if (message instanceof Message2) {
                    occupantId = XmppUtils.getSecondField(StringUtils.parseResource(message.getStanza().getFrom()));
                }

                if (occupantId != null && !users.contains(occupantId)) {
                    if (contactsService.findContact(occupantId) == null && !XmppUtils.isXPrefixed(occupantId)) {
                        users.add(occupantId);
                    }
                }

                if (occupantId != null && !contacts.contains(occupantId)) {
                    UserAddress contactProfile = (UserAddress) contactsService.getThirdPartyContacts().get(occupantId);
                    if (contactProfile == null && XmppUtils.isXPrefixed(occupantId)) {
                        contacts.add(occupantId);
                    }
                }

                if (fromFastAuth) {
                    message.setSource("fastauth");
                }
            }
            if (users.size() > 0) { // remote LOOKUP_REQUESTs
                this.fetchUsers(users, null, null);
            }
            if (contacts.size() > 0) { // remote CONTACT_LOOKUP_REQUESTs
                this.fetchContacts(contacts, null, null);
            }
        }
    }

    private void applyChatHistoryResult(IqOperation iqOperation) {
        if (iqOperation instanceof ChatHistoryOperation) {
            IQ packet = iqOperation.getResult();
            if (packet != null && packet instanceof RetrieveHistoryIq) {
                this.applyChatHistory((RetrieveHistoryIq) packet);
            }
        }
    }

    private boolean resetConnection() {
        boolean done = false;
        Logger.info(logTag, "resetXmppConnection() called; mXmppConnection is: " + this.connection);

        if (this.connection != null) {
            boolean wasConnected = this.connection.isConnected();
            MessageRouter.getInstance().unregisterChatListeners(this.connection);
            MessageRouter.getInstance().unregisterPacketListeners(this.connection);
            this.connection.disconnect();
            if (wasConnected) {
                this.connection.removeConnectionListener(this);
                this.connection = null;
            } else {
                this.connection.setReconnectionAllowed(false);
            }
            done = true;
        }

        return done;
    }

    private boolean clearUnreadCount(String jid) {
        RosterContact entry = this.findEntry(jid);
        if (entry != null && entry.getRosterEntry() != null) {
            entry.getRosterEntry().setNotificationCount(0);
            return true;
        }
        return false;
    }

    public int getUnreadContactCount() {
        int unreadCount = 0;

        List<RosterContact> contacts = CollectionUtils.filter(this.getAllEntries(), new RosterContact.NonGroupContactFilter());
        for (RosterContact contact : contacts) {
            unreadCount += contact.getRosterEntry().getNotificationCount();
        }

        return unreadCount;
    }

    public int getUnreadGroupCount() {
        int unreadCount = 0;

        List<RosterContact> contacts = CollectionUtils.filter(this.getAllEntries(), new RosterContact.GroupContactFilter());
        for (RosterContact contact : contacts) {
            unreadCount += contact.getRosterEntry().getNotificationCount();
        }

        return unreadCount;
    }

    private boolean updateLastMessage(String jid, BaseStanza stanza, boolean incrementUnreadCount) {
        RosterContact entry = this.findEntry(jid);
        if (entry != null) {
            entry.setContent(stanza);
            if (incrementUnreadCount) {
                int unreadCount = entry.getRosterEntry().getNotificationCount();
                entry.getRosterEntry().setNotificationCount(unreadCount + 1);
            }
            return true;
        }
        return false;
    }
	
	private boolean markAckReceived(String jid, String messageId) {
        RosterContact entry = this.findEntry(jid);
        if (entry != null && entry.getContent() != null) {
			BaseStanza stanza = entry.getContent();
            if (stanza != null && stanza instanceof Message2) {
                Message2 message = (Message2)stanza;
                String packetId = message.getPacketId();
                if (packetId.equals(messageId)) {
                    if (message.isOutgoing()) {
                        message.setNotified(true);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void broadcastRosterUpdated(boolean centralUpdate, boolean contentUpdate, boolean unreadCounter, boolean notification) {
        Intent intent = new Intent(ACTION_ROSTER_UPDATED);
        intent.putExtra("EXTRA_ROSTER_UPDATED_LAST_MESSAGE", contentUpdate);
        intent.putExtra("EXTRA_ROSTER_UPDATED_UNREAD_COUNTER", unreadCounter);
        intent.putExtra("EXTRA_ROSTER_UPDATED_LISTED_ENTRIES", centralUpdate);
        intent.putExtra("EXTRA_ROSTER_UPDATED_MESSAGE_ACKED", notification);
        LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(intent);
    }

    public RosterContact findEntry(String jid) {
        String key = StringUtils.parseName(jid);
        return this.getEntryByBareJid(key);
    }

    public RosterContact getEntryByBareJid(String key) {
        return this.entriesByJid.get(key);
    }

    private void applyRoster(RosterPacket rosterPacket) {
        if (rosterPacket != null) {
            HashMap<String, TitledItem> discoveredContacts = new HashMap<String, TitledItem>();
            for (RosterPacket.Item rosterItem : rosterPacket.getRosterItems()) {
                RosterContact entry = null;
                String jid = StringUtils.parseBareAddress(rosterItem.getUser());
                int idx = -1;
                if (XmppUtils.isLocalDomain(jid)) {
                    synchronized (this.ownEntries) {
                        for (int j = 0; j < this.ownEntries.size(); j++) {
                            String ownEntryJid = StringUtils.parseBareAddress(this.ownEntries.get(j).getRosterEntry().getUser());
                            if (ownEntryJid.equals(jid)) {
                                this.ownEntries.remove(j);
                                idx = j;
                                break;
                            }
                        }
                        if (!RosterPacket.ItemType.remove.equals(rosterItem.getItemType())) {
                            entry = RosterContact.create(new RosterEntry(rosterItem, this.roster, this.connection), true, false);
                            if (idx == -1) {
                                idx = this.ownEntries.size();
                            }
                            this.ownEntries.add(idx, entry);
                            this.loadUnknownUsers(jid);
                        }
                    }
                } else {
                    synchronized (this.contacts) {
                        for (int j = 0; j < this.contacts.size(); j++) {
                            String contactJid = StringUtils.parseBareAddress(this.contacts.get(j).getRosterEntry().getUser());
                            if (contactJid.equals(jid)) {
                                this.contacts.remove(j);
                                idx = j;
                                break;
                            }
                        }
                        if (!RosterPacket.ItemType.remove.equals(rosterItem.getItemType())) {
                            entry = RosterContact.create(new RosterEntry(rosterItem, this.roster, this.connection), false, false);
                            if (idx == -1) {
                                idx = this.contacts.size();
                            }
                            this.contacts.add(idx, entry);

                            ContactsService contactsService = ContactsService.getInstance();
                            RosterEntry rosterEntry = entry.getRosterEntry();
                            if (rosterEntry.isSystem() && contactsService != null) {
                                String id = StringUtils.parseName(rosterEntry.getUser());
                                if (contactsService.getSystemContact(id) == null) {
                                    String title = rosterEntry.getName();
                                    String text = rosterEntry.getAvatarUrl();
                                    TitledItem titledItem = new TitledItem(title);
                                    titledItem.setIdentifier(id);
                                    titledItem.setAvatar(text);
                                    discoveredContacts.put(id, titledItem);
                                }
                            }
                        }
                    }
                }
                synchronized (this.entriesByJid) {
                    String key = StringUtils.parseName(jid);
                    if (idx != -1) {
                        this.entriesByJid.remove(key);
                    }
                    if (entry != null) {
                        this.entriesByJid.put(key, entry);
                    }
                }
            }

            ContactsService contactsService = ContactsService.getInstance();
            boolean notify = contactsService != null && !discoveredContacts.isEmpty();
            if (notify) {
                contactsService.addSystemContacts(discoveredContacts);
            }
        }
    }

    private void applyEntries(Roster roster, boolean fromDb) {
        Collection<RosterEntry> rosterEntries = roster.getEntries();
        final String selfJid = XmppUtils.getConfigGroupDomain(true);
        Map<String, RosterContact> entriesByJid = new HashMap<String, RosterContact>();
        synchronized (this.contacts) {
            this.contacts.clear();
            if (rosterEntries != null && rosterEntries.size() > 0) {
                for (RosterEntry rosterEntry : rosterEntries) {
                    if (!XmppGeneralManager.isSelfEntry(rosterEntry, selfJid)) {
                        RosterContact entry = RosterContact.create(rosterEntry, false, fromDb);
                        this.contacts.add(entry);
                        entriesByJid.put(StringUtils.parseName(rosterEntry.getUser()), entry);
                    }
                }
            }
        }
        synchronized (this.ownEntries) {
            this.ownEntries.clear();
            if (rosterEntries != null && rosterEntries.size() > 0) {
                for (RosterEntry rosterEntry : rosterEntries) {
                    if (XmppGeneralManager.isSelfEntry(rosterEntry, selfJid)) {
                        RosterContact entry = RosterContact.create(rosterEntry, true, fromDb);
                        this.ownEntries.add(entry);
                        entriesByJid.put(StringUtils.parseName(rosterEntry.getUser()), entry);
                    }
                }
            }
        }
        this.entriesByJid = entriesByJid;
        this.broadcastRosterUpdated(true, true, true, true);
    }

    private XMPPConnection createConnection(String domain, int port, String realm) {
        ConnectionConfiguration config = new ConnectionConfiguration(domain, port, realm);
        config.setSendPresence(false);
        config.setReconnectionAllowed(true);
        config.setRosterLoadedAtLogin(false);
        config.setCompressionEnabled(false);
        config.setDebuggerEnabled(false);
        return new XMPPConnection(config);
    }

    public static ConnectOperation createFastAuthConnectOperation(JSONObject accountConfig, boolean restart, String threadTarget) {
        ConnectOperation connectOperation = createConnectOperation(accountConfig, restart);
        if (connectOperation != null) {
            connectOperation.getParams().put("OP_PARAM_KEY__XMPP_GENERAL__FAST_AUTH_HISTORY_TARGET_JID", threadTarget);
        }
        return connectOperation;
    }

    public static ConnectOperation createConnectOperation(JSONObject accountConfig, boolean restart) {
        ConnectOperation operation = null;
        if (accountConfig == null) {
            accountConfig = AccountApi.loadAuthResult(false);
        }
        if (accountConfig != null) {
            JSONObject xmessaging = XmppUtils.getXmessagingConfig(accountConfig);
            String realm = XmppUtils.getDomain(xmessaging);
            String[] servers = XmppUtils.getServers(xmessaging);
            int[] ports = XmppUtils.getPorts(xmessaging);
            if (realm != null && servers != null && ports != null) {
                JSONObject credentials = XmppUtils.getXmessagingCredentials(accountConfig);
                String xid = XmppUtils.getXid(credentials);
                String password = XmppUtils.getPassword(credentials);
                if (xid != null && password != null) {
                    operation = new ConnectOperation(xid, password, realm, servers, ports, restart);
                }
            }
        }
        return operation;
    }

    public boolean shouldReconnect() {
        return this.reconnectCountdown != 20000 && this.reconnectCountdown > 0;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------
    // ConnectionListener
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void connectionClosed() {
        Logger.info(logTag, "XMPP ConnectionListener.connectionClosed() called");
        this.chatHistory = null;
        this.connectionError = false;
        this.notifyConnectionClosed(null);
        this.reconnectCountdown = 20000;
    }

    @Override
    public void connectionClosedOnError(final Exception e) {
        Logger.info(logTag, "XMPP ConnectionListener.connectionClosedOnError() called: " + e);
        this.chatHistory = null;
        this.connectionError = true;
        this.notifyConnectionClosed(e);
        this.reconnectCountdown = 20000;
        if (this.connectivityReceiver != null) {
            LocalBroadcastManager.getInstance(Indoona.getAppContext()).unregisterReceiver(this.connectivityReceiver);
        }
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (NetworkMonitor.connectivityAction.equals(intent.getAction())) {
                    Logger.info(logTag, "Connectivity change received, connected: " + NetworkMonitor.getInstance().isConnected() + ", mSmackReconnectingInCountdown: " + reconnectCountdown);
                    if (NetworkMonitor.getInstance().isConnected()) {
                        if (LocalBroadcastManager.getInstance(Indoona.getAppContext()) != null) {
                            LocalBroadcastManager.getInstance(Indoona.getAppContext()).unregisterReceiver(this);
                        }
                        connectivityReceiver = null;
                        if (reconnectCountdown >= 10 && !isConnected()) {
                            ConnectOperation connectOperation = XmppGeneralManager.createConnectOperation(null, true);
                            if (connectOperation != null) {
                                XmppGeneralManager.this.enqueue(connectOperation, null, null, null, 0L);
                            }
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(Indoona.getAppContext()).registerReceiver(this.connectivityReceiver, new IntentFilter(NetworkMonitor.connectivityAction));
        if (CaptivePortalChecker.getInstance().isCaptivePortal()) {
            CaptivePortalChecker.getInstance().check();
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
        Logger.info(logTag, "XMPP ConnectionListener.reconnectingIn() called: " + seconds);
        this.reconnectCountdown = seconds;
        this.notifyReconnecting(seconds);
    }

    @Override
    public void reconnectionFailed(final Exception e) {
        Logger.info(logTag, "XMPP ConnectionListener.reconnectionFailed() called: " + e);
        this.reconnectCountdown = 20000;
        this.notifyReconnectFailed();
    }

    @Override
    public void reconnectionSuccessful() {
        Logger.info(logTag, "XMPP ConnectionListener.reconnectionSuccessful() called. XmmppGeneralManager.mStopped=" + this.stopped);
        if (this.stopped) {
            resetConnection();
        } else {
            this.connectionError = false;
            this.notifyChatUpdated(null, null);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    public static interface Listener {
        public void onReconnecting(int seconds);
        public void onConnectionClosed(Exception e);
        public void onChatUpdated(String remoteId, RetrieveHistoryIq chatHistory);
        public void onReconnectFailed();
    }

    private static class ResponseHolder {
        public RetrieveHistoryIq response;

        ResponseHolder() {
            this.response = null;
        }
    }

    // operations

    public static class GroupMembersOperation extends  IqOperation {

        private IQ packet;

        public GroupMembersOperation(String roomJid, List<String> invitees) {
            super(402, 0, null);
            this.packet = MucQuery.invite(roomJid, invitees);
        }

        @Override
        protected IQ buildPacket() {
            return this.packet;
        }

        @Override
        protected boolean expectsResponse() {
            return true;
        }

        public List<String> getMemberJids() {
            List<String> jids = null;
            if (this.getResult() != null && this.getResult() instanceof MucQuery) {
                jids = ((MucQuery)this.getResult()).getInvitees();
            }
            return jids;
        }

        public List<String> getAdminJids() {
            List<String> jids = null;
            if (this.getResult() != null && this.getResult() instanceof MucQuery) {
                jids = ((MucQuery)this.getResult()).getFailedInvitees();
            }
            return jids;
        }
    }

    public static class SessionOperation extends IqOperation {

        private String state;
        private String peerJid;

        public SessionOperation(String peerJid, String state) {
            super(401, 0, null);
            this.peerJid = peerJid;
            this.state = (state == null || !state.equals("close") ? "open" : state);
        }

        @Override
        protected IQ buildPacket() {
            return MucQuery.create(this.peerJid, this.state);
        }

        @Override
        protected boolean expectsResponse() {
            return true;
        }

        public String getRemoteId() {
            if (this.getResult() != null && this.getResult() instanceof MucQuery) {
                String string = ((MucQuery)this.getResult()).getRoomJid();
                if (!TextUtils.isEmpty(string)) {
                    return string;
                }
            }
            return null;
        }

    }

    public static class ContactSearchOperation extends IqOperation {

        private IQ packet;

        public ContactSearchOperation(String peerJid, String query) {
            super(408, 0, null);
            this.packet = MucQuery.changeSubject(peerJid, query);
        }

        @Override
        protected IQ buildPacket() {
            return this.packet;
        }

        @Override
        protected boolean expectsResponse() {
            return true;
        }

    }

    public static class ListOperation extends IqOperation {
        IQ packet = null;
        private ListOperation(int type, IQ packet) {
            super(type, 0, new HashMap<String, Object>());
            this.packet = packet;
        }

        public static ListOperation newSinceRequest(String peer, String begin, long since){
            ArchiveDeleteIq archivePacket = ArchiveDeleteIq.createSingleMessageDelete(peer, begin, since);

            return new ListOperation(113, archivePacket);
        }

        public static ListOperation newRangeRequest(String peer, String conversationId, long olderThan) {
            ArchiveDeleteIq archivePacket = ArchiveDeleteIq.createOlderThanDelete(peer, conversationId, olderThan);

            return new ListOperation(114, archivePacket);
        }

        public static ListOperation newBatchRequest(ArrayList<String> chatList) {
            ArchiveDeleteIq archivePacket = ArchiveDeleteIq.createAllDelete(chatList);

            return new ListOperation(115, archivePacket);
        }

        public static ListOperation newSingleRequest(String conversationId) {
            ArrayList<String> conversation = new ArrayList<>();
            conversation.add(conversationId);
            ArchiveDeleteIq archivePacket = ArchiveDeleteIq.createAllDelete(conversation);
            return new ListOperation(115, archivePacket);
        }

        @Override
        protected IQ buildPacket() {
            return packet;
        }

        @Override
        protected boolean expectsResponse() {
            return false;
        }
    }

    public static class ChatHistoryOperation extends IqOperation {
        @SuppressWarnings("serial")
        public ChatHistoryOperation(final String peerJid, final int batch, final long before) {
            super(112, 10, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__PEER_JID", peerJid);
                this.put("OP_PARAM_KEY__XMPP_GENERAL__CHAT_HISTORY_MAX", batch);
                this.put("OP_PARAM_KEY__XMPP_GENERAL__CHAT_HISTORY_BEFORE", before);
            }});
        }

        @Override
        protected IQ buildPacket() {
            String peerJid = (String)this.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__PEER_JID");
            int batch = (Integer)this.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__CHAT_HISTORY_MAX");
            long before = (Long)this.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__CHAT_HISTORY_BEFORE");
            return RetrieveHistoryIq.create(peerJid, batch, before);
        }

        @Override
        protected boolean expectsResponse() {
            return true;
        }
    }

    public static class ConnectOperation
            extends
            RetryableOperation<RetrieveHistoryIq, XMPPError> {

        private int serverIndex;
        private int portIndex;

        public ConnectOperation(final String xid, final String password, final String realm, final String[] servers, final int[] ports, final boolean restart) {
            super(101, 5, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__XID", xid);
                this.put("OP_PARAM_KEY__XMPP_GENERAL__PASSWORD", password);
                this.put("OP_PARAM_KEY__XMPP_GENERAL__REALM", realm);
                this.put("OP_PARAM_KEY__XMPP_GENERAL__SERVERS", servers);
                this.put("OP_PARAM_KEY__XMPP_GENERAL__PORTS", ports);
                this.put("OP_PARAM_KEY__XMPP_GENERAL__USE_PRESENT_CONNECTION", restart);
            }});
            if (servers != null && ports != null) {
                this.serverIndex = 0;
                this.portIndex = 0;
            }
        }

        @Override
        public boolean equals(Object object) {
            return object != null && object instanceof ConnectOperation;
        }

        @Override
        protected boolean shouldRetry() {
            boolean retry = false;
            if (NetworkMonitor.getInstance().isConnected() && this.error != null) {
                int code = this.error.getCode();
                if (code == 504 ||
                        code == -3 ||
                        code == -1) {
                    retry = true;
                }
            }
            return retry;
        }

        @Override
        protected long getRetryDelay(int retried) {
            return 0;
        }

        @Override
        protected int getMaxRetries() {
            String[] servers = (String[])this.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__SERVERS");
            int[] ports = (int[])this.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__PORTS");
            if (servers != null && ports != null) {
                return servers.length * ports.length - 1;
            }
            return 0;
        }

        @Override
        protected void onRetry(int retried) {
            String[] servers = (String[])this.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__SERVERS");
            int[] ports = (int[])this.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__PORTS");
            if (servers != null && ports != null) {
                if (this.portIndex < ports.length - 1) {
                    ++this.portIndex;
                } else if (this.serverIndex < servers.length - 1) {
                    this.portIndex = 0;
                    ++this.serverIndex;
                }
            }
        }

        @Override
        public int getExpirySeconds() {
            return 5;
        }

        public int getServerIndex() {
            return this.serverIndex;
        }

        public int getPortIndex() {
            return this.portIndex;
        }
    }

    public static class ReconnectOperation
        extends
            OperationQueue.Operation<Void, Void> {

        public ReconnectOperation() {
            super(102, 0, null);
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class RosterFetchOperation
        extends
            OperationQueue.Operation<Void, Void> {

        public RosterFetchOperation(final Handler handler) {
            super(103, 0, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__RESULT_HANDLER", handler);
            }});
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class PresenceOperation
        extends
            OperationQueue.Operation<Void, Void> {

        protected PresenceOperation() {
            super(0, 0, null);
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class RosterAddOperation
        extends
            OperationQueue.Operation<Void, XMPPError> {

        public RosterAddOperation(final String xid, final String name) {
            super(105, 0, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_XID", xid);
                this.put("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_NAME", name);
            }});
            setPending(true);
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class RosterRemoveOperation
        extends
            OperationQueue.Operation<Void, XMPPError> {

        public RosterRemoveOperation(final String jid) {
            super(106, 0, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_JID", jid);
            }});
        }

        public RosterRemoveOperation(final List<String> jids) {
            super(106, 0, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__ENTRIES_JID", jids);
            }});
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    private abstract static class IqOperation
            extends
            RetryableOperation<IQ, XMPPError> {
        protected IqOperation(int type, int maxRetries, Map<String, Object> params) {
            super(type, maxRetries, params);
        }

        protected boolean isReadyToSend() {
            return true;
        }

        protected abstract IQ buildPacket();

        protected abstract boolean expectsResponse();

        @Override
        protected int getMaxRetries() {
            return 0;
        }

        @Override
        protected long getRetryDelay(int retried) {
            return 0;
        }

        @Override
        protected boolean shouldRetry() {
            return false;
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class ContactCreateOperation extends IqOperation {

        private IQ packet;

        public ContactCreateOperation(String jid, String language) {
            super(407, 0, null);
            this.packet = MucQuery.changeAvatar(jid, language);
        }

        @Override
        protected IQ buildPacket() {
            return this.packet;
        }

        @Override
        protected boolean expectsResponse() {
            return true;
        }

    }
	
	public static class PushRegistrationOperation
		extends 
			IqOperation {

        String token;
        boolean persistent;
        String userXid;
        String realm;
        
        public PushRegistrationOperation(JSONObject config, boolean persistent) {
        	super(118, 0, null);

            this.persistent = persistent;
            this.userXid = AccountApi.parseUserId(config);
            this.realm = AccountApi.parseMsisdn(config);
		}

		@Override
        protected IQ buildPacket() {
            PushRegisterIq iq = new PushRegisterIq(this.token, this.userXid, this.realm);
            iq.setPushEnabled(this.persistent);
            iq.setPushFlags(false, false, false);
            return iq;
        }

        @Override
        protected boolean expectsResponse() {
            return true;
        }

        @Override
        protected boolean shouldRetry() {
            return true;
        }

        @Override
        public int getRetryCount() {
            return 3;
        }

        @Override
        protected boolean isReadyToSend() {
            boolean ready = false;

            try {
                this.token = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(Indoona.getAppContext()).register("YOUR_GCM_SENDER_ID");
            } catch (IOException e) {
                e.printStackTrace();
                this.setError(XmppUtils.createGcmError());
                return ready;
            }

            if (TextUtils.isEmpty(this.token)) {
                this.setError(XmppUtils.createGcmError());
            } else {
                ready = true;
            }

            return ready;
        }
	}

    public static class PeerInfoOperation
            extends 
                IqOperation {

        public PeerInfoOperation(final String peerJid) {
            super(107, 0, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__PEER_JID", peerJid);
            }});
        }

        @Override
        protected IQ buildPacket() {
            return UnreadStatusIq.create((String)this.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__PEER_JID"));
        }

        @Override
        protected boolean expectsResponse() {
            return false;
        }

        @Override
        protected boolean shouldRetry() {
            return true;
        }

        @Override
        protected int getMaxRetries() {
            return 1;
        }

        @Override
        protected long getRetryDelay(int retried) {
            return 300L;
        }
	}

    public static class ContactInfoOperation extends IqOperation {

        private IQ packet;

        public ContactInfoOperation(String jid) {
            super(403, 0, null);
            this.packet = MucQuery.leave(jid);
        }

        @Override
        protected IQ buildPacket() {
            return this.packet;
        }

        @Override
        protected boolean expectsResponse() {
            return true;
        }

    }

    public static class LookupOperation extends IqOperation {

        private IQ packet;

        public LookupOperation(String xid) {
            super(406, 0, null);

            this.packet = MucQuery.queryOccupants(xid);
            Logger.info("mRequestPacket IQ=", this.packet.toXML());
        }

        @Override
        protected IQ buildPacket() {
            return this.packet;
        }

        @Override
        protected boolean expectsResponse() {
            return true;
        }

        public List<XmppUser> getUsers() {
            if (this.getResult() != null && this.getResult() instanceof MucQuery) {
                return ((MucQuery)this.getResult()).getOccupants();
            }
            return null;
        }
    }

    public static class ContactRenameOperation extends IqOperation {

        private IQ packet;

        public ContactRenameOperation(String jid, String oldSubject) {

            super(405, 0, null);

            this.packet = MucQuery.changePolicy(jid, oldSubject);
        }

        @Override
        protected IQ buildPacket() {
            return this.packet;
        }

        @Override
        protected boolean expectsResponse() {
            return true;
        }

    }

    public static class ContactUpdateOperation extends IqOperation {

        private IQ packet;

        public ContactUpdateOperation(String jid, String occupantId) {
            super(404, 0, null);
            this.packet = MucQuery.kick(jid, occupantId);
        }

        @Override
        protected IQ buildPacket() {
            return this.packet;
        }

        @Override
        protected boolean expectsResponse() {
            return true;
        }

    }

    public static class SelfInfoOperation extends IqOperation {

        private IQ packet;

        public SelfInfoOperation() {
            super(301, 0, null);
            this.packet = PrivacyListIq.createBlockListQuery();
        }

        @Override
        protected IQ buildPacket() {
            return this.packet;
        }

        @Override
        protected boolean expectsResponse() {
            return true;
        }

        public List<XmppUser> getUsers() {
            if (this.getResult() != null && this.getResult() instanceof PrivacyListIq) {
                return ((PrivacyListIq)this.getResult()).getUsers();
            }
            return null;
        }
    }

    public static class FetchUsersOperation extends IqOperation {

        public FetchUsersOperation(final List<String> users) {
            super(116, 10, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__XID_LIST", users);
            }});
            setPending(true);
        }

        @Override
        protected IQ buildPacket() {
            return LookupRequestIq.create((List<String>)this.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__XID_LIST"));
        }

        @Override
        protected boolean expectsResponse() {
            return true;
        }

        public List<XmppUser> getUsers() {
            if (this.getResult() != null && this.getResult() instanceof LookupRequestIq) {
                return ((LookupRequestIq)this.getResult()).getUsers();
            }
            return null;
        }
    }

    public static class PeerNameOperation extends IqOperation {

        private IQ packet;

        public PeerNameOperation(final String peerJid) {
            super(303, 0, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__PEER_JID", peerJid);
            }});
            this.packet = PrivacyListIq.createUnblock(peerJid);
        }

        @Override
        protected IQ buildPacket() {
            return this.packet;
        }

        @Override
        protected boolean expectsResponse() {
            return false;
        }

        public String getPeerName() {
            String peerJid = null;
            if (this.getResult() != null && this.getResult() instanceof PrivacyListIq) {
                peerJid = ((PrivacyListIq)this.getResult()).getJid();
                if (!TextUtils.isEmpty(peerJid)) {
                    return peerJid;
                }
            }
            peerJid = (String)this.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__PEER_JID");
            return peerJid;
        }

    }

    public static class PeerStatusOperation extends IqOperation {

        private IQ packet;

        public PeerStatusOperation(final String peerJid) {
            super(302, 0, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__PEER_JID", peerJid);
            }});
            this.packet = PrivacyListIq.createBlock(peerJid);
        }

        @Override
        protected IQ buildPacket() {
            return this.packet;
        }

        @Override
        protected boolean expectsResponse() {
            return false;
        }

        public String getPeerStatus() {
            String peerJid = null;
            if (this.getResult() != null && this.getResult() instanceof PrivacyListIq) {
                peerJid = ((PrivacyListIq)this.getResult()).getJid();
                if (!TextUtils.isEmpty(peerJid)) {
                    return peerJid;
                }
            }
            peerJid = (String)this.getParams().get("OP_PARAM_KEY__XMPP_GENERAL__PEER_JID");
            return peerJid;
        }

    }

    public static class MessageAckOperation
            extends
            OperationQueue.Operation<Void, Void> {


        public MessageAckOperation(final String jid,  final String messageId) {
            super(111, 0, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_JID", jid);
                this.put("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_LAST_MESSAGE_ID", messageId);
            }});
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class ContactRemoveOperation
            extends
            OperationQueue.Operation<Void, Void> {


        public ContactRemoveOperation(final String jid) {
            super(110, 0, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_JID", jid);
            }});
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class ChatUpdateOperation
            extends
            OperationQueue.Operation<Void, Void> {

        public ChatUpdateOperation(final String jid, final BaseStanza stanza, final boolean incrementUnreadCount, final boolean notify) {
            super(109, 0, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_JID", jid);
                this.put("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_LAST_MESSAGE", stanza);
                this.put("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_INCREMENT_UNREAD_COUNT", incrementUnreadCount);
                this.put("OP_PARAM_KEY__XMPP_GENERAL__ENTRY_FORCE_UPDATED", notify);
            }});
            setPending(true);
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
        }

    public static class RosterSetOperation
            extends
            OperationQueue.Operation<Void, Void> {

        public RosterSetOperation(final RosterPacket rosterPacket) {
            super(117, 0, new HashMap<String, Object>() {{
                this.put("OP_PARAM_KEY__XMPP_GENERAL__ROSTER", rosterPacket);
            }});
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    private class PendingUpdate {

        private BaseStanza lastMessage;
        private boolean incrementUnread;

        public PendingUpdate(BaseStanza lastMessage, boolean incrementUnread) {
            this.lastMessage = lastMessage;
            this.incrementUnread = incrementUnread;
        }

        public BaseStanza getLastMessage() {
            return this.lastMessage;
        }

        public boolean isIncrementUnread() {
            return this.incrementUnread;
        }
    }

}
