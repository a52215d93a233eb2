/*
 * Takes XMPP stanzas from a Smack connection and turns them into local work: queued operations,
 * local broadcasts, listener callbacks, badge increments, notifications and sounds. Chat,
 * group-chat and normal-type messages enter through handleChat, handleGroupChat and handleEcho.
 * These skip unparsable or self-sent messages and then reach deliverMessage, in most cases through
 * deliverAfterContactFetch, which first fetches senders missing from the contacts service.
 * deliverMessage parses the stanza again, updates chat and roster state, sends a receipt, notifies
 * the registered MessageListeners, runs at most one notification or sound path and queues the
 * stanza for storage. IQ packets of type SET and RESULT go to two other listeners, which queue
 * roster, delete and block-list work. Nothing arrives until a connection is passed to
 * registerChatListeners and registerPacketListeners on the single instance returned by
 * getInstance.
 */
package com.jalletec.indoona.core.messaging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.fragment.ChatFragment;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.app.notification.ChatNotificationData;
import com.jalletec.indoona.app.notification.NotificationHelper;
import com.jalletec.indoona.app.samsungbadger.BadgeManager;
import com.jalletec.indoona.app.ui.RingtonePlayer;
import com.jalletec.indoona.core.e.extensions.EchoExtension;
import com.jalletec.indoona.core.e.iq.ArchiveDeleteIq;
import com.jalletec.indoona.core.e.iq.ArchiveDeleteIq.DeleteMode;
import com.jalletec.indoona.core.e.iq.PrivacyListIq;
import com.jalletec.indoona.core.e.iq.UnreadStatusIq;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.ChatStateMessage;
import com.jalletec.indoona.core.message.ConferenceCallEvent;
import com.jalletec.indoona.core.message.ConferenceLifecycleEvent;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.message.MucNotifyEvent;
import com.jalletec.indoona.core.message.PaymentMessage;
import com.jalletec.indoona.core.message.ReceiptEvent;
import com.jalletec.indoona.core.message.UserEventMessage;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.operation.ContactSyncTask;
import com.jalletec.indoona.core.operation.ContactSyncTask.FeedAppContactsTask;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.MessageSender.ReceiptOperation;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;
import com.jalletec.indoona.core.operation.SqliteOperationHandler.DeleteMessagesOp;
import com.jalletec.indoona.core.operation.SqliteOperationHandler.PurgeMessageOp;
import com.jalletec.indoona.core.operation.SqliteOperationHandler.RosterSyncOp;
import com.jalletec.indoona.core.operation.SqliteOperationHandler.WriteMessagesOp;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.operation.XmppGeneralManager.ChatUpdateOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager.ContactRemoveOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager.FetchUsersOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager.MessageAckOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager.RosterAddOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager.RosterSetOperation;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.CurrencyUtils;
import com.jalletec.indoona.core.util.XmppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

public class MessageRouter {
    /**
     * The canonical class name prefixes every action and extra key below, so they cannot collide
     * with keys built from another class name.
     */
    private static final String LOG_TAG = MessageRouter.class.getCanonicalName();
    private static MessageRouter instance = null;
    /**
     * Local broadcast sent by handleEcho when a receipt for one of our outgoing messages arrives;
     * it carries EXTRA_MESSAGE_ID, EXTRA_MESSAGE_TIME and EXTRA_MESSAGE_PEER_JID. EXTRA_MESSAGE_ID
     * is also put on the archive-delete broadcast.
     */
    public static final String ACTION_OUTGOING_MESSAGE_ACKED = LOG_TAG + ".ACTION_OUTGOING_MESSAGE_ACKED";
    public static final String EXTRA_MESSAGE_ID = LOG_TAG + ".EXTRA_MESSAGE_ID";
    public static final String EXTRA_MESSAGE_TIME = LOG_TAG + ".EXTRA_MESSAGE_TIME";
    public static final String EXTRA_MESSAGE_PEER_JID = LOG_TAG + ".EXTRA_MESSAGE_PEER_JID";

    /**
     * Paired with chatFilter in registerChatListeners, so it only sees messages of type chat; the
     * instanceof test guards the cast before handleChat.
     */
    private PacketListener chatListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof Message) {
                handleChat((Message) packet);
            }
        }
    };
    /**
     * The filter instances are kept as fields, but unregisterChatListeners removes the listener
     * instances only, so the listener fields must stay the same objects that were registered.
     */
    private MessageTypeFilter chatFilter = new MessageTypeFilter(Message.Type.chat);

    private PacketListener groupChatListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof Message) {
                handleGroupChat((Message) packet);
            }
        }
    };
    /**
     * Group-chat traffic goes through handleGroupChat, which passes mucSilent as true to later
     * steps, so no delivery receipt is sent for it.
     */
    private MessageTypeFilter groupChatFilter = new MessageTypeFilter(Message.Type.groupchat);

    private PacketListener normalListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof Message) {
                handleEcho((Message) packet);
            }
        }
    };
    /**
     * Normal-type messages carry both receipts and echoes of our own account's messages sent from
     * other devices; both cases are told apart in handleEcho.
     */
    private MessageTypeFilter normalFilter = new MessageTypeFilter(Message.Type.normal);

    /**
     * Handles IQ packets of type SET (see packetFilter). The instanceof chain is tested in order,
     * so a packet only reaches the first matching branch, and any other IQ type is ignored.
     */
    private PacketListener packetListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof RosterPacket) {
                // Server-pushed roster changes are handed to XmppGeneralManager as a
                // RosterSetOperation; the three nulls and 0 are the same queue arguments used for
                // fire-and-forget work across this class.
                OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), new RosterSetOperation((RosterPacket) packet), null, null, null, 0);
            }
            else if (packet instanceof UnreadStatusIq) {
                final String jid = ((UnreadStatusIq)packet).getJid();
                // A missing or empty jid makes this IQ a no-op; otherwise the jid's contact is
                // removed through ContactRemoveOperation.
                if (!android.text.TextUtils.isEmpty(jid)) {
                    OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), new ContactRemoveOperation(jid), null, null, null, 0);
                }
            }
            else if (packet instanceof ArchiveDeleteIq) {
                // Deletes are applied locally and then announced to the app with one local
                // broadcast, whichever mode was requested.
                ArchiveDeleteIq deleteIq = (ArchiveDeleteIq)packet;
                DeleteMode mode = deleteIq.getMode();
                String from = deleteIq.getFrom();
                List<String> to = deleteIq.getJids();
                String messageId = deleteIq.getMessageId();
                Intent intent = new Intent(MessageSender.ACTION_DELETE_XMPP_MESSAGE);
                // ALL_MESSAGES and MESSAGES_OLDER_THAN take the same branch: each jid in the list
                // gets a DeleteMessagesOp with 0 and a ChatUpdateOperation with no stanza, and the
                // broadcast is flagged as delete-all.
                if (mode == DeleteMode.ALL_MESSAGES || mode == DeleteMode.MESSAGES_OLDER_THAN) {
                    // An empty jid list queues nothing here, but the broadcast below is still sent
                    // with the empty list.
                    for (int i = 0; i < to.size(); i++) {
                        OperationQueue.enqueueOn(SqliteOperationHandler.getInstance(), new DeleteMessagesOp(to.get(i), 0), null, null, null, 0);
                        ChatUpdateOperation updateOp = new ChatUpdateOperation(to.get(i), null, false, false);
                        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), updateOp, null, null, null, 0);
                    }
                    intent.putExtra(MessageSender.EXTRA_MESSAGE_DELETE_ALL, true);
                }
                else {
                    // Any other mode deletes only the single message named by the IQ's message id.
                    OperationQueue.enqueueOn(SqliteOperationHandler.getInstance(), DeleteMessagesOp.forMessageId(messageId), null, null, null, 0);
                }
                intent.putExtra(MessageSender.EXTRA_MESSAGE_FROM, from);
                // The list is put as a Serializable extra, so receivers read it back with
                // getSerializableExtra and cast it to a List of Strings.
                intent.putExtra(MessageSender.EXTRA_MESSAGE_TO, (Serializable)to);
                intent.putExtra(EXTRA_MESSAGE_ID, messageId);
                // Sent through LocalBroadcastManager, so only receivers registered with it in this
                // app process get the delete event.
                LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(intent);
            }
            else if (packet instanceof PrivacyListIq) {
                // Actions other than 2 and 3 fall through both branches below and change nothing.
                final PrivacyListIq iq = (PrivacyListIq)packet;
                final int action = iq.getAction();
                final String jid = iq.getJid();
                // 2: contact blocked, 3: contact unblocked
                if (action == 2) {
                    // Without a ContactsService instance the block event is dropped, since both
                    // paths below need it.
                    final ContactsService contactsService = ContactsService.getInstance();
                    if (contactsService != null) {
                        // The jid is cut to its local part with parseName before lookup; for
                        // example a jid of the form name@server gives name.
                        final XmppUser entry = contactsService.toXmppUser(contactsService.findContact(StringUtils.parseName(jid)));
                        if (entry != null) {
                            contactsService.addBlockedUser(entry);
                        }
                        else {
                            // Unknown contact: the user record is fetched from the server first,
                            // and blocking is recorded from one of the two callbacks.
                            List<String> jids2 = new ArrayList<String>();
                            jids2.add(StringUtils.parseName(jid));
                            // The handler on the main looper is passed with both callbacks to
                            // enqueueOn, so the block is recorded from there rather than from the
                            // packet thread.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            final FetchUsersOperation fetchOp = new FetchUsersOperation(jids2);
                            OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), fetchOp, handler, new Runnable() {
                                @Override
                                public void run() {
                                    // Only the first fetched user is blocked; an empty result
                                    // leaves the block list unchanged.
                                    List<XmppUser> users = fetchOp.getUsers();
                                    if (users.size() > 0) {
                                        XmppUser entry = users.get(0);
                                        if (contactsService != null) {
                                            contactsService.addBlockedUser(entry);
                                        }
                                    }
                                }
                            }, new Runnable() {
                                // The other callback blocks by local name alone, with an empty
                                // string as the second argument, so the block is recorded even
                                // without a user record.
                                @Override
                                public void run() {
                                    final ContactsService contactsService = ContactsService.getInstance();
                                    if (contactsService != null) {
                                        contactsService.addBlockedContact(StringUtils.parseName(jid), "");
                                    }
                                }
                            }, 0);
                        }
                    }
                }
                else if (action == 3) {
                    // Unblocking also uses the local part of the jid, matching the name used when
                    // blocking.
                    final ContactsService contactsService = ContactsService.getInstance();
                    if (contactsService != null) {
                        contactsService.removeBlockedUser(StringUtils.parseName(jid));
                    }
                }
            }
        }
    };
    /**
     * Only IQ SET packets reach packetListener.
     */
    private IQTypeFilter packetFilter = new IQTypeFilter(IQ.Type.SET);

    /**
     * Handles IQ RESULT packets; only roster results are acted on, by syncing them into SQLite.
     */
    private PacketListener presenceListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof RosterPacket) {
                // The true flag is passed to every RosterSyncOp queued from here; its meaning
                // lives in SqliteOperationHandler.
                OperationQueue.enqueueOn(SqliteOperationHandler.getInstance(), new RosterSyncOp((RosterPacket)packet, true), null, null, null, 0);
            }
        }
    };
    private IQTypeFilter presenceFilter = new IQTypeFilter(IQ.Type.RESULT);

    /**
     * Guarded by its own monitor in addListener, removeListener and getListeners; readers take a
     * copy, not this list.
     */
    private final List<MessageListener> listeners = new ArrayList<MessageListener>();

    /**
     * Called from notifyListeners with each delivered stanza of the kinds checked there, including
     * chat-state messages that are not stored.
     */
    public static interface MessageListener {
        public void onMessage(BaseStanza stanza);
    }

    /**
     * Lazily creates the single instance on first call; the constructor is private, so this is the
     * only way to obtain one.
     */
    public static MessageRouter getInstance() {
        if (instance == null) {
            instance = new MessageRouter();
        }
        return instance;
    }
    private MessageRouter() {}

    /**
     * Adding a listener that is already present, by equals, leaves the list unchanged, so a
     * listener is called at most once per stanza.
     */
    public void addListener(MessageListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(MessageListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns a snapshot, so callers can iterate while listeners add or remove themselves without
     * touching the shared list.
     */
    public List<MessageListener> getListeners() {
        List<MessageListener> localCopy = new ArrayList<MessageListener>();
        synchronized (listeners) {
            localCopy.addAll(listeners);
        }
        return localCopy;
    }

    /**
     * Registers the three message listeners; calling it without a later unregisterChatListeners on
     * the same connection keeps them attached.
     */
    public void registerChatListeners(XMPPConnection connection) {
        connection.addPacketListener(chatListener, chatFilter);
        connection.addPacketListener(groupChatListener, groupChatFilter);
        connection.addPacketListener(normalListener, normalFilter);
    }

    /**
     * Removes the same listener instances that registerChatListeners added.
     */
    public void unregisterChatListeners(XMPPConnection connection) {
        connection.removePacketListener(chatListener);
        connection.removePacketListener(groupChatListener);
        connection.removePacketListener(normalListener);
    }

    /**
     * Registers the IQ SET and IQ RESULT listeners; pair with unregisterPacketListeners.
     */
    public void registerPacketListeners(XMPPConnection connection) {
        connection.addPacketListener(packetListener, packetFilter);
        connection.addPacketListener(presenceListener, presenceFilter);
    }

    /**
     * Removes the listener instances added by registerPacketListeners.
     */
    public void unregisterPacketListeners(XMPPConnection connection) {
        connection.removePacketListener(packetListener);
        connection.removePacketListener(presenceListener);
    }

    /**
     * A normal-type message is either a receipt for our own outgoing message or an echo of a
     * message our account sent from another device; anything else is ignored.
     */
    private void handleEcho(Message message) {
        BaseStanza baseStanza = BaseStanza.fromStanza(message);
        if (baseStanza instanceof ReceiptEvent) {
            final String receiptId = ((ReceiptEvent)baseStanza).getReceiptId();
            // The peer jid is the full sender address, resource included, because it is not parsed
            // before being broadcast and queued.
            final String peerJid = message.getFrom();
            final long migTs = baseStanza.getTimestamp();
            // Subscribers learn of the ack through this local broadcast before the queued ack and
            // purge operations run.
            Intent intent = new Intent(ACTION_OUTGOING_MESSAGE_ACKED);
            intent.putExtra(EXTRA_MESSAGE_ID, receiptId);
            intent.putExtra(EXTRA_MESSAGE_TIME, migTs);
            intent.putExtra(EXTRA_MESSAGE_PEER_JID, peerJid);
            LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(intent);
            // Acknowledges the receipt id to XmppGeneralManager and purges the message by id and
            // receipt timestamp in SQLite, in that queue order.
            final MessageAckOperation ackOp = new MessageAckOperation(peerJid, receiptId);
            OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), ackOp, null, null, null, 0);
            final PurgeMessageOp purgeOp = new PurgeMessageOp(receiptId, migTs);
            OperationQueue.enqueueOn(SqliteOperationHandler.getInstance(), purgeOp, null, null, null, 0);
        }
        else {
            // Looks up the echo extension by element name x and namespace urn:xmpp:echo; a message
            // without it is dropped.
            EchoExtension echoMessage = (EchoExtension) message.getExtension("x", "urn:xmpp:echo");
            if (echoMessage != null) {
                // The bare sender is compared with our bare jid, and the resource part identifies
                // the sending device.
                final String bareFrom = StringUtils.parseBareAddress(message.getFrom());
                String devFrom = StringUtils.parseResource(message.getFrom());
                String devLocal = XmppUtils.getDeviceResource();
                // Only echoes sent by another device of the same account are delivered as outgoing messages
                if (XmppUtils.getBareJid(true).equals(bareFrom)) {
                    // Only a resource equal to the local device resource counts as this device.
                    if (devFrom != null && !devFrom.equals(devLocal)) {
                        // An echo with no target is dropped, because the recipient of the original
                        // message would be unknown.
                        String target = echoMessage.getTarget();
                        if (!android.text.TextUtils.isEmpty(target)) {
                            // Rewriting the recipient makes deliverMessage read the peer from
                            // getTo, and removing the extension lets it parse the message as an
                            // ordinary stanza.
                            message.setTo(target);
                            message.removeExtension(echoMessage);
                            // Called directly without a contact fetch, with echoOutgoing true, so
                            // no receipt is sent and the unread count is not raised by default.
                            deliverMessage(message, false, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works out who sent a group message so it can skip our own messages and fetch unknown senders
     * before delivery.
     */
    private void handleGroupChat(Message message) {
        BaseStanza baseStanza = BaseStanza.fromStanza(message);
        if (baseStanza != null) {
            final String sender, localResource;
            final List<String> jids2 = new ArrayList<String>();
            // For a Message2, the resource of the room address holds a nick whose second field is
            // the sender and whose third field is the sending device resource.
            if (baseStanza instanceof Message2) {
                final String nick = StringUtils.parseResource(message.getFrom());
                sender = XmppUtils.getSecondField(nick);
                localResource = XmppUtils.getThirdField(nick);
                jids2.add(sender);
            }
            else if (baseStanza instanceof ConferenceLifecycleEvent) {
                sender = StringUtils.parseName(((ConferenceLifecycleEvent) baseStanza).getConferenceId());
                localResource = "";
                jids2.add(sender);
            }
            else if (baseStanza instanceof ConferenceCallEvent) {
                sender = StringUtils.parseName(((ConferenceCallEvent) baseStanza).getConferenceId());
                localResource = "";
                jids2.add(sender);
            }
            else if (baseStanza instanceof MucNotifyEvent) {
                sender = StringUtils.parseName(((MucNotifyEvent) baseStanza).getTargetNick());
                localResource = "";
                jids2.add(sender);
            }
            else if (baseStanza instanceof PaymentMessage) {
                sender = StringUtils.parseName(((PaymentMessage) baseStanza).getPaymentId());
                localResource = "";
                jids2.add(sender);
            }
            else {
                // Unknown stanza kinds get an empty sender and resource and an empty fetch list,
                // so they are delivered without any fetch.
                sender = localResource = "";
            }
            // Skip group messages sent by this very device
            if (!(StringUtils.parseName(XmppUtils.getBareJid(true)).equals(sender) && XmppUtils.getDeviceResource().equals(localResource))) {
                // Group messages are delivered with mucSilent true and echoOutgoing false. For the
                // non-Message2 kinds localResource is empty, so the skip above also needs the
                // device resource to be empty.
                deliverAfterContactFetch(jids2, message, true, false);
            }
        }
    }

    /**
     * One-to-one chat: only Message2 and PaymentMessage contribute a jid to fetch; other parsed
     * stanzas go on with an empty list.
     */
    private void handleChat(Message message) {
        BaseStanza stanza = BaseStanza.fromStanza(message);
        if (stanza != null) {
            final List<String> jids2 = new ArrayList<String>();
            if (stanza instanceof Message2) {
                jids2.add(StringUtils.parseName(((Message2) stanza).getPeerJid()));
            }
            else if (stanza instanceof PaymentMessage) {
                jids2.add(StringUtils.parseName(((PaymentMessage) stanza).getPaymentId()));
            }
            // Chat messages are never muc-silent nor echoes, so both flags are false and a
            // Message2 here will get a receipt.
            deliverAfterContactFetch(jids2, message, false, false);
        }
    }

    /**
     * Delivery always happens exactly once per call: at once, or after fetchEntries calls back,
     * whichever of its two callbacks runs.
     */
    private void deliverAfterContactFetch(final List<String> jids, final Message message, final boolean mucSilent, final boolean echoOutgoing) {
        ContactsService contactsService = ContactsService.getInstance();
        if (contactsService != null) {
            // Our own local name is skipped, so a message from ourselves never triggers a fetch.
            final String ownBare = StringUtils.parseName(XmppUtils.getBareJid(true));
            final List<String> jids2 = new ArrayList<String>();
            // Null entries, our own name and names the contacts service already knows are filtered
            // out; for example a list of null, our name and one known name leaves nothing to
            // fetch.
            for (String entry : jids) {
                if (entry != null && !entry.equals(ownBare) && contactsService.findContact(entry) == null) {
                    jids2.add(entry);
                }
            }
            // Nothing unknown: deliver on the current thread without waiting.
            if (jids2.isEmpty()) {
                deliverMessage(message, mucSilent, echoOutgoing);
            }
            else {
                // Both callbacks deliver the same message, so a failed fetch only means the sender
                // may still be unknown when notifications build a display name.
                XmppGeneralManager.trimCompleted().fetchEntries(jids2, new Runnable() {
                    @Override
                    public void run() {
                        deliverMessage(message, mucSilent, echoOutgoing);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        deliverMessage(message, mucSilent, echoOutgoing);
                    }
                });
            }
        }
        else {
            // Without a contacts service no lookup is possible, so the message is delivered at
            // once.
            deliverMessage(message, mucSilent, echoOutgoing);
        }
    }

    /**
     * Runs every step of local delivery in a fixed order: chat and roster state, badge, receipt,
     * status, listeners, one notification or sound path, new-user contact feed, and storage.
     */
    private void deliverMessage(final Message message, final boolean mucSilent, boolean echoOutgoing) {
        // The message is parsed again here, so an echo rewritten by handleEcho is read with its
        // new recipient and without the echo extension.
        final BaseStanza baseStanza = BaseStanza.fromStanza(message);
        if (baseStanza != null) {
            // Marks the stanza as coming from the live stream before anyone else sees it.
            baseStanza.setSource("live");
            // The peer is the bare recipient for echoes and the bare sender otherwise; for example
            // name@server/res gives name@server.
            final String peerResource;
            if (echoOutgoing) {
                peerResource = StringUtils.parseBareAddress(message.getTo());
            }
            else {
                peerResource = StringUtils.parseBareAddress(message.getFrom());
            }
            // These five kinds update chat state and may raise the badge; ConferenceCallEvent and
            // ChatStateMessage skip this block.
            if (baseStanza instanceof Message2 || baseStanza instanceof UserEventMessage || baseStanza instanceof MucNotifyEvent || baseStanza instanceof PaymentMessage || baseStanza instanceof ConferenceLifecycleEvent) {
                final Roster roster = XmppGeneralManager.trimCompleted().getRoster();
                // When roster.contains returns false, the stanza is parked with putPendingUpdate and a
                // roster add is queued. No ChatUpdateOperation is queued for it in that case,
                // though the badge, listeners, notifications and storage below still run.
                final boolean dropped = !roster.contains(peerResource);
                // Unread defaults to true for incoming stanzas and false for echoes; for a
                // Message2 it depends only on matchesSender(true), so an echo that does not match
                // would still count as unread.
                boolean incUnread = !echoOutgoing;
                if (baseStanza instanceof Message2) {
                    final boolean isOutgoingOrMucSent = ((Message2)baseStanza).matchesSender(true);
                    incUnread = !isOutgoingOrMucSent;
                }
                final boolean contactModified;
                // The pending update stores incUnread with the stanza, and RosterAddOperation is
                // queued with the local part of the peer and an empty second argument.
                if (dropped) {
                    contactModified = false;
                    XmppGeneralManager.trimCompleted().putPendingUpdate(peerResource, baseStanza, incUnread);
                    RosterAddOperation addOp = new RosterAddOperation(StringUtils.parseName(peerResource), "");
                    OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), addOp, null, null, null, 0);
                }
                else if (baseStanza instanceof ConferenceLifecycleEvent) {
                    // Lifecycle events toggle the unread mark on the cached roster contact whose
                    // entry user equals the bare peer jid.
                    ConferenceLifecycleEvent lifecycleEvent = (ConferenceLifecycleEvent)baseStanza;
                    List<RosterContact> rosterContacts = XmppGeneralManager.trimCompleted().getAllEntries();
                    RosterContact entry = null;
                    if (rosterContacts != null) {
                        for (RosterContact candidate : rosterContacts) {
                            if (candidate.getRosterEntry().getUser().equals(peerResource)) {
                                entry = candidate;
                                break;
                            }
                        }
                    }
                    // BEGIN sets the mark and END clears it; other states and a peer with no
                    // cached contact leave it unchanged. contactModified stays false in every
                    // case.
                    if (entry != null) {
                        if (lifecycleEvent.getState() == ConferenceLifecycleEvent.LifecycleState.END) {
                            entry.setUnread(false);
                        }
                        else if (lifecycleEvent.getState() == ConferenceLifecycleEvent.LifecycleState.BEGIN) {
                            entry.setUnread(true);
                        }
                    }
                    contactModified = false;
                }
                else if (baseStanza instanceof MucNotifyEvent) {
                    // re is read from the roster and entry from the cached contact list; the
                    // change is written to re and, when found, to entry as well.
                    final RosterEntry re = roster.getEntry(peerResource);
                    MucNotifyEvent mucEvent = (MucNotifyEvent) baseStanza;
                    List<RosterContact> rosterContacts = XmppGeneralManager.trimCompleted().getAllEntries();
                    RosterContact entry = null;
                    if (rosterContacts != null) {
                        for (RosterContact candidate : rosterContacts) {
                            if (candidate.getRosterEntry().getUser().equals(peerResource)) {
                                entry = candidate;
                                break;
                            }
                        }
                    }
                    // SUBJECT renames the room only when a subject is present, yet still marks the
                    // contact as modified.
                    if (mucEvent.getEventType() == MucNotifyEvent.MucEventType.SUBJECT) {
                        if (mucEvent.getSubject() != null) {
                            re.setName(mucEvent.getSubject());
                            if (entry != null) {
                                entry.getRosterEntry().setName(mucEvent.getSubject());
                            }
                        }
                        // contactModified is passed to ChatUpdateOperation below, so it must be
                        // true for every event kind that changes room details.
                        contactModified = true;
                    }
                    else if (mucEvent.getEventType() == MucNotifyEvent.MucEventType.AVATAR) {
                        re.setAvatarUrl(mucEvent.getAvatarHash());
                        if (entry != null) {
                            entry.getRosterEntry().setAvatarUrl(mucEvent.getAvatarHash());
                        }
                        contactModified = true;
                    }
                    else if (mucEvent.getEventType() == MucNotifyEvent.MucEventType.POLICY) {
                        re.setPolicy(mucEvent.getPolicy());
                        if (entry != null) {
                            entry.getRosterEntry().setPolicy(mucEvent.getPolicy());
                        }
                        contactModified = true;
                    }
                    else if (mucEvent.getEventType() == MucNotifyEvent.MucEventType.JOIN) {
                        // JOIN changes no cached field but is still reported as a contact change.
                        contactModified = true;
                    }
                    else {
                        contactModified = false;
                    }
                }
                else {
                    contactModified = false;
                }
                // Skipped for a parked stanza, whose update was handed to putPendingUpdate above.
                if (!dropped) {
                    ChatUpdateOperation chatUpdOp = new ChatUpdateOperation(peerResource, baseStanza, incUnread, contactModified);
                    OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), chatUpdOp, null, null, null, 0);
                }
                // The badge grows by one per unread stanza of the five kinds, and only while
                // Indoona.isEnabled() returns true.
                if (Indoona.isEnabled() && incUnread) {
                    Logger.debug(LOG_TAG, "Incrementing Samsung badge due to live message");
                    BadgeManager.getInstance().increment(1);
                }
            }
            // A receipt goes back only for one-to-one, non-echo messages; for example group chat
            // (mucSilent true) and echoes (echoOutgoing true) get none.
            if (baseStanza instanceof Message2) {
                if (!mucSilent && !echoOutgoing) {
                    OperationQueue.enqueueOn(MessageSender.trimCompleted(), new ReceiptOperation((Message2)baseStanza), null, null, null, 0);
                }
                // The status is set before notifyListeners and WriteMessagesOp receive the stanza,
                // so both see SENT for outgoing messages.
                if (((Message2) baseStanza).isOutgoing()) {
                    ((Message2)baseStanza).setStatus(Message2.MessageStatus.SENT);
                }
            }

            // Listeners get every kind handled here, including ChatStateMessage, which is neither
            // stored nor counted as unread.
            if (baseStanza instanceof Message2 || baseStanza instanceof UserEventMessage || baseStanza instanceof MucNotifyEvent || baseStanza instanceof PaymentMessage || baseStanza instanceof ConferenceLifecycleEvent || baseStanza instanceof ConferenceCallEvent || baseStanza instanceof ChatStateMessage) {
                notifyListeners(baseStanza);
            }

            // Notification settings are looked up by the peer's local name, which for group chat
            // is the room name.
            final String peerJidToNotify = StringUtils.parseName(peerResource);
            // The three flags gate the if-else chain below; only the first matching branch runs,
            // so a stanza gets at most one notification or sound path.
            final boolean senderEnabled = NotificationSoundUtils.isNotSilenced(peerJidToNotify);
            final boolean senderSound = NotificationSoundUtils.isSoundEnabled(peerJidToNotify);
            final boolean senderNtf = NotificationSoundUtils.isInAppNotificationEnabled();

            // The ordered broadcast lets an open chat screen decide whether a notification is shown
            if (baseStanza instanceof Message2 && senderEnabled && senderNtf) {
                // Messages matching our own sender produce no notification and no sound in this
                // branch.
                final Message2 msg = (Message2)baseStanza;
                if (!msg.matchesSender(true)) {
                    final String jidToLookup = StringUtils.parseName(msg.getPeerJid());
                    // The display name starts as the roster entry name and, unless mucSilent, is
                    // replaced by the contacts service's display name for the same local name.
                    String displayName = XmppGeneralManager.trimCompleted().getEntryName(jidToLookup);
                    ContactsService service = ContactsService.getInstance();
                    if (!mucSilent && service != null) {
                        displayName = service.buildDisplayContact(jidToLookup, displayName).getDisplayName();
                    }
                    // A missing name with a non-silent message shows the unknown-user string
                    // instead of the message body.
                    if (!mucSilent && android.text.TextUtils.isEmpty(displayName)) {
                        Intent intent = new Intent(ChatFragment.ACTION_PRESENCE_SENSING);
                        intent.putExtra(ChatFragment.EXTRA_PRESENCE_XID, peerJidToNotify);
                        final String peerJid = peerResource;
                        // Each broadcast starts with RESULT_OK and no extras;
                        // getResultExtras(true) then yields an empty bundle, so if no receiver
                        // sets PRESENCE_STATUS_EXTRA the default true applies and the notification
                        // is shown.
                        Indoona.getAppContext().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context ctx, Intent inte) {
                                // A receiver that sets the flag to false suppresses the
                                // notification, and only the sound plays, when sound is enabled.
                                boolean isAwayBool = getResultExtras(true).getBoolean(ChatFragment.PRESENCE_STATUS_EXTRA, true);
                                if (isAwayBool) {
                                    String user = Indoona.getAppContext().getString(R.string.group_info_unknoun_user);
                                    ChatNotificationData data = new ChatNotificationData(Indoona.getAppContext(), user, "", peerJid, mucSilent, false);
                                    NotificationHelper.getInstance().showNotification(Indoona.getAppContext(), data);
                                }
                                else if (senderSound) {
                                    NotificationSoundUtils.playIncomingSound(mucSilent);
                                }
                            }
                        }, null, Activity.RESULT_OK, null, null);
                    }
                    else if (!mucSilent) {
                        // With a known name, the full message notification is built while the
                        // pref_enable_notifiche preference is true or unset; otherwise only the
                        // name is shown.
                        Intent intent = new Intent(ChatFragment.ACTION_PRESENCE_SENSING);
                        intent.putExtra(ChatFragment.EXTRA_PRESENCE_XID, peerJidToNotify);
                        final String displayName2 = displayName;
                        final String peerJid = peerResource;
                        Indoona.getAppContext().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context ctx, Intent inte) {
                                boolean isAwayBool = getResultExtras(true).getBoolean(ChatFragment.PRESENCE_STATUS_EXTRA, true);
                                if (isAwayBool) {
                                    final ChatNotificationData data;
                                    // The preference is read when the broadcast returns, not when
                                    // the message arrives.
                                    if (PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext()).getBoolean("pref_enable_notifiche", true)) {
                                        data = new ChatNotificationData(Indoona.getAppContext(), msg, displayName2);
                                    }
                                    else {
                                        data = new ChatNotificationData(Indoona.getAppContext(), displayName2, "", peerJid, mucSilent, false);
                                    }
                                    NotificationHelper.getInstance().showNotification(Indoona.getAppContext(), data);
                                }
                                else if (senderSound) {
                                    NotificationSoundUtils.playIncomingSound(mucSilent);
                                }
                            }
                        }, null, Activity.RESULT_OK, null, null);
                    }
                    else {
                        // Same flow for muc-silent messages, but the name-only notification passes
                        // an empty first argument and the display name second, the reverse of the
                        // branch above.
                        Intent intent = new Intent(ChatFragment.ACTION_PRESENCE_SENSING);
                        intent.putExtra(ChatFragment.EXTRA_PRESENCE_XID, peerJidToNotify);
                        final String displayName2 = displayName;
                        final String peerJid = peerResource;
                        Indoona.getAppContext().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context ctx, Intent inte) {
                                boolean isAwayBool = getResultExtras(true).getBoolean(ChatFragment.PRESENCE_STATUS_EXTRA, true);
                                if (isAwayBool) {
                                    final ChatNotificationData data;
                                    if (PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext()).getBoolean("pref_enable_notifiche", true)) {
                                        data = new ChatNotificationData(Indoona.getAppContext(), msg, displayName2);
                                    }
                                    else {
                                        data = new ChatNotificationData(Indoona.getAppContext(), "", displayName2, peerJid, mucSilent, false);
                                    }
                                    NotificationHelper.getInstance().showNotification(Indoona.getAppContext(), data);
                                }
                                else if (senderSound) {
                                    NotificationSoundUtils.playIncomingSound(mucSilent);
                                }
                            }
                        }, null, Activity.RESULT_OK, null, null);
                    }
                }
            }
            else if (baseStanza instanceof Message2 && senderSound) {
                // Reached when notifications are off or silenced but sound is on: the sound plays
                // at once, with no broadcast, for messages not matching our own sender.
                if (!((Message2)baseStanza).matchesSender(true)) {
                    NotificationSoundUtils.playIncomingSound(mucSilent);
                }
            }
            else if (baseStanza instanceof ConferenceLifecycleEvent && senderEnabled && senderNtf) {
                // Only a BEGIN event for a conference other than our own bare jid shows a
                // notification, and it is shown at once, without asking a receiver.
                ConferenceLifecycleEvent lifecycleEvent = (ConferenceLifecycleEvent) baseStanza;
                if (ConferenceLifecycleEvent.LifecycleState.BEGIN == lifecycleEvent.getState()) {
                    if (!lifecycleEvent.getConferenceId().equals(XmppUtils.getBareJid(true))) {
                        ChatNotificationData chatNotificationData = new ChatNotificationData(Indoona.getAppContext(), lifecycleEvent);
                        NotificationHelper.getInstance().showNotification(Indoona.getAppContext(), chatNotificationData);
                    }
                }
            }
            else if (baseStanza instanceof ConferenceLifecycleEvent && senderSound) {
                // Sound-only case: the conference-call sound plays only when a receiver reports
                // the user as not away.
                ConferenceLifecycleEvent lifecycleEvent = (ConferenceLifecycleEvent) baseStanza;
                if (ConferenceLifecycleEvent.LifecycleState.BEGIN == lifecycleEvent.getState()) {
                    if (!lifecycleEvent.getConferenceId().equals(XmppUtils.getBareJid(true))) {
                        Intent intent = new Intent(ChatFragment.ACTION_PRESENCE_SENSING);
                        intent.putExtra(ChatFragment.EXTRA_PRESENCE_XID, peerJidToNotify);
                        // With no receiver answering, the default true means away, so no sound
                        // plays.
                        Indoona.getAppContext().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                boolean isAwayBool = getResultExtras(true).getBoolean(ChatFragment.PRESENCE_STATUS_EXTRA, true);
                                if (!isAwayBool) {
                                    Uri alert = NotificationSoundUtils.getConfCallSoundUri();
                                    RingtonePlayer.playSound(Indoona.getAppContext(), alert);
                                }
                            }
                        }, null, Activity.RESULT_OK, null, null);
                    }
                }
            }
            else if (baseStanza instanceof PaymentMessage && senderEnabled && senderNtf) {
                // Payments follow the Message2 pattern: a notification when away, else the
                // incoming sound if enabled.
                final PaymentMessage payment = (PaymentMessage) baseStanza;
                Intent intent = new Intent(ChatFragment.ACTION_PRESENCE_SENSING);
                intent.putExtra(ChatFragment.EXTRA_PRESENCE_XID, peerJidToNotify);
                final String peerJid = peerResource;
                Indoona.getAppContext().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent inte) {
                        boolean isAwayBool = getResultExtras(true).getBoolean(ChatFragment.PRESENCE_STATUS_EXTRA, true);
                        if (isAwayBool) {
                            ChatNotificationData data = new ChatNotificationData(Indoona.getAppContext(), payment, peerJid);
                            NotificationHelper.getInstance().showNotification(Indoona.getAppContext(), data);
                        }
                        else if (senderSound) {
                            NotificationSoundUtils.playIncomingSound(mucSilent);
                        }
                    }
                }, null, Activity.RESULT_OK, null, null);
            }
            else if (baseStanza instanceof PaymentMessage && senderSound) {
                // Sound-only payments play at once, without asking any receiver.
                NotificationSoundUtils.playIncomingSound(mucSilent);
            }
            else if (baseStanza instanceof MucNotifyEvent && senderSound) {
                // Room events never show a notification here; the sound plays only when a receiver
                // reports the user as not away.
                Intent intent = new Intent(ChatFragment.ACTION_PRESENCE_SENSING);
                intent.putExtra(ChatFragment.EXTRA_PRESENCE_XID, peerJidToNotify);
                Indoona.getAppContext().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        boolean isAwayBool = getResultExtras(true).getBoolean(ChatFragment.PRESENCE_STATUS_EXTRA, true);
                        if (!isAwayBool) {
                            NotificationSoundUtils.playIncomingSound(mucSilent);
                        }
                    }
                }, null, Activity.RESULT_OK, null, null);
            }
            else if (baseStanza instanceof ConferenceCallEvent && senderSound) {
                // Conference call events are sound-only and, like room events, play only when a
                // receiver reports not away.
                Intent intent = new Intent(ChatFragment.ACTION_PRESENCE_SENSING);
                intent.putExtra(ChatFragment.EXTRA_PRESENCE_XID, peerJidToNotify);
                Indoona.getAppContext().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        boolean isAwayBool = getResultExtras(true).getBoolean(ChatFragment.PRESENCE_STATUS_EXTRA, true);
                        if (!isAwayBool) {
                            NotificationSoundUtils.playIncomingSound(mucSilent);
                        }
                    }
                }, null, Activity.RESULT_OK, null, null);
            }
            else if (baseStanza instanceof UserEventMessage && senderEnabled && senderNtf) {
                // User events notify when away and play a sound otherwise; the final stanza is
                // captured and cast back inside the receiver.
                Intent intent = new Intent(ChatFragment.ACTION_PRESENCE_SENSING);
                intent.putExtra(ChatFragment.EXTRA_PRESENCE_XID, peerJidToNotify);
                final String peerJid = peerResource;
                Indoona.getAppContext().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent inte) {
                        boolean isAwayBool = getResultExtras(true).getBoolean(ChatFragment.PRESENCE_STATUS_EXTRA, true);
                        if (isAwayBool) {
                            ChatNotificationData data = new ChatNotificationData(Indoona.getAppContext(), (UserEventMessage)baseStanza, peerJid);
                            NotificationHelper.getInstance().showNotification(Indoona.getAppContext(), data);
                        }
                        else if (senderSound) {
                            NotificationSoundUtils.playIncomingSound(mucSilent);
                        }
                    }
                }, null, Activity.RESULT_OK, null, null);
            }
            else if (baseStanza instanceof UserEventMessage && senderSound) {
                // Sound-only user events play only when a receiver reports not away.
                Intent intent = new Intent(ChatFragment.ACTION_PRESENCE_SENSING);
                intent.putExtra(ChatFragment.EXTRA_PRESENCE_XID, peerJidToNotify);
                Indoona.getAppContext().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        boolean isAwayBool = getResultExtras(true).getBoolean(ChatFragment.PRESENCE_STATUS_EXTRA, true);
                        if (!isAwayBool) {
                            NotificationSoundUtils.playIncomingSound(mucSilent);
                        }
                    }
                }, null, Activity.RESULT_OK, null, null);
            }

            // NEW_USER events feed their sender into contact sync; a null sender contact is only
            // logged.
            if (baseStanza instanceof UserEventMessage) {
                UserEventMessage userEventMessage = (UserEventMessage) baseStanza;
                if (userEventMessage.getType() == UserEventMessage.UserEventType.NEW_USER) {
                    Person person = userEventMessage.getSenderContact();
                    Logger.info(LOG_TAG, "got an indoona contact for a new_user: " + person);
                    if (person != null) {
                        // Queued on ContactSyncTask.trimCompleted() rather than the XMPP or SQLite
                        // queues.
                        FeedAppContactsTask task = new FeedAppContactsTask(person);
                        OperationQueue.enqueueOn(ContactSyncTask.trimCompleted(), task, null, null, null, 0);
                    }
                }
            }
            // Stored last, after every other step is queued or run; ChatStateMessage is never
            // written.
            if (baseStanza instanceof Message2 || baseStanza instanceof UserEventMessage || baseStanza instanceof MucNotifyEvent || baseStanza instanceof PaymentMessage || baseStanza instanceof ConferenceLifecycleEvent || baseStanza instanceof ConferenceCallEvent) {
                WriteMessagesOp msgOp = new WriteMessagesOp(peerResource, baseStanza);
                OperationQueue.enqueueOn(SqliteOperationHandler.getInstance(), msgOp, null, null, null, 0);
            }
        }
    }

    /**
     * Dispatches one stanza to the registered listeners through a Runnable handed to
     * CurrencyUtils.runOnMainThread.
     */
    public void notifyListeners(final BaseStanza stanza) {
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                    // The snapshot is taken when the runnable runs, so listeners added or removed
                    // before then are included or skipped; null entries are passed over.
                    List<MessageListener> listeners = getInstance().getListeners();
                    for (MessageListener listener : listeners) {
                        if (listener != null) {
                            listener.onMessage(stanza);
                        }
                    }
                }
            });
    }

}
