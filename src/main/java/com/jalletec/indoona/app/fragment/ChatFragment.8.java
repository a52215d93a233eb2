package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.adapter.ChatAdapter;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.MessageActionModeHelper;
import com.jalletec.indoona.app.ui.MessageSelectionHelper;
import com.jalletec.indoona.app.ui.SoftKeyboardToggle;
import com.jalletec.indoona.app.ui.ViewSwitcherPair;
import com.jalletec.indoona.app.widget.StickyListHeadersSwipeRefreshLayout;
import com.jalletec.indoona.core.analytics.TypingNotifier;
import com.jalletec.indoona.core.call.CallSession;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.e.extensions.MucNotifyExtension;
import com.jalletec.indoona.core.e.extensions.OobExtension;
import com.jalletec.indoona.core.e.iq.RetrieveHistoryIq;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.xmpp.message.ChatMessage;
import com.jalletec.indoona.core.message.ChatStateMessage;
import com.jalletec.indoona.core.message.ConferenceLifecycleEvent;
import com.jalletec.indoona.core.message.MucNotifyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chat fragment
 */
@SuppressLint("NewApi")
public class ChatFragment extends BaseFragment implements android.support.v4.app.aa.a_2,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EmojiconsFragment.b_2, 
		com.rockerhieu.emojicon.b_2.a_2, BaseActivity.BackPressHandler, MessageActionModeHelper.SelectionHost,
		StickerFragment.OnStickerSelectedListener, XmppGeneralManager.Listener, 
		MessageSender.MessageSenderListener, MessageRouter.MessageListener {
	private static final String TAG = ChatFragment.class.getCanonicalName();
	private static String forwardTargetJid = null;
	public static final String ACTION_PRESENCE_SENSING = TAG + ".ACTION_PRESENCE_SENSING";
	public static final String EXTRA_PRESENCE_XID = TAG + ".EXTRA_PRESENCE_XID";

	private enum InputMode {
		NONE, EMOJI, STICKER
	}

	private boolean avatarEnabled = false;

	private ChatAdapter messageAdapter;
	private List<BaseStanza> messages = new ArrayList<BaseStanza>();
	private List<BaseStanza> allMessages = new ArrayList<BaseStanza>();
	private List<BaseStanza> allItems = new ArrayList<BaseStanza>();

	private StickyListHeadersSwipeRefreshLayout refreshLayout;
	private ImageView backgroundImage;
	private ViewSwitcherPair voiceRecorder;
	private TypingNotifier audioRecorder;

	private static List<ChatMessage> messageBuffer = new ArrayList<ChatMessage>();

	private boolean isGroupChat;
	private String groupId;
	private boolean isMuted;
	private boolean isActive;
	private boolean isInitialized;
	private String displayName;
	private String avatarUrl;
	private String policy;

	private String chatId;
	private String chatSubtitle;

	private SoftKeyboardToggle softKeyboardToggle;
	private EditText messageInput;

	private MessageSelectionHelper selectionHelper;
	private ArrayList<Integer> selectedPositions;

	private boolean hasLoaded = false;
	private boolean canLoadMore = false;
	private ArrayList<String> failedMessageIds = new ArrayList<String>();
	private boolean isSendingAudio = false;
	android.support.v4.app.n dialogFragment;

	public void updateBackground(String imageUrl) {
		// Nothing happens unless avatars are enabled, the background view exists and the fragment
		// is attached.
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
					boolean isUseAvatarSelectedChat = pref.getBoolean("pref_enable_use_back_avatar_chat" + this.chatId, false);
					boolean isUseDefaultSelectedChat = pref.getBoolean("pref_enable_use_back_default_chat" + this.chatId, false);

					String select_image_from_store_name = pref.getString("select_image_from_store_chat_name" + chatId, null);
					int select_image_from_store = pref.getInt("select_image_from_store_chat" + chatId, 0);
					String select_image_store_name = pref.getString("select_image_from_store_name", null);
					int select_store = pref.getInt("select_image_from_store", 0);
					// A non-zero store selection is converted once into a resource name, and its
					// int key is removed so later calls skip this step. It has to run before the
					// resource names are read below, so a new selection applies in this same call.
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
						editor.putString("select_image_from_store_chat_resource_name" + chatId, resourceName);
						editor.remove("select_image_from_store_chat" + chatId);
						editor.commit();
					}
					resource_store_name_chat = pref.getString("select_image_from_store_chat_resource_name" + chatId, null);
					String resource_store_name = pref.getString("select_image_from_store_resource_name", null);

					selected_file_path = pref.getString("select_image", null);
					selected_chat_file_path = pref.getString("select_image_chat" + chatId, null);
					// The order sets precedence. Per-chat settings come first: white, avatar,
					// file, store resource. The global settings follow in the same order. When
					// none is set, the current background is left as it is.
					if (isUseDefaultSelectedChat) {
						drawable = new ColorDrawable(Color.WHITE);
						this.backgroundImage.setImageDrawable(drawable);
					} else if (isUseAvatarSelectedChat) {

						if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
							new AvatarBuilder(getActivity())
							.setFullName(chatId, displayName)
							.setImageUrl(imageUrl)
							.setShape(AvatarBuilder.AvatarShape.NONE, 0)
							.setSizeResource(R.dimen.user_avatar_blurred_background)
							.setShowInitials(false)
							.setDefaultSize()
							.loadInto(backgroundImage);
						} else {
							// X-prefixed chat ids get the fixed third-party placeholder instead of
							// a generated avatar.
							if (XmppUtils.isXPrefixed(this.chatId)) {
								drawable = android.support.v4.b.a.d.a(getResources(),
										R.drawable.defaultavatar_thirdparty_contact, null);
								this.backgroundImage.setImageDrawable(drawable);
							} else {
								drawable = new AvatarBuilder(getActivity())
								.setFullName(chatId, displayName)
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
								com.e.b.r.a(Indoona.getAppContext()).a(imgFile).a().c().a(backgroundImage);
							}

						}
					} else if (resource_store_name_chat != null) {
						// getIdentifier returns 0 when no drawable with that name exists in the
						// package.
						int resourceId = Indoona.getAppContext()
								.getResources()
								.getIdentifier(resource_store_name_chat,
										"drawable",
										getMainActivity().getPackageName());

						Drawable image = android.support.v4.b.a.d.a(getResources(),
								resourceId, null);
						this.backgroundImage.setImageDrawable(image);
					} else if (isUseDefaultSelected) {
						drawable = new ColorDrawable(Color.WHITE);
						this.backgroundImage.setImageDrawable(drawable);
					} else if (isUseAvatarSelected) {

						if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
							new AvatarBuilder(getActivity())
							.setFullName(chatId, displayName)
							.setImageUrl(imageUrl)
							.setShape(AvatarBuilder.AvatarShape.NONE, 0)
							.setSizeResource(R.dimen.user_avatar_blurred_background)
							.setShowInitials(false)
							.setDefaultSize()
							.loadInto(backgroundImage);
						} else {
							if (XmppUtils.isXPrefixed(this.chatId)) {
								drawable = android.support.v4.b.a.d.a(getResources(),
										R.drawable.defaultavatar_thirdparty_contact, null);
								this.backgroundImage.setImageDrawable(drawable);
							} else {
								drawable = new AvatarBuilder(getActivity())
								.setFullName(chatId, displayName)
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
								com.e.b.r.a(Indoona.getAppContext()).a(imgFile).a().c().a(backgroundImage);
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
		XmppGeneralManager.ContactInfoOperation op = new XmppGeneralManager.ContactInfoOperation(
				groupId);
		// Both callbacks check getActivity() because they can run after the fragment is detached.
		// On success, any call with the group is hung up before the activity finishes with
		// RESULT_OK.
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
		// Stanzas not belonging to this chat are ignored completely.
		if (XmppUtils.isMessageFrom(messageStanza, this.groupId, isGroupChat)) {
			if (messageStanza instanceof ChatStateMessage) {
				ChatStateMessage csm = ((ChatStateMessage) messageStanza);
				// Only COMPOSING and PAUSED change the typing indicator. Other states leave it as
				// it is.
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
							if (mucNotifyExtension.getAction().equals("leave")) {
								policy = mucNotifyExtension.getLeftUser();
								syncContacts();
							} else if (mucNotifyExtension.getAction().equals("join")) {
								syncContacts();
							} else if (mucNotifyExtension.getAction().equals("policy")) {
								chatSubtitle = mucNotifyExtension.getPolicy();
							} else if (mucNotifyExtension.getAction().equals("subject")) {
								displayName = mucNotifyExtension.getSubject();
								updateTitle();
								if (TextUtils.isEmpty(avatarUrl)) {
									showAvatar(avatarUrl);
								}
							} else if (mucNotifyExtension.getAction().equals("avatar")) {
								avatarUrl = mucNotifyExtension.getAvatar();
								showAvatar(avatarUrl);
							} else {
								UiUtils.hideKeyboard(getActivity(), messageInput);
							}
						}
					}
				}

				if (messageStanza instanceof ConferenceLifecycleEvent) {
					ConferenceLifecycleEvent clEvent = (ConferenceLifecycleEvent) messageStanza;
					// isMuted follows the conference lifecycle: set on BEGIN, cleared on END.
					if (clEvent.getLifecycleState() == ConferenceLifecycleEvent.LifecycleState.BEGIN) {
						isMuted = true;
					} else if (clEvent.getLifecycleState() == ConferenceLifecycleEvent.LifecycleState.END) {
						isMuted = false;
					}
				}
				if (messageStanza instanceof ChatMessage) 
				{
					ChatMessage message = (ChatMessage) messageStanza;
					// Incoming messages go to handleIncomingMessage. Outgoing media other than
					// stickers only get their picture info loaded.
					if (message.isIncoming()) {
						handleIncomingMessage(message);
					} else if (message.getMessageType() != ChatMessage.MessageType.STICKER && message.isMedia()) {
						loadPictureInfo(message);
					}


				}


				// Every stanza that reaches this point is shown, not only chat messages. MUC
				// notifications and conference events are added too; only chat-state stanzas stay
				// out of the lists. Removing it first means a stanza already present is moved to
				// the end of messages instead of being listed twice.
				messages.remove(messageStanza);
				allItems.remove(messageStanza);
				ChatMessage emptyMessage = ChatMessage.createEmptyMessage(messageStanza.getPacketId());
				// An entry matching an empty message built from the same packet id is replaced
				// where it stands, so its position in allMessages does not change. If there is no
				// match, the stanza is appended.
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

	@Override
	public boolean consumesBackPress() {
		boolean eaten = false;
		// The first back press closes the toggle panel. Otherwise false is returned and the
		// activity handles back.
		if (softKeyboardToggle != null && softKeyboardToggle.isVisible()) {
			softKeyboardToggle.setVisible(false);
			eaten = true;
		}

		return eaten;
	}

	@Override
	public void onChatUpdated(String xid, RetrieveHistoryIq iq) {
		updateChatHistory(xid, iq);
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

		if(isCurrentRoom(peer) && getMainActivity() != null) {
			getMainActivity().showOkDialog(
					getString(R.string.word_error),
					getString(R.string.alert_media_invalid_message),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getMainActivity();
							// On OK, the message is removed from all three lists so the adapter no
							// longer shows it.
							final ChatMessage message = findMessage(messageId);
							allItems.remove(message);
							messages.remove(message);
							allMessages.remove(message);
							messageAdapter.notifyDataSetChanged();
						}
					});
		}
	}

	private void showOversizeDialog(final String messageId){
		if (getMainActivity() != null) {
			getMainActivity().showOkDialog(
					getString(R.string.alert_media_oversize_title),
					getString(R.string.alert_media_oversize_message),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getMainActivity();
							// Besides leaving the lists, the message is deleted from the database
							// and marked FAILED.
							final ChatMessage message = findMessage(messageId);
							allItems.remove(message);
							messages.remove(message);
							allMessages.remove(message);
							OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(),
									SqliteOperationHandler.DeleteMessagesOp.forMessageId(
											messageId), null, null, null, 0);
							updateMessageStatus(messageId, ChatMessage.MessageStatus.FAILED);
							messageAdapter.notifyDataSetChanged();

						}
					});
		}
	}



	/**
	 * Listener callback (see {@link MessageSender.MessageSenderListener})
	 */
	@Override
	public void onMessageSent(ChatMessage sentMessage) {
		// is this message sent from our chat?
		if (sentMessage != null && isCurrentRoom(sentMessage.getPeer())) {
			// Stickers count as media but take the plain-message path, which sets only status and
			// time.
			if (sentMessage.isMedia() && !ChatMessage.MessageType.STICKER.equals(sentMessage.getMessageType())) {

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
		// Returns true only when the message is found and belongs to this chat. Otherwise the
		// failure is reported as not handled here.
		final ChatMessage message = findMessage(packetId);
		if (message == null) {
			return false;
		}
		String peer = message.getPeer();
		// is this message sent from our chat?
		if (isCurrentRoom(peer)) {
			boolean retryAll = true;
			updateMessageStatus(packetId, ChatMessage.MessageStatus.FAILED);
			messageAdapter.notifyDataSetChanged();

			// technical or logical error?
			if (message.isMedia() && !ChatMessage.MessageType.STICKER.equals(message.getMessageType())) {
				// Only these two codes show a dialog and skip the batch retry. Any other code
				// falls through to retryFailedMessages.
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
		// Returns false whenever groupId is not set yet, whatever roomId is.
		return groupId != null && this.groupId.equals(roomId);
	}

	private void sendMessage(BaseStanza message) {
		if (message != null) {
			final String packetId = message.getPacketId();
			// The entry takes SENT and the sent timestamp, leaves allItems, and the list is
			// refreshed by packet id.
			updateMessageStatusAndTime(packetId, ChatMessage.MessageStatus.SENT, message.getTimestamp());
			allItems.remove(message);
			refreshList(packetId);
		}
	}

	private void sendMediaMessage(ChatMessage message) {
		if (message != null) {
			final String packetId = message.getPacketId();
			ChatMessage.Attachment attachment = message.getAttachment();
			updateMessageStatusAndTime(packetId, ChatMessage.MessageStatus.SENT, message.getTimestamp());

			setMessageFileInfo(packetId, message.getFileInfo());

			org.jivesoftware.smack.c.g ext = message.getStanza().getExtension("x", "indoona:x:oob");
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
			// The attachment is stored as null when its Uri could not be resolved, so no
			// unreadable file stays attached.
			setMessageAttachment(packetId, sendAttachm ? attachment : null);
			allItems.remove(message);
			refreshList(packetId);

			// Picture info is loaded only when the sent message carries no file info.
			if (message.getFileInfo() == null) {
				loadPictureInfo(message);
			}

		}
	}



	/**
	 * Retrieves and extracts all failed messages, asking the user if they wish
	 * to resend them or not.
	 * 
	 * @param chatPeer destination for the {@link ChatMessage} message
	 */
	private void retryFailedMessages(final String chatPeer, final Handler handler) {
		// check if there are pending,
		// outgoing messages
		final long retryTimestamp = System.currentTimeMillis();
		final SqliteOperationHandler.FetchOutgoingMessagesOp op = new SqliteOperationHandler.FetchOutgoingMessagesOp(chatPeer,
				XmppUtils.adjustTime(retryTimestamp), 0, ChatMessage.MessageStatus.FAILED);
		// asynchronous operation
		OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, handler, new Runnable() {
			@Override
			public void run() {
				List<BaseStanza> result = (List<BaseStanza>) op.getResult();
				if (result != null && !result.isEmpty()) {


					// The count is passed twice: once to pick the plural form, once as the format
					// argument. With 3 failed messages, the plural form for 3 is used and shows
					// "3".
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
								if (item instanceof ChatMessage) 
								{
									// Only outgoing messages are retried. Each one is set to
									// PENDING, written to the database, updated in the list and
									// then handed to the sender.
									if (((ChatMessage) item).isOutgoing()) {
										((ChatMessage) item).setStatus(ChatMessage.MessageStatus.PENDING);
										SqliteOperationHandler.WriteMessagesOp op = new SqliteOperationHandler.WriteMessagesOp(chatPeer, item);
										OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, null, null, null, 0);
										updateMessageStatus(item.getStanza().getPacketID(), ChatMessage.MessageStatus.PENDING);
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

					// The peer is removed from the saved retry chats before the dialog shows, so
					// this happens whether the user accepts or declines.
					failedMessageIds = MessageSender.trimCompleted().loadRetryChats();
					failedMessageIds.remove(chatPeer);
					MessageSender.trimCompleted().saveRetryChats(failedMessageIds);
					// Only one retry dialog is kept. Any earlier one is dismissed first, and both
					// buttons clear the reference.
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
		// Pull-to-refresh is enabled again once message selection ends.
		refreshLayout.setEnabled(true);
	}

	private class RecordButtonTouchListener implements View.OnTouchListener {

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public void onLongPress(MotionEvent e) {
				if (android.support.v4.view.t.a(e) == MotionEvent.ACTION_DOWN) {
					// A new recording starts only when none is running and no audio is still being
					// sent.
					if (!isRecording && !isSendingAudio) {
						isRecording = true;
						downEvent = e;
						moveEvents = new ArrayList<MotionEvent>();
						CallSession currentCall = SipController.getInstance().getCurrentCall();
						if (currentCall != null && currentCall.isOngoing()) {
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
			int maskedAction = android.support.v4.view.t.a(event);
			// While recording, MOVE and UP are consumed here and never reach the gesture detector.
			// Every other action goes to the detector. Returning true keeps the rest of the
			// gesture coming to this listener.
			if (isRecording) {
				switch (maskedAction) {
				case MotionEvent.ACTION_MOVE:
					Logger.debug("recorder", "MotionEvent.ACTION_MOVE");
					// A copy is stored because the framework may reuse the event object after this
					// call returns.
					MotionEvent moveEvent = MotionEvent.obtain(event);
					if (moveEvents.isEmpty() && downEvent != null) {
						// Runs only once, when the first motion is recorded:
						// only a movement to the left is kept.
						if (event.getX() < downEvent.getX()) {
							Logger.debug("recorder", "- First movement to left detected. Adding to list");
							moveEvents.add(moveEvent);
						}
					} else {
						// After the first entry, a move is kept only if it lies further left than
						// the last kept one. The list therefore holds strictly decreasing x
						// values.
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
			gestureDetector.onTouchEvent(event);
			return true;
		}

		private void finishRecording(MotionEvent event) {
			voiceRecorder.showFirst();
			boolean dismissMode = false;
			isRecording = false;
			// Dismissal is measured from the first kept leftward move to the release point,
			// against 60 dp converted to pixels. For example, if the conversion gives 120 px, a
			// first move at x=400 and a release at x=250 give a delta of -150. Since 150 > 120,
			// the recording is dismissed. The absolute value is used, so a release that far to the
			// right of that move also dismisses.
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
			// The gesture state is cleared before stopping, so the next long press starts with an
			// empty move list.
			downEvent = null;
			moveEvents.clear();
			stopAudioRecording(dismissMode);
		}

	}

	/**
	 * Loads the chat messages asynchronously, sorted.
	 */
	private static class MessageListLoader extends android.support.v4.b.a_2 {

		private List<BaseStanza> messages;

		@Override
		public Object b() {
			return getSortedMessages();
		}

		public MessageListLoader(Context context, List<BaseStanza> currentMessages) {
			super(context);
			messages = currentMessages;
		}

		/**
		 * @return a new sorted list containing the messages in the original list
		 */
		public List<BaseStanza> getSortedMessages() {
			// The copy leaves the caller's list unsorted and drops null entries. Sorting relies on
			// the elements' natural ordering.
			List tmp = new ArrayList<>();
			for (BaseStanza msg : this.messages) {
				if (msg != null) {
					tmp.add(msg);
				}
			}
			Collections.sort(tmp);
			return tmp;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Loading is forced on every start, so results come without a separate request.
			forceLoad();
		}

	}

}
