package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.ChatMultiUserInitializerActivity;
import com.jalletec.indoona.app.adapter.ChatAdapter;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.app.ui.MessageSelectionHelper;
import com.jalletec.indoona.app.ui.RingtonePlayer;
import com.jalletec.indoona.app.ui.SoftKeyboardToggle;
import com.jalletec.indoona.app.ui.EventTracker;
import com.jalletec.indoona.app.widget.StickyListHeadersSwipeRefreshLayout;
import com.jalletec.indoona.core.analytics.TypingNotifier;
import com.jalletec.indoona.core.model.cache.CacheEntry;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.parser.MediaParser;
import com.jalletec.indoona.core.util.CacheFiles;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.e.extensions.ContactExtension;
import com.jalletec.indoona.core.e.extensions.CustomTime;
import com.jalletec.indoona.core.e.extensions.OobExtension;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ChatFragment extends BaseFragment implements android.support.v4.app.aa.a,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EmojiconsFragment.b,
        com.rockerhieu.emojicon.b.a, BaseActivity.BackPressHandler, MessageSelectionHelper.SelectionHost,
        StickerPanelTabFragment.OnStickerSelectedListener, XmppGeneralManager.Listener,
        MessageSender.MessageSenderListener, MessageRouter.MessageListener {

    private static class MessageListLoader extends android.support.v4.b.a {
        private List<BaseStanza> messages;

        @Override
        public Object b() {
            return loadMessages();
        }

        public MessageListLoader(Context context, List<BaseStanza> messages) {
            super(context);
            this.messages = messages;
        }

        /**
         * Returns a sorted copy without null entries and leaves the list passed in unchanged.
         * Collections.sort needs the elements to be mutually comparable and throws otherwise.
         */
        public List<BaseStanza> loadMessages() {
            List<BaseStanza> result = new ArrayList<>();
            for (BaseStanza iter : messages) {
                if (null != iter) {
                    result.add(iter);
                }
            }
            Collections.sort(result);
            return result;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Forces a fresh load on every start, with no check for an earlier result.
            forceLoad();
        }
    }

    private static final String TAG = ChatFragment.class.getCanonicalName();

    /**
     * Built from the canonical class name, giving
     * com.jalletec.indoona.app.fragment.ChatFragment.ACTION_PRESENCE_SENSING.
     */
    public static final String ACTION_PRESENCE_SENSING = ChatFragment.TAG + ".ACTION_PRESENCE_SENSING";

    /**
     * Static, so every ChatFragment shares it. showForwardDialog appends to it in one instance,
     * and flushPendingForwards sends it from the instance whose chatId2 matches forwardTargetJid.
     */
    private static List<Message2> messageBuffer = new ArrayList<>();

    private static String forwardTargetJid;

    private String groupId;

    private String chatId2;

    private boolean isGroupChat;

    private ChatAdapter messageAdapter;

    private StickyListHeadersSwipeRefreshLayout refreshLayout;

    private List<BaseStanza> messages = new ArrayList<>();

    private List<BaseStanza> allMessages = new ArrayList<>();

    private List<BaseStanza> allItems = new ArrayList<>();

    private int unreadCount = 0;

    private boolean hasLoaded = false;

    private long lastSeenId = -1L;

    private com.google.android.gms.common.api.d googleApiClient;

    private boolean isRecording2 = false;

    private RingtonePlayer audioPlayer;
    private Chronometer recordingChronometer;
    private ImageButton emojiButton;
    private RelativeLayout emojiPanel;

    private File audioFile;

    private SoftKeyboardToggle keyboardToggle;

    private ArrayList<Integer> selectedPositions;

    private static enum InputMode {
        NONE, EMOJI, STICKER
    }

    private TypingNotifier audioRecorder;

    private boolean blocked;

    private void sendMessage(String buuid, ContactExtension contact) {
        String from = XmppUtils.getDomainFor(chatId2, isGroupChat);
        String to = XmppUtils.buildAddress(chatId2, isGroupChat);

        // Nothing is stored or shown unless both addresses resolve to non-empty strings and
        // contact is non-null.
        if (!TextUtils.isEmpty(from) && (!TextUtils.isEmpty(to)) && (contact != null)) {
            Message2 message = Message2.createContactMessage(buuid, from, to, contact);
            // The timestamp is the current time passed through XmppUtils.adjustTime and attached
            // as a CustomTime extension.
            final long adjusted = XmppUtils.adjustTime(System.currentTimeMillis());
            CustomTime time = new CustomTime(adjusted);
            message.getStanza().addExtension(time);
            message.setSource("live");

            // Order: roster check, then database write, then local lists and adapter rebuild.
            requestPresenceSubscription();
            enqueueMessage(message);
            appendMessage(message);
        }
    }

    private void appendMessage(Message2 message) {
        // The three lists are appended together so they stay in step, but findMessage reads only
        // messages.
        allItems.add(message);
        messages.add(message);
        allMessages.add(message);
        setupListAdapter();
    }

    private void enqueueMessage(Message2 message) {
        OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), new SqliteOperationHandler.WriteMessagesOp(groupId, message), null, null, null, 0L);
    }

    private void requestPresenceSubscription() {
        // The flag is set before any other check. The roster is therefore consulted at most once
        // per fragment instance, even when no manager or roster was available that time.
        if (!hasLoaded) {
            hasLoaded = true;
            // Ids in the local domain never touch the roster.
            if (!XmppUtils.isLocalDomain(groupId) && XmppGeneralManager.trimCompleted() != null) {
                org.jivesoftware.smack.s roster = XmppGeneralManager.trimCompleted().getRoster();
                if (null != roster) {
                    boolean contains = roster.c(groupId);
                    if (!contains) {
                        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), new XmppGeneralManager.RosterAddOperation(chatId2, ""), null, null, null, 0L);
                    }
                }
            }
        }
    }

    /**
     * chatId is not used; the whole adapter is refreshed.
     */
    private void refreshList(String chatId) {
        messageAdapter.notifyDataSetChanged();
    }

    private void updateMessageStatus(final String messageId, final Message2.MessageStatus status) {
        updateMessageStatusAt(messageId, status, 0L);
    }

    private void updateMessageStatusAt(String messageId, Message2.MessageStatus status, long time) {
        Message2 message = findMessage(messageId);
        if (null != message) {
            message.setStatus(status);
            // A time of 0 keeps the existing timestamp; updateMessageStatus always passes 0.
            if (time != 0L) {
                message.setTimestamp(time);
            }
        }
    }

    private void setMessageAttachment(String messageId, Message2.Attachment attachment) {
        Message2 message = findMessage(messageId);
        // Messages without media are ignored without notice, as in setMessageFileInfo and
        // replaceOobExtension.
        if (null != message && message.hasMedia()) {
            message.setAttachment(attachment);
        }
    }

    private void setMessageFileInfo(String messageId, Message2.TransferInfo info) {
        Message2 message = findMessage(messageId);
        if (null != message && message.hasMedia()) {
            message.applyTransfer(info, true);
        }
    }

    private void setMessageDownloadState(String messageId, Message2.DownloadState downloadState) {
        Message2 message = findMessage(messageId);
        if (null != message) {
            message.setDownloadState(downloadState);
        }
    }

    private void replaceOobExtension(OobExtension ext, String messageId) {
        Message2 message = findMessage(messageId);
        if (null != message && message.hasMedia()) {
            org.jivesoftware.smack.c.g oob = message.getStanza().getExtension("x", "indoona:x:oob");
            // An existing extension with this name and namespace is removed only when it is an
            // OobExtension. Otherwise the new extension is added next to it.
            if (null != oob && oob instanceof OobExtension) {
                message.getStanza().removeExtension(oob);
            }
            message.getStanza().addExtension(ext);
        }
    }

    /**
     * The lookup relies on Message2 equality: indexOf must match the probe built from messageId
     * alone. Only messages is searched, not allItems or allMessages. Returns null when the id is
     * absent or the entry is not a Message2.
     */
    private Message2 findMessage(String messageId) {
        Message2 probe = Message2.createEmptyMessage(messageId);
        int idx = messages.indexOf(probe);
        if (-1 != idx) {
            BaseStanza iter = messages.get(idx);
            if (iter instanceof Message2) {
                return (Message2) iter;
            }
        }
        return null;
    }

    private void sendChatRequest(String buuid, String msgBody) {
        MessageSender.trimCompleted().sendTextMessage(
                chatId2, isGroupChat, buuid, msgBody, getHandler()
        );
    }

    private void sendGroupRequest(String jid, boolean isGroup, String buuid, String msgBody) {
        MessageSender.trimCompleted().sendTextMessage(
                jid, isGroup, buuid, msgBody, getHandler()
        );
    }

    private void sendMediaMessage(String buuid, String socialUrl, String name, Uri bitmap, Uri thumb) {
        MessageSender.trimCompleted().sendMediaMessage(
                chatId2, isGroupChat, buuid, socialUrl, name, getHandler(), bitmap, thumb
        );
    }

    private void sendFullMediaMessage(String jid, boolean isGroup, String buuid, String socialUrl, String name, Uri bitmap, Uri thumb) {
        // Skipped without notice when MessageSender.trimCompleted() returns null. The direct send
        // helpers above call it without that check.
        if (null != MessageSender.trimCompleted()) {
            MessageSender.trimCompleted().sendMediaMessage(jid, isGroup, buuid, socialUrl, name, getHandler(), bitmap, thumb);
        }
    }


    private void sendAttachmentRequest(String buuid, Message2.Attachment attachment) {
        // Skipped without notice when no MessageSender instance is returned.
        if (null != MessageSender.trimCompleted()) {
            MessageSender.trimCompleted().sendAttachmentMessage(chatId2, isGroupChat, buuid, attachment, getHandler());
        }
    }

    private void sendLocationMessage2(String buuid, Location location, String cachedUrl) {
        MessageSender.trimCompleted().sendLocationMessage(chatId2, isGroupChat, buuid, location, cachedUrl, getHandler());
    }

    private void sendUpdateRequest(String buuid, String sticker) {
        MessageSender.trimCompleted().sendStickerMessage(chatId2, isGroupChat, buuid, sticker, getHandler());
    }

    private void sendContactMessage(String buuid, ContactExtension contact) {
        MessageSender.trimCompleted().sendContactMessage(chatId2, isGroupChat, buuid, contact, getHandler());
    }

    private void sendContactRequest(String jid, boolean isGroup, String id, ContactExtension contact) {
        MessageSender.trimCompleted().sendContactMessage(jid, isGroup, id, contact, getHandler());
    }

    private void startRecorder() {
        if (audioRecorder != null) {
            // Only one-to-one chats drive audioRecorder; in group chats start and stop do nothing.
            if (!isGroupChat) {
                audioRecorder.start();
            }
        }
    }

    private void stopRecorder() {
        if (audioRecorder != null) {
            if (!isGroupChat) {
                audioRecorder.stop();
            }
        }
    }

    // Forward
    private boolean hasPendingForward() {
        // Pending only when the buffer is non-empty and forwardTargetJid equals this chat's
        // chatId2. A null target is caught by isEmpty before equals is reached.
        return !messageBuffer.isEmpty() && !TextUtils.isEmpty(forwardTargetJid) && forwardTargetJid.equals(chatId2);
    }

    private void flushPendingForwards() {
        if (hasPendingForward()) {
            // Do the actual forwarding of messages to the target remote address ('to' field)
            final String to = forwardTargetJid;

            final boolean isGroup = isGroupChat;
            for (final Message2 message : messageBuffer) {
                // Each forwarded copy gets a fresh id. The same id goes to the local entry and to
                // the outgoing send, so later status and file-info updates found through
                // findMessage land on the copy and never on the original.
                final String id = XmppUtils.randomUuid();
                if (Message2.MessageType.TEXT.equals(message.getType())) {
                    String msgBody = message.getStanza().d();
                    sendTextMessage(id, msgBody);
                    sendGroupRequest(to, isGroup, id, msgBody);
                } else if (message.hasMedia()) {
                    sendFileMessage(id, message.getOobName(), (Uri) null);

                    if (!Message2.MessageType.STICKER.equals(message.getType())) {
                        // Non-sticker media is first requested from the original OOB URL. Only on
                        // success is the returned file info stored under the new id and the media
                        // sent. On failure the local copy is marked FAILED and nothing is sent.
                        final MessagingService.FileForwardRequest forwardRequest = new MessagingService.FileForwardRequest(message.getOobUrl());
                        OperationQueue.enqueueOn(MessagingService.trimCompleted(), forwardRequest, getHandler(), new Runnable() {
                            @Override
                            public void run() {
                                JSONObject info = (JSONObject) forwardRequest.getResult();
                                updateFileInfo(id, info);
                                messageAdapter.notifyDataSetChanged();

                                Uri thumbUri = null, docUri = null;
                                Message2.Attachment attachment = message.getAttachment();
                                if (null != attachment) {
                                    docUri = attachment.main.name;
                                    thumbUri = attachment.thumb.name;
                                }
                                sendFullMediaMessage(to, isGroup, id, message.getOobUrl(), message.getOobName(), docUri, thumbUri);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                updateMessageStatus(id, Message2.MessageStatus.FAILED);
                                messageAdapter.notifyDataSetChanged();
                            }
                        }, 0L);
                    } else {
                        // Stickers skip the forward request and go out with no document or
                        // thumbnail URI.
                        sendFullMediaMessage(to, isGroup, id, message.getOobUrl(), message.getOobName(), null, null);
                    }
                }

                if (Message2.MessageType.CONTACT.equals(message.getType())) {
                    ContactExtension contactExt = new ContactExtension(message.getContact());
                    // sendMessage adds the local entry and database row; sendContactRequest then
                    // transmits under the same id.
                    sendMessage(id, contactExt);
                    sendContactRequest(to, isGroup, id, contactExt);
                }

                if (Message2.MessageType.POSITION.equals(message.getType())) {
                    Location location = new Location("chat");
                    // Double.parseDouble throws on a null or non-numeric coordinate. That aborts
                    // the loop, so the buffer clearing below is never reached.
                    location.setLatitude(Double.parseDouble(message.getPosition().getLatitude()));
                    location.setLongitude(Double.parseDouble(message.getPosition().getLongitude()));
                    sendLocationMessage(id, location, message.getPosition().getLabel());
                    sendLocationMessage2(id, location, message.getPosition().getLabel());
                }
            }
        }

        // Runs whether or not anything was forwarded. A call from a chat whose chatId2 differs
        // from forwardTargetJid therefore discards the buffered messages and the target.
        messageBuffer.clear();
        forwardTargetJid = null;
    }

    private void showForwardDialog(List<BaseStanza> items) {
        // Appends rather than replaces, so items left from an earlier unflushed forward stay
        // buffered. Items that are not Message2 are skipped.
        for (BaseStanza item : items) {
            if (item instanceof Message2) {
                Message2 message = (Message2) item;
                messageBuffer.add(message);
            }
        }

        Intent intentUser = new Intent(getActivity(), ChatMultiUserInitializerActivity.class);
        intentUser.putExtra("CHAT_MULTI_PICK", true);

        String[] recipients = new String[]{
                getString(R.string.chat_forward_to_a_friend_action),
                getString(R.string.chat_forward_in_group_action)};

        SelectorDialogResultReceiver dialogReceiver = new SelectorDialogResultReceiver(getHandler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                // A cancelled dialog or a missing selection key does nothing and leaves
                // messageBuffer filled.
                if (Activity.RESULT_OK == resultCode && resultData.containsKey("KEY_RESULT_DATA_SELECTION")) {
                    int which = resultData.getInt("KEY_RESULT_DATA_SELECTION");

                    // Handle the command
                    if (0 == which) {
                        // Handle 'A friend'
                        Intent intentUser = new Intent(getActivity(), ChatMultiUserInitializerActivity.class);
                        intentUser.putExtra("CHAT_MULTI_FRAGMENT", ChatMultiUserAddressBookFragment.class.getCanonicalName());
                        intentUser.putExtra("CHAT_MULTI_PICK", true);
                        intentUser.putExtra("CHAT_MULTI_FORWARD", true);
                        intentUser.putExtra("CHAT_MULTI_AB_TITLE", getString(R.string.chat_forward_to_a_friend_action));

                        // Request code 19 marks a friend pick; the group pick below uses 20.
                        startActivityForResult(intentUser, 19);
                    } else if (1 == which) {
                        // Handle 'Group'
                        Intent intentUser = new Intent(getActivity(), ChatMultiUserInitializerActivity.class);
                        intentUser.putExtra("CHAT_MULTI_FRAGMENT", ChatGroupListFragment.class.getCanonicalName());
                        intentUser.putExtra("CHAT_MULTI_PICK", true);
                        intentUser.putExtra("CHAT_MULTI_FORWARD", true);
                        intentUser.putExtra("CHAT_MULTI_AB_TITLE", getString(R.string.chat_forward_in_group_action));

                        startActivityForResult(intentUser, 20);
                    }
                }
            }
        };

        Bundle args = SelectorDialog.createArguments(0, getString(R.string.app_name), recipients, dialogReceiver);

        BaseAlertDialog.showFragment(getFragmentManager(), SelectorDialog.class.getCanonicalName(), args);
    }

    private void confirmDeleteMessages(final String chatId, final List<BaseStanza> items) {
        // An empty list shows no dialog and deletes nothing.
        if (!items.isEmpty()) {
            // For example, one item uses alert_msg_delete_message, while three items use
            // alert_msg_delete_messages formatted with 3.
            String message = items.size() > 1 ?
                    getString(R.string.alert_msg_delete_messages, items.size()) :
                    getString(R.string.alert_msg_delete_message);

            getMainActivity().showOkCancelDialog(
                    getResources().
                            getQuantityString(R.plurals.p_alert_title_delete_item, items.size(), items.size()),
                    message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getMainActivity();
                            EventTracker.getInstance().sendEvent("Chat", "Delete", "Message");

                            // Removed from allItems before any request completes. If an archive
                            // request fails, only an error dialog follows and the items are not
                            // put back.
                            allItems.removeAll(items);
                            messageAdapter.notifyDataSetChanged();

                            // Pending and failed messages are only removed locally, the others from the archive
                            int delay = 0;
                            for (BaseStanza stanza : items) {
                                if (stanza instanceof Message2) {
                                    Message2 item = (Message2) stanza;
                                    final String id = stanza.getPacketId();
                                    if (!Message2.MessageStatus.PENDING.equals(item.getStatus())
                                            && !Message2.MessageStatus.FAILED.equals(item.getStatus())) {
                                        Logger.debug(TAG, "archive_delete, enqeue for id: " + id);
                                        OperationQueue.enqueueOn(
                                                XmppGeneralManager.trimCompleted(),
                                                XmppGeneralManager.ListOperation.newSinceRequest(
                                                        chatId,
                                                        stanza.getPacketId(),
                                                        stanza.getTimestamp()),
                                                getHandler(),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Logger.debug(TAG, "archive_delete, success for id:" + id);
                                                    }
                                                },
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Callbacks arrive asynchronously, possibly after
                                                        // the fragment has lost its activity, so the dialog
                                                        // is shown only when one is present.
                                                        if (getMainActivity() != null) {
                                                            getMainActivity().showErrorDialog(getString(R.string.chat_aborted_delete_alert_message));
                                                        }
                                                        Logger.debug(TAG, "archive_delete, error for id:" + id);
                                                    }
                                                },
                                                delay
                                        );
                                        // Archive deletions are staggered 50 ms apart, so three
                                        // archived messages are queued at 0, 50 and 100 ms. The
                                        // local-only branch does not advance the delay.
                                        delay += 50;
                                    } else {
                                        // Local-only path: the entry is removed from messages and
                                        // the database, and no server request is made.
                                        messages.remove(stanza);
                                        OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(),
                                                SqliteOperationHandler.DeleteMessagesOp.forMessage(stanza), null, null, null, 0L);
                                    }
                                    continue;
                                }
                                // Stanzas that are not Message2 always take the archive path.
                                final String id = stanza.getPacketId();
                                Logger.debug(TAG, "archive_delete, enqeue for id: " + id);
                                OperationQueue.enqueueOn(
                                        XmppGeneralManager.trimCompleted(),
                                        XmppGeneralManager.ListOperation.newSinceRequest(
                                                chatId,
                                                stanza.getPacketId(),
                                                stanza.getTimestamp()),
                                        getHandler(),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Logger.debug(TAG, "archive_delete, success for id:" + id);
                                            }
                                        },
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getMainActivity() != null) {
                                                    getMainActivity().showErrorDialog(getString(R.string.chat_aborted_delete_alert_message));
                                                }
                                                Logger.debug(TAG, "archive_delete, error for id:" + id);
                                            }
                                        },
                                        delay
                                );
                                delay += 50;
                            }

                            setupListAdapter2(0);

                            // Cancel any pending upload for any message to delete
                            MessageSender.trimCompleted().cancelMessagesById(items);
                        }
                    },
                    null);
        }
    }

    private void confirmDeleteAllMessages(final String chatId) {
        getMainActivity().showOkCancelDialog(
                getString(R.string.alert_title_delete_messages),
                getString(R.string.alert_msg_delete_all_messages), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity();

                        // Disable pull to refresh
                        refreshLayout.setEnabled(false);

                        allItems.clear(); // Clear list first

                        MessageSender.trimCompleted().removeTimer(chatId);

                        // allItems is already empty by now and stays empty if this request fails.
                        // On success the chat entry is updated through a second queued operation.
                        OperationQueue.enqueueOn(
                                XmppGeneralManager.trimCompleted(),
                                XmppGeneralManager.ListOperation.newSingleRequest(groupId),
                                getHandler(), new Runnable() {
                                    @Override
                                    public void run() {
                                        // Update local chat items
                                        XmppGeneralManager.ChatUpdateOperation op =
                                                new XmppGeneralManager.ChatUpdateOperation(groupId, null, false, false);
                                        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), op, null, null, null, 0L);
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getMainActivity() != null) {
                                            getMainActivity().showErrorDialog(getString(R.string.chat_aborted_delete_alert_message));
                                        }
                                    }
                                }, 0L);
                    }
                }, null);
    }

    private void confirmDeleteMessagesBefore(final String jid, final String lastId, final long timestamp) {
        getMainActivity().showOkCancelDialog(getString(R.string.alert_title_delete_messages),
                getString(R.string.alert_msg_delete_messages),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity();
                        messageAdapter.notifyDataSetChanged();
                        // The success callback is empty; only failure is reported to the user.
                        OperationQueue.enqueueOn(
                                XmppGeneralManager.trimCompleted(),
                                XmppGeneralManager.ListOperation.newRangeRequest(jid, lastId, timestamp),
                                getHandler(), new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getMainActivity() != null) {
                                            getMainActivity().showErrorDialog(getString(R.string.chat_aborted_delete_alert_message));
                                        }
                                    }
                                },
                                0L);
                    }
                },
                null);
    }

    private void updateFileInfo(String buuid, JSONObject jo) {
        Message2 message = findMessage(buuid);
        // If the message is not found or jo is null, nothing is updated or saved, including the
        // database copy.
        if (null != message && null != jo) {
            Message2.TransferInfo info = MediaParser.parseMessageAttachment(jo);
            message.setTransferInfo(info);
            // Only FILE messages are marked DOWNLOADED when already cached; other media keep their
            // download state.
            if (Message2.MessageType.FILE.equals(message.getType())) {
                if (CacheFiles.isCached(chatId2, info)) {
                    message.setDownloadState(Message2.DownloadState.DOWNLOADED);
                }
            }

            // The raw JSON string is persisted, not the parsed TransferInfo.
            SqliteOperationHandler.SaveFileInfoOp op = new SqliteOperationHandler.SaveFileInfoOp(buuid, jo.toString());
            OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, null, null, null, 0L);
        }
    }

    private void updateCachedContact(final String messageId, final CacheEntry conversation) {
        Message2 message = findMessage(messageId);
        if (null != message) {
            message.setConversation(conversation);

            // The Open Graph entry is keyed by the first URL with a scheme found in the message
            // body.
            String url = LinkUtils.firstUrlWithScheme(message.getStanza().d());
            SqliteOperationHandler.SaveOpenGraphOp op = new SqliteOperationHandler.SaveOpenGraphOp(url, messageId, conversation);
            OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, null, null, null, 0L);
        }
    }
}
