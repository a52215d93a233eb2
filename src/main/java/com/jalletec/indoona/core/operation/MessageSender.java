/*
 * Sends outgoing chat traffic over XMPP as queued operations: text, sticker, location, contact and
 * media messages, delivery receipts and composing or paused chat states. Public send methods build
 * a MessageOperation subclass and enqueue it on the singleton. canEnqueue parks retryable
 * operations in deferredOperations while the XMPP manager reports no connection, and puts them
 * back on the next chat update. perform builds each stanza, sends it and writes the outcome to
 * SQLite. Media goes in two steps: an upload, then an inline send of the returned file reference.
 * Sends that fail for good are stored as FAILED, their chats kept in a persisted retry list, and
 * reported to listeners, an ordered broadcast or a notification.
 */
package com.jalletec.indoona.core.operation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.app.notification.ChatNotificationData;
import com.jalletec.indoona.app.notification.NotificationHelper;
import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.operation.OperationQueue.Operation;
import com.jalletec.indoona.core.parser.MediaParser;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.core.e.extensions.ComposingState;
import com.jalletec.indoona.core.e.extensions.ContactExtension;
import com.jalletec.indoona.core.e.extensions.CustomTime;
import com.jalletec.indoona.core.e.extensions.Geolocation;
import com.jalletec.indoona.core.e.extensions.OobExtension;
import com.jalletec.indoona.core.e.extensions.PausedState;
import com.jalletec.indoona.core.e.extensions.ReceiptExtension;
import com.jalletec.indoona.core.e.iq.RetrieveHistoryIq;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends XMPP messages, receipts, chat states and media uploads through a retrying
 * operation queue. Retryable operations are deferred while the XMPP connection is
 * not connected and enqueued again once the connection reports a chat update.
 */
public class MessageSender extends RetryingOperation {

    /**
     * Callbacks run from the success and failure runnables of the send methods. onMessageFailed is
     * asked of each listener in turn, and the first one returning true stops both the loop and the
     * fallback DB reload in notifyMessageFailed.
     */
    public static interface MessageSenderListener {
        /**
         * Message has been sent.
         *
         * @param message Message that has been sent.
         */
        public void onMessageSent(Message2 message);

        /**
         * Message has failed to be sent.
         * If method returns true, it will denote that chat status update in the chats list has
         * been performed for particular message failure by the listener, so message sender
         * doesn't need to do it again.
         *
         * @param msgId Message ID.
         * @param peerXid Peer XID.
         * @param isMuc Is message a group chat message.
         * @param error Error code.
         * @return true, if chat status update for failed message has been performed; false,
         *         otherwise.
         */
        public boolean onMessageFailed(String msgId, String peerXid, boolean isMuc, int error);
    }

    /**
     * Operation types.
     */
    private static final int
        TYPE_SEND_MESSAGE = 201,
        TYPE_UPLOAD_MEDIA = 202,
        TYPE_RECEIPT = 203,
        TYPE_CHAT_ACTIVE = 204,
        TYPE_CHAT_INACTIVE = 205
    ;

    /**
     * Operation parameter keys.
     */
    private static final String MESSAGING__MESSAGE_ID = "OP_PARAM_KEY__XMPP_MESSAGING__MESSAGE_ID";
    /**
     * Keys into each operation's parameter map. MessageOperation always puts the message id, peer
     * XID, text and MUC flag. The other keys are present only for the operation kinds whose
     * constructors put them, so perform must cope with nulls for them.
     */
    private static final String MESSAGING__PEER_XID = "OP_PARAM_KEY__XMPP_MESSAGING__PEER_XID";
    private static final String MESSAGING__PEER_JID = "OP_PARAM_KEY__XMPP_MESSAGING__PEER_JID";
    private static final String MESSAGING__MESSAGE_TEXT = "OP_PARAM_KEY__XMPP_MESSAGING__MESSAGE_TEXT";
    private static final String MESSAGING__IS_MUC_MESSAGE = "OP_PARAM_KEY__XMPP_MESSAGING__IS_MUC_MESSAGE";
    /**
     * Media keys: the file id and media type are Strings, the two URI keys hold android.net.Uri
     * values, and perform casts them to those types.
     */
    private static final String MESSAGING__OOB_FILE_ID = "OP_PARAM_KEY__XMPP_MESSAGING__OOB_FILE_ID";
    private static final String MESSAGING__OOB_MEDIA_TYPE = "OP_PARAM_KEY__XMPP_MESSAGING__OOB_MEDIA_TYPE";
    private static final String MESSAGING__OOB_MEDIA_URI = "OP_PARAM_KEY__XMPP_MESSAGING__OOB_MEDIA_URI";
    private static final String MESSAGING__OOB_PREVIEW_URI = "OP_PARAM_KEY__XMPP_MESSAGING__OOB_PREVIEW_URI";
    /**
     * Latitude and longitude are stored as Strings (String.valueOf of the Location doubles) and
     * passed to Geolocation unchanged.
     */
    private static final String MESSAGING__GEO_LAT = "OP_PARAM_KEY__XMPP_MESSAGING__GEO_LAT";
    private static final String MESSAGING__GEO_LON = "OP_PARAM_KEY__XMPP_MESSAGING__GEO_LON";
    private static final String MESSAGING__GEO_DESC = "OP_PARAM_KEY__XMPP_MESSAGING__GEO_DESC";
    private static final String MESSAGING__CONTACT = "OP_PARAM_KEY__XMPP_MESSAGING__CONTACT_EXTENSION";
    /**
     * Receipt keys, set only by ReceiptOperation: the acknowledged message's packet id and its
     * Long timestamp.
     */
    private static final String MESSAGING__RECEIPT_ID = "OP_PARAM_KEY__XMPP_MESSAGING__RECEIPT_ID";
    private static final String MESSAGING__RECEIPT_TIMESTAMP = "OP_PARAM_KEY__XMPP_MESSAGING__RECEIPT_TIMESTAMP";

    /**
     * Singleton instance.
     */
    private static MessageSender instance = null;

    /**
     * The canonical class name serves as the log tag and as the prefix that keeps the intent
     * action and extra names below unique.
     */
    private static final String TAG = MessageSender.class.getCanonicalName();

    /**
     * Sent through LocalBroadcastManager after a message is echoed back by the server. It carries
     * the stanza XML and the recipient address.
     */
    public static final String ACTION_OUTGOING_XMPP_MESSAGE = TAG + ".ACTION_OUTGOING_XMPP_MESSAGE";
    public static final String ACTION_DELETE_XMPP_ROSTER_ITEM = TAG + ".ACTION_DELETE_XMPP_ROSTER_ITEM";
    public static final String ACTION_DELETE_XMPP_MESSAGE = TAG + ".ACTION_DELETE_XMPP_MESSAGE";
    /**
     * Sent as an ordered broadcast by loadPendingMessages, once per chat that needs a retry, with
     * the chat JID and a failed count that may be 0.
     */
    public static final String ACTION_FAILED_MESSAGES_FOUND = TAG + ".ACTION_FAILED_MESSAGES_FOUND";
    public static final String EXTRA_MESSAGE_XML_SOURCE = TAG + ".EXTRA_MESSAGE_XML_SOURCE";
    public static final String EXTRA_MESSAGE_PEER_JID = TAG + ".EXTRA_MESSAGE_PEER_JID";
    public static final String EXTRA_MESSAGE_DELETE_ALL = TAG + ".EXTRA_MESSAGE_DELETE_ALL";
    public static final String EXTRA_MESSAGE_FROM = TAG + ".EXTRA_MESSAGE_FROM";
    public static final String EXTRA_MESSAGE_TO = TAG + ".EXTRA_MESSAGE_TO";
    public static final String EXTRA_FAILED_MESSAGES_COUNT = TAG + ".EXTRA_FAILED_MESSAGES_COUNT";
    /**
     * A boolean that a receiver of ACTION_FAILED_MESSAGES_FOUND sets in the result extras to tell
     * the final receiver that the failed messages were already dealt with.
     */
    public static final String EXTRA_RESULT_FAILED_MESSAGES_HANDLED = TAG + ".EXTRA_RESULT_FAILED_MESSAGES_HANDLED";

    /**
     * List of jids containing unsent messages.
     */
    private ArrayList<String> failedChatJids = new ArrayList<>();

    /**
     * Listeners for the message status changes.
     */
    private final ArrayList<MessageSenderListener> listeners = new ArrayList<>();

    /**
     * Deferred operations in the sender thread cannot be processed because connection has been lost.
     */
    protected final ArrayList<Operation<?, ?>> deferredOperations = new ArrayList<>();

    /**
     * Protected so that callers normally get the shared instance through getOrCreateInstance. The
     * argument 3 is passed straight to RetryingOperation.
     */
    protected MessageSender() {
        super(3);
    }

    /**
     * Returns the current singleton without creating it. It is null before getOrCreateInstance and
     * after destroyInstance, and every send method enqueues on whatever it returns.
     */
    public static MessageSender trimCompleted() { return instance; }

    /** Factory method. */
    public static MessageSender getOrCreateInstance() {
        // Lazily creates the singleton on first use. Later calls return the same object until
        // destroyInstance clears it.
        if (null == instance) {
            instance = new MessageSender();
        }

        return instance;
    }


    /**
     * Shutdown message sender operations handler and close all tasks.
     *
     */
    public static void destroyInstance(Handler handler) {
        // Shuts down the queue through the given handler before dropping the reference, so that a
        // later getOrCreateInstance starts with fresh queues and an empty deferred list.
        if (null != instance) {
            MessageSender.instance.shutdown(handler);
            instance = null;
        }
    }

    /**
     * Removal and addition lock the listeners list. The notify methods read it by index without
     * that lock.
     */
    public void removeListener(MessageSenderListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The contains check keeps a listener from being registered twice, so each registered listener
     * receives each event once.
     */
    public void addListener(MessageSenderListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Reads the persisted list of chat JIDs that still need a failed-message retry. A missing
     * preference gives an empty list.
     */
    public ArrayList<String> loadRetryChats() {
        ArrayList<String> retryChats = new ArrayList<>();
        String chats = PrefsCache.getString("KEY_CHATS_FOR_RETRY_SEND", (String) null);
        if (chats != null) {
            // Malformed JSON is swallowed, so the caller gets the entries read before the parse
            // error, or an empty list.
            try {
                JSONArray array = new JSONArray(chats);
                for (int i = 0; i < array.length(); i++) {
                    String jid = array.getString(i);
                    retryChats.add(jid);
                }
            } catch (JSONException e) {
            }
        }

        return retryChats;
    }

    /**
     * Stores the whole list as one JSON array string under the same key that loadRetryChats reads,
     * replacing the previous value.
     */
    public void saveRetryChats(ArrayList<String> chats) {
        JSONArray array = new JSONArray(chats);
        PrefsCache.putWithExpiry("KEY_CHATS_FOR_RETRY_SEND", array.toString(), 0);
    }

    /**
     * Counts FAILED outgoing messages of one chat in SQLite and, if there are any, shows the
     * failed-message notification through notifyFailedMessages. An empty result does nothing, and
     * a DB failure is only logged.
     */
    public void loadFailedMessages(final String chatJid, Handler handler) {
        // The current time goes through XmppUtils.adjustTime before it becomes the fetch bound, so
        // that it matches the time base of the stored timestamps.
        final long timeNow = XmppUtils.adjustTime(System.currentTimeMillis());
        final SqliteOperationHandler.FetchOutgoingMessagesOp fetchMessagesOp =
                new SqliteOperationHandler.FetchOutgoingMessagesOp(chatJid, timeNow, 0,
                        Message2.MessageStatus.FAILED);
        // The fetch runs on the SQLite operation handler. The first runnable reads its result, the
        // second handles a failed fetch. The trailing 0 is passed through as given.
        OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), fetchMessagesOp, handler,
                new Runnable() {
                    @Override
                    public void run() {
                        // The result is cast to a raw List because only its size is used here.
                        List<?> failedMessages = (List<?>) fetchMessagesOp.getResult();
                        if (failedMessages == null || failedMessages.isEmpty()) {
                            // No failed messages for the given chat
                            return;
                        }

                        // Loading of failed messages is successful, let's update chat status
                        notifyFailedMessages(chatJid, failedMessages.size());
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.e(TAG,
                                "Failed messages loading for chat " + chatJid + " from DB has failed!!");
                    }
                }, 0);
    }

    /**
     * Once a chat's failures are being shown, it is taken off the in-memory retry list and the
     * list is saved again, so the next loadPendingMessages does not announce it twice.
     */
    private void notifyFailedMessages(String chatJid, int failedMessagesCount) {
        // Notify failed messages
        failedChatJids.remove(chatJid);
        // This saves the whole remaining list, so any chat added to failedChatJids by perform is
        // persisted here as well.
        saveRetryChats(failedChatJids);

        // Show notification with list of chats with failed messages
        ChatNotificationData chatManager =
                new ChatNotificationData(
                        Indoona.getAppContext(),
                        chatJid,
                        failedMessagesCount);
        // Builds the notification data from the chat JID and the failure count and hands it to the
        // shared NotificationHelper to display.
        NotificationHelper notificationManager =
                NotificationHelper.getInstance();

        notificationManager.showNotification(
                Indoona.getAppContext(),
                chatManager
        );
    }

    /**
     * Returns the stanzas whose packet id matches no SendMessageOperation or UploadMediaOperation
     * in the pending list or in deferredOperations. For example, if message A is deferred and B is
     * nowhere, [A, B] gives [B]. Input order is kept.
     */
    public ArrayList<BaseStanza> filterUnqueued(List<BaseStanza> stanzas) {
        ArrayList<BaseStanza> unqueued = new ArrayList<>();
        for (BaseStanza s  : stanzas) {
            String packetId = s.getStanza().getPacketID();
            boolean queued = false;
            // The pending list comes from the base class and is locked on its own monitor, one
            // stanza at a time, so each check sees a consistent list.
            synchronized (pending) {
                for (Operation<?, ?> pendingOp : pending) {
                    if ((pendingOp instanceof SendMessageOperation ||
                            pendingOp instanceof UploadMediaOperation) &&
                            packetId.equals((String) pendingOp.getParams()
                                    .get(MESSAGING__MESSAGE_ID))) {
                        queued = true;
                        break;
                    }
                }
            }

            // The deferred list is searched only when pending had no match. An operation parked by
            // canEnqueue lives only in deferredOperations.
            if (!queued) {
                synchronized (deferredOperations) {
                    for (Operation<?, ?> deferredOp : deferredOperations) {
                        if ((deferredOp instanceof SendMessageOperation ||
                                deferredOp instanceof UploadMediaOperation) &&
                                packetId.equals((String) deferredOp.getParams()
                                        .get(MESSAGING__MESSAGE_ID))) {
                            queued = true;
                            break;
                        }
                    }
                }
            }

            if (!queued) {
                unqueued.add(s);
            }
        }

        return unqueued;
    }

    /**
     * At start-up or on reconnect, loads the stored messages, marks each outgoing one that has no
     * queued operation as FAILED, and raises one ordered broadcast per chat, whether the chat came
     * from this scan or from the saved retry list.
     */
    public void loadPendingMessages(Handler handler) {
        final long timeNow = XmppUtils.adjustTime(System.currentTimeMillis());
        final SqliteOperationHandler.FetchMessagesOp fetchMessagesOp =
                new SqliteOperationHandler.FetchMessagesOp("*", timeNow, 0);
        OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), fetchMessagesOp, handler,
                new Runnable() {
                    @Override
                    public void run() {
                        // Starts from the persisted retry chats, so chats saved in an earlier
                        // session are announced even when this scan finds nothing for them.
                        ArrayList<String> chatsForRetry = loadRetryChats();
                        // Outgoing messages that still have a live send or upload operation are
                        // excluded here, so messages currently in flight are not marked FAILED.
                        ArrayList<BaseStanza> stanzas =
                                filterUnqueued((List<BaseStanza>) fetchMessagesOp.getResult());
                        final HashMap<String, Integer> chatFailedMessagesCount = new HashMap<>();
                        for (BaseStanza stanza : stanzas) {
                            if (stanza instanceof Message2) {
                                Message2 message = (Message2) stanza;

                                // Incoming messages are ignored. Only outgoing ones can be left
                                // unsent.
                                if (!message.isOutgoing()) {
                                    continue;
                                }

                                // Messages not yet FAILED are changed in memory and written back
                                // with a separate WriteMessagesOp. Ones already FAILED skip the
                                // write but are still counted.
                                if (!Message2.MessageStatus.FAILED.equals(message.getStatus())) {
                                    // Update message status to be failed
                                    message.setStatus(Message2.MessageStatus.FAILED);
                                    SqliteOperationHandler.WriteMessagesOp wmo =
                                            new SqliteOperationHandler.WriteMessagesOp(
                                                    message.getPeerJid(), message);
                                    OperationQueue.enqueueOn(
                                            SqliteOperationHandler.trimCompleted(),
                                            wmo, null, null, null, 0);
                                }
                                // Each chat is added once, even when it has several failed
                                // messages.
                                if (!chatsForRetry.contains(message.getPeerJid())) {
                                    chatsForRetry.add(message.getPeerJid());
                                }

                                // Per-chat tally: three unsent outgoing messages to chat X give
                                // {X: 3}. The first message puts 1 and each later one adds 1.
                                Integer countObj = chatFailedMessagesCount.get(message.getPeerJid());
                                if (countObj == null) {
                                    chatFailedMessagesCount.put(message.getPeerJid(), 1);
                                } else {
                                    chatFailedMessagesCount.put(message.getPeerJid(), countObj + 1);
                                }
                            }
                        }

                        // Empty JIDs, which can come from the saved list, are skipped so that no
                        // broadcast goes out without a peer.
                        for (final String chatJid : chatsForRetry) {
                            if (!TextUtils.isEmpty(chatJid)) {
                                // Chats saved for retry may have no pending failed message here
                                Integer countObj = chatFailedMessagesCount.get(chatJid);
                                // A chat known only from the saved list has no entry in the tally,
                                // so its count is 0. The final receiver then reloads the real
                                // count from the DB.
                                final int count = countObj != null ? countObj : 0;
                                // An ordered broadcast lets a receiver mark the case as handled
                                // before the final receiver below decides whether to notify.
                                Intent failedMessagesIntent =
                                        new Intent(ACTION_FAILED_MESSAGES_FOUND);
                                failedMessagesIntent.putExtra(EXTRA_MESSAGE_PEER_JID, chatJid);
                                failedMessagesIntent.putExtra(EXTRA_FAILED_MESSAGES_COUNT, count);

                                // Load failed messages for listener if present
                                Indoona.getAppContext().sendOrderedBroadcast(
                                        failedMessagesIntent, null,
                                        new BroadcastReceiver() {
                                            @Override
                                            public void onReceive(Context context, Intent intent) {
                                                // getResultExtras(true) gives an empty Bundle when
                                                // no receiver set any, so a missing flag reads as
                                                // false.
                                                Bundle extras = getResultExtras(true);
                                                boolean messagesLoaded =
                                                        extras.getBoolean(
                                                                EXTRA_RESULT_FAILED_MESSAGES_HANDLED, false);
                                                // When a receiver has set the handled flag, nothing
                                                // more is done for this chat.
                                                if (messagesLoaded) {
                                                    // Failed messages loading has been performed
                                                    // by filtered receiver
                                                } else {
                                                    // A zero count triggers a fresh DB query
                                                    // (loadFailedMessages). A positive count is shown
                                                    // directly, since the scan has already counted it.
                                                    if (count == 0) {
                                                        // Load full list of failed messages from DB
                                                        loadFailedMessages(chatJid, new Handler());
                                                    } else {
                                                        // We have already correct failed messages
                                                        // count
                                                        notifyFailedMessages(chatJid, count);
                                                    }
                                                }
                                            }
                                        },
                                        null, Activity.RESULT_OK, null, null);
                            }
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.e(TAG,
                                "Pending messages loading from DB has failed!!");
                    }
                }, 0);

    }

    /**
     * Gatekeeper before execution. Returning false keeps the operation from running now. Only
     * retryable MessageOperations are held back, and only while a manager exists and reports not
     * connected. A missing manager lets everything through.
     */
    @Override
    protected boolean canEnqueue(Operation<?, ?> operation, final Handler handler,
                                 final Runnable onSuccess, final Runnable onFailure) {
        if (operation instanceof MessageOperation &&
                ((MessageOperation) operation).isRetryable()) {
            // With no XmppGeneralManager instance this check is skipped and the operation runs at
            // once.
            if (XmppGeneralManager.trimCompleted()!= null && !XmppGeneralManager.trimCompleted().isConnected()) { // Not connected yet to the server
                // The failure runnable is posted right away with the error cleared. The send
                // methods' failure runnables ignore a null error, so a deferred operation does not
                // report a failure to listeners here.
                if (handler != null && onFailure != null) { // Error notification to message sender
                    operation.setError(null);
                    operation.setResult(null);
                    handler.post(onFailure);
                }

                // Add operation to deferred queue
                synchronized (queue) {
                    // The operation is moved from the run queue to deferredOperations, where
                    // filterUnqueued, removeTimer and cancelMessagesById can still find it.
                    queue.remove(operation);
                }
                synchronized (deferredOperations) {
                    // The deferred list has its own lock, separate from the queue lock, and the
                    // two are never held together here.
                    deferredOperations.add(operation);
                }

                // Wait for connection to retry operation
                XmppGeneralManager.Listener listener = new XmppGeneralManager.Listener() {
                    @Override
                    public void onConnectionClosed(Exception e) {
                        // Do nothing
                    }

                    @Override
                    public void onReconnecting(int seconds) {
                        // Do nothing
                    }

                    @Override
                    public void onReconnectFailed() {
                        // Do nothing
                    }

                    @Override
                    public void onChatUpdated(String chatId, RetrieveHistoryIq iq) {
                        // The first chat update after deferral decides the operation's fate. A
                        // cancelled (done) operation is just dropped. Otherwise it goes back to
                        // the queue and is enqueued again with the original callbacks.
                        if (!operation.isDone()) {
                            // Hook in messages to queue to be executed
                            synchronized (queue) {
                                // The operation is put back into the queue before it leaves the
                                // deferred list, so there is no moment when it is in neither
                                // collection.
                                queue.add(operation);
                            }

                            // Now message is here so remove from deferred ops to let
                            // 'enqueue' method identify the op and execute it
                            synchronized (deferredOperations) {
                                deferredOperations.remove(operation);
                            }

                            // Start executing
                            enqueue(operation, handler, onSuccess, onFailure, 0);
                        } else {
                            // Remove operation because it's done
                            synchronized (deferredOperations) {
                                // A done operation is removed from deferredOperations only, and
                                // since it was taken out of the queue earlier, nothing holds it
                                // any more.
                                deferredOperations.remove(operation);
                            }
                        }

                        // Stop listening
                        XmppGeneralManager.removeListener(this);
                    }
                };

                // Each deferred operation registers its own one-shot listener, which removes
                // itself in onChatUpdated. Ten deferred sends give ten listeners, released on the
                // first chat update.
                XmppGeneralManager.addListener(listener);
                // Telling the caller not to run the operation now, which leaves the listener above
                // as the only way it gets to run.
                return false;
            }
        }

        // Non-message operations, non-retryable ones such as chat states, and any operation while
        // connected proceed normally.
        return true;
    }

    /**
     * Custom callback to handle the operation.
     *
     * @param operation Operation to handle.
     * @return True, if operation successfully handled; false, otherwise.
     */
    @Override
    protected boolean perform(Operation<?, ?> operation) {
        // Runs one operation on the sender thread and returns whether it succeeded. On failure the
        // operation's error code is set for the retry logic, and the result is the Message2 where
        // one applies.
        boolean doneSuccessfully = false;

        // Message sends block until the server echoes the stanza back. Only that echo counts as
        // success.
        if (operation instanceof SendMessageOperation) {
            final SendMessageOperation op = (SendMessageOperation) operation;
            String msgId = (String) op.getParams().get(MESSAGING__MESSAGE_ID);
            // The MUC flag is unboxed here. MessageOperation always puts it, so the cast does not
            // see a missing key.
            boolean isMuc = (Boolean) op.getParams().get(MESSAGING__IS_MUC_MESSAGE);

            // Build text message
            String peerXid = (String) op.getParams().get(MESSAGING__PEER_XID);
            String content = (String) op.getParams().get(MESSAGING__MESSAGE_TEXT);

            // The sender domain and recipient address both depend on the MUC flag. If either comes
            // back empty, the send is abandoned with error 900 and no result.
            String from = XmppUtils.getDomainFor(peerXid, isMuc);
            String to = XmppUtils.buildAddress(peerXid, isMuc);

            if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
                Logger.d("xmpp", "Sending a message to (jid): " + to);

                // The message type is groupchat for MUC and chat otherwise. The packet id is the
                // client message id, which also keys the DB row and is used for matching in
                // filterUnqueued.
                Message message = new Message();
                message.setType(isMuc ? Message.Type.groupchat : Message.Type.chat);
                message.setFrom (from);
                message.setTo (to);
                message.setPacketID(msgId);

                // Set text into the message
                if (!TextUtils.isEmpty(content)) {
                    message.setBody(content);
                }

                // The OOB extension is added only when both the file id and the media type are
                // present, matching the condition the constructor used to store them.
                String oobFileId = (String) op.getParams().get(MESSAGING__OOB_FILE_ID);
                String oobMediaType = (String) op.getParams().get(MESSAGING__OOB_MEDIA_TYPE);
                if (!TextUtils.isEmpty(oobFileId) && !TextUtils.isEmpty(oobMediaType)) {
                    // Add media information into the message
                    OobExtension oobExtension = new OobExtension(oobMediaType, oobFileId);
                    message.addExtension(oobExtension);
                }

                // Both coordinates are required. The description is optional and may be null.
                String geoLon = (String) op.getParams().get(MESSAGING__GEO_LON);
                String geoLat = (String) op.getParams().get(MESSAGING__GEO_LAT);
                String geoDesc = (String) op.getParams().get(MESSAGING__GEO_DESC);
                if (!TextUtils.isEmpty(geoLon) && !TextUtils.isEmpty(geoLat)) {
                    // Add geolocation into the message
                    Geolocation geoExtension = new Geolocation(geoLat, geoLon, geoDesc);
                    message.addExtension(geoExtension);
                }

                // The URIs are not sent. They only become a local Attachment on the stored
                // Message2, and only when a media type is also present.
                Uri mediaUri = (Uri) op.getParams().get(MESSAGING__OOB_MEDIA_URI);
                Uri previewUri = (Uri) op.getParams().get(MESSAGING__OOB_PREVIEW_URI);

                Message2.Attachment attachment = null;
                if (!TextUtils.isEmpty(oobMediaType) && mediaUri != null) {
                    // Add attachment information to message
                    attachment =
                            new Message2.Attachment(oobMediaType, mediaUri, previewUri);
                }

                // Contact messages carry the extension object prepared by the caller, stored under
                // MESSAGING__CONTACT by the contact constructor.
                ContactExtension contactExt =
                        (ContactExtension) op.getParams().get(MESSAGING__CONTACT);
                if (contactExt != null) {
                    message.addExtension(contactExt);
                }

                // Send message and wait for response
                boolean messageSentSuccessfully = false;
                try {
                    // A blocking send that returns the reply packet. A null reply, a reply that is
                    // not a Message, or an XMPPException all leave messageSentSuccessfully false
                    // with error 800.
                    Packet response = XmppUtils.sendPacketAndWait(
                            XmppGeneralManager.trimCompleted().getConnection(), message);

                    // The reply must parse into a Message2, otherwise error 800 is set even though
                    // a packet arrived.
                    if (response != null && response instanceof Message) {
                        // Take the timestamp of the echoed message
                        Message2 echoMsg = Message2.fromStanza((Message) response);

                        if (echoMsg != null) {
                            // The echo's timestamp is copied onto the local stanza as CustomTime
                            // before it is serialised, so the stored message and the broadcast
                            // carry the server-side time.
                            message.addExtension(new CustomTime(echoMsg.getTimestamp()));
                            doneSuccessfully = true;
                            messageSentSuccessfully = true;

                            // The broadcast is local only and goes out after the timestamp is
                            // attached, so listeners receive the same XML that is stored.
                            Intent xmppMessage = new Intent(ACTION_OUTGOING_XMPP_MESSAGE);
                            xmppMessage.putExtra(EXTRA_MESSAGE_XML_SOURCE, message.toXML());
                            xmppMessage.putExtra(EXTRA_MESSAGE_PEER_JID, message.getTo());
                            android.support.v4.content.LocalBroadcastManager.getInstance(
                                    Indoona.getAppContext()).sendBroadcast(xmppMessage);
                        } else {
                            op.setError(800);
                            Logger.e("xmpp",
                                    "The response message is not an OrganicMessage, id: " +
                                            response.getPacketID());
                        }
                    } else {
                        Logger.e("xmpp", "The response message is:" + response);
                        op.setError(800);
                    }
                } catch (XMPPException ex) {
                    op.setError(800);
                }

                // Update message status
                Message2 msg = Message2.fromStanza(message);
                msg.setStatus(messageSentSuccessfully ?
                        Message2.MessageStatus.SENT : Message2.MessageStatus.FAILED);
                if (attachment != null) {
                    msg.setAttachment(attachment);
                }

                Logger.d("sql " + TAG, "xmpp message sent: " + messageSentSuccessfully + ", " +
                        msg.toString());

                // Write message status to SQL
                String chatJid = org.jivesoftware.smack.util.StringUtils.parseBareAddress(to);
                // On success the chat list is updated and the message written. Both are queued
                // without callbacks, so their outcome does not affect this operation.
                if (messageSentSuccessfully) {
                    XmppGeneralManager.ChatUpdateOperation chatUpdateOp =
                            new XmppGeneralManager.ChatUpdateOperation(
                                    chatJid,
                                    msg,
                                    false,
                                    false);
                    OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(),
                            chatUpdateOp, null, null, null, 0);

                    SqliteOperationHandler.WriteMessagesOp wmo =
                        new SqliteOperationHandler.WriteMessagesOp(chatJid, msg);
                    OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(),
                        wmo, null, null, null, 0);
                } else {
                    // FAILED is written only when no retry follows. With error 800 and a retry
                    // count below 5 nothing is stored yet. At count 5, or for any error
                    // shouldRetry rejects, the chat joins failedChatJids and the row is written.
                    if (!op.shouldRetry() ||
                            op.getRetryCount() == op.getMaxRetries()) { // Failed message notify
                        if (!failedChatJids.contains(msg.getPeerJid())) {
                            failedChatJids.add(msg.getPeerJid());
                        }

                        SqliteOperationHandler.WriteMessagesOp wmo =
                            new SqliteOperationHandler.WriteMessagesOp(chatJid, msg);
                        OperationQueue.enqueueOn(
                            SqliteOperationHandler.trimCompleted(),
                            wmo,
                            op.getHandler(),
                            null, null, 0);
                    }
                }

                // Set message as a result
                op.setResult(msg);
            } else {
                // Reached only when the addresses are empty. No result is set, so the success
                // runnable of a caller would see a null message.
                op.setError(900);
            }
        } else if (operation instanceof ReceiptOperation) {
            // A receipt is a bare message carrying a ReceiptExtension. Its own packet id is a
            // random UUID, and the receipt id names the acknowledged message.
            ReceiptOperation op = (ReceiptOperation) operation;
            String msgId = (String) op.getParams().get(MESSAGING__MESSAGE_ID);

            // Build text message
            String peerXid = (String) op.getParams().get(MESSAGING__PEER_XID);
            String receiptId = (String) op.getParams().get(MESSAGING__RECEIPT_ID);
            // Unboxes the Long that ReceiptOperation stored from the original message's timestamp.
            long receiptTimestamp = (Long) op.getParams().get(MESSAGING__RECEIPT_TIMESTAMP);

            String from = XmppUtils.getDomainFor(peerXid, false);
            String to = XmppUtils.buildAddress(peerXid, false);

            // Receipts are never MUC: both addresses are built with the flag false.
            if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)) {
                Message message = new Message();
                message.setFrom(from);
                message.setTo(to);
                message.setPacketID(msgId);

                if (!TextUtils.isEmpty(receiptId)) {
                    // Add receipt info into the message
                    ReceiptExtension receiptExt =
                        new ReceiptExtension(receiptId, receiptTimestamp);
                    message.addExtension(receiptExt);

                    // When not connected, the receipt is not sent but still counts as done. A send
                    // that throws returns false with error 800, which ReceiptOperation.shouldRetry
                    // accepts for a retry.
                    if (XmppGeneralManager.trimCompleted().isConnected()) {
                        // Send message only when we are connected
                        XMPPConnection xmppConn =
                            XmppGeneralManager.trimCompleted().getConnection();
                        try {
                            XmppUtils.sendPacket(xmppConn, message);
                        } catch (XMPPException ex) {
                            ex.printStackTrace();
                            op.setError(800);
                            return false;
                        }
                    }
                    doneSuccessfully = true;
                } else {
                    op.setError(900);
                }
            } else {
                op.setError(900);
            }
        } else if (operation instanceof ChatStateOperation) {
            // Chat states are fire-and-forget. Nothing is stored, and shouldRetry is false for
            // them.
            ChatStateOperation op = (ChatStateOperation) operation;
            final int type = op.getType();
            String peerJid = (String) op.getParams().get(MESSAGING__PEER_JID);
            String msgId = (String) op.getParams().get(MESSAGING__MESSAGE_ID);

            // The sender is this client's full JID rather than the domain that message sends use,
            // and the recipient is the raw peer JID from the parameters.
            String from = XmppUtils.getFullJid(false, true);
            String to = peerJid;

            Message message = new Message();
            message.setFrom(from);
            message.setTo(to);

            // Set main chat message data
            message.setType(Message.Type.chat);
            message.setPacketID(msgId);

            // Set composing or paused chat state
            if (TYPE_CHAT_ACTIVE == type) {
                // ComposingState goes with the active type and PausedState with the inactive type.
                // Any other type would be sent with no state extension.
                ComposingState composingState = new ComposingState();
                message.addExtension(composingState);
            } else if (TYPE_CHAT_INACTIVE == type) {
                PausedState pausedState = new PausedState();
                message.addExtension(pausedState);
            }

            XMPPConnection xmppConn = null;
            // A missing manager or a lost connection skips the send and still reports success.
            // Only an exception while sending returns false.
            if (XmppGeneralManager.trimCompleted() != null &&
                    XmppGeneralManager.trimCompleted().isConnected()) {
                // Send message only when we are connected
                xmppConn = XmppGeneralManager.trimCompleted().getConnection();
                try {
                    XmppUtils.sendPacket(xmppConn, message);
                } catch (XMPPException ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
            // Reached even when nothing was sent, as noted above.
            doneSuccessfully = true;
        } else if (operation instanceof UploadMediaOperation) {
            // Upload path: open the media, enforce the size limit for its kind (recompressing
            // pictures first), upload it with an optional preview, then perform an inline
            // SendMessageOperation that carries the returned file name.
            final UploadMediaOperation op = (UploadMediaOperation) operation;
            String msgId = (String) op.getParams().get(MESSAGING__MESSAGE_ID);

            // Build text message
            String peerXid = (String) op.getParams().get(MESSAGING__PEER_XID);

            String oobMediaType = (String) op.getParams().get(MESSAGING__OOB_MEDIA_TYPE);
            Uri mediaUri = (Uri) op.getParams().get(MESSAGING__OOB_MEDIA_URI);
            Uri previewUri = (Uri) op.getParams().get(MESSAGING__OOB_PREVIEW_URI);

            boolean isMuc = (Boolean) op.getParams().get(MESSAGING__IS_MUC_MESSAGE);

            // The MIME type is taken from the original URI. It is replaced by image/jpeg only when
            // a picture is actually recompressed.
            String contentType = MediaUtils.getMimeType(Indoona.getAppContext(), mediaUri);

            // Get file managed on this URI
            InputStream mediaStream = null;
            // Opening errors return at once: 700 for a missing file and 701 for a permission
            // failure. Only 701 is a code UploadMediaOperation.shouldRetry accepts.
            try {
                mediaStream =
                        Indoona.getAppContext().getContentResolver().openInputStream(mediaUri);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                op.setError(700);
                return false;
            } catch (SecurityException ex) {
                Logger.w("media upload", "Error media input stream, uri: " +
                        mediaUri.toString());
                ex.printStackTrace();
                op.setError(701);
                return false;
            }

            // A resolver that returns null without throwing gets error 702.
            if (null == mediaStream) {
                op.setError(702);
                return false;
            }

            // Check max attachment size and compress it when photo
            AccountApi.UploadLimits uploadLimits =
                    AccountApi.parseUploadLimits(AccountApi.loadAuthResult(true));
            // 0 means no limit. Media types other than the four listed keep 0 and skip the size
            // check and the buffering.
            long maxSize = 0;
            // Pictures take all their limits from the parsed account upload limits, loaded freshly
            // on each upload.
            if ("picture".equals(oobMediaType)) {
                maxSize = uploadLimits.pictureMaxSize;

                // Resize image to file if URI has valid file scheme
                Uri convertUri = mediaUri;
                int maxWidth = uploadLimits.pictureMaxWidth;
                int maxHeight = uploadLimits.pictureMaxHeight;
                // The compression factor is turned into a whole percentage, so 0.8 becomes 80 and
                // 0.855 becomes 85, since the cast truncates.
                int compressQualityPercents =
                        (int) (uploadLimits.pictureCompression * 100.0F);
                // resizeImageToFile returns a new URI for the converted file, or null, in which
                // case the original stream and MIME type are kept.
                convertUri = MediaUtils.resizeImageToFile(
                        convertUri, maxWidth, maxHeight, compressQualityPercents);
                // The original stream is closed only after the converted one opened. If the new
                // file cannot be opened, the original stream stays in use.
                if (convertUri != null) {
                    // File converted, need to override streams
                    try {
                        InputStream convertedStream = Indoona.getAppContext()
                            .getContentResolver().openInputStream(convertUri);
                        org.apache.commons.io.IOUtils.closeQuietly(mediaStream);
                        mediaStream = convertedStream;
                        contentType = "image/jpeg";
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            } else if ("movie".equals(oobMediaType)) {
                // Movies, sounds (including voice) and generic files each take their own limit.
                // The checks compare against the literal type strings.
                maxSize = uploadLimits.movieMaxSize;
            } else if ("sound".equals(oobMediaType) ||
                    "voice".equals(oobMediaType)) {
                maxSize = uploadLimits.soundMaxSize;
            } else if ("file".equals(oobMediaType)) {
                maxSize = uploadLimits.fileMaxSize;
            }

            boolean maxSizeExceeded = false;
            // The whole file is read into memory so that its exact size can be compared. An
            // OutOfMemoryError while reading is treated as too large.
            if (0 != maxSize) {
                try {
                    byte[] data = null;
                    try {
                        data = org.apache.commons.io.IOUtils.toByteArray(mediaStream);
                        if (data.length > maxSize) {
                            maxSizeExceeded = true;
                        }
                    } catch (OutOfMemoryError ex) {
                        // Size exceeded
                        maxSizeExceeded = true;
                    }
                    // The source stream is closed once the bytes are read, or after the read fails
                    // from lack of memory.
                    org.apache.commons.io.IOUtils.closeQuietly(mediaStream);

                    // An oversized file will never fit, so its DB row is deleted and error 413 is
                    // set. 413 is not a code shouldRetry accepts, so no retry follows.
                    if (maxSizeExceeded) { // Payload too large
                        op.setError(413);

                        // Delete message from DB since it is not
                        // possible to send it
                        SqliteOperationHandler.DeleteMessagesOp dmo =
                            SqliteOperationHandler.DeleteMessagesOp.forMessageId(msgId);
                        OperationQueue.enqueueOn(
                            SqliteOperationHandler.trimCompleted(),
                            dmo,
                            null,
                            null,
                            null, 0);

                        return false;
                    }

                    // The original stream was consumed by the size check, so the buffered bytes
                    // are wrapped in a new stream for the upload.
                    mediaStream = new ByteArrayInputStream(data);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    org.apache.commons.io.IOUtils.closeQuietly(mediaStream);
                    op.setError(701);

                    return false;
                }
            }

            // Resulting message to send after media upload
            String sendFrom = XmppUtils.getDomainFor(peerXid, isMuc);
            // The bare chat JID is taken from the recipient address, the same way as in the
            // message path, and used later to refresh the chat if the operation is cancelled.
            String sendTo = XmppUtils.buildAddress(peerXid, isMuc);
            String chatJid = org.jivesoftware.smack.util.StringUtils.parseBareAddress(sendTo);

            final Message2 resultMessage;

            // resultMessage stands for the message in the DB if the upload finally fails. It stays
            // null when the addresses are empty, and such a failure then writes nothing.
            if (!TextUtils.isEmpty(sendFrom) && !TextUtils.isEmpty(sendTo)) {
                resultMessage = Message2.createAttachmentMessage(
                    msgId, sendFrom, sendTo, oobMediaType,
                    mediaUri, previewUri);

                // The local timestamp is the adjusted current time, since no server echo exists
                // yet.
                long timeNow = XmppUtils.adjustTime(System.currentTimeMillis());
                CustomTime customTimeExt = new CustomTime(timeNow);
                resultMessage.getStanza().addExtension(customTimeExt);

                // This OOB extension has the media type and the fixed file id DUMMY. It is swapped
                // for one with the server's type when the server reports a converted file.
                OobExtension oobExtension = new OobExtension(oobMediaType, "DUMMY");
                resultMessage.getStanza().addExtension(oobExtension);
            } else {
                resultMessage = null;
            }

            // Build media file name
            String fileName = null;
            // File names follow the media kind: jpeg for pictures, mp4 for movies, mp3 for sound
            // and voice, and the original name for files. Other kinds give a null name.
            if ("picture".equals(oobMediaType)) {
                fileName = MediaUtils.getFileNameAsJpeg(mediaUri);
            } else if ("movie".equals(oobMediaType)) {
                fileName = MediaUtils.getFileNameAsMp4(mediaUri);
            } else if ("sound".equals(oobMediaType) ||
                    "voice".equals(oobMediaType)) {
                fileName = MediaUtils.getFileNameAsMp3(mediaUri);
            } else if ("file".equals(oobMediaType)) {
                fileName = MediaUtils.getFileName(mediaUri);
            }

            // Get preview stream and build thumbnail name
            InputStream previewStream = null;
            String thumbName = null;
            // The preview is optional. A preview that cannot be opened is dropped, and the upload
            // goes ahead without a thumbnail.
            if (previewUri != null) {
                try {
                    previewStream =
                        Indoona.getAppContext()
                               .getContentResolver().openInputStream(previewUri);
                    thumbName = MediaUtils.getFileNameAsJpeg(previewUri);
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }
            }

            // Create media upload request
            boolean voiceMessage = "voice".equals(oobMediaType);
            // The request carries both streams with their names, the voice flag, the peer and the
            // message id.
            MessagingService.MediaUploadRequest uploadReq =
                new MessagingService.MediaUploadRequest(mediaStream, fileName, contentType,
                                                        previewStream, thumbName, voiceMessage,
                                                        peerXid, msgId);

            // Do actual request
            MessagingService networkService = MessagingService.trimCompleted();
            // Upload errors 403, 404 and 413 are kept as they are. Any other code becomes 701, the
            // only code shouldRetry accepts: a 500 becomes 701 and is retried, a 404 stays 404 and
            // is not.
            if (!networkService.sendRequest(uploadReq)) { // Determine fail type
                Integer error = uploadReq.getError();
                if (error.intValue() != 403 &&
                        error.intValue() != 404 &&
                        error.intValue() != 413) {
                    op.setError(701);
                } else {
                    op.setError(error);
                }

                // As in the message path, the FAILED row and the retry-list entry are written only
                // when no further retry follows.
                if (resultMessage != null && (!op.shouldRetry() ||
                        op.getRetryCount() == op.getMaxRetries())) { // Failed message notify
                    op.setResult(resultMessage);

                    String chatId = resultMessage.getPeerJid();
                    if (!failedChatJids.contains(chatId)) {
                        failedChatJids.add(chatId);
                    }

                    resultMessage.setStatus(Message2.MessageStatus.FAILED);
                    SqliteOperationHandler.WriteMessagesOp wmo =
                        new SqliteOperationHandler.WriteMessagesOp(chatId, resultMessage);
                    OperationQueue.enqueueOn(
                        SqliteOperationHandler.trimCompleted(),
                        wmo,
                        op.getHandler(),
                        null, null, 0);
                }

                // Both the final failure and a failure that will be retried return false here. The
                // streams are not closed in this method.
                return false;
            }

            // Parse uploaded media information
            JSONObject result = uploadReq.getResult();
            // The server's JSON reply is parsed into transfer info. A missing transfer or an empty
            // name is treated as a failed upload, error 701.
            Message2.TransferInfo transfer = MediaParser.parseMessageAttachment(result);

            if (transfer != null && !TextUtils.isEmpty(transfer.name)) {
                String messageType = oobMediaType;
                // When the server reports an original and a different type in transfer.url, that
                // value becomes the message type, and the OOB extension is replaced so the stored
                // stanza matches.
                if (!voiceMessage &&
                        transfer.original != null &&
                        !TextUtils.isEmpty(transfer.url) &&
                        !transfer.url.equals(oobMediaType)) {
                    // Media has been converted
                    messageType = transfer.url;

                    // Update server media type
                    PacketExtension extension = resultMessage.getStanza()
                            .getExtension("x", "indoona:x:oob");
                    // The existing extension is removed by namespace before the new one is added,
                    // so the stanza keeps a single OOB extension.
                    if (extension instanceof OobExtension) {
                        resultMessage.getStanza().removeExtension((OobExtension) extension);
                    }

                    OobExtension oobExtension = new OobExtension(messageType, "DUMMY");
                    resultMessage.getStanza().addExtension(oobExtension);
                }

                // An upload whose operation was marked done (cancelled) meanwhile does not send a
                // message referencing the file.
                if (!op.isDone()) {
                    // Send message with media reference only if operation has
                    // not been cancelled
                    SendMessageOperation sendOp =
                        SendMessageOperation.createMediaMessage(msgId, peerXid,
                                                                transfer.name,
                                                                messageType,
                                                                isMuc,
                                                                mediaUri, previewUri);
                    // The send runs inline on this thread through a direct perform call, not
                    // through the queue. It therefore gets no retries of its own, and its result
                    // and error are read straight after.
                    doneSuccessfully = perform(sendOp);
                    Message2 result2 = sendOp.getResult();

                    // Cancelled during the send: if the message still went out, the chat list is
                    // refreshed for that chat. The upload then reports failure so that the
                    // cancelled operation counts no success.
                    if (op.isDone()) {
                        // Operation was cancelled meanwhile: refresh the chat if the message went out
                        if (doneSuccessfully) {
                            OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(),
                                XmppGeneralManager.ListOperation.newSingleRequest(chatJid),
                                null,
                                null,
                                null, 0);
                        }
                        doneSuccessfully = false;
                    } else {
                        // The raw upload JSON is saved against the message id, whether or not the
                        // following send succeeded.
                        SqliteOperationHandler.SaveFileInfoOp sfo =
                            new SqliteOperationHandler.SaveFileInfoOp(msgId, result.toString());
                        OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(),
                            sfo, null, null, null, 0);

                        // A failed send can leave no result, so an empty message with this id is
                        // built to carry the transfer and attachment to the callbacks.
                        if (result2 == null) {
                            result2 = Message2.createEmptyMessage(msgId);
                            Message2.Attachment attachment = new Message2.Attachment(
                                messageType, mediaUri, previewUri);
                            result2.setTransfer(transfer, true);
                            result2.setAttachment(attachment);
                        }

                        // Merge transfer result
                        if (result2 != null) {
                            Message2.Attachment attachment = new Message2.Attachment(
                                messageType, mediaUri, previewUri);
                            result2.setTransfer(transfer, true);
                            result2.setAttachment(attachment);
                        }

                        // The send's error is copied onto the upload operation. For error 800 a
                        // separate queued send of the already uploaded file is started, which can
                        // retry without uploading again.
                        if (!doneSuccessfully) { // Propagate error and notify chat update
                            op.setError(sendOp.getError());
                            if (sendOp.getError().intValue() == 800 && transfer != null) {
                                MessageSender.trimCompleted().sendMediaMessage(peerXid, isMuc,
                                    msgId, transfer.name, transfer.url, op.getHandler(),
                                    mediaUri, previewUri);
                            }
                        }

                        // The message carrying the transfer info is the result in both the success
                        // and the failure case.
                        op.setResult(result2);
                    }
                }
            } else {
                op.setError(701);
            }
        }

        // doneSuccessfully is still false for any operation type not handled above.
        return doneSuccessfully;
    }

    /**
     * Re-sends a stored message by dispatching on its type. Media with transfer info is sent again
     * by reference, media without it is uploaded first, and other types are ignored.
     */
    public void sendChatMessage(final BaseStanza stanza, final Handler handler) {
        if (stanza instanceof Message2) {
            Message2 msg = (Message2) stanza;
            String peerId = msg.getPeerJid();
            // The send methods receive the user part of the peer address, and the MUC flag comes
            // from whether the address is in the local domain.
            String peerJid = org.jivesoftware.smack.util.StringUtils.parseName(peerId);
            String msgId = msg.getPacketId();
            boolean isMuc = XmppUtils.isLocalDomain(peerId);

            // The text and sticker branches both pass the stanza body: for stickers the body holds
            // the sticker id.
            if (Message2.MessageType.TEXT.equals(msg.getType())) {
                sendTextMessage(peerJid, isMuc, msgId, msg.getStanza().getBody(),
                    handler);
            } else if (Message2.MessageType.STICKER.equals(msg.getType())) {
                sendStickerMessage(peerJid, isMuc, msgId, msg.getStanza().getBody(),
                    handler);
            } else if (Message2.MessageType.POSITION.equals(msg.getType())) {
                Geolocation geoExt = msg.getPosition();
                sendLocationMessage(peerJid, isMuc, msgId,
                    geoExt.getLocation(), geoExt.getDescription(), handler);
            } else if (Message2.MessageType.CONTACT.equals(msg.getType())) {
                ContactExtension extension =
                        new ContactExtension(msg.getContact());
                sendContactMessage(peerJid, isMuc, msgId, extension, handler);
            } else if (msg.hasMedia()) {
                // Existing transfer info means the file is already on the server, so only the
                // reference message has to be sent.
                Message2.TransferInfo transfer = msg.getTransfer();
                if (transfer != null) {
                    Message2.Attachment attachment = msg.getAttachment();
                    Uri mediaUri = null;
                    Uri previewUri = null;
                    if (attachment != null) {
                        mediaUri = attachment.main.uri;
                        // Both URIs come from the attachment. The stored attachment is expected to
                        // have main and thumb entries, since they are read without a null check.
                        previewUri = attachment.thumb.uri;
                    }
                    sendMediaMessage(peerJid, isMuc, msgId, transfer.name, transfer.url, handler,
                            mediaUri, previewUri);
                } else {
                    // Without transfer info the full upload runs, and a null attachment is handled
                    // by sendAttachmentMessage.
                    sendAttachmentMessage(peerJid, isMuc, msgId, msg.getAttachment(), handler);
                }
            }
        }
    }

    /**
     * Enqueues a text send on the singleton. The success runnable reports the resulting message to
     * listeners, and the failure runnable reports the error only when one is set.
     */
    public void sendTextMessage(final String peerXid, final boolean isMuc, final String messageId,
            final String text,
            final Handler handler) {
        // Play outgoing message sound
        NotificationSoundUtils.playMessageOutSound();

        // Enqueue new text message operation
        final SendMessageOperation op =
            SendMessageOperation.createTextMessage(messageId, peerXid, text, isMuc);
        // The handler and the two runnables are stored with the operation, and canEnqueue gets the
        // same ones to reuse when it defers and later re-enqueues.
        OperationQueue.enqueueOn(
                trimCompleted(),
                op,
                handler,
                new Runnable() {
                    @Override
                    public void run() {
                        Message2 msg = op.getResult();
                        notifyMessageSent(msg);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // A null error means the failure was posted by canEnqueue for a deferral,
                        // so listeners are not told the message failed.
                        if (op.getError() != null) {
                            Integer error = op.getError();
                            notifyMessageFailed(messageId, peerXid, isMuc, error);
                        }
                    }
                }, 0);
    }

    /**
     * The sticker id travels as the OOB file id with the fixed media type sticker. An empty
     * message id or sticker id returns silently, without sound or callbacks.
     */
    public void sendStickerMessage(final String peerXid, final boolean isMuc,
            final String messageId,
            final String stickerId, final Handler handler) {
        if (TextUtils.isEmpty(messageId) ||
                TextUtils.isEmpty(stickerId)) { // Bad request, handlers not notified
            return;
        }

        // Play outgoing message sound
        NotificationSoundUtils.playMessageOutSound();

        // Add sticker to recent section in sticker panel
        StickerManager manager = StickerManager.getInstance();
        // The sticker is recorded as recently used before it is sent, so it shows in recents even
        // if the send then fails.
        manager.addRecent(stickerId);

        // Enqueue a new sticker message operation
        final SendMessageOperation op = SendMessageOperation.createTypedMessage(
                messageId, peerXid, stickerId, "sticker", isMuc);
        // The callbacks follow the same pattern as sendTextMessage.
        OperationQueue.enqueueOn(
                trimCompleted(),
                op,
                handler,
                new Runnable() {
                    @Override
                    public void run() {
                        Message2 msg = op.getResult();
                        notifyMessageSent(msg);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (op.getError() != null) {
                            Integer error = op.getError();
                            notifyMessageFailed(messageId,
                                    peerXid, isMuc, error);
                        }
                    }
                }, 0);
    }

    /**
     * A null location or an empty message id returns without any callback. The coordinates become
     * decimal strings.
     */
    public void sendLocationMessage(final String peerXid, final boolean isMuc,
            final String messageId,
            final Location location, final String description,
            final Handler handler) {
        if (TextUtils.isEmpty(messageId) ||
                location == null) { // Bad request, handlers not notified
            return;
        }

        // Play outgoing message sound
        NotificationSoundUtils.playMessageOutSound();

        // Enqueue a new location message operation
        final SendMessageOperation op =
            SendMessageOperation.createLocationMessage(
                messageId, peerXid,
                String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()),
                description, isMuc);
        // The callbacks follow the same pattern as sendTextMessage.
        OperationQueue.enqueueOn(
                trimCompleted(),
                op,
                handler,
                new Runnable() {
                    @Override
                    public void run() {
                        Message2 msg = op.getResult();
                        notifyMessageSent(msg);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (op.getError() != null) {
                            Integer error = op.getError();
                            notifyMessageFailed(messageId,
                                    peerXid, isMuc, error);
                        }
                    }
                }, 0);
    }

    /**
     * Only a null contact is rejected here. The contact constructor sends an empty text together
     * with the extension.
     */
    public void sendContactMessage(final String peerXid, final boolean isMuc,
            final String messageId,
            final ContactExtension contact,
            final Handler handler) {
        if (contact == null) { // Bad request, handlers not notified
            return;
        }

        // Play outgoing message sound
        NotificationSoundUtils.playMessageOutSound();

        // Enqueue new contact message operation
        final SendMessageOperation op =
            SendMessageOperation.createContactMessage(
                messageId, peerXid, isMuc, contact);
        // The callbacks follow the same pattern as sendTextMessage.
        OperationQueue.enqueueOn(
                trimCompleted(),
                op,
                handler,
                new Runnable() {
                    @Override
                    public void run() {
                        Message2 msg = op.getResult();
                        notifyMessageSent(msg);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (op.getError() != null) {
                            Integer error = op.getError();
                            notifyMessageFailed(messageId,
                                    peerXid, isMuc, error);
                        }
                    }
                }, 0);
    }

    /**
     * Enqueue a new send media message operation.
     *
     * @param peerXid Peer XID.
     * @param isMuc If group chat message.
     * @param messageId Message ID.
     * @param oobFileId File ID.
     * @param oobMediaType Media type.
     * @param handler Handler for the operation callbacks.
     */
    public void sendMediaMessage(final String peerXid, final boolean isMuc,
            final String messageId,
            final String oobFileId, final String oobMediaType,
            final Handler handler,
            final Uri mainUri, final Uri previewUri) {
        // Play outgoing message sound
        NotificationSoundUtils.playMessageOutSound();

        // Enqueue new media message operation
        final SendMessageOperation op =
            SendMessageOperation.createMediaMessage(
                    messageId, peerXid, oobFileId, oobMediaType, isMuc,
                    mainUri, previewUri);
        // The URIs ride along only so that the stored message keeps its local attachment. They are
        // not uploaded by this operation.
        OperationQueue.enqueueOn(
                trimCompleted(),
                op,
                handler,
                new Runnable() {
                    @Override
                    public void run() {
                        Message2 msg = op.getResult();
                        notifyMessageSent(msg);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (op.getError() != null) {
                            Integer error = op.getError();
                            notifyMessageFailed(messageId,
                                    peerXid, isMuc, error);
                        }
                    }
                }, 0);
    }

    /**
     * Enqueue a new operation to upload media attachment and send it as a message.
     *
     * @param peerXid Peer XID.
     * @param isMuc If group chat message.
     * @param messageId Message ID.
     * @param attachment Message attachment.
     * @param handler Handler for the operation callbacks.
     */
    public void sendAttachmentMessage(final String peerXid, final boolean isMuc,
            final String messageId,
            final Message2.Attachment attachment,
            final Handler handler) {
        // A missing attachment is reported to listeners with error 1000, and the unsendable DB row
        // is deleted.
        if (attachment == null) { // Bad request, handlers notified
            // Notify failed message
            notifyMessageFailed(messageId,
                    peerXid, isMuc, 1000);

            // Delete message from DB since it is not possible to send it
            SqliteOperationHandler.DeleteMessagesOp dmo =
                SqliteOperationHandler.DeleteMessagesOp.forMessageId(messageId);
            // The handler is passed to the delete operation, but no success or failure runnables
            // are attached to it.
            OperationQueue.enqueueOn(
                SqliteOperationHandler.trimCompleted(),
                dmo,
                handler,
                null,
                null, 0);
        } else {
            // Play outgoing message sound
            NotificationSoundUtils.playMessageOutSound();

            // Enqueue new upload media operation
            final UploadMediaOperation op =
                UploadMediaOperation.create(messageId, peerXid,
                                            attachment.kind,
                                            attachment.main.uri, attachment.thumb.uri, isMuc);
            // The upload's result is the message that carries the transfer info, so onMessageSent
            // receives it with its attachment set.
            OperationQueue.enqueueOn(
                    trimCompleted(),
                    op,
                    handler,
                    new Runnable() {
                        @Override
                        public void run() {
                            Message2 msg = op.getResult();
                            notifyMessageSent(msg);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            if (op.getError() != null) {
                                Integer error = op.getError();
                                notifyMessageFailed(messageId,
                                        peerXid, isMuc, error);
                            }
                        }
                    }, 0);
        }
    }

    /**
     * Listeners are called in the order they were registered, on the thread that runs the success
     * runnable.
     */
    private void notifyMessageSent(Message2 sentMessage) {
        for (int i = 0; i < listeners.size(); i++) {
            MessageSenderListener ml = listeners.get(i);
            ml.onMessageSent(sentMessage);
        }
    }

    /**
     * Stops at the first listener that handles the failure. If none does, the failed count for the
     * chat is reloaded from the DB so the notification shows.
     */
    private void notifyMessageFailed(String messageId, String peerXid, boolean isMuc, int error) {
        // Notify listeners
        boolean handled = false;
        for (int i = 0; i < listeners.size(); i++) {
            MessageSenderListener ml = listeners.get(i);
            handled = ml.onMessageFailed(messageId, peerXid, isMuc, error);
            if (handled) {
                break;
            }
        }

        // The chat is addressed by its roster address built from the XID and the MUC flag, the
        // form loadFailedMessages expects.
        if (!handled) {
            // Nobody handled the failed message case
            loadFailedMessages(XmppUtils.buildRosterAddress(peerXid, isMuc), new Handler());
        }
    }

    /**
     * Marks as done every queued send or upload operation addressed to the given peer.
     *
     * @param peerJid Bare JID of the peer.
     */
    public void removeTimer(String peerJid) {
        // Each of the four collections is searched under its own lock. A match is marked done
        // rather than removed, and the code paths for done operations then drop it.
        synchronized (pending) {
            for (Operation<?, ?> pendingOp : pending) {
                if (pendingOp instanceof SendMessageOperation ||
                    pendingOp instanceof UploadMediaOperation) {

                    String jid =
                        XmppUtils.buildAddress(
                                (String) pendingOp.getParams().get(MESSAGING__PEER_XID),
                                (Boolean) pendingOp.getParams().get(MESSAGING__IS_MUC_MESSAGE));

                    // The recipient is rebuilt from each operation's XID and MUC flag and reduced
                    // to a bare address, so the peerJid passed in must be bare to match.
                    if (peerJid.equals(org.jivesoftware.smack.util.StringUtils.parseBareAddress(jid))) {
                        pendingOp.markDone();
                    }
                }
            }
        }

        // Same check for operations still waiting in the queue.
        synchronized (queue) {
            for (Operation<?, ?> waitingOp : queue) {
                if (waitingOp instanceof SendMessageOperation ||
                    waitingOp instanceof UploadMediaOperation) {

                    String jid =
                        XmppUtils.buildAddress(
                                (String) waitingOp.getParams().get(MESSAGING__PEER_XID),
                                (Boolean) waitingOp.getParams().get(MESSAGING__IS_MUC_MESSAGE));

                    if (peerJid.equals(org.jivesoftware.smack.util.StringUtils.parseBareAddress(jid))) {
                        waitingOp.markDone();
                    }
                }
            }
        }

        // A deferred operation marked done is discarded by its listener on the next chat update
        // instead of being re-enqueued.
        synchronized (deferredOperations) {
            for (Operation<?, ?> deferredOp : deferredOperations) {
                if (deferredOp instanceof SendMessageOperation ||
                    deferredOp instanceof UploadMediaOperation) {

                    String jid =
                        XmppUtils.buildAddress(
                                (String) deferredOp.getParams().get(MESSAGING__PEER_XID),
                                (Boolean) deferredOp.getParams().get(MESSAGING__IS_MUC_MESSAGE));

                    if (peerJid.equals(org.jivesoftware.smack.util.StringUtils.parseBareAddress(jid))) {
                        deferredOp.markDone();
                    }
                }
            }
        }

        // A running upload checks isDone before and after its inline send, so marking it done
        // stops the reference message or its bookkeeping.
        synchronized (active) {
            for (Operation<?, ?> runningOp : active) {
                if (runningOp instanceof SendMessageOperation ||
                    runningOp instanceof UploadMediaOperation) {

                    String jid =
                        XmppUtils.buildAddress(
                                (String) runningOp.getParams().get(MESSAGING__PEER_XID),
                                (Boolean) runningOp.getParams().get(MESSAGING__IS_MUC_MESSAGE));

                    if (peerJid.equals(org.jivesoftware.smack.util.StringUtils.parseBareAddress(jid))) {
                        runningOp.markDone();
                    }
                }
            }
        }
    }

    /**
     * Marks as done the queued operations of the given messages; matched messages are
     * removed from the list.
     *
     * @param messages Messages whose operations are cancelled.
     */
    public void cancelMessagesById(List<BaseStanza> messages) {
        // A matched message is removed from the caller's list, so the list must be mutable. Each
        // message cancels at most one operation, the first met in the order pending, queue,
        // deferred, active.
        synchronized (pending) {
            for (Operation<?, ?> pendingOp : pending) {
                if (pendingOp instanceof SendMessageOperation ||
                    pendingOp instanceof UploadMediaOperation) {

                    String msgId = (String) pendingOp.getParams().get(MESSAGING__MESSAGE_ID);
                    for (BaseStanza m : messages) {
                        if (m.getPacketId().equals(msgId)) {
                            pendingOp.markDone();
                            // Breaking right after the removal means the for-each over messages
                            // never continues past a structural change.
                            messages.remove(m);
                            break;
                        }
                    }
                }
            }
        }

        // Same matching for queued operations, against the messages still in the list.
        synchronized (queue) {
            for (Operation<?, ?> waitingOp : queue) {
                if (waitingOp instanceof SendMessageOperation ||
                    waitingOp instanceof UploadMediaOperation) {

                    String msgId = (String) waitingOp.getParams().get(MESSAGING__MESSAGE_ID);
                    for (BaseStanza m : messages) {
                        if (m.getPacketId().equals(msgId)) {
                            waitingOp.markDone();
                            messages.remove(m);
                            break;
                        }
                    }
                }
            }
        }

        // Same matching for deferred operations.
        synchronized (deferredOperations) {
            for (Operation<?, ?> deferredOp : deferredOperations) {
                if (deferredOp instanceof SendMessageOperation ||
                    deferredOp instanceof UploadMediaOperation) {

                    String msgId = (String) deferredOp.getParams().get(MESSAGING__MESSAGE_ID);
                    for (BaseStanza m : messages) {
                        if (m.getPacketId().equals(msgId)) {
                            deferredOp.markDone();
                            messages.remove(m);
                            break;
                        }
                    }
                }
            }
        }

        // Same matching for running operations. Messages still in the list afterwards had no
        // operation anywhere.
        synchronized (active) {
            for (Operation<?, ?> runningOp : active) {
                if (runningOp instanceof SendMessageOperation ||
                    runningOp instanceof UploadMediaOperation) {

                    String msgId = (String) runningOp.getParams().get(MESSAGING__MESSAGE_ID);
                    for (BaseStanza m : messages) {
                        if (m.getPacketId().equals(msgId)) {
                            runningOp.markDone();
                            messages.remove(m);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries a composing or paused state to one peer. It is never retried or deferred, because
     * setRetryable is never called and the flag stays false.
     */
    public static class ChatStateOperation extends MessageOperation<Void, Void> {

        /**
         * Create an operation used to send 'Composing...' chat state.
         *
         * @param peerJid Peer JID where composing event is sent.
         * @return An operation object.
         */
        public static ChatStateOperation createChatActive(final String peerJid) {
            // Each operation gets a fresh random packet id, so repeated state changes do not
            // collide.
            return new ChatStateOperation(
                    TYPE_CHAT_ACTIVE,
                    peerJid);
        }

        /**
         * Create an operation used to send 'Paused...' chat state.
         *
         * @param peerJid Peer JID where paused event is sent.
         * @return An operation object.
         */
        public static ChatStateOperation createChatInactive(final String peerJid) {
            return new ChatStateOperation(
                    TYPE_CHAT_INACTIVE,
                    peerJid);
        }

        /**
         * The user part of the JID goes into the common peer XID slot, while the full JID is kept
         * under MESSAGING__PEER_JID, which perform uses as the recipient.
         */
        private ChatStateOperation(int type, final String peerJid) {
            super(type,
                    XmppUtils.randomUuid(),
                    org.jivesoftware.smack.util.StringUtils.parseName(peerJid),
                    false,
                    null,
                    new HashMap<String, Object>() {
                {
                    put(MESSAGING__PEER_JID, peerJid);
                }
            });
        }

        /**
         * Overrides that turn off retrying and expiry: no retry and a zero delay and limit.
         */
        @Override
        protected boolean shouldRetry() {
            return false;
        }

        @Override
        protected long getRetryDelay(int attempt) {
            // Never retried
            return 0L;
        }

        @Override
        protected int getMaxRetries() {
            // No retry
            return 0;
        }

        /**
         * Returns 0 as the expiry for chat states.
         */
        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    /**
     * Delivery receipt for a received message. It is retryable, so it is deferred while
     * disconnected and retried on error 800.
     */
    public static class ReceiptOperation extends MessageOperation<Void, Integer> {

        /**
         * The peer number fills the XID slot, and the acknowledged message's id and timestamp go
         * into the receipt keys.
         */
        public ReceiptOperation(final Message2 message) {
            super(TYPE_RECEIPT,
                    XmppUtils.randomUuid(),
                    message.getPeerNumber(),
                    false,
                    null,
                    new HashMap<String, Object>() {
                {
                    put(MESSAGING__RECEIPT_ID, message.getPacketId());
                    put(MESSAGING__RECEIPT_TIMESTAMP, message.getTimestamp());
                }
            });
            // Pending and retryable are both set, as for message sends, so canEnqueue can defer
            // receipts too.
            setPending(true);
            setRetryable(true);
        }

        @Override
        protected boolean shouldRetry() {
            // Only the send-exception code 800 leads to a retry. A null error means no retry.
            return error != null ? error.intValue() == 800 : false;
        }

        @Override
        protected long getRetryDelay(int attempt) {
            // The delay for each attempt is whatever RetryingOperation.createWorker returns for
            // that attempt number.
            return RetryingOperation.createWorker(attempt);
        }

        @Override
        protected int getMaxRetries() {
            return 5;
        }

        /**
         * The expiry is half the Smack packet reply timeout, the same as for SendMessageOperation.
         */
        @Override
        public int getExpirySeconds() {
            // Integer division: an odd SmackConfiguration.getPacketReplyTimeout() rounds down, so 45 gives 22.
            return (SmackConfiguration.getPacketReplyTimeout() / 2);
        }
    }

    /**
     * A single message send. The factory methods differ only in which optional parameters they
     * fill, and each one funnels into a constructor that stores non-empty values only.
     */
    public static class SendMessageOperation extends MessageOperation<Message2, Integer> {

        /**
         * Create an operation used to send a text message.
         *
         * @param peerXid Peer XID.
         * @param text Message text.
         * @param isMuc If is group chat message.
         * @return An operation object.
         */
        public static SendMessageOperation createTextMessage(final String msgId,
                final String peerXid,
                final String text,
                final boolean isMuc) {
            // Text only: every media, geo and URI argument is null, so the map holds just the
            // common keys.
            return new SendMessageOperation(
                    msgId,
                    peerXid,
                    isMuc, text,
                    null, null,
                    null, null, null,
                    null, null);
        }

        /**
         * Create an operation used to send a typed message.
         *
         * @param msgId Message ID.
         * @param peerXid Peer XID.
         * @param fileId File ID.
         * @param oobMediaType Media type.
         * @param isMuc If is group chat message.
         * @return An operation object.
         */
        public static SendMessageOperation createTypedMessage(final String msgId,
                final String peerXid,
                final String fileId,
                final String oobMediaType,
                final boolean isMuc) {
            // Used for stickers: the id and type go into the OOB keys, and no URIs are stored.
            return new SendMessageOperation(
                    msgId,
                    peerXid,
                    isMuc, null,
                    fileId, oobMediaType,
                    null, null, null,
                    null, null);
        }

        /**
         * Create an operation used to send a media message.
         *
         * @param msgId Message ID.
         * @param peerXid Peer XID.
         * @param oobMediaType Media type.
         * @param isMuc If is group chat message.
         * @return An operation object.
         */
        public static SendMessageOperation createMediaMessage(final String msgId,
                final String peerXid,
                final String fileId,
                final String oobMediaType,
                final boolean isMuc,
                final Uri mainUri, final Uri previewUri) {
            // Like a typed message but with URIs, which are stored only because the media type is
            // also present.
            return new SendMessageOperation(
                    msgId,
                    peerXid,
                    isMuc, null,
                    fileId, oobMediaType,
                    null, null, null,
                    mainUri, previewUri);
        }

        /**
         * Create an operation used to send a location message.
         *
         * @param msgId Message ID.
         * @param peerXid Peer XID.
         * @param geoLat Geo location latitude.
         * @param geoLon Geo location longitude.
         * @param desc Geo location description.
         * @param isMuc If is group chat message.
         * @return An operation object.
         */
        public static SendMessageOperation createLocationMessage(final String msgId,
                final String peerXid,
                final String geoLat,
                final String geoLon,
                final String desc,
                final boolean isMuc) {
            // The geo keys are stored only when both coordinates are non-empty.
            return new SendMessageOperation(
                    msgId,
                    peerXid,
                    isMuc, null,
                    null, null,
                    geoLat, geoLon, desc,
                    null, null);
        }

        /**
         * Create an operation used to send a contact message.
         *
         * @param msgId Message ID.
         * @param peerXid Peer XID.
         * @param contact Contact extension.
         * @param isMuc If is group chat message.
         * @return An operation object.
         */
        public static SendMessageOperation createContactMessage(final String msgId,
                final String peerXid,
                final boolean isMuc,
                final ContactExtension contact) {
            // Uses the separate constructor that sets the contact extension and an empty text.
            return new SendMessageOperation(
                    msgId,
                    peerXid,
                    isMuc,
                    contact);
        }

        /**
         * Builds the extra map inside an anonymous HashMap initialiser and hands it to
         * MessageOperation, which adds the common keys and merges these on top.
         */
        private SendMessageOperation(String messageId, final String peerXid,
                final boolean isMuc, final String text,
                final String oobFileId, final String oobMediaType,
                final String geoLat, final String geoLon, final String geoDesc,
                final Uri oobMediaUri, final Uri oobPreviewUri) {
            super(TYPE_SEND_MESSAGE,
                    messageId,
                    peerXid, isMuc, text,
                    new HashMap<String, Object>() {
                {
                    // The file id and type are stored together or not at all, which is the same
                    // pair check perform uses before adding the OOB extension.
                    if (!TextUtils.isEmpty(oobFileId) && !TextUtils.isEmpty(oobMediaType)) {
                        put(MESSAGING__OOB_FILE_ID, oobFileId);
                        put(MESSAGING__OOB_MEDIA_TYPE, oobMediaType);
                    }
                    // The description is stored only alongside valid coordinates.
                    if (!TextUtils.isEmpty(geoLat) && !TextUtils.isEmpty(geoLon)) {
                        put(MESSAGING__GEO_LAT, geoLat);
                        put(MESSAGING__GEO_LON, geoLon);
                        if (!TextUtils.isEmpty(geoDesc)) {
                            put(MESSAGING__GEO_DESC, geoDesc);
                        }
                    }
                    // The preview URI needs a main URI and a media type, so a preview is never
                    // stored on its own.
                    if (!TextUtils.isEmpty(oobMediaType) && oobMediaUri != null) {
                        put(MESSAGING__OOB_MEDIA_URI, oobMediaUri);
                        if (oobPreviewUri != null) {
                            put(MESSAGING__OOB_PREVIEW_URI, oobPreviewUri);
                        }
                    }
                }
            });
            setPending(true);
            setRetryable(true);
        }

        /**
         * The empty text is stored as the message content. perform sets a body only for non-empty
         * content, so the stanza has no body.
         */
        private SendMessageOperation(final String messageId, final String peerXid,
                final boolean isMuc, final ContactExtension contact) {
            super(TYPE_SEND_MESSAGE,
                    messageId,
                    peerXid, isMuc, "",
                    new HashMap<String, Object>() {
                        {
                            if (contact != null) {
                                put(MESSAGING__CONTACT, contact);
                            }
                        }
                    });
            setPending(true);
            setRetryable(true);
        }

        /**
         * The expiry is half the Smack packet reply timeout, so 30 gives 15.
         */
        @Override
        public int getExpirySeconds() {
            return (SmackConfiguration.getPacketReplyTimeout() / 2);
        }

        /**
         * Public, unlike the other overrides. perform calls it on the operation to decide whether
         * to store FAILED now or wait for a retry.
         */
        @Override
        public boolean shouldRetry() {
            return error != null ? error.intValue() == 800 : false;
        }

        /**
         * The delay for each attempt comes from RetryingOperation.createWorker.
         */
        @Override
        protected long getRetryDelay(int attempt) {
            return RetryingOperation.createWorker(attempt);
        }

        /**
         * Five retries. perform compares the retry count with this value to detect the final
         * attempt.
         */
        @Override
        public int getMaxRetries() {
            return 5;
        }
    }

    /**
     * Upload of one attachment followed by its reference message. It is retryable, so it can be
     * deferred while offline, like SendMessageOperation.
     */
    public static class UploadMediaOperation extends MessageOperation<Message2, Integer> {

        public static UploadMediaOperation create(final String msgId,
                final String peerXid,
                final String oobMediaType,
                final Uri oobMediaUri, final Uri oobPreviewUri,
                final boolean isMuc) {
            return new UploadMediaOperation(
                    msgId,
                    peerXid,
                    isMuc,
                    oobMediaType,
                    oobMediaUri, oobPreviewUri);
        }

        private UploadMediaOperation(String messageId, String peerXid, boolean isMuc,
                final String oobMediaType,
                final Uri oobMediaUri, final Uri oobPreviewUri) {
            super(TYPE_UPLOAD_MEDIA,
                    messageId, peerXid, isMuc,
                    null,
                    new HashMap<String, Object>() {
                {
                    // The main URI and the media type are stored unconditionally, since perform
                    // opens the URI and branches on the type.
                    put(MESSAGING__OOB_MEDIA_URI, oobMediaUri);
                    put(MESSAGING__OOB_MEDIA_TYPE, oobMediaType);
                    if (oobPreviewUri != null) {
                        put(MESSAGING__OOB_PREVIEW_URI, oobPreviewUri);
                    }
                }
            });
            setPending(true);
            setRetryable(true);
        }

        /**
         * Only 701 is retried, the code perform uses for stream read errors, generic upload
         * failures and a missing transfer.
         */
        @Override
        protected boolean shouldRetry() {
            return error != null ? error.intValue() == 701 : false;
        }

        @Override
        protected long getRetryDelay(int attempt) {
            // A delay applies only when the error is 800. A retry for 701 therefore gets a delay
            // of 0, and any other code that did reach here would also give 0.
            return error.intValue() == 800 ?
                    RetryingOperation.createWorker(attempt) : 0L;
        }

        @Override
        protected int getMaxRetries() {
            return 5;
        }

        /**
         * Returns a fixed expiry of 4 seconds.
         */
        @Override
        public int getExpirySeconds() {
            return 4;
        }
    }

    /**
     * Common base of all operations here. It puts the shared parameter keys into the map and
     * carries the flag that canEnqueue checks before deferring.
     */
    private static abstract class MessageOperation<R, E> extends RetryingOperation.RetryableOperation<R, Integer> {

        private boolean retryable = false;

        protected MessageOperation(int type, final String messageId, final String peerXid,
                final boolean isMuc, final String content,
                final Map<String, Object> map) {
            // The 0 is passed to RetryableOperation unchanged. The map built here is the one read
            // back through getParams.
            super(type, 0, new HashMap<String, Object>() {
                {
                    put(MESSAGING__MESSAGE_ID, messageId);
                    put(MESSAGING__PEER_XID, peerXid);
                    put(MESSAGING__MESSAGE_TEXT, content);
                    put(MESSAGING__IS_MUC_MESSAGE, isMuc);
                    // The subclass map is merged last, so on a repeated key its value would
                    // replace the common one.
                    if (map != null) {
                        putAll(map);
                    }
                }});
        }

        /**
         * Can add this operation to retry queue.
         * @return {@code true}, if operation can be retried; {@code false}, otherwise.
         */
        public boolean isRetryable() {
            // False by default. Only the constructors that call setRetryable(true) make an
            // operation eligible for deferral.
            return retryable;
        }

        /**
         * Set retry property.
         *
         * @param retryable True, if operation can be retried; false, otherwise.
         */
        public void setRetryable(boolean retryable) {
            // Set once in the subclass constructors. Changing it after enqueueing affects only
            // later canEnqueue checks.
            this.retryable = retryable;
        }
    }
}
