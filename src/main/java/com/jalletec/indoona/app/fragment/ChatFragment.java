/*
 * Runs one conversation screen. Messages from three sources (a local database read, server history
 * pages and live MessageRouter events) are merged into the messages list. MessageListLoader sorts
 * a copy of that list into allMessages, which the ChatAdapter shows. Each outgoing kind (text,
 * media, sticker, location, contact) takes two calls that share one packet id: a local Message2 is
 * written to SQLite and appended to the lists, then MessageSender is asked to deliver it, and its
 * sent or failed callbacks update that local copy in place. Startup waits for the queue service,
 * since onStart calls initialize either directly or from a one-shot ServiceReadyListener.
 * Broadcast receivers and handleActivityResult turn acks, deletions, contact changes, pickers and
 * camera results into list updates or new outgoing messages.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.CameraRecorderActivity;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChatGalleryActivity;
import com.jalletec.indoona.app.activity.ChatMediaListActivity;
import com.jalletec.indoona.app.activity.ChatMultiUserInitializerActivity;
import com.jalletec.indoona.app.activity.ChatSettingsFragmentActivity;
import com.jalletec.indoona.app.activity.ExternalShareActivity;
import com.jalletec.indoona.app.activity.MultiImagePickerGalleryActivity;
import com.jalletec.indoona.app.activity.PeerProfileActivity;
import com.jalletec.indoona.app.activity.ShareContactActivity;
import com.jalletec.indoona.app.adapter.ChatAdapter;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.PaymentServiceDialog;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.app.helpers.ViewUtils.CircleTransformation;
import com.jalletec.indoona.app.helpers.ClipboardHelper;
import com.jalletec.indoona.app.helpers.FragmentUtils;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.app.notification.NotificationHelper;
import com.jalletec.indoona.app.resultreceiver.AlertDialogResultReceiver;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.MessageActionModeHelper;
import com.jalletec.indoona.app.ui.MessageSelectionHelper;
import com.jalletec.indoona.app.ui.PaymentManager;
import com.jalletec.indoona.app.ui.RingtonePlayer;
import com.jalletec.indoona.app.ui.SoftKeyboardToggle;
import com.jalletec.indoona.app.ui.ViewSwitcherPair;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.ui.analytics.ExceptionLogger;
import com.jalletec.indoona.app.widget.StickyListHeadersSwipeRefreshLayout;
import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.analytics.TypingNotifier;
import com.jalletec.indoona.core.call.CallSession2;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.e.extensions.ContactExtension;
import com.jalletec.indoona.core.e.extensions.CustomTime;
import com.jalletec.indoona.core.e.extensions.Geolocation;
import com.jalletec.indoona.core.e.extensions.MucNotifyExtension;
import com.jalletec.indoona.core.e.extensions.OobExtension;
import com.jalletec.indoona.core.e.iq.RetrieveHistoryIq;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.ChatStateMessage;
import com.jalletec.indoona.core.message.ConferenceLifecycleEvent;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.message.Message2.Attachment;
import com.jalletec.indoona.core.message.Message2.DownloadState;
import com.jalletec.indoona.core.message.Message2.MessageStatus;
import com.jalletec.indoona.core.message.Message2.MessageType;
import com.jalletec.indoona.core.message.Message2.TransferInfo;
import com.jalletec.indoona.core.message.MucNotifyEvent;
import com.jalletec.indoona.core.message.UserEventMessage;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.model.ChatTarget;
import com.jalletec.indoona.core.model.ContactGroup;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.DisplayContactDataHolder;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.model.cache.CacheEntry;
import com.jalletec.indoona.core.operation.MessagingService.FileDownloadRequest;
import com.jalletec.indoona.core.operation.MessagingService.FileInfoRequest;
import com.jalletec.indoona.core.operation.GraphicQueue;
import com.jalletec.indoona.core.operation.GraphicQueue.OpenGraphTask;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.operation.SqliteOperationHandler.FetchMessageOp;
import com.jalletec.indoona.core.operation.SqliteOperationHandler.FetchMessageStatusOp;
import com.jalletec.indoona.core.operation.SqliteOperationHandler.FetchOpenGraphOp;
import com.jalletec.indoona.core.operation.SqliteOperationHandler.WriteMessagesOp;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.operation.XmppGeneralManager.PeerNameOperation;
import com.jalletec.indoona.core.parser.MediaParser;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.util.CacheFiles;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;
import com.jalletec.indoona.core.util.XmppUtils;

import ezvcard.VCard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Chat screen for one peer or group, identified by groupId from EXTRA_PEER_JID. The MessageRouter
 * listener and back-press handler are added in onAttach and removed in onDetach. The
 * XmppGeneralManager listener is added when the connection is down or after a history error, and
 * removed in onStop only while the queue service is ready.
 * <p>
 * It dispatches taps on chat items, turns activity results into outgoing
 * messages, and picks between two selection helpers by platform level. Calls above the minimum API
 * level are guarded by SDK_INT checks, which is why NewApi lint is suppressed.
 */
@SuppressLint("NewApi")
public class ChatFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<List<BaseStanza>>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconGridFragment.OnEmojiconClickedListener,
        BaseActivity.BackPressHandler, MessageSelectionHelper.SelectionHost,
        StickerPanelTabFragment.OnStickerSelectedListener,
        XmppGeneralManager.Listener,
        MessageSender.MessageSenderListener, MessageRouter.MessageListener {
	
	/**
	 * Which footer panel the compose area is in. setInputMode shows the emoji grid for EMOJI and
	 * the sticker panel for STICKER, and leaves the switcher as it is for NONE. The keyboard
	 * visibility listener picks the two button icons from this value.
	 */
	private enum InputMode {
		NONE, EMOJI, STICKER
	}
	/**
	 * Static, so it outlives this fragment. It is set from the forward picker result and read by
	 * the ChatFragment whose chatId2 equals it when that fragment initializes.
	 * flushPendingForwards resets it to null, and so does cancelling the picker or choosing a
	 * blocked target.
	 */
	private static String forwardTargetJid = null;
	
	private static final String TAG = ChatFragment.class.getCanonicalName();

	/**
	 * Built from the canonical class name, so the action is
	 * "com.jalletec.indoona.app.fragment.ChatFragment.ACTION_PRESENCE_SENSING". Moving or renaming
	 * the class changes the action string.
	 */
	public static final String ACTION_PRESENCE_SENSING = TAG + ".ACTION_PRESENCE_SENSING";
	/**
	 * Key of the boolean that presenceReceiver writes into the ordered broadcast's result extras.
	 * The value is false when the probed xid is this chat, and true in every other case.
	 */
	public static final String PRESENCE_STATUS_EXTRA = TAG + ".EXTRA_PRESENCE_STATUS";
	/**
	 * Extra holding the xid that presenceReceiver compares, as a plain string, against chatId2.
	 */
	public static final String EXTRA_PRESENCE_XID = TAG + ".EXTRA_PRESENCE_XID";

	/**
	 * Static buffer of the messages picked for forwarding. showForwardDialog fills it. It is
	 * emptied by flushPendingForwards, by a cancelled picker or by a blocked target. Because it is
	 * static, the selection carries over into the ChatFragment that handleActivityResult opens for
	 * the target chat.
	 */
	private static List<Message2> messageBuffer = new ArrayList<Message2>();
	
	/**
	 * mediaRecorder is a field initializer, so it already exists when this body runs. When the 60
	 * second limit set in startAudioRecording is reached, the note is stopped and goes through the
	 * same send path as a normal release of the record button.
	 */
	public ChatFragment() {
		mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {		
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				switch (what)
				{
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
					// Set before stopping, so the record button's long press is ignored until
					// sendAudioNote, or the cancel button of the short-note dialog, clears the
					// flag again.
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
	 * Timestamp of the newest outgoing message known to be read, or -1 before any history is seen.
	 * processHistoryResponse marks outgoing messages at or before it as notified, and moves it
	 * forward when it meets a newer message that is already notified.
	 */
	private long lastReadTime = -1;
		
	/**
	 * Created in onCreateView. It switches between the soft keyboard and the emoji/sticker footer,
	 * and reports visibility changes to the listener that swaps the button icons.
	 */
	private SoftKeyboardToggle keyboardToggle;
	
	private ImageButton emojiButton;
	private ImageButton emojiButton2;
	private RelativeLayout emojiPanel;
	/**
	 * The first view is the sticker fragment and the second is the emoji fragment, so showFirst
	 * means stickers and showSecond means emojis.
	 */
	private ViewSwitcherPair emojiStickerPanel;
	
	/**
	 * Banner that replaces the compose area when the peer is blocked, not active or not
	 * interactive. blockedHint is its unblock button and is shown only in the blocked case.
	 */
	private RelativeLayout blockedContainer;
	private TextView blockedHint;
	/**
	 * Looked up in initPaymentButton and kept hidden. Payments are started from
	 * handlePaymentRecipient instead.
	 */
	private ImageButton paymentButton;
	/**
	 * Set from ContactsUtils.isBlocked(chatId2) for one-to-one chats and always false for groups.
	 * When true, the call action shows the blocked-user dialog instead of starting a call.
	 */
	private boolean blocked;
	
	private TextView infoMessageText;
		
	private TextView actionBarTitle;
	private TextView actionBarSubtitle;
	private ImageView avatarView;
	
	private ImageButton mediaBarToggle;
	private View mediaButtonsBar;
			
	/**
	 * Roster entry of a group chat, filled by restoreChatSession. It stays null for one-to-one
	 * chats, because restoreChatSession only looks entries up when isGroupChat is true.
	 */
	private RosterContact chatSession;
	private String displayName;
	private String avatarUrl;
	/**
	 * Group policy. It is taken from the roster entry, the profile result (request 14) or MUC
	 * notify events. onPrepareOptionsMenu passes it to XmppUtils.isOpenOrEquals to decide whether
	 * add-to-group is shown.
	 */
	private String policy;
	private String chatSubtitle;

	/**
	 * Holds the before-timestamp cursor of the oldest history page recorded, not a row id. It is
	 * -1 on a fresh start, saved across recreation, and passed to downloadChatHistory when the
	 * user pulls to refresh.
	 */
	private long chatId;
	/**
	 * Wall-clock start of the current voice recording. It is stamped just before
	 * mediaRecorder.start and reset to -1 by stopAudioRecording, which uses the difference to
	 * decide whether the note is long enough to send at once.
	 */
	private long lastSeenId = -1;
		
	private StickyListHeadersSwipeRefreshLayout refreshLayout;
	private StickyListHeadersListView messageList;
	
	//======= Messages =========
	private ChatAdapter messageAdapter;
	
	/**
	 * Set when initialize has done its setup block. showAvatar and updateBackground do nothing
	 * until it is true, so avatar and background calls made earlier, from onCreateView, have no
	 * effect.
	 */
	private boolean avatarEnabled = false;
	
	
	private Chronometer recordingChronometer;
	private File audioFile;
	/**
	 * isRecording and stopRequested are read and written under mediaRecorder's monitor.
	 * stopRequested lets a release that comes before the worker thread has started recording
	 * cancel that start.
	 */
	private boolean isRecording = false;
	private boolean stopRequested = false;
	
	private boolean isSendingAudio = false;
	
	/**
	 * Built lazily by connectLocationClient for a one-shot current-location send. It is
	 * disconnected in onStop and connected again on the next location request.
	 */
	private GoogleApiClient googleApiClient;
	/**
	 * The full jid from EXTRA_PEER_JID. chatId2 is its local part from parseName, and isGroupChat
	 * is true when XmppUtils.isLocalDomain accepts groupId. All three are set once in onCreate.
	 */
	private String groupId;
	private String chatId2;
	private boolean isGroupChat;
	
	/**
	 * The failed-message retry dialog currently on screen. It is dismissed before a new one is
	 * shown, and either of its buttons sets it back to null.
	 */
	DialogFragment dialogFragment;
	
	/**
	 * onCreate creates only one of the two: chatHandler below Honeycomb and chatNotifier from
	 * Honeycomb up. Every selection call in this class branches on the SDK level the same way, so
	 * the other one is never touched.
	 */
	private MessageSelectionHelper chatHandler;
	private MessageActionModeHelper chatNotifier;
	/**
	 * A TypingNotifier for groupId, created in initialize. startRecorder and stopRecorder use it
	 * to send composing and paused states, and only in one-to-one chats.
	 */
	private TypingNotifier audioRecorder;
	
	/**
	 * Switches between the compose row (first view) and the recording row with its chronometer
	 * (second view).
	 */
	private ViewSwitcherPair voiceRecorder;
	private RingtonePlayer audioPlayer;
	
	/**
	 * List positions that were checked before the adapter was reset or the fragment was recreated.
	 * restoreCheckedItems checks those rows again.
	 */
	private ArrayList<Integer> selectedPositions;
	
	/**
	 * True once a history response reports that history is capped. Pull to refresh stays disabled
	 * after a successful page while this is set.
	 */
	private boolean historyExhausted;
	/**
	 * The pending database history read. processHistoryResponse calls markDone on it when a server
	 * page arrives that was not requested with a delay.
	 */
	private SqliteOperationHandler.FetchHistoryOp chatStore;
	
	/**
	 * messages is the source list that the loader sorts into allMessages; the adapter was built
	 * over allMessages. allItems tracks pending or failed outgoing messages, plus newly appended
	 * ones until they are sent. dbMessages remembers the rows read from the database, so that the
	 * first server page can replace them.
	 */
	private List<BaseStanza> messages = new ArrayList<BaseStanza>();
	private List<BaseStanza> allMessages = new ArrayList<BaseStanza>();
	private List<BaseStanza> allItems = new ArrayList<BaseStanza>();
	private List<BaseStanza> dbMessages = new ArrayList<BaseStanza>();
	
	/**
	 * Adapter item count captured when a pull to refresh starts. onLoadFinished uses it to keep
	 * the previously first row in view after older messages are added, and then resets it to 0.
	 */
	private int unreadCount = 0;

	/**
	 * First visible list position, saved in onStop and restored by onLoadFinished when the
	 * activity is restored and the adapter is attached again.
	 */
	private int historyPage = 0;
	private boolean hasLoaded = false;
	/**
	 * Makes requestPresenceSubscription run its roster check at most once per fragment instance,
	 * however many messages are sent.
	 */
	private boolean subscriptionRequested = false;
	/**
	 * True while the first history page of a request chain is being handled. Together with
	 * canLoadMore, a first page with no overlap starts one more download.
	 */
	private boolean firstPage = true;

	/**
	 * Set while a history download is queued and cleared on success, on failure or on recreation.
	 * downloadChatHistory and consumeFastAuthOrDownloadHistory check it, so at most one download
	 * is in flight.
	 */
	private boolean isMessageSending = false;
	/**
	 * Set by pull to refresh. On the first page it keeps processHistoryResponse from overwriting
	 * the chatId cursor, and it allows the chained second download.
	 */
	private boolean canLoadMore = false;
	
	private InputMode inputMode = InputMode.NONE;
	/**
	 * active is false when the contact is missing from the third-party list. autoScroll is false
	 * when the contact is present there without the interactive tag. updateBlockedView reads both
	 * to choose the banner text.
	 */
	private boolean active = true;
	private boolean autoScroll = true;
	
	private ImageView backgroundImage;
	/**
	 * Makes handleIncomingShare consume the share extras only once, because initialize runs again
	 * on every onStart.
	 */
	private boolean argumentsHandled = false;
	
	private EditText messageInput;
	
	/**
	 * List of chats with pending retries, loaded from MessageSender. The current peer is removed
	 * from it and the list is saved back before the retry dialog is shown.
	 */
	private ArrayList<String> failedMessageIds = new ArrayList<String>();
	
	/**
	 * Creates the local-broadcast receiver for acks, deletions, sticker catalog, roster, black
	 * list and contact updates. initialize calls this only while messageReceiver is null, and
	 * onDetach unregisters the receiver and sets it back to null, so at most one is registered at
	 * a time.
	 */
	private void registerMessageReceiver() {
		messageReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(android.content.Context context, android.content.Intent intent) {
				// Only acks whose peer local part matches chatId2 are applied. The message id and
				// server time are passed to setOutgoingMessageAcked, which marks it and the older
				// outgoing messages.
				if (MessageRouter.ACTION_OUTGOING_MESSAGE_ACKED.equals(intent.getAction())) {
					String jid = intent.getStringExtra(MessageRouter.EXTRA_MESSAGE_PEER_JID);
					if (chatId2.equals(org.jivesoftware.smack.util.StringUtils.parseName(jid))) {
						String id = intent.getStringExtra(MessageRouter.EXTRA_MESSAGE_ID);
						long time = intent.getLongExtra(MessageRouter.EXTRA_MESSAGE_TIME, 0);
						setOutgoingMessageAcked(id, time);
					}
				}
				else if (MessageSender.ACTION_DELETE_XMPP_MESSAGE.equals(intent.getAction())) {
					// A non-empty id list is handled per entry: an entry equal to groupId with
					// delete-all set clears messages, and other entries remove the message named
					// by EXTRA_MESSAGE_ID. Without a list, a single deletion is applied when its
					// sender's local part is chatId2.
					boolean deleteAll = intent.getBooleanExtra(MessageSender.EXTRA_MESSAGE_DELETE_ALL, false);
					String from = intent.getStringExtra(MessageSender.EXTRA_MESSAGE_FROM);
					List<String> deleteIds = intent.getStringArrayListExtra(MessageSender.EXTRA_MESSAGE_TO);
					if (deleteIds != null && !deleteIds.isEmpty()) {
						List<BaseStanza> removedItems = new ArrayList<BaseStanza>();
						for (int i = 0; i < deleteIds.size(); i++) {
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
									removedItems.add(msg);
									messageAdapter.notifyDataSetChanged();
								}								
							}
						}
						
						// The newest message that is left, or null when none is left, becomes the
						// chat's last item through ChatUpdateOperation. The chat list then matches
						// what remains on this screen.
						BaseStanza last = null;
						if (!messages.isEmpty()) {
							last = messages.get(messages.size() - 1);
						}
						
						XmppGeneralManager.ChatUpdateOperation op = new XmppGeneralManager.ChatUpdateOperation(groupId, last, false, false);
				        OperationQueue.enqueueOn(
				                XmppGeneralManager.trimCompleted(),
				                op, null, null, null, 0L
				        );
				        
				        // For each removed media message with transfer info, the cached file is
				        // deleted from the per-chat cache, but only when it exists.
				        for (BaseStanza item : removedItems) {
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
					else if (chatId2.equals(org.jivesoftware.smack.util.StringUtils.parseName(from))) {
						String msgId = intent.getStringExtra(MessageRouter.EXTRA_MESSAGE_ID);
						Message2 msg = findMessage(msgId);
						if (msg != null) {
							allItems.remove(msg);
							messages.remove(msg);
							messageAdapter.notifyDataSetChanged();
							
							// A chat that has been emptied gets a ChatUpdateOperation with a null
							// last message, addressed to the sender's jid.
							if (messages.isEmpty()) {
								XmppGeneralManager.ChatUpdateOperation op = new XmppGeneralManager.ChatUpdateOperation(from, null, false, false);
								OperationQueue.enqueueOn(
						                XmppGeneralManager.trimCompleted(),
						                op, null, null, null, 0L
						        );
							}
						}
					}
					
					// Every deletion branch ends by sorting messages into allMessages again, so
					// the list matches the removals.
					startLoader(0);
				}				
				else if (XmppGeneralManager.ACTION_ROSTER_UPDATED.equals(intent.getAction())) {
					// restoreChatSession returns true only for a group chat with a roster entry,
					// so only groups get their title, subtitle and avatar refreshed here. Group
					// rows are redrawn as well, because they show member data.
					if (restoreChatSession()) {
						updateTitle();
						updateSubtitle();
						if (!TextUtils.isEmpty(avatarUrl)) {
							showAvatar(avatarUrl);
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
					// Recomputes blocked and the banner. A ContactProfile peer that is no longer
					// blocked also gets its active and interactive state checked again.
					blocked = ContactsUtils.isBlocked(chatId2);
					updateBlockedView(blocked);
					
					ContactsService contacts = ContactsService.getInstance();
					if (contacts != null) {
						UserAddress contact = contacts.findContact(chatId2);
						if (contact != null && contact instanceof ContactProfile && !blocked) {
							refreshContactState((ContactProfile)contact);
						}
					}
				}
				else if (ContactsService.ACTION_ADD_DEVICE_CONTACTS_FAILED.equals(intent.getAction()) ||					
						ContactsService.ACTION_ADD_INDOONA_CONTACTS_FAILED.equals(intent.getAction()))
				{
					// Clears the flag that request 35 sets after new device contacts were handed
					// to the contacts service.
					contactsAdded = false;
				}
				else if (ContactsService.ACTION_INDOONA_CONTACTS_UPDATED.equals(intent.getAction()) ||
						 ContactsService.ACTION_THIRD_PARTY_CONTACTS_UPDATED.equals(intent.getAction()) ||
						 ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED.equals(intent.getAction()))
				{
					contactsAdded = false;
					
					// Group rows show member names, so group chats only redraw. A one-to-one chat
					// copies the contact's name and avatar, keeping the old value when the new one
					// is null, rechecks blocked and active state for ContactProfile peers, and
					// refreshes title, avatar and background.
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
							if (newName != null) {
								displayName = newName;
							}
							
							String newAvatar = contact.getAvatarUrl();
							if (newAvatar != null) {
								avatarUrl = newAvatar;
							}
							
							if (contact instanceof ContactProfile) {
								blocked = ContactsUtils.isBlocked(chatId2);
								refreshContactState((ContactProfile)contact);
							}
							
							updateTitle();
							showAvatar(avatarUrl);
							updateBackground(avatarUrl);
						}
					}
				}
			}
		};
		
		// All ten actions handled by the receiver above are registered here. The receiver does
		// nothing for any other action.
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
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, filter);
	}
	
	/**
	 * Local xid of this account, read in initialize. It is compared with member ids to leave this
	 * account out, and passed with the policy to decide add-to-group. It is null until initialize
	 * runs.
	 */
	private String deviceId;
	
	/**
	 * Runs from onStart once the service is ready, so it repeats on every start. The guarded block
	 * (notifications, typing notifier, group members, avatar, loader) runs the first time and
	 * again when the activity was stopped. History, shared content, pending forwards and the
	 * sender listener are handled on every call.
	 */
	private void initialize()
	{
		Logger.debug(TAG, "init() called, initialized: " + avatarEnabled);
		deviceId = XmppUtils.getLocalXid(true);
		
		// messageReceiver is null on the first call and again after onDetach has unregistered it.
		if (messageReceiver == null)
			registerMessageReceiver();
		
		if (!avatarEnabled || getMainActivity().isStopped()) {
			registerFeatureHandlers();
			audioRecorder = new TypingNotifier(groupId);
			avatarEnabled = true;
			
	    	if (isGroupChat) {
	        	restoreChatSession();
	        	loadGroupMembers();		
	    	}
			
	    	loadAvatar();
	    	    	    	
	    	// initLoader reuses loader 0 if it already exists. Later re-sorts go through
	    	// startLoader, which calls restartLoader.
	    	getActivity().getSupportLoaderManager().initLoader(0, null, this);
		}
    	
		initHistory();
		handleIncomingShare();
		flushPendingForwards();
		noop();
		
		// Adds this fragment as a MessageSender listener on every initialize. onDetach removes it,
		// and onMessageSent and onMessageFailed then stop arriving.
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
	
	/**
	 * One-to-one chats read the avatar from the contacts service: a ContactProfile without one
	 * gets the empty string, and an unknown contact leaves avatarUrl null. Group chats keep their
	 * avatarUrl and, only when it is empty, use XmppGeneralManager's display name for chatId2 as
	 * the value. The avatar view and the background are then refreshed from it.
	 */
	private void loadAvatar() {
		String avatar = null;
    	if (!isGroupChat) {
    		ContactsService contacts = getMainActivity().getContactsService();
    		UserAddress contact = null;
    		if (chatId2 != null && contacts != null) {
    			contact = contacts.findContact(chatId2);
    		}
    		
			if (contact != null) {
				avatar = contact.getAvatarUrl();
				if (TextUtils.isEmpty(avatar) && contact instanceof ContactProfile) {
					avatar = "";
				}
			}
			
			this.avatarUrl = avatar;
		}
    	else {
    		avatar = this.avatarUrl;
    		if (chatId2 != null && (avatar == null || avatar.isEmpty())) {
    			avatar = XmppGeneralManager.trimCompleted().getDisplayName(chatId2);
    			this.avatarUrl = avatar;
    		}    		    		
    	}
    	
    	Logger.trace(TAG, "init avatar, computed url=" + this.avatarUrl);
    	showAvatar(avatar);
    	updateBackground(avatar);
	}
	
	/**
	 * On a fresh activity the database is read once, and later calls only attach the adapter
	 * again, because hasLoaded is set. On a restored activity, messages is sorted again from
	 * memory and this fragment listens for chat updates instead of reading the database.
	 */
	private void initHistory() {
		Logger.trace(TAG, "initHistory() called");
		
		if (!getMainActivity().isRestored()) {
			if (!hasLoaded) {
				loadHistoryFromDb();				
			}
			else {
				setupListAdapter();
			}
		}
		else {
			XmppGeneralManager.addListener(this);
			startLoader(0);				
		}
	}
	
	/**
	 * Copies policy, subtitle, name, avatar and the entry's hasUnread flag into this fragment.
	 * Returns true only for a group chat whose roster entry, and its inner entry, were both found;
	 * otherwise the fields are left unchanged.
	 */
	private boolean restoreChatSession()
	{
		if (XmppGeneralManager.trimCompleted() != null && 
			!TextUtils.isEmpty(groupId) && isGroupChat) {
			
			chatSession = XmppGeneralManager.trimCompleted().findEntry(groupId);
			if (chatSession != null && chatSession.getRosterEntry() != null) {
				policy = chatSession.getRosterEntry().getPolicy();
				chatSubtitle = chatSession.getRosterEntry().getStatus();
				displayName = chatSession.getRosterEntry().getName();
				avatarUrl = chatSession.getRosterEntry().getAvatarUrl();
				groupCallActive = chatSession.hasUnread();
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Reads the 25 newest stored messages before the adjusted current time. The server history
	 * request is made right after queuing the read, without waiting for it to finish.
	 */
	private void loadHistoryFromDb() {
		long beforeTime = XmppUtils.adjustTime(System.currentTimeMillis());

		chatStore = new SqliteOperationHandler.FetchHistoryOp(groupId, beforeTime, 25);
		OperationQueue.enqueueOn(
				SqliteOperationHandler.trimCompleted(),
				chatStore, getHandler(), new Runnable() {
			
			@Override
			public void run() {
				List<BaseStanza> result = (List<BaseStanza>) chatStore.getResult();	
				// Set on success and on failure alike, so a later initHistory only redraws
				// instead of reading the database again.
				hasLoaded = true;
				
				if (result != null && !result.isEmpty()) {
					// Rows from the database are inserted at the front, so live messages already
					// in messages stay after them. dbMessages remembers them so that the first
					// server page can drop them.
					messages.addAll(0, result);
					dbMessages.addAll(result);
					for (BaseStanza item : result) {
						if (item instanceof Message2) {
							Message2 msg = (Message2)item;
							// Outgoing FAILED or PENDING rows are taken out of dbMessages, so a
							// server page never removes them from messages, and they are tracked
							// in allItems instead.
							if (msg.isOutgoing() && 
								(Message2.MessageStatus.FAILED.equals(msg.getStatus()) ||
								 Message2.MessageStatus.PENDING.equals(msg.getStatus())))
							{
								allItems.add(msg);
								dbMessages.remove(msg);
							}
						}
					}					
					
					setupListAdapter();					
					// restartLoader sorts the merged list into allMessages and redraws the list.
					startLoader(0);
				}
				else {
					Logger.trace(TAG, "performReadMessagesOperation(), messages from db are null or empty");
					setupListAdapter();
				}
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				Logger.error(TAG, "Chat history loading from DB has failed!!");
				
				hasLoaded = true;
				setupListAdapter();
			}
		}, 0L);
				
		requestHistoryConsume();
	}
	
	/**
	 * Merges one server history page into messages, stores it, sends at most one receipt, queues
	 * link and media lookups and may start a second page. wasCached is the request's withDelay
	 * flag; when it is true, the pending database read is not marked done. The cleanup at the end
	 * runs even for a null response.
	 */
	private void processHistoryResponse(RetrieveHistoryIq response, boolean wasCached) {
		if (response != null && response.getMessages() != null) {																	
			List<BaseStanza> responseMsgs = response.getMessages();
			historyExhausted = response.isHistoryCapped();
			
			// The before-timestamp is kept from every page except the first page of a pull to
			// refresh (firstPage and canLoadMore both true). It becomes the cursor for the next
			// pull and is saved across recreation.
			if (!firstPage || !canLoadMore) {
				chatId = response.getBeforeTimestamp();
			}
			
			Logger.trace(TAG, "Received history before time: " + chatId);
			
			if (!wasCached && chatStore != null) {
				chatStore.markDone();
			}						
			
			boolean isLast = true;
			// Server copies of messages tracked in allItems take them off allItems. The loop stops
			// early once allItems is empty, because nothing more can match.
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
				messages.removeAll(dbMessages);
				dbMessages.clear();
			}
			
			// Messages already present are skipped. Any duplicate marks the page as overlapping
			// (isLast false), which stops the chained first-page download below.
			if (responseMsgs.size() > 0) {				
				for (BaseStanza newItem : responseMsgs) {
					if (!messages.contains(newItem)) {							
						messages.add(newItem);						
					}
					else {
						isLast = false;
					}
				}
			}				
			
			startLoader(0);
			
			/**
			 * Mark outgoing messages up to the last read time as notified
			 */
			for (int i = responseMsgs.size() - 1; i >= 0; i--) {
				// Walks from the last entry back. Outgoing messages at or before lastReadTime are
				// marked notified, and a newer notified one moves lastReadTime up. Example:
				// lastReadTime 100 and outgoing stamps 50, 200, 300, with 300 notified: 300 moves
				// it to 300, then 200 and 50 are marked.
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
			
			// The whole page is stored with firstPage as it stands before the chained-download
			// check below clears it.
			OperationQueue.enqueueOn(
					SqliteOperationHandler.trimCompleted(),
					new SqliteOperationHandler
					.WriteMessagesOp(groupId, responseMsgs, firstPage), null, null, null, 0L
			);
			
			/**
			 * Send receipt for last received message
			 */
			if (!isGroupChat) {
				// Only one-to-one chats send a receipt, and only for the last incoming message in
				// page order that is not notified yet.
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
			
			// A first page fetched by pull to refresh that brought only new messages fetches one
			// more page before the returned timestamp. Any other case ends the first-page phase.
			if (firstPage && canLoadMore && isLast) {
				downloadChatHistory(response.getBeforeTimestamp(), false);
			}
			else {
				firstPage = false;
			}
						
			// Messages for which isSingleParticipant is true get fetchRemoteInfo. Other
			// non-sticker media messages get loadPictureInfo to fill in their stored or remote
			// file data.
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
		
		// Reached for any response, including null. It hides the spinners, allows further pulls
		// unless history is exhausted, clears the in-flight flag and calls handleHistoryError with
		// no error, which sends any pending invite text.
		setLoading(false);
		refreshLayout.setRefreshing(false);
		refreshLayout.setEnabled(!historyExhausted);
		isMessageSending = false;
		handleHistoryError((org.jivesoftware.smack.packet.XMPPError) null);
	}
	
	private boolean isRecording2 = false;

	/**
	 * Invite text from EXTRA_INVITE_RECIPIENT_MESSAGE_TEXT, read only on a fresh start.
	 * handleHistoryError sends it after the first history outcome and then sets it to null.
	 */
	private String pendingFileName = null;
	
	private boolean contactsAdded = false;
	
	/**
	 * Group members from storage (loadGroupMembers) or from the server lookup (syncContacts). It
	 * is replaced on each load.
	 */
	private ArrayList<XmppUser> roster;

	/**
	 * UserAddress entries for group members. getMembersExcludingMe passes them, without this
	 * account, to the add-to-group picker. Request 10201 appends newly added contacts.
	 */
	private ArrayList<UserAddress> addedContacts;
	
	
	/**
	 * Group members other than this account who can receive payments: those PaymentManager marks
	 * as enabled, and those the server resolves to an e164 user.
	 */
	private ArrayList<XmppUser> resolvedUsers = new ArrayList<XmppUser>();
	
	
	/**
	 * Values set by handleActivityResult and sent at its end. resetPendingMedia then clears them,
	 * so a later result can't send them again.
	 */
	private String pendingMediaType = null;
	private Uri cameraUri = null;
	private Uri[] imageUris = null;
	private ContactExtension pendingAttachment = null;

	/**
	 * One recorder for the fragment's life. It is reset before each take, used as the lock for
	 * recording state, and released in onDestroy.
	 */
	private final MediaRecorder mediaRecorder = new MediaRecorder();	
	
	@Override
	public AppCompatActivity getSupportActivity() {
		return super.getMainActivity();
	}

	/**
	 * Registered with presenceReceiver on the application context in onStart and unregistered in
	 * onStop.
	 */
	private IntentFilter presenceFilter = new IntentFilter(ACTION_PRESENCE_SENSING);
	
	/**
	 * Answers an ordered presence probe through its result extras. getResultExtras(true) creates
	 * the bundle when the broadcast has none, so result is non-null in practice.
	 */
	private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			Bundle result = getResultExtras(true);						
			String xid = intent.getStringExtra(EXTRA_PRESENCE_XID);
			
			if (xid != null && chatId2 != null && result != null) {
				// Answers false when the xid matches this chat, and true otherwise, including when
				// either id is missing. The ids are compared as plain strings.
				if (xid.equals(chatId2))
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
	
	/**
	 * Registered in onStart with readReceiptReceiver, which reacts to MessageSender reporting
	 * failed messages.
	 */
	private IntentFilter readReceiptFilter = new IntentFilter(MessageSender.ACTION_FAILED_MESSAGES_FOUND);
	
	/**
	 * When the failed messages belong to groupId, this screen starts the retry prompt and sets
	 * EXTRA_RESULT_FAILED_MESSAGES_HANDLED to true. For any other peer it sets the flag to false.
	 */
	private BroadcastReceiver readReceiptReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String jid = intent.getStringExtra(MessageSender.EXTRA_MESSAGE_PEER_JID);
			Bundle result = getResultExtras(true);
			
			if (groupId != null && groupId.equals(jid)) {
				retryFailedMessages(jid, getHandler());
				result.putBoolean(MessageSender.EXTRA_RESULT_FAILED_MESSAGES_HANDLED, true);				
			}
			else {
				result.putBoolean(MessageSender.EXTRA_RESULT_FAILED_MESSAGES_HANDLED, false);
			}
		}
	};


    /**
     * Keys for the history cursor state and the peer labels, saved in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String EXTRA_IS_HISTORY_COMPLETELY_DOWNLOADED = "EXTRA_IS_HISTORY_COMPLETELY_DOWNLOADED";
    private static final String EXTRA_IS_HISTORY_FIRST_DOWNLOAD = "EXTRA_IS_HISTORY_FIRST_DOWNLOAD";
    private static final String EXTRA_LAST_HISTORY_BEFORE_DATE = "EXTRA_LAST_HISTORY_BEFORE_DATE";

    private static final String EXTRA_CHAT_PEER_DISPLAY_NAME = "EXTRA_CHAT_PEER_DISPLAY_NAME";
    private static final String EXTRA_CHAT_PEER_AVARAT_URL = "EXTRA_CHAT_PEER_AVARAT_URL";
	/**
	 * Drives the animated call action in the menu. It is set from the roster entry's hasUnread in
	 * restoreChatSession and from conference BEGIN and END events in onMessage.
	 */
	private boolean groupCallActive;
    private String groupOwner;

	/**
	 * Copies the shared messages list, skipping nulls, and sorts the copy by BaseStanza's natural
	 * order on a background thread. It is static, so it holds no reference to the fragment.
	 * Sorting a copy leaves messages in insertion order.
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

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}
	}

	/**
	 * Queues one 25-message ChatHistoryOperation before beforeDate, unless one is already in
	 * flight. With withDelay, the cursor gets 40000 added and 20000 is passed as the queue delay,
	 * and the reply is handled as cached. Example: beforeDate 1000000 with withDelay true asks for
	 * messages before 1040000.
	 */
	private void downloadChatHistory(long beforeDate, final boolean withDelay) {
        if(isMessageSending == false)
        {
            isMessageSending = true;
            Logger.info(TAG, "Download chat history from server, before time: " + beforeDate);
            final XmppGeneralManager.ChatHistoryOperation history = new XmppGeneralManager.ChatHistoryOperation(groupId, 25, withDelay ? beforeDate + 40000L : beforeDate);
            OperationQueue.enqueueOn(XmppGeneralManager.getOrCreate(), history, getHandler(),
                    new Runnable() {
                        @Override
                        public void run() {
                            // SUCCESS
                            Logger.info(TAG, "Chat history downloaded from server");
                            org.jivesoftware.smack.packet.IQ result = (org.jivesoftware.smack.packet.IQ) history.getResult();
                            if (result instanceof RetrieveHistoryIq) {
                                processHistoryResponse((RetrieveHistoryIq) result, withDelay);
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // ERROR
                            Logger.info(TAG, "Chat history download failed!");
                            org.jivesoftware.smack.packet.XMPPError error = null;
                            if (getMainActivity() != null) {
                                error = (org.jivesoftware.smack.packet.XMPPError) history.getError();
                                if (error != null) {
                                    String errorMessage;
                                    // Error codes -2 and 504 show the no-connection text, and any
                                    // other code shows the service-unavailable text. The dialog is
                                    // skipped when the fragment has no activity.
                                    if (error.getCode() != -2 && error.getCode() != 504)
                                        errorMessage = getString(R.string.alert_service_unavailable);
                                    else
                                        errorMessage = getString(R.string.error_no_internet_connection);

                                    getMainActivity().showErrorDialog(errorMessage);
                                }
                            }
                            // Unlike the success path, pull to refresh is enabled here whatever
                            // historyExhausted says.
                            setLoading(false);
                            refreshLayout.setRefreshing(false);
                            refreshLayout.setEnabled(true);
                            isMessageSending = false;
                            handleHistoryError(error);
                        }
                    },
                    withDelay ? 20000L : 0L);
        }
    }
	
	
	/**
	 * Runs after every history outcome, and the error itself is not read. It registers this
	 * fragment for chat updates and sends the pending invite text once: sendTextMessage shows it
	 * locally and sendChatRequest delivers it under the same uuid.
	 */
	private void handleHistoryError(org.jivesoftware.smack.packet.XMPPError error) {

		XmppGeneralManager.addListener(this);

        // send the pending invite text, if any
        if(pendingFileName != null && pendingFileName.isEmpty() == false) {
            String uuid = XmppUtils.randomUuid();
            sendTextMessage(uuid, pendingFileName);
            sendChatRequest(uuid, pendingFileName);
            pendingFileName = null;
        }

	}

    /**
     * Queues a ContactRemoveOperation and a PeerInfoOperation for groupId. onStop calls this only
     * while the queue service is ready.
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
	 * With both arguments null, the history received at login is used if its target is this chat.
	 */
	private void requestHistoryConsume() {
		consumeFastAuthOrDownloadHistory(null, null);
	}

    /**
     * Called after the database read and from onChatUpdated. When offline, it only listens for the
     * connection. When online, it starts a new first page: without arguments it takes the login
     * history and clears it from XmppGeneralManager, so a later call gets null. A matching target
     * is processed directly; otherwise a download from the current server time starts, unless one
     * is running.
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

            if (peerJid == null && iq == null) {
                Logger.debug(TAG,"consumeFastAuthOrDownloadHistory(), targetJid/historyIq are null");
                peerJid = XmppGeneralManager.getOrCreate().getConnection().getFastAuthHistoryTarget();
                iq = XmppGeneralManager.getOrCreate().getChatHistory();
                XmppGeneralManager.getOrCreate().clearChatHistory();
            }

            Logger.debug(TAG,"consumeFastAuthOrDownloadHistory(), mPeerJid: "+groupId+", targetJid: "+peerJid);
            Logger.debug(TAG,"consumeFastAuthOrDownloadHistory(), historyIq: "+iq);

            if (peerJid != null && iq != null && peerJid.equals(groupId)) {
                processHistoryResponse(iq,false);

            }
            // remote request to get history
            else if(isMessageSending == false){
                Logger.debug(TAG,"consumeFastAuthOrDownloadHistory(), lets download chat history...");
                setLoading(true);
                downloadChatHistory(XmppUtils.currentServerTime(), false);
            }
        }
    }

    /**
     * Hides the loading indicator that the photo and video buttons show before they launch the
     * recorder.
     */
    @Override
    public void onResume() {
        super.onResume();
        setLoading(false);
    }
    /**
     * Registers the two ordered-broadcast receivers on the application context on every start, and
     * onStop unregisters them. initialize runs now, or from a listener that removes itself on its
     * first call and is skipped when the fragment has no activity.
     */
    @Override
    public void onStart() {
        super.onStart();

        Indoona.getAppContext().registerReceiver(presenceReceiver, presenceFilter);
        Indoona.getAppContext().registerReceiver(readReceiptReceiver, readReceiptFilter);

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

	/**
	 * Listener removal, the paused typing state and the peer cleanup happen only while
	 * QueueManagementService is ready. The first visible position is kept for onLoadFinished.
	 */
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
			googleApiClient.disconnect();
        super.onStop();
	}

	/**
	 * Undoes onAttach, registerMessageReceiver and the sender listener added by initialize, so
	 * this detached fragment gets no more broadcasts or message callbacks.
	 */
	@Override
	public void onDetach() {
        getMainActivity().removeBackPressHandler(this);

        if (messageReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }

		if(MessageSender.getOrCreateInstance() != null) {
			MessageSender.getOrCreateInstance().removeListener(this);
		}
		MessageRouter.getInstance().removeListener(this);
		super.onDetach();
	}

    /**
     * setRetainInstance(true) keeps this fragment across configuration changes, so this runs only
     * when it is really destroyed. The recorder is released here and must not be used afterwards.
     */
    @Override
    public void onDestroy() {
        mediaRecorder.release();
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        super.onDestroy();
    }

	/**
	 * Saves the history cursor state and peer labels. From Honeycomb, it also stores the checked
	 * rows, which onCreateView reads back, and ends selection mode.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putBoolean(EXTRA_IS_HISTORY_COMPLETELY_DOWNLOADED, historyExhausted);
		outState.putBoolean(EXTRA_IS_HISTORY_FIRST_DOWNLOAD, firstPage);
		outState.putLong(EXTRA_LAST_HISTORY_BEFORE_DATE, chatId);

		outState.putString(EXTRA_CHAT_PEER_DISPLAY_NAME, displayName);
		outState.putString(EXTRA_CHAT_PEER_AVARAT_URL, avatarUrl);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            outState.putIntegerArrayList("KEY_CHECKED_ITEMS",
                    (ArrayList<Integer>) getCheckedPositions());
            endSelectionMode();
        }
		super.onSaveInstanceState(outState);
	}

    /**
     * Collects getItemId of every checked row below the adapter count. Returns an empty list when
     * nothing is checked.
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
    /**
     * Branches on the SDK level to use whichever selection helper onCreate created.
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
        // Retained across configuration changes, so the lists, flags and loader data survive
        // rotation, and onCreate runs once per instance.
        setRetainInstance(true);

        // read parameters
        Bundle args = getArguments();
		if (args != null) {
			groupId = args.getString(ChatActivity.EXTRA_PEER_JID);
            // chatId2 is the local part of the jid. It is used for contacts, notifications, cache
            // paths and outgoing addresses.
            chatId2 = org.jivesoftware.smack.util.StringUtils.parseName(groupId);
			isGroupChat = XmppUtils.isLocalDomain(groupId);
			// Groups are never marked blocked. One-to-one chats ask ContactsUtils.
			blocked = isGroupChat ? false : ContactsUtils.isBlocked(chatId2);
        }

        // restore state after the fragment is recreated
		if (savedInstanceState != null) {
			historyExhausted = savedInstanceState.getBoolean(EXTRA_IS_HISTORY_COMPLETELY_DOWNLOADED);
			firstPage = savedInstanceState.getBoolean(EXTRA_IS_HISTORY_FIRST_DOWNLOAD);
            isMessageSending = false;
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
			if(args.containsKey(ChatActivity.EXTRA_FROM_PUSH_NOTIFICATION)) {
				if(args.getBoolean(ChatActivity.EXTRA_FROM_PUSH_NOTIFICATION)) {
					AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "FromPushNotif");
				}
				else {
					AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "FromInAppNotif");
				}
            }
			// Invite text is only read on a fresh start, not after the fragment is restored.
			if (args.containsKey("EXTRA_INVITE_RECIPIENT_MESSAGE_TEXT")) {
				pendingFileName = args.getString("EXTRA_INVITE_RECIPIENT_MESSAGE_TEXT");
			}
        }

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
        // Every item is first made visible, and each case below may hide it again. The contacts
        // service is looked up once per item.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            item.setVisible(true);
            ContactsService service = getMainActivity().getContactsService();
            switch (item.getItemId()) {
                case R.id.action_delete_all:
                    // Delete-all is hidden while the adapter has no rows.
                    if (messageAdapter.getCount() <= 0) {
                        Logger.info(TAG, "- action_delete_all set to INVISIBLE");
                        item.setVisible(false);
                    }
                    break;
                case R.id.action_call:
                    {
                        if (chatId2 != null && service != null) {
                            service.findContact(chatId2);
                        }
                        // During a group call, the call item becomes an animated image that passes
                        // taps to onOptionsItemSelected. Ids for which isXPrefixed is true hide
                        // the item, and other chats clear any old action view.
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
                            MenuItemCompat.setActionView(item, view);
                        } else if (chatId2 != null && XmppUtils.isXPrefixed(chatId2)) {
                            item.setVisible(false);
                        } else {
                            MenuItemCompat.setActionView(item, (View) null);
                        }
                        item.setTitle(isGroupChat ? R.string.chat_action_group_call
                                : R.string.chat_action_call);
                        break;
                    }
                case R.id.action_add_to_group:
                    {
                        // Add-to-group stays hidden until deviceId is known.
                        if (deviceId != null && isGroupChat && XmppUtils.isOpenOrEquals(policy, deviceId, groupOwner)) {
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
            // A menu item with id 1001 sends presence through XmppUtils.sendPresence. An
            // XMPPException is only printed.
            case 1001:
                try {
                    XmppUtils.sendPresence(XmppGeneralManager.getOrCreate().getConnection(), true);
                } catch (org.jivesoftware.smack.XMPPException e) {
                    e.printStackTrace();
                }
                handled = true;
                break;
            case R.id.action_delete_all:
                confirmDeleteAllMessages(groupId);
                handled = true;
                break;
            case R.id.action_call:
                {
                    // If the current call is active with chatId2 as its local id, the call screen
                    // is brought back instead of starting another call.
                    CallSession2 session = SipController.getInstance().getCurrentCall();
                    if (session != null && session.isActive() && session.getLocalId().equals(chatId2)) {
                        if (CallService.getInstance() != null) {
                            CallService.getInstance().launchCallActivity();
                        }
                    } else if (isGroupChat) {
                        AnalyticsFacade.getInstance().sendEvent("Calls", "GroupCall", "Chat");
                        CallService.callNumberWithDetails(this, chatId2, displayName, avatarUrl);
                    } else {
                        AnalyticsFacade.getInstance().sendEvent("Calls", "IndoonaCall", "Chat");
                        if (!blocked) {
                            startCall();
                        } else {
                            showBlockedUserDialog();
                        }
                    }
                    handled = true;
                    break;
                }
            case R.id.action_add_to_group:
                {
                    // Opens the member picker in add mode with the current members minus this
                    // account. The result is handled under request 10201.
                    Intent intent = new Intent(getMainActivity(), ChatMultiUserInitializerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("CHAT_MULTI_FRAGMENT", ChatMultiUserAddressBookFragment.class.getCanonicalName());
                    bundle.putString("CHAT_MULTI_SUBJECT", displayName);
                    bundle.putString("CHAT_MULTI_URL_AVATAR", avatarUrl);
                    bundle.putString("CHAT_MULTI_POLICY", policy);
                    bundle.putBoolean("CHAT_MULTI_PICK", false);
                    bundle.putBoolean("CHAT_MULTI_CHAT_ADD", true);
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
                    AnalyticsFacade.getInstance().sendEvent("Chat", "Tap", "Media");
                    Bundle bundle = new Bundle();
                    bundle.putString(ChatActivity.EXTRA_PEER_XID, chatId2);
                    bundle.putString(ChatActivity.EXTRA_PEER_JID, groupId);
                    bundle.putString(ChatActivity.EXTRA_PEER_DISPLAY_NAME, displayName);
                    Intent intent = new Intent(getMainActivity(), ChatMediaListActivity.class);
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                    // Request 65000 has no case in handleActivityResult, so only selection mode is
                    // ended and any pending media is cleared when it returns.
                    startActivityForResult(intent, 65000);
                    handled = true;
                    break;
                }
            case R.id.action_show_settings:
                {
                    AnalyticsFacade.getInstance().sendEvent("Chat", "Tap", "Settings");
                    Bundle bundle = new Bundle();
                    bundle.putString("CHAT_XID", chatId2);
                    bundle.putString("CHAT_JID", groupId);
                    Intent intent = new Intent(getActivity(), ChatSettingsFragmentActivity.class);
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                    // Request 18 reloads the avatar value and the background when settings return
                    // OK.
                    startActivityForResult(intent, 18);
                    handled = true;
                    break;
                }
            case R.id.action_leave_group:
                // While a call with this group is running, a call warning replaces the usual leave
                // confirmation. Either dialog confirms into leaveRoom.
                if (SipController.getInstance().isCurrentPeer(groupId)) {
                    getMainActivity().showOkCancelDialog(null, getString(R.string.leaving_group_call_alert),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getMainActivity();
                            leaveRoom();
                        }
                    }, null);
                } else {
                    getMainActivity().showOkCancelDialog(getString(R.string.group_action_leave),
                            getString(R.string.group_leave_room_message, displayName),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getMainActivity();
                            leaveRoom();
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
        AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "Profile");
        Bundle bundle = new Bundle();
        bundle.putString(ChatActivity.EXTRA_PEER_JID, groupId);
        bundle.putString(ChatActivity.EXTRA_PEER_XID, chatId2);
        bundle.putString(ChatActivity.EXTRA_PEER_DISPLAY_NAME, displayName);
        bundle.putString(ChatActivity.EXTRA_PEER_AVATAR_URL, avatarUrl);
        Intent intent = new Intent(Indoona.getAppContext(), PeerProfileActivity.class);
        intent.putExtras(bundle);
        // Request 14. Its result may close the chat or refresh name, policy, avatar and blocked
        // state.
        startActivityForResult(intent, 14);
    }

    /**
     * The result map is keyed by group jid. If this group is missing, roster and addedContacts are
     * left unchanged. noop runs on both success and error.
     */
    private void loadGroupMembers() {
        // MucReadOperation reads the stored group memberships. The success and error callbacks
        // both end in noop.
        final StorageManager.MucReadOperation operation = new StorageManager.MucReadOperation();
        OperationQueue.enqueueOn(StorageManager.getOrCreate(), operation, getHandler(), new Runnable() {
            @Override
            public void run() {
                // the result maps each group jid to its members
                List<XmppUser> members = (List<XmppUser>) ((Map) operation.getResult()).get(groupId);
                if (members != null) {
                    roster.clear();
                    roster.addAll(members);
                    List<UserAddress> participants = toContactEntries(members);
                    // cleanList true rebuilds resolvedUsers from these members before the lookups
                    // start.
                    collectContacts(members, true);
                    addedContacts.clear();
                    addedContacts.addAll(participants);
                }
                noop();
            }
        }, new Runnable() {
            @Override
            public void run() {
                noop();
            }
        }, 0L);
    }

    /**
     * Participants with a null jid are dropped. When deviceId is null, equals never matches, so
     * nobody else is excluded.
     */
    private List<UserAddress> getMembersExcludingMe() {
        List<UserAddress> members = new ArrayList<>();
        for (UserAddress participant : addedContacts) {
            if (participant.getIdentifier() != null && !participant.getIdentifier().equals(deviceId)) {
                members.add(participant);
            }
        }
        return members;
    }

    /**
     * Returns placeholder addresses only for members the contacts service can't find; members it
     * knows are not added. External users become ContactProfile entries. Others become Person
     * entries with the display name as last name and, for e164 users, the domain as first name.
     */
    private List<UserAddress> toContactEntries(final List<XmppUser> contacts) {
        List<UserAddress> addresses = new ArrayList<UserAddress>();
        for (XmppUser user : contacts) {
            UserAddress ua = null;
            if (getActivity() != null) {
                ContactsService contactsService = ((BaseActivity) getActivity()).getContactsService();
                if (contactsService != null) {
                    ua = contactsService.findContact(user.getDisplayId());
                }
            }
            if (ua == null) {
                UserAddress currentContact = null;
                if (user.isExternal()) {
                    ContactProfile p = new ContactProfile(user.getName());
                    p.setIdentifier(user.getDisplayId());
                    currentContact = p;
                } else {
                    Person p = new Person();
                    p.setXid(user.getDisplayId());
                    p.setLastName(user.getDisplayName());
                    if ("e164".equals(user.getType())) {
                        p.setFirstName(user.getDomain());
                    }
                    currentContact = p;
                }
                addresses.add(currentContact);
            }
        }
        return addresses;
    }

    /**
     * Reads group membership from the server after join or leave events and rebuilds roster,
     * resolvedUsers and addedContacts. External users and ids for which isXPrefixed is true that
     * are not in the discovered cache go to fetchContacts, and unknown native users go to
     * fetchUsers. Without a contacts service, addedContacts is left empty.
     */
    private void syncContacts() {
        final XmppGeneralManager.LookupOperation lookup = new XmppGeneralManager.LookupOperation(groupId);
        OperationQueue.enqueueOn(XmppGeneralManager.getOrCreate(), lookup, getHandler(), new Runnable() {

            @Override
            public void run() {
                final List<XmppUser> contactsWithinGroup = lookup.getUsers();
                collectContacts(contactsWithinGroup, true);
                addedContacts.clear();
                roster.clear();
                roster.addAll(contactsWithinGroup);
                ContactsService contactsService = ContactsService.getInstance();
                if (contactsService != null) {
                    List<String> externalContacts = new ArrayList<String>();
                    List<String> indoonaContacts = new ArrayList<String>();
                    for (XmppUser user : contactsWithinGroup) {
                        UserAddress ua = contactsService.findContact(user.getDisplayId());
                        if (ua == null) {
                            if (user.isExternal()) {
                                ContactProfile cp = new ContactProfile(user.getName());
                                cp.setIdentifier(user.getDisplayId());
                                ua = cp;
                                if (contactsService.lookupDiscovered(user.getDisplayId(), false) == null) {
                                    // Not cached yet.
                                    externalContacts.add(user.getDisplayId());
                                }
                            } else if (XmppUtils.isXPrefixed(user.getDisplayId())) {
                                ContactProfile cp = new ContactProfile(user.getName());
                                cp.setIdentifier(user.getDisplayId());
                                ua = cp;
                                if (contactsService.lookupDiscovered(user.getDisplayId(), false) == null) {
                                    // Not cached yet.
                                    externalContacts.add(user.getDisplayId());
                                }
                            } else {
                                Person p = new Person();
                                p.setXid(user.getDisplayId());
                                p.setLastName(user.getDisplayName());
                                if ("e164".equals(user.getType())) {
                                    p.setFirstName(user.getDomain());
                                }
                                ua = p;
                                indoonaContacts.add(user.getDisplayId());
                            }
                        }
                        addedContacts.add(ua);
                    }
                    // Request contact profiles update.
                    XmppGeneralManager.getOrCreate().fetchContacts(externalContacts, null, null);
                    // Refresh profiles.
                    XmppGeneralManager.getOrCreate().fetchUsers(indoonaContacts, null, null);
                }
            }

        }, null, 0L);

    }

    /**
     * A known Person is called directly. Otherwise the user is fetched by chatId2 and called
     * through callNumberWithLookup when the server returns at least one user. Nothing happens when
     * chatId2 or the contacts service is missing.
     */
    private void startCall() {
        ContactsService contactsService = getMainActivity().getContactsService();
        if (chatId2 != null && contactsService != null) {
            Person p = contactsService.getIndoonaContactById(chatId2);
            if (p != null) {
                CallService.callContact(this, p);
            } else {
                List<String> contacts = new ArrayList<String>();
                contacts.add(chatId2);
                final XmppGeneralManager.FetchUsersOperation task = new XmppGeneralManager.FetchUsersOperation(contacts);
                OperationQueue.enqueueOn(XmppGeneralManager.getOrCreate(), task, getHandler(), new Runnable() {

                    @Override
                    public void run() {
                        List<XmppUser> users = task.getUsers();
                        if (users.size() > 0) {
                            XmppUser user = users.get(0);
                            CallService.callNumberWithLookup(ChatFragment.this, user.getDomain(), user.getDisplayName(), user.getDisplayId());
                        }
                    }
                }, null, 0L);
            }
        }
    }

    /**
     * Shown instead of a call when the peer is blocked. It is skipped when the fragment has no
     * activity.
     */
    private void showBlockedUserDialog() {
        if (getMainActivity() != null) {
            getMainActivity().showOkDialog(null, getString(R.string.userinfo_unable_start_conversation_blocked_user, displayName),
                    (DialogInterface.OnClickListener) null);
        }
    }

    /**
     * Starts the audio recording operation.
     */
    private void startAudioRecording() {

        // Cleared before the worker starts, so only a stop that comes after this call can cancel
        // the new take.
        stopRequested = false;
        // Setup runs on a new thread under the mediaRecorder lock. If a stop takes the lock first,
        // it sets stopRequested and this start is skipped.
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (mediaRecorder) {
                    if (!isRecording && !stopRequested) {
                        mediaRecorder.reset();
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                        int encoder = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                            try {
                                // The AAC encoder constant is read by reflection. Mono, 11025 Hz
                                // sampling and 20000 bit/s are applied only when that read
                                // succeeds; otherwise the default encoder is used. Below
                                // GINGERBREAD_MR1, encoder stays 0, which is AudioEncoder.DEFAULT.
                                encoder = MediaRecorder.AudioEncoder.class.getDeclaredField("AAC").getInt(null);
                                mediaRecorder.setAudioChannels(1);
                                mediaRecorder.setAudioSamplingRate(11025);
                                mediaRecorder.setAudioEncodingBitRate(20000);
                            } catch (Exception e) {
                                ExceptionLogger.getInstance().logException("General", "Audio note, failed to set AAC, using default one", e);
                                encoder = MediaRecorder.AudioEncoder.DEFAULT;
                            }
                        }
                        mediaRecorder.setAudioEncoder(encoder);
                        // 60 * 1000 ms caps a note at one minute. Reaching the cap fires the info
                        // listener set in the constructor.
                        mediaRecorder.setMaxDuration(60 * 1000);
                        try {
                            audioFile = MediaUtils.createSoundTempFile();
                            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
                            mediaRecorder.prepare();
                            // Stamped just before start, so stopAudioRecording measures the length
                            // from the real start.
                            lastSeenId = System.currentTimeMillis();
                            mediaRecorder.start();
                            isRecording = true;
                            // Chronometer calls are posted to the main thread because this code
                            // runs on the worker thread.
                            getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    recordingChronometer.setBase(SystemClock.elapsedRealtime());
                                    recordingChronometer.start();
                                }
                            });
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Any failure in prepare or start leaves isRecording false. The UI goes
                        // back to the compose row and shows the recording error.
                        if (!isRecording) {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (voiceRecorder != null) {
                                        voiceRecorder.showFirst();
                                    }
                                    getMainActivity().showErrorDialog(getString(R.string.alert_audio_recording_error));
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Stops the audio recording if any. Sends the audio note if long enough otherwise asks the user if
     * he wants to submit the audio note.
     * 
     * @param deleteData
     *            when true the recording is stopped without being sent
     */
    private void stopAudioRecording(boolean deleteData) {
        // lastSeenId is -1 when recording never began, which leaves time at 0.
        long time = 0;
        if (lastSeenId >= 0) {
            // We started recording, not if we stopped.
            time = System.currentTimeMillis() - lastSeenId;
        }
        lastSeenId = -1;

        // isStopped is true only when this call stopped an active take. Otherwise stopRequested
        // tells a pending start to skip.
        boolean isStopped = false;
        synchronized (mediaRecorder) {
            if (isRecording) {
                try {
                    // stop can throw a RuntimeException when almost nothing was recorded.
                    // isRecording is cleared either way.
                    mediaRecorder.stop();
                } catch (RuntimeException re) {
                    re.printStackTrace();
                } finally {
                    isRecording = false;
                }
                isStopped = true;
            } else {
                stopRequested = true;
            }
        }

        if (!deleteData && isStopped && getMainActivity() != null) {
            recordingChronometer.stop();
            // Notes of at least 1500 ms are sent at once, and shorter ones ask first; cancelling
            // clears isSendingAudio. Example: a release after 900 ms shows the dialog, a release
            // after 2 s sends the note.
            if (time >= 1500) {
                sendAudioNote();
            } else {
                getMainActivity().showOkCancelDialog("", getString(R.string.alert_audio_recording_send_text), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendAudioNote();
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isSendingAudio = false;
                    }
                });
            }
        }
    }

    /**
     * Adds a local voice message for the recorded temp file and asks MessageSender to upload it,
     * using one uuid for both.
     */
    private void sendAudioNote() {
        isSendingAudio = false;
        if (audioFile != null) {
            Uri audioAttachment = Uri.fromFile(audioFile);
            String messageId = XmppUtils.randomUuid();
            sendFileMessage(messageId, "voice", audioAttachment);
            sendAttachmentRequest(messageId, new Message2.Attachment("voice", audioAttachment, null));
        }
    }

    /**
     * Trims the text and ignores input that is empty after trimming. The box is cleared, the
     * paused typing state is sent, then the local message and the send request share one uuid.
     */
    private void sendComposedMessage() {
        if (messageInput != null && messageInput.getText() != null) {
            String text = messageInput.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                // Commit message.
                messageInput.setText("");
                String messageId = XmppUtils.randomUuid();
                stopRecorder();
                sendTextMessage(messageId, text);
                sendChatRequest(messageId, text);
            }
        }
    }

    @Override
    @SuppressLint({ "InlinedApi", "NewApi" })
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the compose area, list and panels. The adapter is created last, over allMessages,
        // but only setupListAdapter attaches it to the list.
        View v = inflater.inflate(R.layout.fragment_chat, container, false);

        // Reads back the checked rows that onSaveInstanceState stored from Honeycomb up.
        if (savedInstanceState != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            selectedPositions = (ArrayList<Integer>) savedInstanceState.get("KEY_CHECKED_ITEMS");
        }

        emojiPanel = (RelativeLayout) v.findViewById(R.id.write_interface_ll);

        blockedContainer = (RelativeLayout) v.findViewById(R.id.info_message_interface_rl);
        infoMessageText = (TextView) v.findViewById(R.id.info_message_tv);
        blockedHint = (TextView) v.findViewById(R.id.info_message_button_tv);
        blockedHint.setText(getString(R.string.userinfo_unblock_user_action).toUpperCase());
        blockedHint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmUnblockUser();
            }
        });
        
        backgroundImage = (ImageView) v.findViewById(R.id.conversation_iv);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        refreshLayout = (StickyListHeadersSwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        // Pull to refresh starts disabled until the first page has been handled, and stays off
        // once history is exhausted.
        refreshLayout.setEnabled(!firstPage && !historyExhausted);
        refreshLayout.setColorSchemeResources(R.color.primary, R.color.light_green_600, R.color.red_600);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The row count before the pull lets onLoadFinished keep the reading position.
                // canLoadMore marks this as a user pull, and chatId is the oldest cursor.
                if (messageAdapter != null) {
                    unreadCount = messageAdapter.getCount();
                }
                AnalyticsFacade.getInstance().sendEvent("Chat", "Request", "OldHistory");
                canLoadMore = true;
                downloadChatHistory(chatId, false);
            }
        });
        messageList = (StickyListHeadersListView) v.findViewById(R.id.conversation_lv);
        messageList.setOnItemClickListener(this);
        messageList.setOnItemLongClickListener(this);
        // Stacked from the bottom. TRANSCRIPT_MODE_NORMAL scrolls to new rows only when the last
        // row is already visible.
        messageList.setStackFromBottom(true);
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messageList.setDivider(null);
        messageList.getWrappedList().setCacheColorHint(0);
        messageList.getWrappedList().setScrollingCacheEnabled(false);
        refreshLayout.setStickyListHeadersListView(messageList);

        // Below Honeycomb, single choice is used and MessageSelectionHelper tracks the selection.
        // From Honeycomb, modal multi-choice uses the action-mode callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            messageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            messageList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            messageList.setMultiChoiceModeListener(chatNotifier.getCallback());
        }

        ViewSwitcher messageVS = (ViewSwitcher) v.findViewById(R.id.toggle_compose_message_vs);
        voiceRecorder = new ViewSwitcherPair(getActivity(), messageVS, R.id.compose_message_ll, R.id.audio_recording_ll);
        voiceRecorder.showFirst();

        ViewSwitcher recordViewSwitcher = (ViewSwitcher) v.findViewById(R.id.toggle_send_button_vs);
        // The record button is the first view and the send button the second. afterTextChanged
        // swaps them depending on whether the box is empty.
        final ViewSwitcherPair recordPair = new ViewSwitcherPair(getActivity(), recordViewSwitcher, R.id.record_audio_ib, R.id.send_ib);
        recordPair.showFirst();
        ((ImageButton) recordPair.getFirstView()).setOnTouchListener(new RecordButtonTouchListener(getActivity()));
        recordingChronometer = (Chronometer) v.findViewById(R.id.audio_recording_time_tv);
        messageInput = (EditText) v.findViewById(R.id.compose_et);
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any insertion sends a composing state, which startRecorder limits to one-to-one
                // chats.
                if (count > 0) {
                    startRecorder();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // noop
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    recordPair.showFirst();
                } else {
                    recordPair.showSecond();
                }
            }
        });

        ((ImageButton) recordPair.getSecondView()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendComposedMessage();
            }
        });

        mediaButtonsBar = v.findViewById(R.id.media_buttons_bar);
        mediaBarToggle = (ImageButton) v.findViewById(R.id.toggle_media_bar_ib);
        mediaBarToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMediaBar(false);
            }
        });

        emojiButton = (ImageButton) v.findViewById(R.id.action_sticker);
        emojiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While keyboardToggle reports visible: from emojis it switches to stickers, from
                // stickers it returns to the keyboard, otherwise it selects stickers and toggles.
                // When not visible, it selects stickers and toggles.
                if (keyboardToggle.isVisible()) {
                    switch (inputMode) {
                        case EMOJI:
                            // Switch to sticker panel.
                            AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "Stickers");
                            setInputMode(InputMode.STICKER);
                            break;
                        case STICKER:
                            // Toggle to soft keyboard.
                            keyboardToggle.toggle();
                            break;
                        default:
                            // Switch to sticker panel and toggle to sticker panel.
                            AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "Stickers");
                            setInputMode(InputMode.STICKER);
                            keyboardToggle.toggle();
                            break;
                    }
                } else {
                    // Switch to sticker panel and show it.
                    AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "Stickers");
                    setInputMode(InputMode.STICKER);
                    keyboardToggle.toggle();
                }
            }
        });

        initPhotoButton(v);
        initVideoButton(v);
        initContactButton(v);
        initFileButton(v);
        initGalleryButton(v);
        initLocationButton(v);
        initPaymentButton(v);
        initEmojiButton(v);

        ViewSwitcher footerSwitcher = (ViewSwitcher) v.findViewById(R.id.footer_panel);
        emojiStickerPanel = new ViewSwitcherPair(getActivity(), footerSwitcher, R.id.stickers_fragment, R.id.emoji_fragment);

        // The icons show what each button would switch to next. In sticker mode the sticker button
        // shows the keyboard, in emoji mode the emoji button does, and when the footer is hidden
        // both show their own panel.
        keyboardToggle = new SoftKeyboardToggle(getActivity(), footerSwitcher, messageInput, v, new SoftKeyboardToggle.KeyboardVisibilityListener() {

            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    switch (inputMode) {
                        case STICKER:
                            // Toggled to sticker panel. Show Keyboard.
                            emojiButton.setImageResource(R.drawable.ic_action_keyboard_inverse);
                            emojiButton2.setImageResource(R.drawable.ic_action_emoji_inverse);
                            break;
                        case EMOJI:
                            // Toggled to emoji panel, show stickers.
                            emojiButton.setImageResource(R.drawable.ic_action_stickers);
                            emojiButton2.setImageResource(R.drawable.ic_action_keyboard_inverse);
                            break;
                        default:
                            // Toggled to Keyboard, show stickers and emojis.
                            emojiButton.setImageResource(R.drawable.ic_action_stickers);
                            emojiButton2.setImageResource(R.drawable.ic_action_emoji_inverse);
                            break;
                    }
                } else {
                    emojiButton.setImageResource(R.drawable.ic_action_stickers);
                    emojiButton2.setImageResource(R.drawable.ic_action_emoji_inverse);
                }
                
                if (visible && inputMode == InputMode.EMOJI) {
                    // Auto-close the attachments bar when keyboard is toggled.
                    toggleMediaBar(true);
                }
            }
        });

        setupActionBar();
        // A blocked peer gets the unblock banner as soon as the view exists.
        if (blocked) {
            updateBlockedView(true);
        }

        // A ContactProfile peer that is not blocked gets its active and interactive state checked
        // now.
        ContactsService contactsService = ContactsService.getInstance();
        if (contactsService != null && contactsService.findContact(chatId2) != null && !blocked) {
            UserAddress ua = contactsService.findContact(chatId2);
            if (ua instanceof ContactProfile) {
                refreshContactState((ContactProfile) ua);
            }
        }

        UiUtils.hideKeyboard(getActivity(), messageInput);
        dialogFragment = null;
        // The adapter reads allMessages, which the loader replaces, so later notifyDataSetChanged
        // calls show the new contents.
        messageAdapter = new ChatAdapter(getMainActivity(), getHandler(), groupId, messageList.getWrappedList(), allMessages);
        return v;
    }
    /**
     * mustHide forces the bar closed; otherwise the bar toggles. Closing it in sticker mode also
     * hides the footer through keyboardToggle.
     */
    private void toggleMediaBar(boolean mustHide) {
        if (mustHide || mediaButtonsBar.getVisibility() == View.VISIBLE) {
            mediaButtonsBar.setVisibility(View.GONE);
            mediaBarToggle.setImageResource(R.drawable.ic_action_attachments);
            if (inputMode == InputMode.STICKER) {
                //We should close the keyboard in this case
                keyboardToggle.setVisible(false);
            }
        } else {
            mediaButtonsBar.setVisibility(View.VISIBLE);
            mediaBarToggle.setImageResource(R.drawable.ic_action_attachments);
        }
    }


    /**
     * Writes to the custom action-bar title once setupActionBar has run. Otherwise it falls back
     * to the activity title.
     */
    private void updateTitle() {
        if (isAdded() && actionBarTitle != null) {
            actionBarTitle.setText(displayName);
        } else {
            if (getMainActivity() != null) {
                getMainActivity().setTitle(displayName);
            }
        }

    }

    /**
     * Only ContactProfile peers change the subtitle: it is hidden with the unique tag and shows
     * the profile name otherwise. For other peers it keeps whatever it shows.
     */
    private void updateSubtitle() {
        if (isAdded() && actionBarSubtitle != null) {
            UserAddress ua = null;
            ContactsService cs = getMainActivity().getContactsService();
            if (cs != null) {
                ua = cs.findContact(chatId2);
            }
            if (ua instanceof ContactProfile) {
                if (((ContactProfile) ua).hasTag("unique")) {
                    actionBarSubtitle.setVisibility(View.GONE);
                } else {
                    actionBarSubtitle.setText(((ContactProfile) ua).getProfileName());
                    actionBarSubtitle.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Sets up the action bar with the custom chat title view.
     */
    public void setupActionBar() {
        // Replaces the standard title with a custom view holding the title, subtitle and avatar.
        // Tapping the title area opens the peer profile.
        final BaseActivity activity = getMainActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        final View customView = View.inflate(getActivity(), R.layout.view_chat_ab_custom_view, null);
        customView.setClickable(false);
        actionBar.setCustomView(customView);
        View titles = customView.findViewById(R.id.wrapper);
        titles.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPeerProfile();
            }
        });
        actionBarTitle = (TextView) customView.findViewById(R.id.action_bar_title);
        actionBarSubtitle = (TextView) customView.findViewById(R.id.action_bar_subtitle);
        avatarView = (ImageView) customView.findViewById(R.id.action_bar_icon);
        updateTitle();
        updateSubtitle();
        showAvatar(avatarUrl);
    }

    // Intentionally empty.
    private void noop() {}
	
	/**
	 * Request codes for the pickers and the video recorder. handleActivityResult uses the same
	 * numbers as literals, and the photo recorder uses literal 12.
	 */
	private static final int REQUEST_PHOTO_GALLERY_GRID = 10;
	private static final int REQUEST_VIDEO_GALLERY_GRID = 11;
	private static final int REQUEST_VIDEO_CAMERA = 13;
	private static final int REQUEST_CONTACT = 15;
	private static final int REQUEST_FILE = 16;
	
	/**
	 * Tag that onResult matches to know the confirm dialog came from handlePaymentRecipient.
	 */
	private static final String DIALOG_TAG_ADD_RECIPIENT_TO_CONTACTS_CONFIRM = "DIALOG_TAG_ADD_RECIPIENT_TO_CONTACTS_CONFIRM";
	
	/**
	 * Does nothing until initialize sets avatarEnabled. A non-empty URL is loaded with Picasso
	 * through a circle transform, with the generated avatar shown while it loads. An empty URL
	 * shows the generated avatar at once. The background is refreshed either way.
	 */
	private void showAvatar(final String url) {
		Log.d(TAG, "showAvatar(), url=" + url);
		
		if (avatarEnabled) {
			if (!TextUtils.isEmpty(url)) {
				com.squareup.picasso.Target target = new com.squareup.picasso.Target() {
					
					@Override
					public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
						avatarView.setImageBitmap(bitmap);
					}
					
					@Override
					public void onBitmapFailed(Drawable drawable) {
						
					}
					
					@Override
					public void onPrepareLoad(Drawable drawable) {
						ChatFragment.this.updateAvatar();
						
					}
				};	
				
				// Picasso keeps only a weak reference to a Target, so the view's tag holds it
				// strongly until the bitmap arrives.
				avatarView.setTag(target);
				com.squareup.picasso.Picasso.with(Indoona.getAppContext()).load(url).transform(new CircleTransformation()).into(target);
			} else {
				updateAvatar();
			}
			
			updateBackground(url);
			
		}
	}
	
	/**
	 * Builds an avatar from chatId2 and the display name. Ids for which isXPrefixed is true get
	 * the third-party overlay without initials.
	 */
	private void updateAvatar() {
		if (XmppUtils.isXPrefixed(chatId2)) {
			Drawable overlayDrawable = ResourcesCompat.getDrawable(Indoona.getAppContext().getResources(), R.drawable.defaultavatar_thirdparty_contact, null);
			Drawable avatarDrawable = new AvatarBuilder(Indoona.getAppContext()).setFullName(chatId2, displayName).setFallbackUrl("").setShowInitials(false)
					.setShowOverlay(true).setOverlay(overlayDrawable).setSizeResource(R.dimen.user_avatar_action_bar).getDrawable();
			avatarView.setImageDrawable(avatarDrawable);
		} else {
			Drawable avatarDrawable = new AvatarBuilder(Indoona.getAppContext()).setFullName(chatId2, displayName).setSizeResource(R.dimen.user_avatar_action_bar).getDrawable();
			avatarView.setImageDrawable(avatarDrawable);
		}
	}
	
	/**
	 * Returns early when contactsService or chatTarget is null. Without any third-party list, the
	 * peer counts as active and interactive. The banner is then redrawn with the current blocked
	 * flag.
	 */
	private void refreshContactState(ContactProfile chatTarget) {
		ContactsService contactsService = ContactsService.getInstance();
		if (contactsService == null || !(chatTarget instanceof ContactProfile)) {
			return;
		}
		// a contact missing from the third party contacts is not active, one without the "interactive" tag is not interactive
		if (contactsService.getThirdPartyContacts() != null && contactsService.getThirdPartyContacts().get(chatTarget.getIdentifier()) == null) {
			active = false;
		} else if (contactsService.getThirdPartyContacts() != null && contactsService.getThirdPartyContacts().get(chatTarget.getIdentifier()) != null &&
				!((ContactProfile) contactsService.getThirdPartyContacts().get(chatTarget.getIdentifier())).hasTag("interactive")) {
			autoScroll = false;
			active = true;
		} else {
			active = true;
			autoScroll = true;
		}
		
		updateBlockedView(blocked);
	}
	
	/**
	 * Banner priority is blocked (with the unblock button), then not active, then not interactive.
	 * Only when none of these apply is the compose panel shown and the banner hidden.
	 */
	private void updateBlockedView(boolean blocked) {
		if (blocked) {
			toggleMediaBar(true);
			emojiPanel.setVisibility(View.GONE);
			blockedContainer.setVisibility(View.VISIBLE);
			infoMessageText.setText(getString(R.string.userinfo_blocked_user));
			blockedHint.setVisibility(View.VISIBLE);
		} else {
			if (!active){
				toggleMediaBar(true);
				emojiPanel.setVisibility(View.GONE);
				blockedContainer.setVisibility(View.VISIBLE);
				blockedHint.setVisibility(View.GONE);
				infoMessageText.setText(getString(R.string.userinfo_not_active_user));
			}
			
			else if (!autoScroll){
				toggleMediaBar(true);
				emojiPanel.setVisibility(View.GONE);
				blockedContainer.setVisibility(View.VISIBLE);
				blockedHint.setVisibility(View.GONE);
				infoMessageText.setText(getString(R.string.userinfo_not_interactive_user));
			} 
			
			else {
				toggleMediaBar(false);
				emojiPanel.setVisibility(View.VISIBLE);
				blockedContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always switches the footer for EMOJI or STICKER. keyboardToggle is notified, so the icons
	 * refresh, only when the mode actually changes.
	 */
	private void setInputMode(InputMode mode) {		
		switch (mode) {
		case EMOJI:
			emojiStickerPanel.showSecond();
			break;
		case STICKER:
			emojiStickerPanel.showFirst();
			break;
		case NONE:
			break;
		}
		
		if (inputMode != mode) {
			inputMode = mode;
			keyboardToggle.notifyVisibility();
		}
	}
	
	/**
	 * Copies users while holding its monitor, then walks the copy and skips this account.
	 * Payment-enabled ids are added now. Others are looked up with one request each and added
	 * later if the server says they are e164, so resolvedUsers keeps growing after this returns.
	 */
	private void collectContacts(List<XmppUser> users, boolean cleanList) {

		if (cleanList)
			resolvedUsers.clear();

		ArrayList<XmppUser> copy = new ArrayList<XmppUser>();
		synchronized (users) {
			copy.addAll(users);
		}
		
		for (final XmppUser user : copy) {
			if (user.getDisplayId().equals(deviceId)) {
				continue;
			}

			if (PaymentManager.getInstance().isPaymentEnabled(user.getDisplayId())) {
				resolvedUsers.add(user);
			} else {
				List<String> userIds = new ArrayList<String>();
				userIds.add(user.getDisplayId());
				final XmppGeneralManager.FetchUsersOperation operation = new XmppGeneralManager.FetchUsersOperation(userIds);
				OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), operation, getHandler(), new Runnable() {
					@Override
					public void run() {
						List<XmppUser> users = operation.getUsers();
						if (users != null) {
							for (XmppUser user : users) {
								if ("e164".equals(user.getType())) {
									resolvedUsers.add(user);
								}
							}
						}
					}
				}, null, 0L);
			}
		}
	}
	
	/**
	 * The payment button is looked up and always hidden. Payment recipients arrive through request
	 * 10203.
	 */
	private void initPaymentButton(View v) {
		paymentButton = (ImageButton) v.findViewById(R.id.action_payment);
		paymentButton.setVisibility(View.GONE);
	}	
	
	/**
	 * Payment-enabled recipients go straight to service selection. Others get a confirm dialog
	 * whose receiver carries the recipient id back to onResult.
	 */
	private void handlePaymentRecipient(String recipient) {
		if (PaymentManager.getInstance().isPaymentEnabled(recipient)) {
			handlePaymentService(recipient);
		} else {
			AlertDialogResultReceiver resultReceiver = new AlertDialogResultReceiver(getHandler());
			resultReceiver.setPayload(recipient);

			showDialogForResult(DIALOG_TAG_ADD_RECIPIENT_TO_CONTACTS_CONFIRM, this, resultReceiver);
			getMainActivity().showOkCancelResultDialog(null, getString(R.string.payment_unknown_recipient_message), resultReceiver);
		}
	}
	
	/**
	 * On RESULT_OK with the positive button for that tag, the recipient is looked up. For an e164
	 * user, the system new-contact form opens with that user's domain under request 35.
	 */
	@Override
	public void onResult(DialogsResultReceiver resultReceiver, int resultCode, Bundle resultData) {
		if (resultReceiver instanceof AlertDialogResultReceiver) {
			if (DIALOG_TAG_ADD_RECIPIENT_TO_CONTACTS_CONFIRM.equals(resultReceiver.getTag()) && resultData != null) {
				if (resultCode == Activity.RESULT_OK) {
					int buttonPressed = resultData.getInt("KEY_RESULT_DATA_BUTTON");
					if (DialogInterface.BUTTON_POSITIVE == buttonPressed) {
						final String recipient = (String) ((AlertDialogResultReceiver) resultReceiver).getPayload();
						List<String> userIds = new ArrayList<String>();
						userIds.add(recipient);
						final XmppGeneralManager.FetchUsersOperation operation = new XmppGeneralManager.FetchUsersOperation(userIds);
						OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), operation, getHandler(), new Runnable() {
							@Override
							public void run() {
								List<XmppUser> users = operation.getUsers();
								if (users != null && !users.isEmpty()) {
									XmppUser user = users.get(0);
									if ("e164".equals(user.getType())) {
										Intent intent = IntentUtils.newContactIntent("", user.getDomain(), "");
										if (intent != null) {
											startActivityForResult(intent, 35);
										}
									}
								}
							}
						}, null, 0L);
					}
				}
			}
		}
	}

	/**
	 * Shows an error when PaymentManager suggests no service for the recipient; otherwise starts
	 * the payment.
	 */
	private void handlePaymentService(String recipient) {
		if (PaymentManager.getInstance().getSuggestedServices(recipient).isEmpty()) {
			if (isAdded() && getMainActivity() != null) {
				getMainActivity().showErrorDialog(getString(R.string.payment_unsupported_recipient_message));
			}
		} else {
			startPayment(recipient);
		}
	}
	
	/**
	 * An empty service list does nothing. Several services show a chooser that gets the target
	 * with kind GROUP_CHAT. Exactly one service sends directly, with the kind switched to CHAT for
	 * one-to-one chats.
	 */
	private void startPayment(String recipient) {
		ArrayList<ContactGroup> services = PaymentManager.getInstance().getSortedServices(recipient);
		if (services.isEmpty()) {
			return;
		}
		
		ChatTarget chatTarget = new ChatTarget(groupId, chatSubtitle, policy, displayName, avatarUrl, isGroupChat,
				ChatTarget.Kind.GROUP_CHAT);
		if (services.size() > 1) {
			Bundle args = PaymentServiceDialog.createArguments(getString(R.string.payment_service_choice_message),
					deviceId, recipient, services, chatTarget);
			BaseAlertDialog.showFragment(getFragmentManager(), PaymentServiceDialog.class.getCanonicalName(), args);
		} else {
			ContactGroup service = services.get(0);
			if (!isGroupChat) {
				chatTarget.setKind(ChatTarget.Kind.CHAT);
			}
			PaymentManager.getInstance().requestSendMoney(deviceId, recipient, service, getMainActivity(), chatTarget);
		}
	}

	private void initPhotoButton(View v) {
		ImageButton btn = (ImageButton) v.findViewById(R.id.action_photo);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// The loading indicator shown here is cleared by onResume when the recorder
				// returns.
				setLoading(true);
				CameraRecorderActivity.startPhotoRecorder(ChatFragment.this, null, null, 12);
			}
		});
	}
	
	private void initVideoButton(View v) {
		ImageButton btn = (ImageButton) v.findViewById(R.id.action_video);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Video recording is refused during an active call and an explanation is shown
				// instead.
				CallSession2 call = SipController.getInstance().getCurrentCall();
				if (call != null && call.isActive()) {
					getMainActivity().showOkDialog("", getString(R.string.alert_ongoing_call), (DialogInterface.OnClickListener) null);
				} else {
					setLoading(true);				
					CameraRecorderActivity.startVideoRecorder(ChatFragment.this, null, null, REQUEST_VIDEO_CAMERA);
				}
			}
		});
	}

	private void initContactButton(View v) {
		ImageButton btn = (ImageButton) v.findViewById(R.id.action_contact);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String title = getString(R.string.attachment_contact_title);
				ShareContactActivity.startShareContact(ChatFragment.this, title, REQUEST_CONTACT);
			}
		});
	}
	
	private void initFileButton(View v) {
		ImageButton btn = (ImageButton) v.findViewById(R.id.action_file);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without an app that can handle the file picker intent, a store search for a file
				// manager is offered instead.
				Intent intent = IntentUtils.createFilePickerIntent();
				if (IntentUtils.canResolveIntent(getActivity(), intent)) {
					startActivityForResult(intent, REQUEST_FILE);
				} else if (getMainActivity() != null) {
					getMainActivity().showOkCancelDialog(getString(R.string.alert_missing_file_manager_title), 
							getString(R.string.alert_missing_file_manager_text), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									IntentUtils.openMarketSearch(getMainActivity(), "file manager");
								}
							}, null);
				}
			}
		});
	}

	private void initGalleryButton(View v) {
		ImageButton buttonGaller = (ImageButton) v.findViewById(R.id.action_gallery);
		buttonGaller.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selection 0 picks photos, using the multi-picker from Honeycomb and the system
				// picker otherwise, under request 10. Selection 1 picks a video under request 11.
				SelectorDialogResultReceiver resultReceiver = new SelectorDialogResultReceiver(getHandler()) {
					
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						if (Activity.RESULT_OK == resultCode &&
								resultData.containsKey("KEY_RESULT_DATA_SELECTION")) {
							int selection = resultData.getInt("KEY_RESULT_DATA_SELECTION");

							Intent intent = new Intent(Intent.ACTION_PICK);
							switch (selection) {
							case 0:
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									intent = new Intent(getActivity(), MultiImagePickerGalleryActivity.class);
									intent.putExtra("EXTRA_ACTIVITY_TITLE_RESID", R.string.attachment_savedphotosalbum_title);
									intent.putExtra("EXTRA_ACTIVITY_ICON_RESID", R.drawable.ic_launcher);
									startActivityForResult(intent, REQUEST_PHOTO_GALLERY_GRID);
								} else {
									intent.setType("image/*");
									startActivityForResult(intent, REQUEST_PHOTO_GALLERY_GRID);
								}
												
								break;
							case 1:
								intent.setType("video/*");
								startActivityForResult(intent, REQUEST_VIDEO_GALLERY_GRID);
		
								break;
							}
						}
					}
				};
				
				Bundle args = SelectorDialog.createArguments(
						0, "", 
						new String[] {
								getString(R.string.attachment_savedphotosalbum_title),
								getString(R.string.attachment_savedvideoalbum_title)
						}, resultReceiver);
				BaseAlertDialog.showFragment(getFragmentManager(), SelectorDialog.class.getCanonicalName(), args);
			}
		});		
	}
	
	private void initLocationButton(View v) {
		ImageButton buttonLocation = (ImageButton) v.findViewById(R.id.action_location);
		buttonLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Selection 0 connects the location client and sends the last known fix. Selection
				// 1 opens the place picker under request 36, and any failure to build it shows an
				// error.
				SelectorDialogResultReceiver resultReceiver = new SelectorDialogResultReceiver(getHandler()) {
					
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						if (Activity.RESULT_OK == resultCode && resultData.containsKey("KEY_RESULT_DATA_SELECTION")) {
							 int selection = resultData.getInt("KEY_RESULT_DATA_SELECTION");
							 
							 switch(selection){
							 case 0:
								 connectLocationClient();
								 break;
							 case 1:
								 //google place location picker
								 try {
										PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
										Intent intent = builder.build(getActivity());
										startActivityForResult(intent, 36);
									} catch (Exception e) {
										//fail, give error
										if (getMainActivity() != null) {
											getMainActivity().showErrorDialog(getString(R.string.error_place_picker_error));
										}
									}
								 break;
							 }
							 
						}
					}
				};
				
				Bundle args = SelectorDialog.createArguments(
						0, "", 
						new String[] { getString(R.string.attachment_current_location_title), getString(R.string.attachment_place_title) }, resultReceiver);
				BaseAlertDialog.showFragment(getFragmentManager(), SelectorDialog.class.getCanonicalName(), args);
			}
			
		});
	}

	private void initEmojiButton(View v) {
		emojiButton2 = (ImageButton) v.findViewById(R.id.emoji_ib);
        // Mirrors the sticker button: from stickers it switches to emojis, from emojis it returns
        // to the keyboard, otherwise it selects emojis and toggles the footer.
        emojiButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (keyboardToggle.isVisible()) {
            		switch (inputMode) {
            			case STICKER: setInputMode(InputMode.EMOJI); break;
            			case EMOJI: keyboardToggle.toggle(); break;
            			default:
            				setInputMode(InputMode.EMOJI);
            				keyboardToggle.toggle();
            				break;
            		}
            	} else {
            		setInputMode(InputMode.EMOJI);
            		keyboardToggle.toggle();
            	}
            }
        });
	}

	
	private void sendTextMessage(String messageId, String text) {
		// Builds and shows the local copy of an outgoing text; the network send is sendChatRequest
		// with the same id. Returns without doing anything when the address can't be built.
		// CustomTime carries the adjusted current time.
		String to = XmppUtils.getDomainFor(chatId2, isGroupChat);
		String destination = XmppUtils.buildAddress(chatId2, isGroupChat);
		if (TextUtils.isEmpty(to) || TextUtils.isEmpty(destination))
			return;
		
		Message2 message = Message2.createChatMessage(messageId, to, destination, text);
		
		long notifyTimestamp = XmppUtils.adjustTime(System.currentTimeMillis());

		CustomTime timeExtension = new CustomTime(notifyTimestamp);
		message.getStanza().addExtension(timeExtension);
		
		message.setSource("live");
		
		// Starts the link-preview lookup for the text's first URL.
		if (message.isSingleParticipant())
			fetchRemoteInfo(message);

		requestPresenceSubscription();
			
		// Written to the database before being appended, so the stored row and the visible copy
		// share one packet id.
		enqueueMessage(message);
		
		appendMessage(message);
	}
	
	private void setOutgoingMessageAcked(String messageId, long timestamp) {
		
		Log.d(TAG, "setOutgoingMessageAsAcked() " + messageId);
		
		// Marks the acked message SENT and, if the scan over allMessages misses it, looks it up in
		// messages instead. Example: outgoing stamps 10, 20 (notified) and 30, with an ack at time
		// 40 for 30: 30 becomes SENT, 20 ends the walk and 10 stays unchanged.
		boolean isAlreadyAcked = false;
		// walk back from the newest message, marking older outgoing ones as notified until an already notified one is reached
		for (int i = allMessages.size() - 1; i >= 0; --i) {
			BaseStanza m = allMessages.get(i);
			if (!(m instanceof Message2))
				continue;
			
			Message2 m2 = (Message2) m;			
			if (m.getTimestamp() <= timestamp && m2.isOutgoing()) {
				if (m2.isNotified())
					break;
				if (!m2.isFailed())
					m2.setNotified(true);
			}
			
			if (m.getPacketId().equals(messageId)) {
				isAlreadyAcked = true;
				m2.setNotified(true);
				m2.setStatus(Message2.MessageStatus.SENT);
			}
		}
		
		if (!isAlreadyAcked) {
			Message2 message = findMessage(messageId);
			if (message != null) {
				message.setNotified(true);
				message.setStatus(Message2.MessageStatus.SENT);
			}
		}
		messageAdapter.notifyDataSetChanged();
	}

	private void sendFileMessage(String messageId, String fileId, Uri fileResourceUri) {

		// Local copy of an outgoing file or media message. fileId is the media type name, or the
		// original OOB name when forwarding, and it becomes the OOB name. Its placeholder URL is
		// replaced by the real extension when the sent callback arrives.
		String to = XmppUtils.getDomainFor(chatId2, isGroupChat);
		String destination = XmppUtils.buildAddress(chatId2, isGroupChat);
		if (TextUtils.isEmpty(to) || TextUtils.isEmpty(destination) || TextUtils.isEmpty(fileId))
			return;


		Message2 message = Message2.createAttachmentMessage(messageId, to, destination, fileId, fileResourceUri,
				null);
		
		long notifyTimestamp = XmppUtils.adjustTime(System.currentTimeMillis());
		CustomTime timeExtension = new CustomTime(notifyTimestamp);
		message.getStanza().addExtension(timeExtension);
		OobExtension old = new OobExtension(fileId, "DUMMY");
		message.getStanza().addExtension(old);
		
		message.setSource("live");
        
		requestPresenceSubscription();
			
		enqueueMessage(message);
		
		appendMessage(message);
	}
	
	private void sendAttachmentMessage(String messageId, String url) {

		// Local copy of a sticker message, with url as the sticker path. An empty path does
		// nothing.
		String to = XmppUtils.getDomainFor(chatId2, isGroupChat);
		String destination = XmppUtils.buildAddress(chatId2, isGroupChat);
		if (TextUtils.isEmpty(to) || TextUtils.isEmpty(destination) || TextUtils.isEmpty(url))
			return;

		Message2 message = Message2.createStickerMessage(messageId, to, destination, null, url);
		
		long notifyTimestamp = XmppUtils.adjustTime(System.currentTimeMillis());
		CustomTime timeExtension = new CustomTime(notifyTimestamp);
		message.getStanza().addExtension(timeExtension);
		message.setSource("live");
        
		requestPresenceSubscription();
			
		enqueueMessage(message);
		
		appendMessage(message);
	}
	

	private void sendLocationMessage(String messageId, Location location, String text) {
		// A null location does nothing. The coordinates are passed as longitude then latitude, in
		// the order createPositionMessage takes them.
		String to = XmppUtils.getDomainFor(chatId2, isGroupChat);
		String destination = XmppUtils.buildAddress(chatId2, isGroupChat);
		if (TextUtils.isEmpty(to) || TextUtils.isEmpty(destination) || location == null)
			return;

		Message2 message = Message2.createPositionMessage(messageId, to, destination, 
				location.getLongitude(), location.getLatitude(), text);
		
		long notifyTimestamp = XmppUtils.adjustTime(System.currentTimeMillis());
		CustomTime timeExtension = new CustomTime(notifyTimestamp);
		message.getStanza().addExtension(timeExtension);
		message.setSource("live");	
 
		requestPresenceSubscription();

		enqueueMessage(message);
		
		appendMessage(message);

	}

    private void sendMessage(String buuid, ContactExtension contact) {
        // Local copy of a shared contact. It is skipped when the address can't be built or contact
        // is null.
        String from = XmppUtils.getDomainFor(chatId2, isGroupChat);
        String to = XmppUtils.buildAddress(chatId2, isGroupChat);

        if (!TextUtils.isEmpty(from) && (!TextUtils.isEmpty(to)) && (contact != null)) {
            Message2 message = Message2.createContactMessage(buuid, from, to, contact);
            final long adjusted = XmppUtils.adjustTime(System.currentTimeMillis());
            CustomTime time = new CustomTime(adjusted);
            message.getStanza().addExtension(time);
            message.setSource("live");

            requestPresenceSubscription();
            enqueueMessage(message);
            appendMessage(message);
        }
    }

    private void appendMessage(Message2 message) {
        // Adds the message to all three lists and attaches the adapter again, so it shows right
        // away, before the loader's next sort.
        allItems.add(message);
        messages.add(message);
        allMessages.add(message);
        setupListAdapter();
    }

    private void enqueueMessage(Message2 message) {
        // Queues the database write with no callbacks, so a failed write does not change the list.
        OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), new SqliteOperationHandler.WriteMessagesOp(groupId, message), null, null, null, 0L);
    }

    private void requestPresenceSubscription() {
        // Queues a RosterAddOperation once per fragment for a one-to-one peer that is not in the
        // roster. Groups and a missing roster skip it, but the flag is set anyway.
        if (!subscriptionRequested) {
            subscriptionRequested = true;
            if (!XmppUtils.isLocalDomain(groupId) && XmppGeneralManager.trimCompleted() != null) {
                org.jivesoftware.smack.Roster roster = XmppGeneralManager.trimCompleted().getRoster();
                if (null != roster) {
                    boolean contains = roster.contains(groupId);
                    if (!contains) {
                        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), new XmppGeneralManager.RosterAddOperation(chatId2, ""), null, null, null, 0L);
                    }
                }
            }
        }
    }

    private void refreshList(String chatId) {
        messageAdapter.notifyDataSetChanged();
    }

    private void updateMessageStatus(final String messageId, final Message2.MessageStatus status) {
        // Passes time 0, which keeps the message's existing timestamp.
        updateMessageStatusAt(messageId, status, 0L);
    }

    private void updateMessageStatusAt(String messageId, Message2.MessageStatus status, long time) {
        Message2 message = findMessage(messageId);
        if (null != message) {
            message.setStatus(status);
            if (time != 0L) {
                message.setTimestamp(time);
            }
        }
    }

    private void setMessageAttachment(String messageId, Message2.Attachment attachment) {
        // Only applied to media messages found in messages. Null attachments are allowed.
        Message2 message = findMessage(messageId);
        if (null != message && message.hasMedia()) {
            message.setAttachment(attachment);
        }
    }

    private void setMessageFileInfo(String messageId, Message2.TransferInfo info) {
        Message2 message = findMessage(messageId);
        if (null != message && message.hasMedia()) {
            message.setTransfer(info, true);
        }
    }

    private void setMessageDownloadState(String messageId, Message2.DownloadState downloadState) {
        Message2 message = findMessage(messageId);
        if (null != message) {
            message.setDownloadState(downloadState);
        }
    }

    private void replaceOobExtension(OobExtension ext, String messageId) {
        // Swaps the placeholder OOB extension for the one from the sent message. Other extensions
        // are left as they are.
        Message2 message = findMessage(messageId);
        if (null != message && message.hasMedia()) {
            org.jivesoftware.smack.packet.PacketExtension oob = message.getStanza().getExtension("x", "indoona:x:oob");
            if (null != oob && oob instanceof OobExtension) {
                message.getStanza().removeExtension(oob);
            }
            message.getStanza().addExtension(ext);
        }
    }

    private Message2 findMessage(String messageId) {
        // Finds a message by packet id through list equality with an empty probe message. It
        // searches messages only, and returns null when the message is absent or not a Message2.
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
        // Network side of a text send for this chat. MessageSender reports back through
        // onMessageSent or onMessageFailed.
        MessageSender.trimCompleted().sendTextMessage(
                chatId2, isGroupChat, buuid, msgBody, getHandler()
        );
    }

    private void sendGroupRequest(String jid, boolean isGroup, String buuid, String msgBody) {
        // Same network send for an explicit target, used when forwarding to a chat other than this
        // one.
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
        if (null != MessageSender.trimCompleted()) {
            MessageSender.trimCompleted().sendMediaMessage(jid, isGroup, buuid, socialUrl, name, getHandler(), bitmap, thumb);
        }
    }


    private void sendAttachmentRequest(String buuid, Message2.Attachment attachment) {
        if (null != MessageSender.trimCompleted()) {
            MessageSender.trimCompleted().sendAttachmentMessage(chatId2, isGroupChat, buuid, attachment, getHandler());
        }
    }

    private void sendLocationRequest(String buuid, Location location, String cachedUrl) {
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
        // Composing states go out only for one-to-one chats, and only after initialize has created
        // the notifier.
        if (audioRecorder != null) {
            if (!isGroupChat) {
                audioRecorder.sendComposing();
            }
        }
    }

    private void stopRecorder() {
        if (audioRecorder != null) {
            if (!isGroupChat) {
                audioRecorder.sendPaused();
            }
        }
    }

    // Forward
    private boolean hasPendingForward() {
        // True only in the chat whose chatId2 equals the picked target, and only while something
        // is buffered.
        return !messageBuffer.isEmpty() && !TextUtils.isEmpty(forwardTargetJid) && forwardTargetJid.equals(chatId2);
    }

    private void flushPendingForwards() {
        // Sends each buffered message again here under a new uuid. Text goes directly. Media goes
        // first through FileForwardRequest, whose JSON fills in file info. Stickers go by URL, and
        // contacts and positions are rebuilt from the message. The buffer and target are cleared
        // at the end whether or not anything was sent.
        if (hasPendingForward()) {
            // Do the actual forwarding of messages to the target remote address ('to' field)
            final String to = forwardTargetJid;

            final boolean isGroup = isGroupChat;
            for (final Message2 message : messageBuffer) {
                final String id = XmppUtils.randomUuid();
                if (Message2.MessageType.TEXT.equals(message.getType())) {
                    String msgBody = message.getStanza().getBody();
                    sendTextMessage(id, msgBody);
                    sendGroupRequest(to, isGroup, id, msgBody);
                } else if (message.hasMedia()) {
                    // The local media copy has no Uri, so its OOB name stands in for the file
                    // until the forward request fills in the file info.
                    sendFileMessage(id, message.getOobName(), (Uri) null);

                    if (!Message2.MessageType.STICKER.equals(message.getType())) {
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
                                    docUri = attachment.main.uri;
                                    thumbUri = attachment.thumb.uri;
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
                        sendFullMediaMessage(to, isGroup, id, message.getOobUrl(), message.getOobName(), null, null);
                    }
                }

                // Contact and position types are checked on their own, outside the text/media
                // chain above.
                if (Message2.MessageType.CONTACT.equals(message.getType())) {
                    ContactExtension contactExt = new ContactExtension(message.getContact());
                    sendMessage(id, contactExt);
                    sendContactRequest(to, isGroup, id, contactExt);
                }

                if (Message2.MessageType.POSITION.equals(message.getType())) {
                    Location location = new Location("chat");
                    // Latitude and longitude are stored as strings and parsed to doubles here.
                    location.setLatitude(Double.parseDouble(message.getPosition().getLatitude()));
                    location.setLongitude(Double.parseDouble(message.getPosition().getLongitude()));
                    sendLocationMessage(id, location, message.getPosition().getDescription());
                    sendLocationRequest(id, location, message.getPosition().getDescription());
                }
            }
        }

        messageBuffer.clear();
        forwardTargetJid = null;
    }

    private void showForwardDialog(List<BaseStanza> items) {
        // Buffers the selected messages statically, then asks whether to forward to a friend or a
        // group. The pick comes back as request 19 or 20.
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
        // Does nothing for an empty selection. After confirmation, the items leave allItems at
        // once. PENDING and FAILED messages are deleted locally only, and others are queued as
        // server deletions with 50 more delay each. Example: three stored messages get delays 0,
        // 50 and 100.
        if (!items.isEmpty()) {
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
                            AnalyticsFacade.getInstance().sendEvent("Chat", "Delete", "Message");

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
                                                        if (getMainActivity() != null) {
                                                            getMainActivity().showErrorDialog(getString(R.string.chat_aborted_delete_alert_message));
                                                        }
                                                        Logger.debug(TAG, "archive_delete, error for id:" + id);
                                                    }
                                                },
                                                delay
                                        );
                                        delay += 50;
                                    } else {
                                        messages.remove(stanza);
                                        OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(),
                                                SqliteOperationHandler.DeleteMessagesOp.forMessage(stanza), null, null, null, 0L);
                                    }
                                    continue;
                                }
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

                            // Sorts again after the local removals, and then cancels uploads still
                            // pending for the deleted items.
                            startLoader(0);

                            // Cancel any pending upload for any message to delete
                            MessageSender.trimCompleted().cancelMessagesById(items);
                        }
                    },
                    null);
        }
    }

    private void confirmDeleteAllMessages(final String chatId) {
        // After confirmation it disables pull to refresh, clears allItems, removes MessageSender's
        // timer for the chat and asks the server to delete everything. On success the chat item is
        // updated with no last message.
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
        // Queues a server range deletion bounded by the selected message's id and timestamp. The
        // local lists are not changed here.
        getMainActivity().showOkCancelDialog(getString(R.string.alert_title_delete_messages),
                getString(R.string.alert_msg_delete_messages),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity();
                        messageAdapter.notifyDataSetChanged();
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
        // Parses the server JSON into transfer info. FILE messages whose file is already cached
        // are marked downloaded, and the raw JSON is stored for this message.
        Message2 message = findMessage(buuid);
        if (null != message && null != jo) {
            Message2.TransferInfo info = MediaParser.parseMessageAttachment(jo);
            message.setTransfer(info, false);
            if (Message2.MessageType.FILE.equals(message.getType())) {
                if (CacheFiles.isCached(chatId2, info)) {
                    message.setDownloadState(Message2.DownloadState.DOWNLOADED);
                }
            }

            SqliteOperationHandler.SaveFileInfoOp op = new SqliteOperationHandler.SaveFileInfoOp(buuid, jo.toString());
            OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, null, null, null, 0L);
        }
    }

    private void updateCachedContact(final String messageId, final CacheEntry conversation) {
        // Attaches the fetched link preview to the message and saves it, keyed by the body's first
        // URL.
        Message2 message = findMessage(messageId);
        if (null != message) {
            message.setConversation(conversation);

            String url = LinkUtils.firstUrlWithScheme(message.getStanza().getBody());
            SqliteOperationHandler.SaveOpenGraphOp op = new SqliteOperationHandler.SaveOpenGraphOp(url, messageId, conversation);
            OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, null, null, null, 0L);
        }
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Dispatches taps by item type. Types without their own handling, including TEXT taps,
		// fall through to selectFailedItem on the active selection helper.
		final Object object = parent.getItemAtPosition(position);
		
		// call
		if (object instanceof ConferenceLifecycleEvent) {
			ConferenceLifecycleEvent event = (ConferenceLifecycleEvent)object;
			// A BEGIN event joins the call only while the roster entry's hasUnread is set, and
			// such a tap never selects the row. Other conference events fall through to selection.
			if (event.getState() == ConferenceLifecycleEvent.LifecycleState.BEGIN) {
				RosterContact contactData = XmppGeneralManager.trimCompleted().findEntry(groupId);
				if (contactData != null && contactData.hasUnread()) {
					CallService.callNumberWithDetails(this, chatId2, displayName, avatarUrl);
				}
				return;
			}
		}

		// call again
		else if (object instanceof UserEventMessage) {
			UserEventMessage eventMessage = (UserEventMessage) object;
			// Matched by comparing the rendered event text with the missed-call string.
			if (eventMessage.getEventText(getMainActivity()).equals(getString(R.string.misscall_implicit))) {
				
				getMainActivity().showOkCancelDialog(null,
						getString(R.string.alert_do_you_really_want_to_call, displayName),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getMainActivity();
								startCall();
							}
						}, null);
			}
		}
		
		// special actions based on item content
		else if (object instanceof Message2) {
			
			final Message2 message = (Message2)object;
			Message2.MessageType type = message.getType();
			
			// launch shared contact dialog
			if (Message2.MessageType.CONTACT.equals(type)) {
				// Returns only when the add-contact dialog was shown. A contact message without
				// data falls through to selection.
				final DeviceContact deviceContact = ((Message2)object).getContact();
				if (deviceContact != null && getMainActivity() != null) {
					getMainActivity().showOkCancelDialog(getString(R.string.contacts_add_contact), getString(R.string.contacts_alert_add_contact_text),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									getMainActivity();
									Intent addContactIntent = IntentUtils.getContactIntent(deviceContact, true);
									ChatFragment.this.startActivityForResult(addContactIntent, 65000);
								}
							}, null);
					return;
				}
			}
			
			// gallery activity will be launched for pictures
			else if (Message2.MessageType.PICTURE.equals(type)) {
				AnalyticsFacade.getInstance().sendEvent("Chat", "Tap", "MediaMessage");
				openGallery(message);
			}
			
			// we might be able to open links in text
			else if (Message2.MessageType.TEXT.equals(type)) {
				String content = message.getStanza().getBody();
				// Opens the first URL, with a scheme added when it is missing. The tap still
				// reaches selection afterwards.
				if (LinkUtils.containsUrl(content)) {
					String url = (String) LinkUtils.extractUrls(message.getStanza().getBody()).get(0);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(LinkUtils.addHttpScheme(url)));
					startActivity(browserIntent);
				}
			}
			
			// gallery activity will be launched for video
			else if (Message2.MessageType.MOVIE.equals(type)) {
				AnalyticsFacade.getInstance().sendEvent("Chat", "Tap", "MediaMessage");
				openGallery(message);
			}
			
			// geolocated message
			else if (Message2.MessageType.POSITION.equals(type)) {
				FragmentUtils.checkStatus(this, message);
			}
			
			// generic file attachment
			else if (Message2.MessageType.FILE.equals(type)) {

				// With a local attachment, the file is opened by extension and mime type; from
				// KitKat its URI must resolve to a file path. Without one, the transfer info is
				// fetched once, or the file is opened from cache, or downloaded unless a download
				// is already running. FILE taps never select the row.
				Intent viewFileIntent = null;
				String path = "";
				String extension = "";
				String mimeType = "";
				
				Message2.Attachment attachment = message.getAttachment();
				if (attachment != null && attachment.main.uri != null) {
					
					if (!TextUtils.isEmpty(attachment.localPath)) {
						path = attachment.localPath;
					} else {
						path = attachment.main.uri.getLastPathSegment();
					}
					// Takes the text after the last dot. Example: "report.v2.pdf" gives "pdf", and
					// a name with no dot gives the whole name, because lastIndexOf returns -1.
					extension = path.substring(path.lastIndexOf(".") + 1);
					MimeTypeMap map = MimeTypeMap.getSingleton();
					mimeType = map.getMimeTypeFromExtension(extension);
					String filepath =  MediaUtils.getFilePathFromUri(Indoona.getAppContext(), attachment.main.uri);
				
					int sdk = Build.VERSION.SDK_INT;
					if (sdk >= Build.VERSION_CODES.KITKAT) {
						if (filepath != null) {
							viewFileIntent = IntentUtils.createViewIntentForFile(new File(filepath), mimeType);
						}
					} else {
						viewFileIntent = IntentUtils.createViewIntent(attachment.main.uri, mimeType);
					}
				}

				// no local attachment: use the transfer information
				else {
					final Message2.TransferInfo transfer = message.getTransfer();
					if (transfer == null) {
						if (!message.isResent()) {
							fetchFileInfo(message, false);
						}
						return;
					} else if (CacheFiles.isCached(chatId2, transfer)) {
	            		File localFile = CacheFiles.getCacheFile(chatId2, transfer);
	      				extension = MimeTypeMap.getFileExtensionFromUrl(transfer.localPath);
	      				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	      				viewFileIntent = IntentUtils.createViewIntentForFile(localFile, mimeType);
	            	} else {
	            		// While a download is running, viewFileIntent stays null and the tap ends
	            		// at the return below.
	            		if (!Message2.DownloadState.DOWNLOADING.equals(message.getDownloadState())) {
	            			downloadMedia(message.getPacketId(), transfer.original.name, transfer.localPath);
	            			return;
	            		}
	            	}
				}
				
				if (viewFileIntent != null) {
					try {
						startActivity(viewFileIntent);
					} catch (ActivityNotFoundException e) {
						// When no app can open the file, a store search by extension is offered,
						// or by the path when the extension is empty.
						if (!TextUtils.isEmpty(extension)) {
							path = extension;
						}
						if (getMainActivity() != null) {
							final String finalType = path;
							getMainActivity().showOkCancelDialog(getString(R.string.alert_missing_app_title),
									getString(R.string.alert_missing_app_text),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											IntentUtils.openMarketSearch(getMainActivity(), finalType);
										}
									}, null);
						}
					}
				}
				return;
			}
		}
		
		// default behavior
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			chatNotifier.selectFailedItem(parent, position);
		} else {
			chatHandler.selectFailedItem(parent, position);
		}
	}
	
	@Override
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Every result first clears the list choices and ends selection mode.
		super.handleActivityResult(requestCode, resultCode, data);
		
		// clear any previous selection
		if (messageList != null && messageList.getWrappedList() != null) {
			messageList.getWrappedList().clearChoices();
		}
		endSelectionMode();
		
		switch (requestCode) {
			
			// pick image
			case 10:
				// From Honeycomb the multi-picker returns several URIs, which shareMultipleMedia
				// sends after resolving their paths again. Below Honeycomb a single URI is
				// returned.
				if (resultCode == Activity.RESULT_OK) {
					pendingMediaType = "picture";
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						imageUris = MultiImagePickerGalleryActivity.getImageUris(data);
					} else {
						cameraUri = data.getData();
					}
				}
				break;
				
			// pick video
			case 11:
				if (resultCode == Activity.RESULT_OK) {
					pendingMediaType = "movie";
					cameraUri = data.getData();
				}
				break;
				
			// take picture
			case 12:
				// A cancel that carries ERROR set to true means camera permission was refused.
				if (resultCode == Activity.RESULT_OK) {
					pendingMediaType = "picture";
					cameraUri = data.getData();
				} else if (resultCode == Activity.RESULT_CANCELED && 
						isAdded() && data != null && data.getBooleanExtra("ERROR", false)) {
					getMainActivity().showErrorDialog(getString(R.string.permission_denied_camera));
				}
				break;
		
			// shoot video
			case 13:
				if (resultCode == Activity.RESULT_OK) {
					pendingMediaType = "movie";
					cameraUri = data.getData();
				} else if (resultCode == Activity.RESULT_CANCELED && 
						isAdded() && data != null && data.getBooleanExtra("ERROR", false)) {
					getMainActivity().showErrorDialog(getString(R.string.permission_denied_camera));
				}
				break;
		
			// gallery activity intent
			case 14:
				// DELETE and CLONE close the chat and pass the result up. Any other status
				// refreshes avatar, policy, name and blocked state from the profile.
				if (resultCode == Activity.RESULT_OK) {
					String status = data.getExtras().getString("EXTRA_STATUS");
					if (status.equals("EXTRA_STATUS_DELETE")) {
						Intent intent = new Intent();
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					} else if (status.equals("EXTRA_STATUS_CLONE")) {
						Intent intent = new Intent();
						intent.putExtras(data.getExtras());
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					} else {
						avatarUrl = data.getExtras().getString("EXTRA_GALLERY_AVATAR_URL");
						policy = data.getExtras().getString("EXTRA_POLICY");
						displayName = data.getExtras().getString("EXTRA_GALLERY_PEER_NAME");
						blocked = data.getExtras().getBoolean("EXTRA_BLOCKED");
						updateBlockedView(blocked);
						updateTitle();
						loadAvatar();
					}
				}
				break;
	
			// Person and DeviceContact results become a pending contact, which shareContact sends
			// at the end.
			case 15:
				if (resultCode == Activity.RESULT_OK) {
					Serializable serializable = data.getExtras().getSerializable(ShareContactActivity.EXTRA_CONTACT);
					if (serializable instanceof Person) {
						Person person = (Person)serializable;
						pendingAttachment = new ContactExtension(person);
					} else if (serializable instanceof DeviceContact) {
						DeviceContact contact = (DeviceContact)serializable;
						pendingAttachment = new ContactExtension(contact);
					}
				}
				break;
				
			// The picked document is recorded as pending; its media type may be refined below.
			case 16:
				if (resultCode == Activity.RESULT_OK) {
					pendingMediaType = "file";
					cameraUri = data.getData();
					
					// keep the read permission on the picked document
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// From KitKat the read grant is made persistable, so it still holds when
						// the upload reads the file later.
						int takeFlags = (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
						getActivity().getContentResolver().takePersistableUriPermission(cameraUri, takeFlags);
					}
					
					// refine the media type from the mime type
					String mimeType = MediaUtils.getMimeType(getActivity(), cameraUri);
					Logger.debug(TAG, "pick file, mime type: " + mimeType);
					// Keeps "file" when the mime type maps to no media type name.
					String mediaType = MediaUtils.getMediaTypeName(mimeType);
					if (!TextUtils.isEmpty(mediaType)) {
						pendingMediaType = mediaType;
					}
				}
				break;
				
			// Reloads title and avatar. None of the launchers shown here uses request 17.
			case 17:
				if (resultCode == Activity.RESULT_OK) {
					updateTitle();
					loadAvatar();
				}
				break;
				
			// One-to-one chats take the avatar from contact data. Groups use XmppGeneralManager's
			// display name for chatId2 as the value, as loadAvatar does.
			case 18:
				if (resultCode == Activity.RESULT_OK) {
					String shadedImage;
					if (!isGroupChat) {
						String accountJid = XmppGeneralManager.trimCompleted().getEntryName(chatId2);
						shadedImage = getMainActivity().loadContactData(chatId2, accountJid).getAvatarUrl();
					} else {
						shadedImage = XmppGeneralManager.trimCompleted().getDisplayName(chatId2);
					}
					avatarUrl = shadedImage;
					updateBackground(shadedImage);
				}
				break;
	
			case 19:
			case 20:
				if (resultCode == Activity.RESULT_OK) {
					
					AnalyticsFacade.getInstance().sendEvent("Chat", "Forward", "Message");
					// Only the first picked jid is used. A blocked friend drops the buffer, the
					// current chat sends the buffer at once, and any other target opens that chat,
					// whose initialize sends the static buffer. Group jids get the group domain
					// before the roster lookup.
					ArrayList<String> values = data.getStringArrayListExtra("RESULT_JIDS");
					if (values != null && values.size() > 0) {
						String selected = values.get(0);
						if (getMainActivity() != null) {
							
							if (!messageBuffer.isEmpty()) {
								forwardTargetJid = selected;
							}
							
							// wrong situation
							if (messageBuffer.isEmpty() || TextUtils.isEmpty(forwardTargetJid)) {
								getMainActivity().showErrorDialog(getString(R.string.chat_forward_error_text));
							}
							
							// forward messages / open chat window as needed
							else {
								if (19 == requestCode) {
									DisplayContactDataHolder holder = getContactData(selected, "");
									if (getMainActivity().getContactsService() != null && ContactsUtils.isBlocked(selected)) {
										messageBuffer.clear();
										forwardTargetJid = null;
									} else if (chatId2.equals(selected)) {
										flushPendingForwards();
									} else {
										ChatActivity.startChatWithHolder(getMainActivity(), holder, null, null);
									}
								}
								else if (20 == requestCode) {
									if (chatId2.equals(selected)) {
										flushPendingForwards();
									} else {
										String newJid = XmppUtils.joinJid(selected, XmppUtils.getConfigGroupDomain(true));
										RosterContact contactData = XmppGeneralManager.trimCompleted().findEntry(newJid);
										if (contactData != null) {
											ChatActivity.startChatWithXmppUser(getMainActivity(), contactData.getRosterEntry(), null, null);
										}
									}
								}
							}
						}
					}
					
				} else {
					// Cancelling the picker discards the buffered messages.
					messageBuffer.clear();
					forwardTargetJid = null;
	
				}
				break;

			// New device contacts are handed to the contacts service as pending. The failure and
			// update broadcasts clear contactsAdded again.
			case 35:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri contactUri = data.getData();
					ArrayList<DeviceContact> contacts =
							ContactsUtils.loadDeviceContact(getActivity(), contactUri, false, true, true);
					if (contacts != null && contacts.size() > 0 && getActivity() != null) {
						contactsAdded = true;
						((BaseActivity)getActivity()).getContactsService().setPendingDeviceContacts(contacts);
					}
				}
				break;

			// A picked place becomes a location message with its address as text. Results other
			// than OK or cancel show an error.
			case 36:
				if (resultCode == Activity.RESULT_OK) {
					Place place = PlacePicker.getPlace(data, getActivity());
					Location location = new Location("");
					location.setLatitude(place.getLatLng().latitude);
					location.setLongitude(place.getLatLng().longitude);
					String packetId = XmppUtils.randomUuid();
					sendLocationMessage(packetId, location, place.getAddress().toString());
					sendLocationRequest(packetId, location, place.getAddress().toString());
				} else if (resultCode != Activity.RESULT_CANCELED && getMainActivity() != null) {
					getMainActivity().showErrorDialog(getString(R.string.error_place_picker_error));
				}
				break;
	
			// add picked contacts to the group
			case 10201:
				// Picked ids get "@" plus the service domain. In the callback, a picked contact
				// already found in the admin jids counts as already added. One such name gives the
				// generic error, and two or more are listed by label.
				if (resultCode == Activity.RESULT_OK && data != null) {
					ArrayList<String> values = data.getStringArrayListExtra("RESULT_JIDS");
					final String serviceDomain = XmppUtils.getConfigDomain(true);
					final List<String> domainValues = new ArrayList<String>();
					if (getActivity() != null && ((BaseActivity)getActivity()).getContactsService() != null) {
						for (String value : values) {
							domainValues.add(value + "@" + serviceDomain);
						}
					}
					final XmppGeneralManager.GroupMembersOperation membersOperation = 
							new XmppGeneralManager.GroupMembersOperation(groupId, domainValues);
					OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), membersOperation, getHandler(), 
							new Runnable() {
								@Override
								public void run() {
									ContactsService service = ((BaseActivity)getActivity()).getContactsService();
									List<String> adminJids = membersOperation.getAdminJids();
									List<String> alreadyAdded = new ArrayList<String>();
									if (service != null) {
										for (String value : values) {
											UserAddress entry = service.findContact(value);
											if (entry != null) {
												String fullJid = XmppUtils.joinJid(value, serviceDomain);
												boolean isOwner = true;
												for (String partial : adminJids) {
													if (partial.equals(fullJid)) {
														isOwner = false;
													}
												}
												if (isOwner) {
													addedContacts.add(entry);
												}
												else {
													alreadyAdded.add(entry.getLabel());
												}
											}
										}
									}
									if (alreadyAdded.size() > 1) {
										if (getMainActivity() != null) {
											getMainActivity().showErrorDialog(
												getString(R.string.contacts_error_adding_contacts,
													TextUtils.join(", ", alreadyAdded)));
										}
									} else if (!alreadyAdded.isEmpty()) {
										if (getMainActivity() != null) {
											getMainActivity().showErrorDialog(
													getString(R.string.contacts_error_adding_contact));
										}
									}
								}
							}, 
							new Runnable() {
								@Override
								public void run() {
									if (getMainActivity() != null) {
										getMainActivity().showErrorDialog(
												getString(R.string.contacts_error_adding_contact));
									}
								}
							},
							0L);
				}
				break;
				
			// pick the receiving party
			case 10203:
				// The chosen participant's jid goes through the payment recipient checks.
				if (resultCode == Activity.RESULT_OK && data != null) {
					XmppUser participant = (XmppUser)data.getSerializableExtra("SELECTED_PARTICIPANT");
					if (participant != null) {
						handlePaymentRecipient(participant.getJid());
					}
				}
				break;
			}
		
		// These calls run for every request code; each does nothing when its pending value is
		// null. Then everything is reset, so each result is sent at most once.
		shareSingleMedia(cameraUri, pendingMediaType);
		shareMultipleMedia(imageUris, pendingMediaType, true);
		shareContact(pendingAttachment);
		resetPendingMedia();
	}
	
	private void resetPendingMedia() {
		cameraUri = null;
		pendingMediaType = null;
		imageUris = null;
		pendingAttachment = null;
	}
	
	private void shareContact(ContactExtension contactExtension) {
		if (contactExtension != null) {
			String packetId = XmppUtils.randomUuid();
			sendMessage(packetId, contactExtension);
			sendContactMessage(packetId, contactExtension);
		}
	}
	
	/**
	 * With checkUri, each URI is resolved again from its path. Items that are not Uri, or that
	 * resolve to null, are skipped, and each item gets its own uuid.
	 */
	private void shareMultipleMedia(Object[] uris, String pendingMediaType, boolean checkUri) {
		if (uris != null) {
			Logger.debug(TAG, "shareMultipleMediaIfAvailable, media to send count: " + uris.length);
			for (int i=0; i<uris.length; i++) {
				Object obj = uris[i];
				if (obj instanceof Uri) {
					Uri uri = (Uri)obj;
					if (checkUri) {
						uri = MediaUtils.getUriForImagePath(getActivity(), uri.getPath());
					}
					if (uri != null) {
						String packetId = XmppUtils.randomUuid();
						sendFileMessage(packetId, pendingMediaType, uri);
						sendMediaMessage(packetId, pendingMediaType, uri);
						Logger.debug("tag", "onXmppReceived message sent: " + packetId);
					}
				}
				
			}
		}
	}
	
	private void shareSingleMedia(Uri uri, String pendingMediaType) {
		// Needs both a media type and a URI. The local copy and the upload share one uuid.
		if (!TextUtils.isEmpty(pendingMediaType) && uri != null) {
			Logger.debug(TAG, "shareSingleMediaIfAvailable, media to send: " + pendingMediaType);
			String packetId = XmppUtils.randomUuid();
			sendFileMessage(packetId, pendingMediaType, uri);
			sendMediaMessage(packetId, pendingMediaType, uri);
		}
	}
	
	private void sendMediaMessage(final String packetId, final String mediaType, final Uri uri) {
		Logger.debug(TAG, String.format("processActivityResult(%s, %s)", mediaType, uri));
		// Movies first get a local image from SaveImageTask, which becomes the attachment's second
		// URI, and the upload starts when that task succeeds or fails. Other types upload at once
		// with no second URI.
		if (!TextUtils.isEmpty(mediaType) && uri != null) {
			if ("movie".equals(mediaType)) {
				final GraphicQueue.SaveImageTask imageTask = new GraphicQueue.SaveImageTask(uri);
				OperationQueue.enqueueOn(GraphicQueue.trimCompleted(), imageTask, getHandler(), 
						new Runnable() {
							@Override
							public void run() {
								final Uri localUri = (Uri)imageTask.getResult();
								Message2.Attachment pendingAttachment = 
										new Message2.Attachment(mediaType, uri, localUri);
								setMessageAttachment(packetId, pendingAttachment);
								messageAdapter.notifyDataSetChanged();
								sendAttachmentRequest(packetId, pendingAttachment);
							}
						},
						new Runnable() {
							@Override
							public void run() {
								sendAttachmentRequest(packetId, new Message2.Attachment(mediaType, uri, null));
							}
						},
						0L);
				
			} else {
				sendAttachmentRequest(packetId, new Message2.Attachment(mediaType, uri, null));
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long press toggles the row in whichever selection helper onCreate created.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			? chatNotifier.toggleItem(parent, position)
			: chatHandler.toggleItem(parent, position);
	}
	private boolean resumed;
	private ImageButton sendButton;
	private boolean initialized = false;

	@Override
	public void onItemsAction(List<BaseStanza> messages, MenuItem item)
	{
		// Applies an action-mode menu item to the selected messages.
		switch (item.getItemId()) {
		case R.id.action_delete:
			confirmDeleteMessages(groupId, messages);
			break;
		// Resend: each message is marked PENDING, saved and sent by type through the same wrappers
		// as new messages, keeping its packet id. Media with transfer info is sent as a media
		// message; otherwise its attachment is uploaded again.
		case R.id.action_send:
			for (BaseStanza dispose : messages) {
				if (dispose != null && dispose instanceof Message2) {
					Message2 pending = (Message2)dispose;
					String packetId = pending.getPacketId();
					pending.setStatus(MessageStatus.PENDING);
					WriteMessagesOp op = new WriteMessagesOp(groupId, pending);
					OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, null, null, null , 0);
					messageAdapter.notifyDataSetChanged();
					if (MessageType.TEXT.equals(pending.getType())) {
						sendChatRequest(packetId, pending.getStanza().getBody());
					} else if (MessageType.STICKER.equals(pending.getType())) {
						sendUpdateRequest(packetId, pending.getOobUrl());
					} else if (MessageType.POSITION.equals(pending.getType())) {
						Geolocation position = pending.getPosition();
						sendLocationRequest(packetId, position.getLocation(), position.getDescription());
					} else if (MessageType.CONTACT.equals(pending.getType())) {
						sendContactMessage(packetId, new ContactExtension(pending.getContact()));
					} else if (pending.hasMedia()) {
						TransferInfo media = pending.getTransfer();
						if (media != null) {
							Uri originalUri = null;
							Uri thumbUri = null;
							Attachment attach = pending.getAttachment();
							if (attach != null) {
								originalUri = attach.main.uri;
								thumbUri = attach.thumb.uri;
							}
							sendMediaMessage(packetId, media.name, media.url, originalUri, thumbUri);
						} else {
							Attachment attach = pending.getAttachment();
							sendAttachmentRequest(pending.getStanza().getPacketID(), attach);
						}
					}
				}
			}
			break;
		case R.id.action_copy:
			// Copies only the first selected message, and only when it is text.
			if (!messages.isEmpty()) {
				BaseStanza dispose = messages.get(0);
				if (dispose instanceof Message2) {
					Message2 pending = (Message2)dispose;
					if (MessageType.TEXT.equals(pending.getType())) {
						ClipboardHelper.copyText(getActivity(), pending.getStanza().getBody());
						Toast.makeText(getActivity(), R.string.chat_copy_action_done, Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case R.id.action_forward:
			if (!messages.isEmpty()) {
				showForwardDialog(messages);
			}
			break;
		case R.id.action_delete_older_than:
			// The first selected message is the boundary for the older-messages deletion.
			if (!messages.isEmpty()) {
				confirmDeleteMessagesBefore(groupId, messages.get(0).getPacketId(),
						messages.get(0).getTimestamp());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public ListView getListView() {
		// Side effect: pull to refresh is disabled while a selection helper uses the list.
		// onSelectionEnded enables it again.
		ListView list = null;
		if (messageList != null) {
			refreshLayout.setEnabled(false);
			list = messageList.getWrappedList();
		}
		return list;
	}

	@SuppressWarnings("unused")
	private void showTypingIndicator() {
		// Overwrites the subtitle with the typing text and hides it after 12000 ms, or earlier on
		// a paused state.
		if (actionBarSubtitle != null) {
			actionBarSubtitle.setText(getString(R.string.chat_user_is_typing_text));
			actionBarSubtitle.setVisibility(View.VISIBLE);
			// Automatically hide the typing indicator after a certain amount of time
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					hideTypingIndicator();
				}
			}, 12000L);
		}
	}

	@SuppressWarnings("unused")
	private void hideTypingIndicator() {
		if (actionBarSubtitle != null) {
			actionBarSubtitle.setVisibility(View.GONE);
		}
	}
	private void fetchFileInfo(final Message2 message, final boolean refreshOnSuccess)
	{
		// Marks the message resent, so taps and the failure path of loadPictureInfo don't ask
		// again. It then requests file info by OOB URL, peer local part and packet id. Pictures
		// redraw only when refreshOnSuccess is set, and errors are only logged.
		message.markResent();
		final FileInfoRequest request = new FileInfoRequest(message.getOobUrl(),
				org.jivesoftware.smack.util.StringUtils.parseName(message.getPeerJid()), message.getPacketId());
		OperationQueue.enqueueOn(MessagingService.trimCompleted(), request, getHandler(), new Runnable() {
			@Override
			public void run() {
				JSONObject payload = (JSONObject) request.getResult();
				updateFileInfo(message.getPacketId(), payload);
				if (message.getType() != MessageType.PICTURE) {
					messageAdapter.notifyDataSetChanged();
				} else {
					// Refresh the view, if requested
					if (refreshOnSuccess) {
						messageAdapter.notifyDataSetChanged();
					}
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				Logger.log("INDOONA3", "Error on file info: " + (Integer) request.getError());
			}}, 0);
	}

	private void downloadMedia(final String messageId, String mediaId, String type)
	{
		// Downloads into the chat's cache directory. The row shows DOWNLOADING meanwhile and then
		// DOWNLOADED or FAILED.
		final String path = CacheFiles.getCacheDir(chatId2);
		setMessageDownloadState(messageId, DownloadState.DOWNLOADING);
		messageAdapter.notifyDataSetChanged();
		FileDownloadRequest request = new FileDownloadRequest(mediaId, path, type);
		OperationQueue.enqueueOn(MessagingService.trimCompleted(), request, getHandler(), new Runnable() {
			@Override
			public void run() {
				setMessageDownloadState(messageId, DownloadState.DOWNLOADED);
				messageAdapter.notifyDataSetChanged();
			}}, new Runnable() {
				@Override
				public void run() {
					setMessageDownloadState(messageId, DownloadState.FAILED);
					messageAdapter.notifyDataSetChanged();
				}}, 0);
	}

	private void fetchMediaInfo(final Message2 message)
	{
		// Marks the message dismissed first, so fetchRemoteInfo won't start a second fetch. It
		// then fetches Open Graph data for the first URL, and only complete results are stored and
		// shown.
		message.dismiss();
		String url = LinkUtils.firstUrlWithScheme(message.getStanza().getBody());
		final OpenGraphTask task = new OpenGraphTask(url);
		OperationQueue.enqueueOn(GraphicQueue.trimCompleted(), task, getHandler(), new Runnable() {
			@Override
			public void run() {
				CacheEntry info = (CacheEntry) task.getResult();
				if (info != null && info.isComplete()) {
					updateCachedContact(message.getPacketId(), info);
					messageAdapter.notifyDataSetChanged();
				}
			}
		}, null, 0);
	}

	private void loadPictureInfo(final Message2 message)
	{
		// Tries the stored transfer info first and, if that read fails, the stored attachment.
		// Each success path then refreshes file info from the server. When both reads fail, the
		// server is asked only if it wasn't already, with a redraw.
		final FetchMessageOp op = new FetchMessageOp(message.getPacketId());
		OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, getHandler(), new Runnable() {
			@Override
			public void run() {
				TransferInfo result = (TransferInfo) op.getResult();
				if (result != null) {
					Message2 message2 = findMessage(message.getPacketId());
					if (message2 != null) {
						message2.setTransfer(result, false);
						messageAdapter.notifyDataSetChanged();
					}
				}
				fetchFileInfo(message, false);
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Get the attachment information
				final FetchMessageStatusOp op = new FetchMessageStatusOp(message.getPacketId());
				OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, getHandler(), new Runnable() {
					@Override
					public void run() {
						Attachment attachment = (Attachment) op.getResult();
						if (attachment != null) {
							Message2 message2 = findMessage(message.getPacketId());
							if (message2 != null) {
								message2.setAttachment(attachment);
								messageAdapter.notifyDataSetChanged();
							}
						}
						fetchFileInfo(message, false);

					}
				}, new Runnable() {
					@Override
					public void run() {
						if (!message.isResent()) {
							fetchFileInfo(message, true);
						}
					}
				}, 0);
			}
		}, 0);
	}

	private void fetchRemoteInfo(final Message2 message)
	{
		// Uses a cached preview that has not expired. Otherwise, or when the cache read fails, a
		// new one is fetched unless the message was already dismissed.
		String url = LinkUtils.firstUrlWithScheme(message.getStanza().getBody());
		final FetchOpenGraphOp op = new FetchOpenGraphOp(url);
		OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, getHandler(), new Runnable() {
			@Override
			public void run() {
				CacheEntry info = (CacheEntry) op.getResult();
				if (!info.isExpired()) {
					Message2 message2 = findMessage(message.getPacketId());
					if (message2 != null) {
						message2.setConversation(info);
						messageAdapter.notifyDataSetChanged();
					}
				} else if (!message.isDismissed()) {
					fetchMediaInfo(message);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (!message.isDismissed()) {
					fetchMediaInfo(message);
				}
			}
		}, 0);
	}

	private void sendCurrentLocation()
	{
		// Needs a connected client. A null last location offers to open the location settings
		// instead.
		if (googleApiClient != null && googleApiClient.isConnected()) {
			Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			if (location != null) {
				String packetId = XmppUtils.randomUuid();
				sendLocationMessage(packetId, location, "");
				sendLocationRequest(packetId, location, "");
			} else if (getMainActivity() != null) {
				getMainActivity().showLabeledDialog("", getString(R.string.permission_location_alert_error_location_unavailable_message),
						getString(R.string.permission_location_alert_error_location_unavailable_action), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						IntentUtils.openLocationSettings(getMainActivity());
					}
				});
			}
		}
	}

	private void connectLocationClient()
	{
		// Builds the client once. A new connection sends the location from onConnected, and a
		// client that is already connected sends at once. A suspended connection reconnects.
		// Resolvable Play services errors show Google's error dialog, and other errors show a
		// generic one.
		if (googleApiClient == null) {
			GoogleApiClient.ConnectionCallbacks connectionListener = new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle connectionHint) {
					if (googleApiClient != null) {
						sendCurrentLocation();
					}
				}

				@Override
				public void onConnectionSuspended(int cause) {
					googleApiClient.connect();
				}
			};

			GoogleApiClient.OnConnectionFailedListener failureListener = new GoogleApiClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					if (result.getErrorCode() != ConnectionResult.SUCCESS) {
                        if (GooglePlayServicesUtil.isUserRecoverableError(result.getErrorCode())) {
                        	GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 8997).show();
                        } else if (getMainActivity() != null) {
                        	getMainActivity().showErrorDialog(getString(R.string.error_location_undefined_error));
                        }
					}
				}
			};

			googleApiClient = new GoogleApiClient.Builder(getActivity()).
					addConnectionCallbacks(connectionListener).
					addOnConnectionFailedListener(failureListener).
					addApi(LocationServices.API).
					build();
		}
		if (!googleApiClient.isConnected()) {
			googleApiClient.connect();
		} else {
			sendCurrentLocation();
		}
	}

	/**
	 * Consumes the share extras once per fragment: text, one stream, several streams and a vCard
	 * are each handled when present, so one share can send several messages. Returns true when
	 * anything was sent.
	 */
	@SuppressWarnings("ucd")
	private boolean handleIncomingShare()
	{
		boolean processed = false;
		if (!argumentsHandled && getArguments() != null) {
			argumentsHandled = true;

			// Handle text messages
			String text = getArguments().getString(ExternalShareActivity.EXTRA_AVAILABLE_TEXT);
			if (!TextUtils.isEmpty(text)) {
				String packetId = XmppUtils.randomUuid();
				sendTextMessage(packetId, text);
				sendChatRequest(packetId, text);
				processed = true;
			}

			// Handle single shared media
			Uri uri = (Uri) getArguments().getParcelable(ExternalShareActivity.EXTRA_AVAILABLE_STREAM);
			String type = getArguments().getString(ExternalShareActivity.EXTRA_AVAILABLE_MIME_TYPE);
			if (uri != null && type != null) {
				shareSingleMedia(uri, type);
				processed = true;
			}

			// Handle multiple shared media
			ArrayList<Uri> uris = getArguments().getParcelableArrayList(
					ExternalShareActivity.EXTRA_AVAILABLE_STREAM_ARRAY);
			type = getArguments().getString(ExternalShareActivity.EXTRA_AVAILABLE_MIME_TYPE);
			if (uris != null && type != null) {
				// The URIs from a multi-item share are sent as given, without resolving their
				// paths again (checkUri false).
				shareMultipleMedia(uris.toArray(), type, false);
				processed = true;
			}

			// Handle shared vCard
			uri = (Uri) getArguments().getParcelable(ExternalShareActivity.EXTRA_AVAILABLE_VCARD);
			if (uri != null) {
				DeviceContact contact = parseContactVcard(uri);
				if (contact != null) {
					shareContact(new ContactExtension(contact));
					processed = true;
				}
			}
		}
		return processed;
	}

	private DeviceContact parseContactVcard(Uri uri)
	{
		// Reads the whole stream as UTF-8 and takes the first card. A card without phone numbers
		// shows an error and returns null, as does a stream that can't be opened or read. Given
		// and family names default to empty strings.
		DeviceContact contact = null;
		ContentResolver cr = getActivity().getContentResolver();
		InputStream is;
		try {
			is = cr.openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return contact;
		}
		StringBuffer myVcard = new StringBuffer("");
		try {
			int ch;
			Reader reader = new InputStreamReader(is, "UTF-8");
			while ((ch = reader.read()) != -1) {
				myVcard.append((char) ch);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return contact;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String vcard = new String(myVcard);
		ezvcard.Ezvcard.ParserChainTextString vcardConverter = ezvcard.Ezvcard.parse(vcard);
		VCard card = vcardConverter.first();
		List<ezvcard.property.Telephone> telephones = card.getTelephoneNumbers();
		if (telephones != null && !telephones.isEmpty()) {
			String firstName = "";
			String lastName = "";
			if (card.getStructuredName() != null && card.getStructuredName().getGiven() != null) {
				firstName = card.getStructuredName().getGiven();
			}
			if (card.getStructuredName() != null && card.getStructuredName().getFamily() != null) {
				lastName = card.getStructuredName().getFamily();
			}
			ArrayList<DeviceContact.DeviceContactEntry> entries = new ArrayList<DeviceContact.DeviceContactEntry>();
			for (ezvcard.property.Telephone tel : telephones) {
				// Only the first type of each number is used; ezvcard.parameter.TelephoneType.CELL is used when the number has
				// none.
				ezvcard.parameter.TelephoneType type = ezvcard.parameter.TelephoneType.CELL;
				if (tel.getTypes() != null && tel.getTypes().size() > 0) {
					type = (ezvcard.parameter.TelephoneType) tel.getTypes().iterator().next();
				}
				entries.add(new DeviceContact.DeviceContactEntry(tel.getText(), 0, type.getValue()));
			}
			contact = new DeviceContact(firstName, lastName, entries);
		} else {
			if (getMainActivity() != null) {
				getMainActivity().showErrorDialog(getString(R.string.error_trying_sharing_contact));
			}
		}
		return contact;
	}

	private void confirmUnblockUser()
	{
		// After confirmation, queues a PeerNameOperation for groupId. On success the banner hides,
		// blocked is cleared and the local part of the returned peer name is removed from the
		// black list.
		getMainActivity().showOkCancelDialog(getString(R.string.roster_block_user_title),
				getString(R.string.roster_unblock_user_message, displayName),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final BaseActivity activity = getMainActivity();
				final PeerNameOperation peerOp = new PeerNameOperation(groupId);
				OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), peerOp, getHandler(), new Runnable() {
					@Override
					public void run() {
						updateBlockedView(false);
						blocked = false;
						String userId = org.jivesoftware.smack.util.StringUtils.parseName(peerOp.getPeerName());
						ContactsService service = ContactsService.getInstance();
						if (service != null) {
							service.removeBlockedUser(userId);
						}

					}
				}, new Runnable() {
					@Override
					public void run() {
						activity.showErrorDialog(activity.getString(R.string.xmpp_action_unblock_user_error));
					}
				}, 0);
			}
		}, null);
	}

	@Override
	public Loader<List<BaseStanza>> onCreateLoader(int id, Bundle args) {
		// Only id 0 is supported. The loader reads the live messages list, not a copy.
		if (getActivity() != null && id == 0) {
			return new MessageListLoader(getActivity(), messages);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<List<BaseStanza>> loader, List<BaseStanza> data) {
		// Replaces allMessages, which the adapter shows, with the sorted copy. The first result
		// attaches the adapter and restores the saved position on restored activities. Later
		// results redraw and, after a pull, select the row that was first before. Example: 30 rows
		// before and 55 after gives setSelection(25).
		if (loader.getId() == 0) {
			allMessages.clear();
			allMessages.addAll(data);
			if (messageList.getAdapter() == null) {
				setupListAdapter();
				if (getMainActivity().isRestored()) {
					messageList.setSelectionFromTop(historyPage, 0);
					historyPage = 0;
				}
			} else {
				messageAdapter.notifyDataSetChanged();
				if (unreadCount > 0) {
					int toSelect = messageAdapter.getCount() - unreadCount;
					messageList.setSelection(toSelect);
					unreadCount = 0;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void setupListAdapter()
	{
		// Setting an adapter clears the list's checks, so they are saved first and applied again
		// afterwards.
		if (messageList.getAdapter() != null) {
			selectedPositions = (ArrayList<Integer>) getCheckedPositions();
		}
		messageList.setAdapter(messageAdapter);
		restoreCheckedItems();
	}

	private void restoreCheckedItems()
	{
		// Needs saved positions and an attached adapter. The old choices are cleared before the
		// saved rows are checked.
		if (selectedPositions != null &&
				messageList != null && messageList.getAdapter() != null &&
				messageList.getWrappedList().getAdapter() != null) {

			messageList.getWrappedList().clearChoices();
			for (Integer index : selectedPositions) {
				messageList.getWrappedList().setItemChecked(index, true);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<BaseStanza>> loader) {
		// Nothing to do with the loader reset
	}

	@SuppressWarnings("unused")
	private void startLoader(int loaderId) {
		// restartLoader drops any running load and sorts messages again. Nothing happens without
		// an activity.
		if (getActivity() != null) {
			getActivity().getSupportLoaderManager().restartLoader(loaderId, null, this);
		}
	}

	public void openGallery(Message2 message) {
		// Needs transfer info, whose name and url are passed as media id and type. Started from
		// the activity, so the result goes to the activity, not to this fragment.
		if (message.getTransfer() != null) {
			Bundle extras = new Bundle();
			extras.putString(ChatActivity.EXTRA_PEER_XID, chatId2);
			extras.putString(ChatActivity.EXTRA_PEER_JID, groupId);
			extras.putString(ChatActivity.EXTRA_PEER_DISPLAY_NAME, displayName);
			extras.putString("EXTRA_CHAT_MEDIA_ID", message.getTransfer().name);
			extras.putString("EXTRA_CHAT_MEDIA_TYPE", message.getTransfer().url);
			Intent intent = new Intent(getMainActivity(), ChatGalleryActivity.class);
			if (extras != null) {
				intent.putExtras(extras);
			}
			if (getMainActivity() != null) {
				getMainActivity().startActivityForResult(intent, 65000);
			}
		}
	}

	@Override
	public void onStickerSelected(String path) {
		// Local sticker message plus the sticker send request, sharing one uuid.
		String packetId = XmppUtils.randomUuid();
		sendAttachmentMessage(packetId, path);
		sendUpdateRequest(packetId, path);
	}

	@Override
	public void onEmojiconClicked(Emojicon emoji) {
		EmojiconsFragment.input(messageInput, emoji);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(messageInput);
	}
	private boolean isInitialized;

	public void updateBackground(String imageUrl) {
		// Picks the wallpaper by priority: per-chat white, per-chat avatar, per-chat image file,
		// per-chat bundled wallpaper, then the same four global settings in that order. With none
		// set, the view keeps what it shows. A store pick flagged by a non-zero int is first
		// converted to a resource name, and the int key is removed so the conversion runs once.
		if (avatarEnabled) {
			if (backgroundImage != null) {
				if (getActivity() != null) {
					Drawable drawable = null;
					String resource_store_name_chat = null;
					String selected_file_path = null;
					String selected_chat_file_path = null;
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
					boolean isUseAvatarSelected = pref.getBoolean("pref_enable_use_back_avatar", false);
					boolean isUseDefaultSelected = pref.getBoolean("pref_enable_use_back_default", false);
					boolean isUseAvatarSelectedChat = pref.getBoolean("pref_enable_use_back_avatar_chat" + this.chatId2, false);
					boolean isUseDefaultSelectedChat = pref.getBoolean("pref_enable_use_back_default_chat" + this.chatId2, false);

					String select_image_from_store_name = pref.getString("select_image_from_store_chat_name" + chatId2, null);
					int select_image_from_store = pref.getInt("select_image_from_store_chat" + chatId2, 0);
					String select_image_store_name = pref.getString("select_image_from_store_name", null);
					int select_store = pref.getInt("select_image_from_store", 0);
					if (select_store != 0) {
						String resourceName = NotificationSoundUtils.getWallpaperFileName(select_image_store_name);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("select_image_from_store_resource_name", resourceName);
						editor.remove("select_image_from_store");
						editor.commit();
					}

					if (select_image_from_store != 0) {
						String resourceName = NotificationSoundUtils.getWallpaperFileName(select_image_from_store_name);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("select_image_from_store_chat_resource_name" + chatId2, resourceName);
						editor.remove("select_image_from_store_chat" + chatId2);
						editor.commit();
					}
					resource_store_name_chat = pref.getString("select_image_from_store_chat_resource_name" + chatId2, null);
					String resource_store_name = pref.getString("select_image_from_store_resource_name", null);

					selected_file_path = pref.getString("select_image", null);
					selected_chat_file_path = pref.getString("select_image_chat" + chatId2, null);
					if (isUseDefaultSelectedChat) {
						drawable = new ColorDrawable(Color.WHITE);
						this.backgroundImage.setImageDrawable(drawable);
					} else if (isUseAvatarSelectedChat) {

						// Avatar mode loads the avatar image at the blurred-background size. When
						// no URL is known it builds a placeholder: the third-party image for ids
						// for which isXPrefixed is true, and a generated avatar otherwise.
						if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
							new AvatarBuilder(getActivity())
							.setFullName(chatId2, displayName)
							.setImageUrl(imageUrl)
							.setShape(AvatarBuilder.AvatarShape.NONE, 0)
							.setSizeResource(R.dimen.user_avatar_blurred_background)
							.setShowInitials(false)
							.setDefaultSize()
							.loadInto(backgroundImage);
						} else {
							if (XmppUtils.isXPrefixed(this.chatId2)) {
								drawable = ResourcesCompat.getDrawable(getResources(),
										R.drawable.defaultavatar_thirdparty_contact, null);
								this.backgroundImage.setImageDrawable(drawable);
							} else {
								drawable = new AvatarBuilder(getActivity())
								.setFullName(chatId2, displayName)
								.setSizeResource(R.dimen.user_avatar_blurred_background)
								.setShape(AvatarBuilder.AvatarShape.NONE, 0)
								.setShowInitials(false)
								.setDefaultSize()
								.getDrawable();
								backgroundImage.setImageDrawable(drawable);
							}
						}

					} else if (selected_chat_file_path != null) {
						File imgFile = new File(selected_chat_file_path);
						if (imgFile != null) {
							if (imgFile.exists()) {
								com.squareup.picasso.Picasso.with(Indoona.getAppContext()).load(imgFile).fit().centerCrop().into(backgroundImage);
							}

						}
					} else if (resource_store_name_chat != null) {
						// getIdentifier returns 0 when the package has no drawable with that name.
						int resourceId = Indoona.getAppContext()
								.getResources()
								.getIdentifier(resource_store_name_chat,
										"drawable",
										getMainActivity().getPackageName());

						Drawable image = ResourcesCompat.getDrawable(getResources(),
								resourceId, null);
						this.backgroundImage.setImageDrawable(image);
					} else if (isUseDefaultSelected) {
						drawable = new ColorDrawable(Color.WHITE);
						this.backgroundImage.setImageDrawable(drawable);
					} else if (isUseAvatarSelected) {

						if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
							new AvatarBuilder(getActivity())
							.setFullName(chatId2, displayName)
							.setImageUrl(imageUrl)
							.setShape(AvatarBuilder.AvatarShape.NONE, 0)
							.setSizeResource(R.dimen.user_avatar_blurred_background)
							.setShowInitials(false)
							.setDefaultSize()
							.loadInto(backgroundImage);
						} else {
							if (XmppUtils.isXPrefixed(this.chatId2)) {
								drawable = ResourcesCompat.getDrawable(getResources(),
										R.drawable.defaultavatar_thirdparty_contact, null);
								this.backgroundImage.setImageDrawable(drawable);
							} else {
								drawable = new AvatarBuilder(getActivity())
								.setFullName(chatId2, displayName)
								.setSizeResource(R.dimen.user_avatar_blurred_background)
								.setShape(AvatarBuilder.AvatarShape.NONE, 0)
								.setShowInitials(false)
								.setDefaultSize()
								.getDrawable();
								backgroundImage.setImageDrawable(drawable);
							}
						}

					} else if (selected_file_path != null) {
						File imgFile = new File(selected_file_path);
						if (imgFile != null) {
							if (imgFile.exists()) {
								com.squareup.picasso.Picasso.with(Indoona.getAppContext()).load(imgFile).fit().centerCrop().into(backgroundImage);
							}

						}
					} else if (resource_store_name != null) {
						int resourceId = Indoona.getAppContext()
								.getResources()
								.getIdentifier(resource_store_name,
										"drawable",
										getMainActivity().getPackageName());
						this.backgroundImage.setImageResource(resourceId);

					}  
				}
			}
		}
	}


	private void leaveRoom() {
		// Queues a ContactInfoOperation for groupId. On success any call with the group is hung up
		// and the chat closes with RESULT_OK; on failure an error is shown.
		XmppGeneralManager.ContactInfoOperation op = new XmppGeneralManager.ContactInfoOperation(
				groupId);
		OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(),
				op,
				getHandler(),
				new Runnable() {
					@Override
					public void run() {
						Logger.info("XMPP", "XmppMUCLeaveRoomOperation OK");
						final Intent intent = new Intent();
						SipController.getInstance().hangUpPeer(groupId);
						if (getActivity() != null) {
							getActivity().setResult(Activity.RESULT_OK, intent);
							getActivity().finish();
						}
					}
				},
				new Runnable() {
					@Override
					public void run() {
						Logger.info("XMPP", "XmppMUCLeaveRoomOperation KO");
						if (getActivity() != null) {
							getMainActivity().showErrorDialog(getString(R.string.group_action_leave_error));
						}
					}
				}, 0);
	}

	/**
	 * Handles incoming XMPP stanzas
	 */
	@Override
	public void onMessage(BaseStanza messageStanza) {
		// Ignores stanzas for other chats. Typing states only toggle the indicator. Every other
		// stanza is moved to the end of messages, taken off allItems, and either replaces the
		// entry with the same id in allMessages or is appended there, then the list redraws
		// without sorting.
		if (XmppUtils.isMessageFrom(messageStanza, this.groupId, isGroupChat)) {
			if (messageStanza instanceof ChatStateMessage) {
				ChatStateMessage csm = ((ChatStateMessage) messageStanza);
				if (csm.getState().equals(ChatStateMessage.ChatState.COMPOSING)) {
					showTypingIndicator();
				} else if (csm.getState().equals(ChatStateMessage.ChatState.PAUSED)) {
					hideTypingIndicator();
				}
			} else {
				if (messageStanza instanceof MucNotifyEvent) {
					MucNotifyEvent mucNotifyEvent = (MucNotifyEvent) messageStanza;
					if (mucNotifyEvent.getStanza().getFrom().equals(groupId)) {
						MucNotifyExtension mucNotifyExtension = (MucNotifyExtension) mucNotifyEvent.getStanza().getExtension("x", "urn:xmpp:custom_muc_notify");
						if (mucNotifyExtension != null) {
							// Leave and join events sync the members again. Policy, subject and
							// avatar events update those fields, and any other type hides the
							// keyboard.
							if (mucNotifyExtension.getEventType().equals("leave")) {
								policy = mucNotifyExtension.getTargetNick();
								syncContacts();
							} else if (mucNotifyExtension.getEventType().equals("join")) {
								syncContacts();
							} else if (mucNotifyExtension.getEventType().equals("policy")) {
								policy = mucNotifyExtension.getPolicy();
							} else if (mucNotifyExtension.getEventType().equals("subject")) {
								displayName = mucNotifyExtension.getSubject();
								updateTitle();
								if (TextUtils.isEmpty(avatarUrl)) {
									showAvatar(avatarUrl);
								}
							} else if (mucNotifyExtension.getEventType().equals("avatar")) {
								avatarUrl = mucNotifyExtension.getAvatarHash();
								showAvatar(avatarUrl);
							} else {
								UiUtils.hideKeyboard(getActivity(), messageInput);
							}
						}
					}
				}

				if (messageStanza instanceof ConferenceLifecycleEvent) {
					ConferenceLifecycleEvent clEvent = (ConferenceLifecycleEvent) messageStanza;
					// groupCallActive follows the conference lifecycle: set on BEGIN, cleared on END.
					if (clEvent.getState() == ConferenceLifecycleEvent.LifecycleState.BEGIN) {
						groupCallActive = true;
					} else if (clEvent.getState() == ConferenceLifecycleEvent.LifecycleState.END) {
						groupCallActive = false;
					}
				}
				if (messageStanza instanceof Message2) 
				{
					Message2 message = (Message2) messageStanza;
					if (!message.isOutgoing()) {
						handleIncomingMessage(message);
					} else if (message.getType() != Message2.MessageType.STICKER && message.hasMedia()) {
						loadPictureInfo(message);
					}


				}


				messages.remove(messageStanza);
				allItems.remove(messageStanza);
				// Replacing in place keeps an existing row where it is, and a new stanza shows at
				// the end until the next loader pass.
				Message2 emptyMessage = Message2.createEmptyMessage(messageStanza.getPacketId());
				int index = allMessages.indexOf(emptyMessage);
				if (index != -1) {
					allMessages.set(index, messageStanza);
				} else {
					allMessages.add(messageStanza);
				}
				messages.add(messageStanza);
				messageAdapter.notifyDataSetChanged();


			}
		}
	}

	/**
	 * Incoming messages get their link preview or their media info, as the history does.
	 */
	private void handleIncomingMessage(Message2 message) {
		if (message.isSingleParticipant()) {
			fetchRemoteInfo(message);
		} else if (message.getType() != Message2.MessageType.STICKER && message.hasMedia()) {
			loadPictureInfo(message);
		}
	}

	@Override
	public boolean consumesBackPress() {
		// Back first closes the keyboard or footer. Only when neither is showing does the activity
		// handle it.
		boolean eaten = false;
		if (keyboardToggle != null && keyboardToggle.isVisible()) {
			keyboardToggle.setVisible(false);
			eaten = true;
		}

		return eaten;
	}

	@Override
	public void onChatUpdated(String xid, RetrieveHistoryIq iq) {
		// Processed directly when xid is groupId and iq is present. Otherwise a download starts,
		// if online and none is running.
		consumeFastAuthOrDownloadHistory(xid, iq);
	}

	@Override
	public void onConnectionClosed(Exception reason) {
	}

	@Override
	public void onReconnecting(int attempt) {
	}

	@Override
	public void onReconnectFailed() {
	}



	private void showInvalidMediaDialog(String peer, final String messageId){

		// Only for this room. OK removes the message from the three lists; the database row is
		// left as it is.
		if(isCurrentRoom(peer) && getMainActivity() != null) {
			getMainActivity().showOkDialog(
					getString(R.string.word_error),
					getString(R.string.alert_media_invalid_message),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getMainActivity();
							final Message2 message = findMessage(messageId);
							allItems.remove(message);
							messages.remove(message);
							allMessages.remove(message);
							messageAdapter.notifyDataSetChanged();
						}
					});
		}
	}

	private void showOversizeDialog(final String messageId){
		// OK removes the message from the three lists and deletes its database row.
		if (getMainActivity() != null) {
			getMainActivity().showOkDialog(
					getString(R.string.alert_media_oversize_title),
					getString(R.string.alert_media_oversize_message),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getMainActivity();
							final Message2 message = findMessage(messageId);
							allItems.remove(message);
							messages.remove(message);
							allMessages.remove(message);
							OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(),
									SqliteOperationHandler.DeleteMessagesOp.forMessageId(
											messageId), null, null, null, 0);
							updateMessageStatus(messageId, Message2.MessageStatus.FAILED);
							messageAdapter.notifyDataSetChanged();

						}
					});
		}
	}



	/**
	 * Listener callback (see {@link MessageSender.MessageSenderListener})
	 */
	@Override
	public void onMessageSent(Message2 sentMessage) {
		// is this message sent from our chat?
		if (sentMessage != null && isCurrentRoom(sentMessage.getPeerJid())) {
			// Media other than stickers goes through sendMediaMessage(Message2), which copies the
			// transfer info and the final OOB extension. Other messages only get their status and
			// time.
			if (sentMessage.hasMedia() && !Message2.MessageType.STICKER.equals(sentMessage.getType())) {

				sendMediaMessage(sentMessage); 
			} else {
				sendMessage(sentMessage);

			}
		}
	}

	/**
	 * Listener callback (see {@link MessageSender.MessageSenderListener})
	 */
	@Override
	public boolean onMessageFailed(String packetId, String mucId,
			boolean deletedChat, int error) {
		// Returns true when the failure belongs to this chat. Errors 1000 and 413 on media show a
		// dialog and skip the retry prompt. Any other failure offers to retry every failed message
		// for the peer.
		final Message2 message = findMessage(packetId);
		if (message == null) {
			return false;
		}
		String peer = message.getPeerJid();
		// is this message sent from our chat?
		if (isCurrentRoom(peer)) {
			boolean retryAll = true;
			updateMessageStatus(packetId, Message2.MessageStatus.FAILED);
			messageAdapter.notifyDataSetChanged();

			// technical or logical error?
			if (message.hasMedia() && !Message2.MessageType.STICKER.equals(message.getType())) {
				switch (error) {
				case 1000:
					/** file non leggibile **/
					showInvalidMediaDialog(peer, packetId);
					retryAll = false;
					break;


				case 413:
					showOversizeDialog(packetId);
					retryAll = false;
					break;
				default:
					// no action
				}
			}

			// normal failure scenario?
			if (retryAll) {
				this.retryFailedMessages(peer, getHandler());
			}

			return true;
		}
		return false;
	}

	public boolean isCurrentRoom(String roomId) {
		// Exact string match with groupId, and false while groupId is null.
		return groupId != null && this.groupId.equals(roomId);
	}

	private void sendMessage(BaseStanza message) {
		if (message != null) {
			// Marks the local copy SENT with the sent message's timestamp and removes it from
			// allItems.
			final String packetId = message.getPacketId();
			updateMessageStatusAt(packetId, Message2.MessageStatus.SENT, message.getTimestamp());
			allItems.remove(message);
			refreshList(packetId);
		}
	}

	private void sendMediaMessage(Message2 message) {
		if (message != null) {
			// Copies status, time, transfer info and the real OOB extension onto the local copy by
			// packet id. When there is no transfer info, it is loaded from storage and the server.
			final String packetId = message.getPacketId();
			Message2.Attachment attachment = message.getAttachment();
			updateMessageStatusAt(packetId, Message2.MessageStatus.SENT, message.getTimestamp());

			setMessageFileInfo(packetId, message.getTransfer());

			org.jivesoftware.smack.packet.PacketExtension ext = message.getStanza().getExtension("x", "indoona:x:oob");
			if (ext instanceof OobExtension) {
				replaceOobExtension((OobExtension)ext, packetId);
			}

			boolean sendAttachm = true;

			// the attachment is dropped when its Uri can't be resolved to a file path
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && attachment != null) {
				if (MediaUtils.getFilePathFromUri(Indoona.getAppContext(), attachment.main.uri) == null) {
					sendAttachm = false;
				}
			}
			setMessageAttachment(packetId, sendAttachm ? attachment : null);
			allItems.remove(message);
			refreshList(packetId);

			if (message.getTransfer() == null) {
				loadPictureInfo(message);
			}

		}
	}



	/**
	 * Retrieves and extracts all failed messages, asking the user if they wish
	 * to resend them or not.
	 * 
	 * @param chatPeer destination for the {@link Message2} message
	 */
	private void retryFailedMessages(final String chatPeer, final Handler handler) {
		// check if there are pending,
		// outgoing messages
		final long retryTimestamp = System.currentTimeMillis();
		// Reads FAILED outgoing messages for the peer up to the adjusted current time. With
		// results, the peer is removed from MessageSender's saved retry list and a yes/no dialog
		// replaces any earlier one. Yes marks each outgoing message PENDING, saves it and sends it
		// again.
		final SqliteOperationHandler.FetchOutgoingMessagesOp op = new SqliteOperationHandler.FetchOutgoingMessagesOp(chatPeer,
				XmppUtils.adjustTime(retryTimestamp), 0, Message2.MessageStatus.FAILED);
		// asynchronous operation
		OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, handler, new Runnable() {
			@Override
			public void run() {
				List<BaseStanza> result = (List<BaseStanza>) op.getResult();
				if (result != null && !result.isEmpty()) {


					final int count = result.size();
					String title = "";

					String msg = Indoona.getAppContext().getResources()
							.getQuantityString(R.plurals.p_chat_retry_policy_notification_failed_message, 
									count, count);
					String confirm = Indoona.getAppContext().getString(android.R.string.yes);
					final List<BaseStanza> list = result;
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialogFragment = null;
							for (BaseStanza item : list) {
								if (item instanceof Message2) 
								{
									if (((Message2) item).isOutgoing()) {
										((Message2) item).setStatus(Message2.MessageStatus.PENDING);
										SqliteOperationHandler.WriteMessagesOp op = new SqliteOperationHandler.WriteMessagesOp(chatPeer, item);
										OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, null, null, null, 0);
										updateMessageStatus(item.getStanza().getPacketID(), Message2.MessageStatus.PENDING);
										MessageSender.trimCompleted().sendChatMessage(item, handler);
									}
								}
							}
							if (messageAdapter != null) {
								messageAdapter.notifyDataSetChanged();
							}
						}
					};

					String cancel = Indoona.getAppContext().getString(android.R.string.no);
					DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialogFragment = null;
						}
					};

					failedMessageIds = MessageSender.trimCompleted().loadRetryChats();
					failedMessageIds.remove(chatPeer);
					MessageSender.trimCompleted().saveRetryChats(failedMessageIds);
					if (dialogFragment != null) {
						dialogFragment.dismiss();
					}

					if (getMainActivity() != null) {
						dialogFragment = getMainActivity().showCustomDialog(title, msg,
								confirm, okListener, cancel, cancelListener);
					}



				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				Logger.error(TAG, "Failed messages loading for chat " + chatPeer + " from DB has failed!!");
			}
		}, 0);
	}



	@Override
	public void onSelectionEnded() { 
		// Enables pull to refresh again after getListView disabled it, whatever historyExhausted
		// says.
		refreshLayout.setEnabled(true);
	}

	/**
	 * Press and hold starts recording through the long-press detector. While recording, moves
	 * further to the left are collected, and the release then sends or discards the note. Its own
	 * isRecording tracks the gesture and is separate from the fragment's recorder flag.
	 */
	private class RecordButtonTouchListener implements View.OnTouchListener {

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public void onLongPress(MotionEvent e) {
				if (MotionEventCompat.getActionMasked(e) == MotionEvent.ACTION_DOWN) {
					if (!isRecording && !isSendingAudio) {
						isRecording = true;
						downEvent = e;
						moveEvents = new ArrayList<MotionEvent>();
						CallSession2 currentCall = SipController.getInstance().getCurrentCall();
						// During an active call recording doesn't start, but the gesture still
						// counts as recording until release.
						if (currentCall != null && currentCall.isActive()) {
							getMainActivity().showOkDialog(
									"",
									getString(R.string.alert_ongoing_call),
									(DialogInterface.OnClickListener) null);
						} else {
							voiceRecorder.showSecond();
							startAudioRecording();
						}
					}
				}
			}
		}

		private final GestureDetector gestureDetector;
		private boolean isRecording = false;
		private MotionEvent downEvent;
		private List<MotionEvent> moveEvents = new ArrayList<MotionEvent>();

		public RecordButtonTouchListener(Context context) {
			gestureDetector = new GestureDetector(context, new GestureListener());
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int maskedAction = MotionEventCompat.getActionMasked(event);
			// Only moves further left than the last kept point are stored, so the list traces a
			// leftward drag that starts at the first leftward move.
			if (isRecording) {
				switch (maskedAction) {
				case MotionEvent.ACTION_MOVE:
					Logger.debug("recorder", "MotionEvent.ACTION_MOVE");
					MotionEvent moveEvent = MotionEvent.obtain(event);
					if (moveEvents.isEmpty() && downEvent != null) {
						// Runs only once, when the first motion is recorded:
						// only a movement to the left is kept.
						if (event.getX() < downEvent.getX()) {
							Logger.debug("recorder", "- First movement to left detected. Adding to list");
							moveEvents.add(moveEvent);
						}
					} else {
						int lastIndex = moveEvents.size() - 1;
						if (event.getX() < moveEvents.get(lastIndex).getX()) {
							Logger.debug("recorder", "- Event added to array list");
							moveEvents.add(moveEvent);
						}
					}
					return true;
				case MotionEvent.ACTION_UP:
					Logger.debug("recorder", "MotionEvent.ACTION_UP");
					finishRecording(event);
					return true;
				}
			}
			// Events not handled above go to the gesture detector, and the view reports every
			// event as handled.
			gestureDetector.onTouchEvent(event);
			return true;
		}

		/**
		 * Discards the note when the release is more than 60 dp, as converted by
		 * MediaUtils.dpToPx, from the first leftward point. Example: if that gives 120 px, a
		 * release 150 px away discards the note and one 100 px away sends it.
		 */
		private void finishRecording(MotionEvent event) {
			voiceRecorder.showFirst();
			boolean dismissMode = false;
			isRecording = false;
			if (moveEvents.size() > 0) {
				MotionEvent firstMotionSnapshot = moveEvents.get(0);
				float deltaDistance = event.getX() - firstMotionSnapshot.getX();
				// looking for a left motion that has passed a threshold

				int calculatedDistance = MediaUtils.dpToPx(60, getResources());
				Logger.debug("recorder", "Recorder dismiss thresholds, distance: " + calculatedDistance);
				Logger.debug("recorder", "- delta distance: " + (Math.abs(deltaDistance) - calculatedDistance));
				if (Math.abs(deltaDistance) > calculatedDistance) {
					dismissMode = true;
				}
			}
			downEvent = null;
			moveEvents.clear();
			// dismissMode true stops the recorder without sending the note.
			stopAudioRecording(dismissMode);
		}

	}
}
