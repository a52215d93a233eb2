package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.adapter.ChatAdapter;
import com.jalletec.indoona.app.notification.NotificationHelper;
import com.jalletec.indoona.app.ui.MessageActionModeHelper;
import com.jalletec.indoona.app.ui.MessageSelectionHelper;
import com.jalletec.indoona.app.ui.RingtonePlayer;
import com.jalletec.indoona.app.ui.SoftKeyboardToggle;
import com.jalletec.indoona.app.ui.ViewSwitcherPair;
import com.jalletec.indoona.app.widget.StickyListHeadersSwipeRefreshLayout;
import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.analytics.TypingNotifier;
import com.jalletec.indoona.core.e.extensions.ContactExtension;
import com.jalletec.indoona.core.e.iq.RetrieveHistoryIq;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.CacheFiles;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@SuppressLint("NewApi")
public class ChatFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        EmojiconsFragment.b_2, com.rockerhieu.emojicon.b_2.a_2,
        BaseActivity.BackPressHandler, MessageSelectionHelper.SelectionHost,
        ScreenFragment.ScreenListener,
        XmppGeneralManager.Listener,
        MessageSender.MessageSenderListener, MessageRouter.MessageListener {
	
	private static class MessagesLoader extends AsyncTaskLoader {
		private List<BaseStanza> items;
		
		@Override
		public Object loadInBackground() {
			return loadSortedItems();
		}
		
		public MessagesLoader(Context context, List<BaseStanza> items) {
			super(context);
			this.items = items;
		}
		
		// Copies the non-null items into a new sorted list
		public List<BaseStanza> loadSortedItems() {
			List list = new ArrayList<BaseStanza>();
			for (BaseStanza item : items) {
				if (item != null) {
					list.add(item);
				}
			}
			// Sorts by the natural ordering of BaseStanza, so every stanza must be comparable with
			// the others or the sort throws ClassCastException.
			Collections.sort(list);
			return list;
		}
		
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// AsyncTaskLoader does not load by itself when started, so forcing here makes every
			// start, including a restart, sort the list again.
			forceLoad();
		}
	}
	
	private enum InputMode {
		NONE, EMOJI, STICKER
	}
	
	private static String forwardTargetJid;
	
	private static final String TAG = ChatFragment.class.getCanonicalName();
	
	public static final String ACTION_PRESENCE_SENSING = TAG + ".ACTION_PRESENCE_SENSING";
	public static final String PRESENCE_STATUS_EXTRA = TAG + ".EXTRA_PRESENCE_STATUS";
	public static final String EXTRA_PRESENCE_XID = TAG + ".EXTRA_PRESENCE_XID";
	
	/**
	 * Static, so it is shared by all ChatFragment instances.
	 */
	private static List<Message2> messageBuffer = new ArrayList<Message2>();
	
	public ChatFragment() {
		// Field initializers run before this constructor body, so mediaRecorder already exists
		// here. When the maximum duration is reached, isSendingAudio is already true by the time
		// stopAudioRecording runs. Other info codes are ignored.
		mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {		
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				switch (what)
				{
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
					isSendingAudio = true;
					if (voiceRecorder != null) voiceRecorder.showFirst();
					stopAudioRecording(false);
					break;
				default:
					break;
				}							
			}
		});
	}
	
	/**
	 * -1 means no read time is known yet.
	 */
	private long lastReadTime = -1;
		
	private SoftKeyboardToggle softKeyboard;
	
	private ImageButton emojiButton;
	private ImageButton emojiButton2;
	private RelativeLayout emojiPanel;
	private ViewSwitcherPair emojiStickerPanel;
	
	private RelativeLayout blockedContainer;
	private TextView blockedHint;
	private ImageButton paymentButton;
	private boolean blocked;
	
	private TextView infoMessageText;
		
	private TextView actionBarTitle;
	private TextView actionBarSubtitle;
	private ImageView avatarView;
	
	private ImageButton mediaBarToggle;
	private View mediaButtonsBar;
			
	private RosterContact chatSession;
	private String displayName;
	private String avatarUrl;
	private String policy;
	private String chatSubtitle;
	private long chatId;
	private long lastSeenId = -1;
	private boolean isMuted;
		
	private StickyListHeadersSwipeRefreshLayout refreshLayout;
	private StickyListHeadersListView messageList;
	
	private ChatAdapter messageAdapter;
	
	private boolean avatarEnabled = false;	
	
	private Chronometer recordingChronometer;
	private File audioFile;
	private boolean isRecording = false;
	
	private boolean isSendingAudio = false;
	
	private com.google.android.gms.common.api.d apiClient;
	
	private String groupId;
	private String chatId2;
	private boolean isGroupChat;
	
	android.support.v4.app.n supportHost;
	
	private MessageSelectionHelper chatHandler;
	private MessageActionModeHelper chatNotifier;
	private TypingNotifier audioRecorder;
	
	private ViewSwitcherPair voiceRecorder;
	private RingtonePlayer audioPlayer;
	
	private ArrayList<Integer> selectedPositions;
	
	private boolean historyExhausted;
	private SqliteOperationHandler.FetchHistoryOp chatStore;
	
	private List<BaseStanza> messages = new ArrayList<BaseStanza>();
	private List<BaseStanza> allMessages = new ArrayList<BaseStanza>();
	private List<BaseStanza> allItems = new ArrayList<BaseStanza>();
	private List<BaseStanza> dbMessages = new ArrayList<BaseStanza>();
	
	private int unreadCount = 0;
	private int historyPage = 0;
	private boolean hasLoaded = false;
	private boolean firstPage = true;
	private boolean isMessageSending = false;
	private boolean canLoadMore = false;
	
	private InputMode inputMode = InputMode.NONE;
	private boolean active = true;
	private boolean autoScroll = true;	
	private ImageView backgroundImage;
	private boolean argumentsHandled = false;
	
	private EditText messageInput;
	
	private ArrayList<String> failedMessageIds = new ArrayList<String>();
	
	private void registerMessageReceiver() {
		messageReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(android.content.Context context, android.content.Intent intent) {
				if (MessageRouter.ACTION_OUTGOING_MESSAGE_ACKED.equals(intent.getAction())) {
					String jid = intent.getStringExtra(MessageRouter.EXTRA_MESSAGE_PEER_JID);
					// Acks for other conversations arrive on the same broadcast and are ignored.
					if (chatId2.equals(org.jivesoftware.smack.g.i.c(jid))) {
						String id = intent.getStringExtra(MessageRouter.EXTRA_MESSAGE_ID);
						long time = intent.getLongExtra(MessageRouter.EXTRA_MESSAGE_TIME, 0);
						setOutgoingMessageAcked(id, time);
					}
				}
				else if (MessageSender.ACTION_DELETE_XMPP_MESSAGE.equals(intent.getAction())) {
					boolean deleteAll = intent.getBooleanExtra(MessageSender.EXTRA_MESSAGE_DELETE_ALL, false);
					String from = intent.getStringExtra(MessageSender.EXTRA_MESSAGE_FROM);
					List<String> deleteIds = intent.getStringArrayListExtra(MessageSender.EXTRA_MESSAGE_TO);
					if (deleteIds != null && !deleteIds.isEmpty()) {
						for (int i = 0; i < deleteIds.size(); i++) {
							// With deleteAll, an id equal to groupId clears the whole list. Any
							// other id removes only the single message named by EXTRA_MESSAGE_ID,
							// which is the same message on every pass.
							if (deleteAll && groupId.equals(deleteIds.get(i))) {
								messages.clear();
								messageAdapter.notifyDataSetChanged();
							}
							else {
								String msgId = intent.getStringExtra(MessageRouter.EXTRA_MESSAGE_ID);
								Message2 msg = findMessage(msgId);
								if (msg != null) {
									allItems.remove(msg);
									messages.remove(msg);
									messageAdapter.notifyDataSetChanged();
								}								
							}
						}
						
						// After the deletions the chat summary is updated with the newest
						// remaining stanza, or with null when the list is empty.
						BaseStanza last = null;
						if (!messages.isEmpty()) {
							last = messages.get(messages.size() - 1);
						}
						
						XmppGeneralManager.ChatUpdateOperation op = new XmppGeneralManager.ChatUpdateOperation(groupId, last, false, false);
				        OperationQueue.enqueueOn(
				                XmppGeneralManager.trimCompleted(),
				                op, null, null, null, 0L
				        );
				        
				        for (BaseStanza item : messages) {
							if (item instanceof Message2) {
								Message2 msg = (Message2)item;
								if (msg.hasMedia() && msg.getTransfer() != null) {										
									File cache = CacheFiles.getCacheFile(chatId2, msg.getTransfer());
									if (cache != null && cache.exists())
										cache.delete();
								}
							}
						}
					}
					else if (chatId2.equals(org.jivesoftware.smack.g.i.c(from))) {
						// Without a list of ids, a delete applies only when its sender resolves to
						// this chat's peer. A chat left empty has its summary reset.
						String msgId = intent.getStringExtra(MessageRouter.EXTRA_MESSAGE_ID);
						Message2 msg = findMessage(msgId);
						if (msg != null) {
							allItems.remove(msg);
							messages.remove(msg);
							messageAdapter.notifyDataSetChanged();
							
							if (messages.isEmpty()) {
								XmppGeneralManager.ChatUpdateOperation op = new XmppGeneralManager.ChatUpdateOperation(from, null, false, false);
								OperationQueue.enqueueOn(
						                XmppGeneralManager.trimCompleted(),
						                op, null, null, null, 0L
						        );
							}
						}
					}
					
					// Every delete broadcast ends with a reload, whichever branch ran.
					startLoader(0);
				}				
				else if (XmppGeneralManager.ACTION_ROSTER_UPDATED.equals(intent.getAction())) {
					if (restoreChatSession()) {
						updateTitle();
						updateSubtitle();
						if (!TextUtils.isEmpty(avatarUrl)) {
							showAvatar2(avatarUrl);
						}
					}	
										
					if (isGroupChat && messageAdapter != null) {
						messageAdapter.notifyDataSetChanged();
					}
				}
				else if (StickerManager.ACTION_CATALOG_UPDATED.equals(intent.getAction())) {
					if (messageAdapter != null) {
						messageAdapter.notifyDataSetChanged();
					}
				}
				else if (ContactsService.ACTION_BLACK_LIST_UPDATED.equals(intent.getAction())) {					
					blocked = ContactsUtils.hasContact(chatId2);
					updateBlockedView(blocked);
					
					ContactsService contacts = ContactsService.getInstance();
					if (contacts != null) {
						UserAddress contact = contacts.findContact(chatId2);
						// Contact state is refreshed only for profiles that are not blocked.
						if (contact != null && contact instanceof ContactProfile && !blocked) {
							refreshContactState((ContactProfile)contact);
						}
					}
				}
				else if (ContactsService.ACTION_ADD_DEVICE_CONTACTS_FAILED.equals(intent.getAction()) ||					
						ContactsService.ACTION_ADD_INDOONA_CONTACTS_FAILED.equals(intent.getAction()))
				{
					contactsAdded = false;
				}
				else if (ContactsService.ACTION_INDOONA_CONTACTS_UPDATED.equals(intent.getAction()) ||
						 ContactsService.ACTION_THIRD_PARTY_CONTACTS_UPDATED.equals(intent.getAction()) ||
						 ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED.equals(intent.getAction()))
				{
					contactsAdded = false;
					
					if (isGroupChat) {
						if (messageAdapter != null) {
							messageAdapter.notifyDataSetChanged();
						}		
					}
					else {
						ContactsService contacts = ContactsService.getInstance();
						UserAddress contact = null;
						if (contacts != null) {
							contact = contacts.findContact(chatId2);
						}
						
						if (contact != null) {
							String newName = contact.getName();
							// A null name or avatar from the contact keeps the value already
							// shown.
							if (newName != null) {
								displayName = newName;
							}
							
							String newAvatar = contact.getIdentifier2();
							if (newAvatar != null) {
								avatarUrl = newAvatar;
							}
							
							if (contact instanceof ContactProfile) {
								blocked = ContactsUtils.hasContact(chatId2);
								refreshContactState((ContactProfile)contact);
							}
							
							updateTitle();
							showAvatar2(avatarUrl);
							updateBackground(avatarUrl);
						}
					}
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(MessageRouter.ACTION_OUTGOING_MESSAGE_ACKED);
		filter.addAction(MessageSender.ACTION_DELETE_XMPP_MESSAGE);
		filter.addAction(StickerManager.ACTION_CATALOG_UPDATED);
		filter.addAction(ContactsService.ACTION_ADD_DEVICE_CONTACTS_FAILED);
		filter.addAction(ContactsService.ACTION_INDOONA_CONTACTS_UPDATED);
		filter.addAction(ContactsService.ACTION_THIRD_PARTY_CONTACTS_UPDATED);
		filter.addAction(ContactsService.ACTION_ADD_INDOONA_CONTACTS_FAILED);
		filter.addAction(ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED);		
		filter.addAction(XmppGeneralManager.ACTION_ROSTER_UPDATED);
		filter.addAction(ContactsService.ACTION_BLACK_LIST_UPDATED);
		// LocalBroadcastManager delivers only broadcasts sent inside this process.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, filter);
	}
	
	private String deviceId;
	
	private void initialize()
	{
		Logger.debug(TAG, "init() called, initialized: " + avatarEnabled);
		deviceId = XmppUtils.getLocalXid(true);
		
		// The receiver is created and registered at most once per fragment instance.
		if (messageReceiver == null)
			registerMessageReceiver();
		
		// Full setup runs on the first call, and again whenever the main activity reports being
		// stopped.
		if (!avatarEnabled || getMainActivity().isStopped()) {
			registerFeatureHandlers();
			audioRecorder = new TypingNotifier(groupId);
			avatarEnabled = true;
			
	    	if (isGroupChat) {
	        	restoreChatSession();
	        	restoreMessageList();		
	    	}
			
	    	loadAvatar();
	    	    	    	
	    	getActivity().getSupportLoaderManager().initLoader(0, null, this);
		}
    	
		initHistory2();
		handleIncomingShare();
		flushPendingForwards();
		noop();
		
		MessageSender.trimCompleted().addListener(this);
	}
	
	// Cancels the notifications shown for this chat
	private void registerFeatureHandlers() {
		NotificationHelper.getInstance().cancelNotification(getActivity(), 19833892, chatId2);
		NotificationHelper.getInstance().cancelNotification(getActivity(), 93710579, chatId2);
		NotificationHelper.getInstance().cancelNotification(getActivity(), 834324892, chatId2);
		NotificationHelper.getInstance().cancelNotification(getActivity(), 98473272, chatId2);
		NotificationHelper.getInstance().cancelNotification(getActivity(), 6794623, chatId2);
		NotificationHelper.getInstance().cancelNotification(getActivity(), 23091223, chatId2);
	}
	
	private void loadAvatar() {
		String avatar = null;
    	if (!isGroupChat) {
    		ContactsService contacts = getMainActivity().getContactsService();
    		UserAddress contact = null;
    		if (chatId2 != null && contacts != null) {
    			contact = contacts.findContact(chatId2);
    		}
    		
			if (contact != null) {
				avatar = contact.getIdentifier2();
				// A profile found without an avatar gets an empty string rather than null, unlike
				// a contact that was not found.
				if (TextUtils.isEmpty(avatar) && contact instanceof ContactProfile) {
					avatar = "";
				}
			}
			
			this.avatarUrl = avatar;
		}
    	else {
    		avatar = this.avatarUrl;
    		// A group without an avatar URL stores the display name from XmppGeneralManager in
    		// avatarUrl instead.
    		if (chatId2 != null && (avatar == null || avatar.isEmpty())) {
    			avatar = XmppGeneralManager.trimCompleted().getDisplayName(chatId2);
    			this.avatarUrl = avatar;
    		}    		    		
    	}
    	
    	Logger.trace(TAG, "init avatar, computed url=" + this.avatarUrl);
    	showAvatar2(avatar);
    	updateBackground(avatar);
	}
	
	private void initHistory2() {
		Logger.trace(TAG, "initHistory() called");
		
		// A restored activity listens again and reloads. Otherwise the database is read only until
		// hasLoaded is set.
		if (!getMainActivity().isRestored()) {
			if (!hasLoaded) {
				loadHistoryFromDb();				
			}
			else {
				refreshHistoryView();
			}
		}
		else {
			XmppGeneralManager.addListener(this);
			startLoader(0);				
		}
	}
	
	private boolean restoreChatSession()
	{
		// Only group chats with a roster entry update these fields. The return value tells callers
		// whether the title and avatar need redrawing.
		if (XmppGeneralManager.trimCompleted() != null && 
			!TextUtils.isEmpty(groupId) && isGroupChat) {
			
			chatSession = XmppGeneralManager.trimCompleted().findEntry(groupId);
			if (chatSession != null && chatSession.getRosterEntry() != null) {
				policy = chatSession.getRosterEntry().getPolicy();
				chatSubtitle = chatSession.getRosterEntry().getStatus();
				displayName = chatSession.getRosterEntry().getDisplayName();
				avatarUrl = chatSession.getRosterEntry().getAvatarUrl();
				isMuted = chatSession.hasUnread();
				return true;
			}
		}
		
		return false;
	}
	
	private void loadHistoryFromDb() {
		long beforeTime = XmppUtils.adjustTime(System.currentTimeMillis());

		// Reads at most 25 stored messages older than the current time as adjusted by
		// XmppUtils.adjustTime.
		chatStore = new SqliteOperationHandler.FetchHistoryOp(groupId, beforeTime, 25);
		OperationQueue.enqueueOn(
				SqliteOperationHandler.trimCompleted(),
				chatStore, getHandler(), new Runnable() {
			
			@Override
			public void run() {
				List<BaseStanza> result = (List<BaseStanza>) chatStore.getResult();	
				// Set on success and on failure alike, so a later initHistory2 only redraws
				// instead of reading the database again.
				hasLoaded = true;
				
				if (result != null && !result.isEmpty()) {
					// The database page is put in front of anything already in the list.
					messages.addAll(0, result);
					dbMessages.addAll(result);
					for (BaseStanza item : result) {
						if (item instanceof Message2) {
							Message2 msg = (Message2)item;
							if (msg.isOutgoing() && 
								(Message2.MessageStatus.FAILED.equals(msg.getStatus()) ||
								 Message2.MessageStatus.PENDING.equals(msg.getStatus())))
							{
								// Outgoing failed or pending messages are kept in allItems and out
								// of dbMessages, so they survive when server history replaces the
								// database copy and can be matched against the server's reply.
								allItems.add(msg);
								dbMessages.remove(msg);
							}
						}
					}					
					
					refreshHistoryView();					
					startLoader(0);
				}
				else {
					Logger.trace(TAG, "performReadMessagesOperation(), messages from db are null or empty");
					refreshHistoryView();
				}
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				Logger.error(TAG, "Chat history loading from DB has failed!!");
				
				hasLoaded = true;
				refreshHistoryView();
			}
		}, 0L);
				
		// The server page is requested right after the database read is queued, without waiting
		// for it.
		fetchHistoryPage();
	}
	
	private void processHistoryResponse(RetrieveHistoryIq response, boolean wasCached) {
		if (response != null && response.getMessages() != null) {																	
			List<BaseStanza> responseMsgs = response.getMessages();
			historyExhausted = response.isHistoryCapped();
			
			// chatId takes the returned timestamp unless the first page is still being filled with
			// more history available.
			if (!firstPage || !canLoadMore) {
				chatId = response.getBeforeTimestamp();
			}
			
			Logger.trace(TAG, "Received history before time: " + chatId);
			
			if (!wasCached && chatStore != null) {
				chatStore.markDone();
			}						
			
			boolean isLast = true;
			// Drops from allItems every locally kept message that the server now returns, so only
			// messages the server has not echoed stay there. The scan stops early once allItems is
			// empty.
			if (responseMsgs.size() > 0 && allItems.size() > 0) {					
				for (int i = 0; i < responseMsgs.size(); i++) {
					BaseStanza newItem = responseMsgs.get(i);
					int index = allItems.indexOf(newItem);
					if (index != -1) {
						allItems.remove(index);							
					}	
					
					if (allItems.size() == 0)
						break;
				}					
			}
			
			/**
			 * Drop the messages loaded from the db before adding the received history
			 */
			if (dbMessages.size() > 0) {
				Log.d(TAG, "processReceivedHistory() remove messages from db");
				// Failed and pending outgoing messages were taken out of dbMessages on load, so
				// they stay in the list while the rest of the database copy is replaced.
				messages.removeAll(dbMessages);
				dbMessages.clear();
			}
			
			if (responseMsgs.size() > 0) {				
				for (BaseStanza newItem : responseMsgs) {
					if (!messages.contains(newItem)) {							
						messages.add(newItem);						
					}
					else {
						// A stanza that is already shown means this page overlaps the list, and
						// that stops the automatic loading of earlier pages below.
						isLast = false;
					}
				}
			}				
			
			startLoader(0);
			
			/**
			 * Mark outgoing messages up to the last read time as notified
			 */
			for (int i = responseMsgs.size() - 1; i >= 0; i--) {
				if (responseMsgs.get(i) instanceof Message2) {
					Message2 msg = (Message2)responseMsgs.get(i);
					if (msg.isOutgoing()) {
						if (msg.getTimestamp() <= lastReadTime) {
							msg.setNotified(true);
						}
						else if (msg.isNotified()) {
							lastReadTime = msg.getTimestamp(); 
						}
					}				
				}
			}
			
			OperationQueue.enqueueOn(
					SqliteOperationHandler.trimCompleted(),
					new SqliteOperationHandler
					.WriteMessagesOp(groupId, responseMsgs, firstPage), null, null, null, 0L
			);
			
			/**
			 * Send receipt for last received message
			 */
			if (!isGroupChat) {
				// Receipts go out only in one-to-one chats and only for the newest incoming
				// message not yet notified. The break limits each response to one receipt.
				for (int i = responseMsgs.size() - 1; i >= 0; i--) {
					if (responseMsgs.get(i) instanceof Message2) {
						Message2 msg = (Message2)responseMsgs.get(i);
						if (!msg.isOutgoing() && !msg.isNotified()) {
							OperationQueue.enqueueOn(
			                        MessageSender.trimCompleted(),
			                        new MessageSender.ReceiptOperation(msg), null, null, null, 0L
			                );
							
							break;
						}					
					}
				}
			}
			
			// While the first page is still being filled and every returned stanza was new, the
			// page before the returned timestamp is requested too. Any overlap, or canLoadMore
			// being false, ends the first-page phase.
			if (firstPage && canLoadMore && isLast) {
				loadHistoryBefore(response.getBeforeTimestamp(), false);
			}
			else {
				firstPage = false;
			}
						
			for (int i = responseMsgs.size() - 1; i >= 0; i--) {
				BaseStanza rsp = responseMsgs.get(i);
				if (rsp instanceof Message2) {
					Message2 msg = (Message2)rsp;
					// Handle retrieval of any extensions and profiles
					if (msg.isSingleParticipant()) {
						fetchRemoteInfo(msg);
					}
					else if (msg.getType() != Message2.MessageType.STICKER && msg.hasMedia()) {
						loadPictureInfo(msg);
					}
				}
			}							
		}
		
		// These run even when the response or its message list is null, so the spinner always
		// stops. Pull-to-refresh stays off once the server reports the history as capped.
		setLoading(false);
		refreshLayout.setRefreshing(false);
		refreshLayout.setEnabled(!historyExhausted);
		isMessageSending = false;
		notifyHistoryReceived((org.jivesoftware.smack.c.o) null);
	}
	
	private boolean isRecording2 = false;	
	private String pendingFileName = null;
	
	private boolean contactsAdded = false;
	
	private ArrayList<XmppUser> roster;
	private ArrayList<UserAddress> addedContacts;	
	
	private ArrayList<XmppUser> resolvedUsers = new ArrayList<XmppUser>();	
	
	private String pendingMediaType = null;
	private Uri cameraUri = null;
	private Uri[] imageUris = null;
	private ContactExtension pendingAttachment = null;
	
	private final MediaRecorder mediaRecorder = new MediaRecorder();	
	
	@Override
	public android.support.v7.app.d getSupportActivity() {
		return super.getMainActivity();
	}	
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onMessagesLoaded(loader, (List) data);
	}
	
	private IntentFilter presenceFilter = new IntentFilter(ACTION_PRESENCE_SENSING);
	
	private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			// getResultExtras(true) creates the bundle when none exists. Answers given through
			// result extras reach the sender only for ordered broadcasts.
			Bundle result = getResultExtras(true);						
			String xid = intent.getStringExtra(EXTRA_PRESENCE_XID);
			
			if (xid != null && chatId2 != null && result != null) {
				// Answers false when the xid matches this chat, and true otherwise, including when
				// either id is missing. matches treats chatId2 as a regular expression.
				if (xid.matches(chatId2))
					result.putBoolean(PRESENCE_STATUS_EXTRA, false);
				else
					result.putBoolean(PRESENCE_STATUS_EXTRA, true);
			}
			else if (result != null) {
				result.putBoolean(PRESENCE_STATUS_EXTRA, true);
			}
		}
	};	
	
	private BroadcastReceiver messageReceiver;
	
	private IntentFilter readReceiptFilter = new IntentFilter(MessageSender.ACTION_FAILED_MESSAGES_FOUND);
	
	private BroadcastReceiver readReceiptReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String jid = intent.getStringExtra(MessageSender.EXTRA_MESSAGE_PEER_JID);
			Bundle result = getResultExtras(true);
			
			// Failed messages are reported as handled only when they belong to this chat's
			// groupId. The retry runs on the fragment's handler.
			if (groupId != null && groupId.equals(jid)) {
				retryFailedMessages(jid, getHandler());
				result.putBoolean(MessageSender.EXTRA_RESULT_FAILED_MESSAGES_HANDLED, true);				
			}
			else {
				result.putBoolean(MessageSender.EXTRA_RESULT_FAILED_MESSAGES_HANDLED, false);
			}
		}
	};
}
