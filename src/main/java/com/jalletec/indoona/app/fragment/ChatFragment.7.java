package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import b.c_2;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.model.Emojicon;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChatGalleryActivity;
import com.jalletec.indoona.app.activity.ExternalShareActivity;
import com.jalletec.indoona.app.adapter.MessageAdapter;
import com.jalletec.indoona.app.helper.ChatInputHelper;
import com.jalletec.indoona.app.helper.ChatListHelper;
import com.jalletec.indoona.app.helper.ChatMediaHelper;
import com.jalletec.indoona.app.ui.MessageSelectionHelper;
import com.jalletec.indoona.app.helpers.ClipboardHelper;
import com.jalletec.indoona.app.widget.StickyListHeadersSwipeRefreshLayout;
import com.jalletec.indoona.core.data.ChatData;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.e.extensions.ContactExtension;
import com.jalletec.indoona.core.e.extensions.Geolocation;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.message.Message2.Attachment;
import com.jalletec.indoona.core.message.Message2.DownloadState;
import com.jalletec.indoona.core.message.Message2.MessageStatus;
import com.jalletec.indoona.core.message.Message2.MessageType;
import com.jalletec.indoona.core.message.Message2.TransferInfo;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.cache.CacheEntry;
import com.jalletec.indoona.core.operation.FileOperations;
import com.jalletec.indoona.core.operation.FileOperations.FileDownloadRequest;
import com.jalletec.indoona.core.operation.FileOperations.FileInfoRequest;
import com.jalletec.indoona.core.operation.GraphicQueue;
import com.jalletec.indoona.core.operation.GraphicQueue.OpenGraphTask;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;
import com.jalletec.indoona.core.operation.SqliteOperationHandler.FetchMessageOp;
import com.jalletec.indoona.core.operation.SqliteOperationHandler.FetchMessageStatusOp;
import com.jalletec.indoona.core.operation.SqliteOperationHandler.FetchOpenGraphOp;
import com.jalletec.indoona.core.operation.SqliteOperationHandler.WriteMessagesOp;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.operation.XmppGeneralManager.PeerNameOperation;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.CacheFiles;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@SuppressLint("NewApi")
public class ChatFragment extends BaseFragment
implements LoaderManager.LoaderCallbacks<List<BaseStanza>>,
AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconGridFragment.OnEmojiconClickedListener,
BaseActivity.BackPressHandler, MessageSelectionHelper.SelectionHost, StickerPanelTabFragment.OnStickerSelectedListener,
XmppGeneralManager.Listener, MessageSender.MessageSenderListener, MessageRouter.MessageListener
{

	private static String lastChatId;
	public static final String ACTION_PRESENCE_SENSING = TAG + ".ACTION_PRESENCE_SENSING";
	private static List<Message2> pendingMessages = new ArrayList<>();
	private boolean resumed;
	private ChatData chatData;
	private ChatInputHelper chatInputHelper;
	private ChatMediaHelper chatMediaHelper;
	private ImageButton sendButton;
	private ImageButton emojiButton;
	private String displayName;
	private String statusText;
	private boolean blocked;
	private TextView actionBarSubtitle;
	private ArrayList<Integer> selectedPositions;
	private String chatId;
	private String chatId2;
	private MessageAdapter messageAdapter;
	private StickyListHeadersListView messageList;
	private StickyListHeadersSwipeRefreshLayout refreshLayout;
	private EditText messageInput;
	private MessageSelectionHelper selectionHelper;
	private ChatListHelper chatListHelper;
	private SqliteOperationHandler.ReadMessagesOp readMessagesOp;
	private List<BaseStanza> messages = new ArrayList<>();
	private List<BaseStanza> allMessages = new ArrayList<>();
	private int unreadCount = 0;
	private int historyPage = 0;
	private boolean initialized = false;
	private InputMode inputMode = InputMode.NONE;
	private boolean argumentsHandled = false;

	private enum InputMode {
		NONE, EMOJI, STICKER
	}

	/**
	 * Loads the message list for loader id 0. It keeps the list it was given, not a copy, so each
	 * load sees whatever that list holds at that moment.
	 */
	private static class MessageListLoader extends AsyncTaskLoader<List<BaseStanza>> {

		private List<BaseStanza> messages;

		public MessageListLoader(Context context, List<BaseStanza> messages) {
			super(context);
			this.messages = messages;
		}

		@Override
		public List<BaseStanza> loadInBackground() {
			return getSortedMessages();
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// No result is cached, so every start forces a fresh load and sort.
			forceLoad();
		}

		/**
		 * Returns a new list, so the caller never sorts the shared list in place. Null entries are
		 * dropped before sorting because the natural ordering calls compareTo on each element. An
		 * empty or all-null input gives an empty list.
		 */
		public List<BaseStanza> getSortedMessages() {
			List<BaseStanza>	list = new ArrayList<BaseStanza>();
			for (BaseStanza s : this.messages) {
				if (s != null) {
					list.add(s);
				}
			}
			Collections.sort(list);
			return list;
		}
	}

	@Override
	public void onItemsAction(List<BaseStanza> messages, MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.action_delete:
			confirmDeleteMessages(chatId, messages);
			break;
		case R.id.action_send:
			// Resend: each message is set back to PENDING and the write is queued before the send,
			// so the stored status is updated even though no callback waits for it. Entries that
			// are not Message2 are skipped. The type checks run in order TEXT, STICKER, POSITION,
			// CONTACT, then media; a message matching none of them only gets its status reset.
			for (BaseStanza dispose : messages) {
				if (dispose != null && dispose instanceof Message2) {
					Message2 pending = (Message2)dispose;
					String packetId = pending.getPacketId();
					pending.setStatus(MessageStatus.PENDING);
					WriteMessagesOp op = new WriteMessagesOp(chatId, pending);
					OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, null, null, null , 0);
					messageAdapter.notifyDataSetChanged();
					if (MessageType.TEXT.equals(pending.getType())) {
						sendChatRequest(packetId, pending.getStanza().d());
					} else if (MessageType.STICKER.equals(pending.getType())) {
						sendUpdateRequest(packetId, pending.getOobUrl());
					} else if (MessageType.POSITION.equals(pending.getType())) {
						Geolocation position = pending.getPosition();
						sendLocationMessage2(packetId, position.getLocation(), position.getDescription());
					} else if (MessageType.CONTACT.equals(pending.getType())) {
						sendContactMessage(packetId, new ContactExtension(pending.getContact()));
					} else if (pending.hasMedia()) {
						TransferInfo media = pending.getTransfer();
						// Media with transfer info is resent by name and url, with local uris only
						// when an attachment exists. Without transfer info, the attachment itself
						// is sent again under the stanza's packet ID.
						if (media != null) {
							Uri originalUri = null;
							Uri thumbUri = null;
							Attachment attach = pending.getAttachment();
							if (attach != null) {
								originalUri = attach.original.uri;
								thumbUri = attach.thumbnail.uri;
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
			// Only the first selected message is copied, and only if it is TEXT; other types do
			// nothing and show no toast.
			if (!messages.isEmpty()) {
				BaseStanza dispose = messages.get(0);
				if (dispose instanceof Message2) {
					Message2 pending = (Message2)dispose;
					if (MessageType.TEXT.equals(pending.getType())) {
						ClipboardHelper.copyText(getActivity(), pending.getStanza().d());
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
			// The first selected message supplies the cutoff packet id and timestamp.
			if (!messages.isEmpty()) {
				confirmDeleteMessagesBefore(chatId, messages.get(0).getPacketId(),
						messages.get(0).getTimestamp());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public ListView getListView() {
		ListView list = null;
		if (messageList != null) {
			// Asking for the list also disables pull-to-refresh. Before messageList exists this
			// returns null and leaves the refresh layout untouched.
			refreshLayout.setEnabled(false);
			list = messageList.getWrappedList();
		}
		return list;
	}

	@SuppressWarnings("unused")
	private void showTypingIndicator() {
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

	private GoogleApiClient googleApiClient;
	private void fetchFileInfo(final Message2 message, final boolean refreshOnSuccess)
	{
		// Marked before the request is queued, so the last fallback in loadPictureInfo sees
		// isResent and does not ask for the same file info a second time.
		message.markResent();
		final FileInfoRequest request = new FileInfoRequest(message.getOobUrl(),
				org.jivesoftware.smack.g.i.c(message.getPeerJid()), message.getPacketId());
		OperationQueue.enqueueOn(FileOperations.trimCompleted(), request, getHandler(), new Runnable() {
			@Override
			public void run() {
				JSONObject payload = (JSONObject) request.getResult();
				updateFileInfo(message.getPacketId(), payload);
				// Non-picture rows always redraw. Picture rows redraw only when refreshOnSuccess
				// is true, which only the final fallback in loadPictureInfo passes.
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
		// Files are stored under the cache directory for chatId2.
		final String path = CacheFiles.getCacheDir(chatId2);
		// DOWNLOADING is shown before the request is queued. The handler later moves the state to
		// DOWNLOADED or FAILED, so the row never stays in an unknown state.
		setMessageDownloadState(messageId, DownloadState.DOWNLOADING);
		messageAdapter.notifyDataSetChanged();
		FileDownloadRequest request = new FileDownloadRequest(mediaId, path, type);
		OperationQueue.enqueueOn(FileOperations.trimCompleted(), request, getHandler(), new Runnable() {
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

	/**
	 * Previews come from the first URL with a scheme in the text. Null or incomplete results are
	 * dropped, and there is no failure callback, so a failed fetch leaves the row as it was.
	 */
	private void fetchMediaInfo(final Message2 message)
	{
		message.setDownloadState();
		String url = LinkUtils.firstUrlWithScheme(message.getStanza().d());
		final OpenGraphTask task = new OpenGraphTask(url);
		OperationQueue.enqueueOn(GraphicQueue.trimCompleted(), task, getHandler(), new Runnable() {
			@Override
			public void run() {
				CacheEntry info = (CacheEntry) task.getResult();
				if (info != null && info.isComplete()) {
					updateContactCache(message.getPacketId(), info);
					messageAdapter.notifyDataSetChanged();
				}
			}
		}, null, 0);
	}

	/**
	 * Fallback chain: the stored transfer info comes first. If that fails, the stored attachment
	 * is read. If both fail, file info is fetched with a forced redraw, but only if it has not
	 * been requested yet. Updates are applied to the message found again by packet id. The
	 * passed-in message supplies only its id and flags.
	 */
	private void loadPictureInfo(final Message2 message)
	{
		final FetchMessageOp op = new FetchMessageOp(message.getPacketId());
		OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, getHandler(), new Runnable() {
			@Override
			public void run() {
				TransferInfo result = (TransferInfo) op.getResult();
				if (result != null) {
					Message2 message2 = findMessage(message.getPacketId());
					if (message2 != null) {
						message2.getTimestampFromStanza(result);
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

	/**
	 * The stored preview is used while it has not expired. If it has expired, or the read fails, a
	 * network fetch runs unless the preview was dismissed.
	 */
	private void fetchRemoteInfo(final Message2 message)
	{
		String url = LinkUtils.firstUrlWithScheme(message.getStanza().d());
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

	/**
	 * Nothing is sent unless the client passes the d() check. Both send calls share one packet id,
	 * as in the other send paths here, and the description is empty. With no last known location,
	 * a dialog offers the location settings instead.
	 */
	private void sendCurrentLocation()
	{
		if (googleApiClient != null && googleApiClient.d()) {
			Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			if (location != null) {
				String packetId = XmppUtils.randomUuid();
				sendLocationMessage(packetId, location, "");
				sendLocationMessage2(packetId, location, "");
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
		// The client is built once and reused. onConnected sends the location, so a later connect
		// also sends it.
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
					googleApiClient.b();
				}
			};

			GoogleApiClient.OnConnectionFailedListener failureListener = new GoogleApiClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					if (result.getErrorCode() != ConnectionResult.SUCCESS) {
                        // Recoverable errors get the Play services dialog. Other errors get a
                        // generic message, but only while the main activity is available.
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
		// When the client already passes d(), the location is sent right away instead of waiting
		// for onConnected.
		if (!googleApiClient.d()) {
			googleApiClient.b();
		} else {
			sendCurrentLocation();
		}
	}

	@SuppressWarnings("ucd")
	private boolean handleIncomingShare()
	{
		boolean processed = false;
		// The flag is set before any sharing starts, so the arguments are handled at most once per
		// fragment instance. Text, single media, multiple media and a vCard can all be sent in the
		// same call; the return value is true if any of them was.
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
			// The MIME type is read again, and both media branches need it; a stream without a
			// type is ignored.
			type = getArguments().getString(ExternalShareActivity.EXTRA_AVAILABLE_MIME_TYPE);
			if (uris != null && type != null) {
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

	/**
	 * Returns null when the uri cannot be opened or read, or when the card has no telephone. The
	 * error dialog is shown only in the no-telephone case.
	 */
	private DeviceContact parseContactVcard(Uri uri)
	{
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
			while ((ch = is.read()) != -1) {
				myVcard.append((char) ch);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return contact;
		}
		String vcard = new String(myVcard);
		b.a_2 vcardConverter = b.a_2.a(vcard);
		c_2 card = vcardConverter.a();
		List<b.c.ay> telephones = card.d();
		if (telephones != null && !telephones.isEmpty()) {
			// Missing name parts become empty strings rather than null.
			String firstName = "";
			String lastName = "";
			if (card.b() != null && card.b().b() != null) {
				firstName = card.b().b();
			}
			if (card.b() != null && card.b().a() != null) {
				lastName = card.b().a();
			}
			ArrayList<DeviceContact.DeviceContactEntry> entries = new ArrayList<DeviceContact.DeviceContactEntry>();
			for (b.c.ay tel : telephones) {
				// Only the first type of each number is used; b.b.h.c is used when the number has
				// none.
				b.b.h type = b.b.h.c;
				if (tel.b() != null && tel.b().size() > 0) {
					type = (b.b.h) tel.b().iterator().next();
				}
				entries.add(new DeviceContact.DeviceContactEntry(tel.a(), 0, type.c()));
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
		getMainActivity().showOkCancelDialog(getString(R.string.roster_block_user_title),
				getString(R.string.roster_unblock_user_message, displayName),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The activity is captured when the dialog is clicked, and the failure callback
				// uses that reference.
				final BaseActivity activity = getMainActivity();
				final PeerNameOperation peerOp = new PeerNameOperation(chatId);
				OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), peerOp, getHandler(), new Runnable() {
					@Override
					public void run() {
						// On success the view, the blocked flag and the ContactsService block list
						// are all cleared. The user id is derived from the peer name the operation
						// returns.
						updateBlockedView(false);
						blocked = false;
						String userId = org.jivesoftware.smack.g.i.c(peerOp.getPeerName());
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
		// Only loader id 0 is supported; any other id, or a detached fragment, yields null.
		if (getActivity() != null && id == 0) {
			return new MessageListLoader(getActivity(), messages);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<List<BaseStanza>> loader, List<BaseStanza> data) {
		if (loader.getId() == 0) {
			allMessages.clear();
			allMessages.addAll(data);
			// The first load attaches the adapter. After a restore it scrolls to the saved
			// historyPage once and then resets it.
			if (messageList.getAdapter() == null) {
				setupListAdapter();
				if (getMainActivity().isRestored()) {
					messageList.a(historyPage, 0);
					historyPage = 0;
				}
			} else {
				messageAdapter.notifyDataSetChanged();
				if (unreadCount > 0) {
					// Later loads jump to the first unread row, for example 50 rows with 3 unread
					// selects position 47. unreadCount is then reset, so the jump happens only
					// once.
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
		// Checked positions are saved before the adapter is replaced, so restoreCheckedItems can
		// check them again afterwards.
		if (messageList.getAdapter() != null) {
			selectedPositions = (ArrayList<Integer>) getSelectedPositions();
		}
		messageList.setAdapter(messageAdapter);
		restoreCheckedItems();
	}

	private void restoreCheckedItems()
	{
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
		if (getActivity() != null) {
			getActivity().getSupportLoaderManager().b(loaderId, null, this);
		}
	}

	public void openGallery(Message2 message) {
		// Messages without transfer info open nothing. The transfer name is passed as the media id
		// and the transfer url as the media type. The result goes to the main activity under
		// request code 65000.
		if (message.getTransfer() != null) {
			Bundle extras = new Bundle();
			extras.putString(ChatActivity.EXTRA_PEER_XID, chatId2);
			extras.putString(ChatActivity.EXTRA_PEER_JID, chatId);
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
		// The local attachment message and the send request share one packet id.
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

}
