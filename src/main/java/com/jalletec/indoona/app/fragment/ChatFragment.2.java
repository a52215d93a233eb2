package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChatMediaListActivity;
import com.jalletec.indoona.app.activity.ChatMultiUserInitializerActivity;
import com.jalletec.indoona.app.activity.ChatSettingsFragmentActivity;
import com.jalletec.indoona.app.activity.PeerProfileActivity;
import com.jalletec.indoona.app.adapter.ChatAdapter;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.app.ui.EventTracker;
import com.jalletec.indoona.app.ui.MessageActionModeHelper;
import com.jalletec.indoona.app.ui.MessageSelectionHelper;
import com.jalletec.indoona.app.ui.RingtonePlayer;
import com.jalletec.indoona.app.ui.SoftKeyboardToggle;
import com.jalletec.indoona.app.widget.StickyListHeadersSwipeRefreshLayout;
import com.jalletec.indoona.core.call.CallSession;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.e.iq.RetrieveHistoryIq;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.messaging.stanza.ChatStanza;
import com.jalletec.indoona.core.model.Participant;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.operation.GroupManager;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Chat screen for one peer or group, identified by groupId from EXTRA_PEER_JID. The MessageRouter
 * listener and back-press handler are added in onAttach and removed in onDetach. The
 * XmppGeneralManager listener is added when the connection is down or after a history error, and
 * removed in onStop only while the queue service is ready.
 */
@SuppressLint("NewApi")
public class ChatFragment extends BaseFragment implements
		android.support.v4.app.aa.a_2,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		EmojiconsFragment.b_2,
		com.rockerhieu.emojicon.b_2.a_2,
		BaseActivity.BackPressHandler,
		MessageSelectionHelper.SelectionHost,
		StickerPanelTabFragment.OnStickerSelectedListener,
		XmppGeneralManager.Listener,
		MessageSender.MessageSenderListener,
		MessageRouter.MessageListener {

	private static String cachedString;

	private final static String TAG = ChatFragment.class.getCanonicalName();

	/**
	 * Built from the canonical class name, so the action is
	 * "com.jalletec.indoona.app.fragment.ChatFragment.ACTION_PRESENCE_SENSING". Moving or renaming
	 * the class changes the action string.
	 */
	public static final String ACTION_PRESENCE_SENSING = TAG + ".ACTION_PRESENCE_SENSING";

    private static List<ChatStanza> messageBuffer = new ArrayList<>();


    private enum InputMode {NONE, EMOJI, STICKER}


    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Both sides use these
     * constants, so the key strings must stay as they are.
     */
    private static final String EXTRA_IS_HISTORY_COMPLETELY_DOWNLOADED = "EXTRA_IS_HISTORY_COMPLETELY_DOWNLOADED";
    private static final String EXTRA_IS_HISTORY_FIRST_DOWNLOAD = "EXTRA_IS_HISTORY_FIRST_DOWNLOAD";
    private static final String EXTRA_IS_HISTORY_DOWNLOADING = "EXTRA_IS_HISTORY_DOWNLOADING";
    private static final String EXTRA_LAST_HISTORY_BEFORE_DATE = "EXTRA_LAST_HISTORY_BEFORE_DATE";

    private static final String EXTRA_CHAT_PEER_DISPLAY_NAME = "EXTRA_CHAT_PEER_DISPLAY_NAME";
    private static final String EXTRA_CHAT_PEER_AVARAT_URL = "EXTRA_CHAT_PEER_AVARAT_URL";



    private com.google.android.gms.common.api.d googleApiClient;
    private BroadcastReceiver messageReceiver;

    private RingtonePlayer audioPlayer;
    private SoftKeyboardToggle keyboardToggle;

    /**
     * Saved and restored under EXTRA_LAST_HISTORY_BEFORE_DATE. It is -1 on a fresh start.
     */
    private long chatId;
	/**
	 * Chat jid used for both one-to-one and group chats. It is compared with the fast-auth peer
	 * jid and keys the group member map.
	 */
	private String groupId;
    private String peerXid;
    private String displayName;
    private String avatarUrl;
	/**
	 * True when groupId is in the local domain.
	 */
	private boolean isGroupChat;
	private boolean groupCallActive;
	/**
	 * Set from ContactsUtils.hasContact(peerXid) for one-to-one chats and always false for groups.
	 * When true, the call action shows the blocked-user dialog instead of starting a call.
	 */
	private boolean blocked;

	private String policy;
    private String groupOwner;
    private String myJid;
	private boolean historyExhausted;

    /**
     * Guards the history download. It is set when a download starts and cleared in the error
     * callback. While it is true, further download requests are dropped. It is also saved across
     * recreation.
     */
    private boolean isMessageSending = false;
    private boolean firstPage = true;

    private boolean hasLoaded = false;
	private boolean autoScroll = true;

	/**
	 * Holds the first visible list position, captured in onStop.
	 */
	private int historyPage = 0;

    private ChatAdapter messageAdapter;
	private StickyListHeadersListView messageList;
	private StickyListHeadersSwipeRefreshLayout refreshLayout;
	private EditText messageInput;

    private MessageSelectionHelper chatHandler;
    private MessageActionModeHelper chatNotifier;

	private SqliteOperationHandler.FetchHistoryOp chatStore;
	private long lastSeenId = -1L;

    /**
     * Invite text from EXTRA_INVITE_RECIPIENT_MESSAGE_TEXT. It is sent at most once and then
     * nulled.
     */
    private String pendingFileName = null;

	/**
	 * Both lists are created empty in onCreate and replaced as a whole after each successful
	 * member load.
	 */
	private ArrayList<Participant> addedContacts;
	private ArrayList<XmppUser> roster;

	/**
	 * Static, so the loader holds no reference to the fragment.
	 */
	private static class MessageListLoader extends AsyncTaskLoader<List<BaseStanza>> {
		private List<BaseStanza> messages;

		@Override
		public List<BaseStanza> loadInBackground() {
			return getSortedMessages();
		}

		public MessageListLoader(Context context, List<BaseStanza> messageList) {
			super(context);
			messages = messageList;
		}

		/**
		 * Nulls are dropped first because Collections.sort on natural order would throw a
		 * NullPointerException when comparing one. The resulting order is whatever BaseStanza's
		 * compareTo defines.
		 */
		public List<BaseStanza> getSortedMessages() {
			List<BaseStanza> fetchedMessages = new ArrayList<>();

			for (BaseStanza stanza : messages) {
				if (stanza != null) {
					fetchedMessages.add(stanza);
				}
			}
			Collections.sort(fetchedMessages);

			return fetchedMessages;
		}

		/**
		 * forceLoad on every start makes each start run a fresh background sort instead of reusing
		 * an earlier result.
		 */
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}
	}

	/**
	 * Requests one page of history before beforeDate; only one request may be in flight.
	 */
	private void downloadChatHistory(long beforeDate, final boolean withDelay) {
        if(isMessageSending == false)
        {
            isMessageSending = true;
            Logger.info(TAG, "Download chat history from server, before time: " + beforeDate);
            // Pages hold 25 stanzas. With delay, the cutoff moves forward by 40000 and the queue
            // delay is 20000. For example, beforeDate 1,700,000 requests history before 1,740,000,
            // enqueued with delay 20000 instead of 0.
            final XmppGeneralManager.ChatHistoryOperation history = new XmppGeneralManager.ChatHistoryOperation(groupId, 25, withDelay ? beforeDate + 40000L : beforeDate);
            OperationQueue.enqueueOn(XmppGeneralManager.getOrCreate(), history, getHandler(),
                    new Runnable() {
                        @Override
                        public void run() {
                            // SUCCESS
                            Logger.info(TAG, "Chat history downloaded from server");
                            org.jivesoftware.smack.c.d result = (org.jivesoftware.smack.c.d) history.getResult();
                            // Only a RetrieveHistoryIq result is applied; any other result is
                            // ignored here.
                            if (result instanceof RetrieveHistoryIq) {
                                applyHistory((RetrieveHistoryIq) result, withDelay);
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // ERROR
                            Logger.info(TAG, "Chat history download failed!");
                            org.jivesoftware.smack.c.o error = null;
                            // The dialog is shown only while an activity is attached. When
                            // detached, the error stays null, but the UI and the guard flag are
                            // still reset.
                            if (getAttachedActivity() != null) {
                                error = (org.jivesoftware.smack.c.o) history.getError();
                                if (error != null) {
                                    String errorMessage;
                                    // Codes -2 and 504 show the no-connection message; any other
                                    // code shows service unavailable.
                                    if (error.b() != -2 && error.b() != 504)
                                        errorMessage = getString(R.string.alert_service_unavailable);
                                    else
                                        errorMessage = getString(R.string.error_no_internet_connection);

                                    getMainActivity().showErrorDialog(errorMessage);
                                }
                            }
                            // Turning refresh off and re-enabling pull-to-refresh lets the user
                            // retry by pulling again.
                            setLoading(false);
                            refreshLayout.setRefreshing(false);
                            refreshLayout.setEnabled(true);
                            isMessageSending = false;
                            // Receives null when detached or when the operation reported no error.
                            handleHistoryError(error);
                        }
                    },
                    withDelay ? 20000L : 0L);
        }
    }
	
	
	/**
	 * Registers for connection events again and flushes any pending invite text.
	 */
	private void handleHistoryError(org.jivesoftware.smack.c.o error) {

		XmppGeneralManager.addListener(this);

        // send the pending invite text, if any
        if(pendingFileName != null && pendingFileName.isEmpty() == false) {
            // The text message and the chat request share the same uuid.
            String uuid = XmppUtils.randomUuid();
            sendTextMessage(uuid, pendingFileName);
            sendChatRequest(uuid, pendingFileName);
            pendingFileName = null;
        }

	}

    /**
     * Both operations are fire-and-forget: no handler, no callbacks, zero delay. It is called from
     * onStop only while the queue service is ready.
     */
    private void clearPeerOperations() {

        // clear all peer related update
        OperationQueue.enqueueOn(XmppGeneralManager.getOrCreate(),
                new XmppGeneralManager.ContactRemoveOperation(groupId), null, null, null, 0L);
        OperationQueue.enqueueOn(XmppGeneralManager.getOrCreate(),
                new XmppGeneralManager.PeerInfoOperation(groupId), null, null, null, 0L);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getMainActivity().addBackPressHandler(this);

        MessageRouter.getInstance().addListener( this);
    }

	/**
	 * Passing null for both arguments makes the next method take the history received at login.
	 */
	private void requestHistoryConsume() {
		consumeFastAuthOrDownloadHistory(null, null);
	}

    /**
     * If the connection is down, this only listens and never downloads. If it is up, the login
     * history is used when it belongs to this chat; otherwise a download starts from the current
     * server time, unless one is already running.
     */
    private void consumeFastAuthOrDownloadHistory(String peerJid, RetrieveHistoryIq iq) {
        Logger.debug(TAG,"consumeFastAuthOrDownloadHistory() called, targetJid: "+peerJid);
        // Xmpp connection is down, just add me as listener for connection events
        if (XmppGeneralManager.getOrCreate().isConnected() == false) {
            Logger.debug(TAG,"consumeFastAuthOrDownloadHistory(), xmpp connection is down, start listening...");
            XmppGeneralManager.addListener(this);
        }
        // Xmpp connection is already running: use the history received at login if it is
        // for this peer, else launch a download request
        else {
            Logger.debug(TAG,"consumeFastAuthOrDownloadHistory(), xmpp connection is up");
            firstPage = true;

            // The fallback runs only when both arguments are null. If just one is null, the code
            // goes straight to downloading.
            if (peerJid == null && iq == null) {
                Logger.debug(TAG,"consumeFastAuthOrDownloadHistory(), targetJid/historyIq are null");
                peerJid = XmppGeneralManager.getOrCreate().getConnection().getFastAuthPeerJid();
                iq = XmppGeneralManager.getOrCreate().getChatHistory();
                // Clearing after reading lets the login history be consumed only once, by
                // whichever chat reads it first.
                XmppGeneralManager.getOrCreate().clearChatHistory();
            }

            Logger.debug(TAG,"consumeFastAuthOrDownloadHistory(), mPeerJid: "+groupId+", targetJid: "+peerJid);
            Logger.debug(TAG,"consumeFastAuthOrDownloadHistory(), historyIq: "+iq);

            // peerJid.equals(groupId) is false when groupId is null, so a download follows.
            if (peerJid != null && iq != null && peerJid.equals(groupId)) {
                applyHistory(iq,false);

            }
            // remote request to get history
            else if(isMessageSending == false){
                Logger.debug(TAG,"consumeFastAuthOrDownloadHistory(), lets download chat history...");
                setLoading(true);
                downloadChatHistory(XmppUtils.currentServerTime(), false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setLoading(false);
    }

    /**
     * Receivers are registered on the application context in onStart and must be unregistered
     * there in onStop. Unregistering a receiver that was never registered throws
     * IllegalArgumentException, so the two calls must stay paired.
     */
    private IntentFilter presenceFilter;
    private BroadcastReceiver presenceReceiver;
    private IntentFilter readReceiptFilter;
    private BroadcastReceiver readReceiptReceiver;
    @Override
    public void onStart() {
        super.onStart();

        Indoona.getAppContext().registerReceiver(presenceReceiver, presenceFilter);
        Indoona.getAppContext().registerReceiver(readReceiptReceiver, readReceiptFilter);

        // initialize runs either now or once the service is ready. The listener removes itself,
        // and it is skipped if the activity is already gone.
        if(getMainActivity().isServiceReady()) {
            initialize();
        } else {
            getMainActivity().addServiceReadyListener(new BaseActivity.ServiceReadyListener() {
                @Override
                public void onReady() {
					if (getMainActivity() != null) {
						getMainActivity().removeServiceReadyListener(this);
						initialize();
					}
                }
            });
        }
	}

	@Override
	public void onStop() {
		Indoona.getAppContext().unregisterReceiver(presenceReceiver);
		Indoona.getAppContext().unregisterReceiver(readReceiptReceiver);

        // unregister from xmpp, only if queue service still up and running
        if (QueueManagementService.isServiceReady()) {

            // remove external app state listener
            XmppGeneralManager.removeListener(this);
            stopRecorder();
            // clear all peer related update
            clearPeerOperations();

        }
        if (messageList != null) {
            this.historyPage = messageList.getWrappedList().getFirstVisiblePosition();
        }

		if (googleApiClient != null)
			googleApiClient.c();
        super.onStop();
	}

	@Override
	public void onDetach() {
        getMainActivity().removeBackPressHandler(this);

        // The receiver is nulled after unregistering, so a later detach skips it.
        if (messageReceiver != null) {
			android.support.v4.b.j.a(getActivity()).a(messageReceiver);
            messageReceiver = null;
        }

		if(MessageSender.getOrCreateInstance() != null) {
			MessageSender.getOrCreateInstance().removeListener(this);
		}
		MessageRouter.getInstance().removeListener(this);
		super.onDetach();
	}

    @Override
    public void onBackPressed() {

	}

    @Override
    public void onDestroy() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        super.onDestroy();
    }

	/**
	 * On HONEYCOMB and later, this also ends selection mode after saving. Below that, nothing
	 * about the selection is saved here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putBoolean(EXTRA_IS_HISTORY_COMPLETELY_DOWNLOADED, historyExhausted);
		outState.putBoolean(EXTRA_IS_HISTORY_FIRST_DOWNLOAD, firstPage);
        outState.putBoolean(EXTRA_IS_HISTORY_DOWNLOADING, isMessageSending);
		outState.putLong(EXTRA_LAST_HISTORY_BEFORE_DATE, chatId);

		outState.putString(EXTRA_CHAT_PEER_DISPLAY_NAME, displayName);
		outState.putString(EXTRA_CHAT_PEER_AVARAT_URL, avatarUrl);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Stores adapter item ids narrowed to int, not list positions.
            outState.putIntegerArrayList("KEY_CHECKED_ITEMS",
                    (ArrayList<Integer>) getCheckedPositions());
            endSelectionMode();
        }
		super.onSaveInstanceState(outState);
	}

    /**
     * Positions missing from the sparse array read as unchecked. Both messageList and
     * messageAdapter must already exist.
     */
    private List<Integer> getCheckedPositions() {
        SparseBooleanArray selectedItemsPositions = messageList
                .getCheckedItemPositions();
        List<Integer> checkedItemsPositions = new ArrayList<>();
        for (int i = 0; i < messageAdapter.getCount(); ++i) {
            if (selectedItemsPositions.get(i)) {
                checkedItemsPositions.add((int) messageAdapter.getItemId(i));
            }
        }
        return checkedItemsPositions;
    }

    private ArrayList<Integer> selectedPositions;
    /**
     * Uses the same version check as onCreate, so the helper called is the one that was created.
     */
    private void endSelectionMode() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            chatHandler.endSelection();
        } else {
            chatNotifier.endSelection();
        }
    }

    /**
	 * Reads the chat arguments and sets all the flags that define the
	 * initial fragment state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);

        // read parameters
        Bundle args = getArguments();
		if (args != null) {
			groupId = args.getString(ChatActivity.EXTRA_PEER_JID);
            peerXid = org.jivesoftware.smack.g.i.c(groupId);
			isGroupChat = XmppUtils.isLocalDomain(groupId);
			// For groups, blocked is always false.
			blocked = isGroupChat ? false : ContactsUtils.hasContact(peerXid);
        }

        // restore state after the fragment is recreated
		if (savedInstanceState != null) {
			historyExhausted = savedInstanceState.getBoolean(EXTRA_IS_HISTORY_COMPLETELY_DOWNLOADED);
			firstPage = savedInstanceState.getBoolean(EXTRA_IS_HISTORY_FIRST_DOWNLOAD);
            isMessageSending = savedInstanceState.getBoolean(EXTRA_IS_HISTORY_DOWNLOADING);
			chatId = savedInstanceState.getLong(EXTRA_LAST_HISTORY_BEFORE_DATE);
			displayName = savedInstanceState.getString(EXTRA_CHAT_PEER_DISPLAY_NAME);
			avatarUrl = savedInstanceState.getString(EXTRA_CHAT_PEER_AVARAT_URL);
        } else if(args != null) {
            historyExhausted = false;
            firstPage = true;
            isMessageSending = false;
            chatId = -1L;
			displayName = args.getString(ChatActivity.EXTRA_PEER_DISPLAY_NAME);
			avatarUrl = args.getString(ChatActivity.EXTRA_PEER_AVATAR_URL);
			// With no push-notification key present, no entry event is sent.
			if(args.containsKey(ChatActivity.EXTRA_FROM_PUSH_NOTIFICATION)) {
				if(args.getBoolean(ChatActivity.EXTRA_FROM_PUSH_NOTIFICATION)) {
					EventTracker.AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "FromPushNotif");
				}
				else {
					EventTracker.AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "FromInAppNotif");
				}
            }
			if (args.containsKey("EXTRA_INVITE_RECIPIENT_MESSAGE_TEXT")) {
				pendingFileName = args.getString("EXTRA_INVITE_RECIPIENT_MESSAGE_TEXT");
			}
        }

        // Exactly one of chatHandler and chatNotifier is created, depending on the API level.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            chatHandler = new MessageSelectionHelper(this);
        } else {
            // HONEYCOMB and later
            chatNotifier = new MessageActionModeHelper(this);
        }


		addedContacts = new ArrayList<>();
		roster = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Logger.info(TAG, "onCreateOptionsMenu() called");
        inflater.inflate(R.menu.chat_fragment_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Logger.info(TAG, "onPrepareOptionsMenu() called");
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Every item is made visible first, so each case only needs to hide it.
            item.setVisible(true);
            ContactsService service = getMainActivity().getContactsService();
            switch (item.getItemId()) {
                case R.id.action_delete_all:
                    // Assumes messageAdapter is already set when the menu is prepared.
                    if (messageAdapter.getCount() <= 0) {
                        Logger.info(TAG, "- action_delete_all set to INVISIBLE");
                        item.setVisible(false);
                    }
                    break;
                case R.id.action_call:
                    {
                        // The contact is refreshed only when both the xid and the contacts service
                        // are available.
                        if (peerXid != null && service != null) {
                            service.refreshContact(peerXid);
                        }
                        // An active group call shows an animated action view whose click forwards
                        // to onOptionsItemSelected. Service xids hide the call item. Otherwise the
                        // action view is cleared so the earlier animation does not stay.
                        if (isGroupChat && groupCallActive) {
                            ImageView view = new ImageView(getActivity());
                            view.setImageResource(R.drawable.call_animation);
                            ((Animatable) view.getDrawable()).start();
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View clicked) {
                                    onOptionsItemSelected(item);
                                }
                            });
                            android.support.v4.view.q.a(item, view);
                        } else if (peerXid != null && XmppUtils.isServiceXid(peerXid)) {
                            item.setVisible(false);
                        } else {
                            android.support.v4.view.q.a(item, (View) null);
                        }
                        item.setTitle(isGroupChat ? R.string.chat_action_group_call
                                : R.string.chat_action_call);
                        break;
                    }
                case R.id.action_add_to_group:
                    {
                        // Add-to-group stays hidden until myJid is known.
                        if (myJid != null && isGroupChat && XmppUtils.canAddMembers(policy, myJid, groupOwner)) {
                            item.setVisible(true);
                            break;
                        }
                        item.setVisible(false);
                        break;
                    }
                case R.id.action_show_peer:
                    {
                        if (isGroupChat) {
                            item.setTitle(R.string.chat_group_info);
                            item.setVisible(true);
                            break;
                        }
                        item.setVisible(true);
                        break;
                    }
                case R.id.action_show_settings:
                    {
                        item.setVisible(true);
                        break;
                    }
                case R.id.action_leave_group:
                    {
                        if (isGroupChat) {
                            item.setVisible(true);
                            break;
                        }
                        item.setVisible(false);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case 1001:
                // A failure to send presence is only printed.
                try {
                    XmppUtils.sendPresence(XmppGeneralManager.getOrCreate().getConnection(), true);
                } catch (org.jivesoftware.smack.ac e) {
                    e.printStackTrace();
                }
                handled = true;
                break;
            case R.id.action_delete_all:
                deleteAllMessages(groupId);
                handled = true;
                break;
            case R.id.action_call:
                {
                    CallSession session = SipController.getInstance().getCurrentSession();
                    // An active session with this same peer reopens its call screen instead of
                    // starting another call. The session's peer xid must be non-null.
                    if (session != null && session.isActive() && session.getPeerXid().equals(peerXid)) {
                        if (CallService.getInstance() != null) {
                            CallService.getInstance().showCallScreen();
                        }
                    } else if (isGroupChat) {
                        EventTracker.AnalyticsFacade.getInstance().sendEvent("Calls", "GroupCall", "Chat");
                        CallService.startCall(this, peerXid, displayName, avatarUrl);
                    } else {
                        EventTracker.AnalyticsFacade.getInstance().sendEvent("Calls", "IndoonaCall", "Chat");
                        if (!blocked) {
                            startPeerCall();
                        } else {
                            showBlockedUserDialog();
                        }
                    }
                    handled = true;
                    break;
                }
            case R.id.action_add_to_group:
                {
                    Intent intent = new Intent(getMainActivity(), ChatMultiUserInitializerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("CHAT_MULTI_FRAGMENT", ChatMultiUserFragment.class.getCanonicalName());
                    bundle.putString("CHAT_MULTI_SUBJECT", displayName);
                    bundle.putString("CHAT_MULTI_URL_AVATAR", avatarUrl);
                    bundle.putString("CHAT_MULTI_POLICY", policy);
                    bundle.putBoolean("CHAT_MULTI_PICK", false);
                    bundle.putBoolean("CHAT_MULTI_CHAT_ADD", true);
                    // The ArrayList from getMembersExcludingMe satisfies the Serializable cast.
                    bundle.putSerializable("CHAT_MULTI_XMPP_USERS", (Serializable) getMembersExcludingMe());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 10201);
                    handled = true;
                    break;
                }
            case R.id.action_show_peer:
                openPeerProfile();
                handled = true;
                break;
            case R.id.action_show_gallery:
                {
                    EventTracker.AnalyticsFacade.getInstance().sendEvent("Chat", "Tap", "Media");
                    Bundle bundle = new Bundle();
                    bundle.putString(ChatActivity.EXTRA_PEER_XID, peerXid);
                    bundle.putString(ChatActivity.EXTRA_PEER_JID, groupId);
                    bundle.putString(ChatActivity.EXTRA_PEER_DISPLAY_NAME, displayName);
                    Intent intent = new Intent(getMainActivity(), ChatMediaListActivity.class);
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                    startActivityForResult(intent, 65000);
                    handled = true;
                    break;
                }
            case R.id.action_show_settings:
                {
                    EventTracker.AnalyticsFacade.getInstance().sendEvent("Chat", "Tap", "Settings");
                    Bundle bundle = new Bundle();
                    bundle.putString("CHAT_XID", peerXid);
                    bundle.putString("CHAT_JID", groupId);
                    Intent intent = new Intent(getActivity(), ChatSettingsFragmentActivity.class);
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                    startActivityForResult(intent, 18);
                    handled = true;
                    break;
                }
            case R.id.action_leave_group:
                // During a call in this group, the alert warns about the call and has no title.
                if (SipController.getInstance().isInCall(groupId)) {
                    getMainActivity().showDialog(null, getString(R.string.leaving_group_call_alert),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getMainActivity();
                            leaveGroup();
                        }
                    }, null);
                } else {
                    getMainActivity().showDialog(getString(R.string.group_action_leave),
                            getString(R.string.group_leave_room_message, displayName),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getMainActivity();
                            leaveGroup();
                        }
                    }, null);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void openPeerProfile() {
        EventTracker.AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "Profile");
        Bundle bundle = new Bundle();
        bundle.putString(ChatActivity.EXTRA_PEER_JID, groupId);
        bundle.putString(ChatActivity.EXTRA_PEER_XID, peerXid);
        bundle.putString(ChatActivity.EXTRA_PEER_DISPLAY_NAME, displayName);
        bundle.putString(ChatActivity.EXTRA_PEER_AVATAR_URL, avatarUrl);
        Intent intent = new Intent(Indoona.getAppContext(), PeerProfileActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 14);
    }

    /**
     * The result map is keyed by group jid. If this group is missing, roster and addedContacts are
     * left unchanged. onMembersLoaded runs on both success and error.
     */
    private void loadGroupMembers() {
        final GroupManager.GroupMembersOperation operation = new GroupManager.GroupMembersOperation();
        OperationQueue.enqueueOn(GroupManager.getInstance(), operation, getHandler(), new Runnable() {
            @Override
            public void run() {
                // the result maps each group jid to its members
                List<XmppUser> members = (List<XmppUser>) ((Map) operation.getResult()).get(groupId);
                if (members != null) {
                    roster.clear();
                    roster.addAll(members);
                    List<Participant> participants = toParticipants(members);
                    showMembers(members, true);
                    addedContacts.clear();
                    addedContacts.addAll(participants);
                }
                onMembersLoaded();
            }
        }, new Runnable() {
            @Override
            public void run() {
                onMembersLoaded();
            }
        }, 0L);
    }

    /**
     * Participants with a null jid are dropped. When myJid is null, equals never matches, so
     * nobody else is excluded.
     */
    private List<Participant> getMembersExcludingMe() {
        List<Participant> members = new ArrayList<>();
        for (Participant participant : addedContacts) {
            if (participant.getJid() != null && !participant.getJid().equals(myJid)) {
                members.add(participant);
            }
        }
        return members;
    }

}
