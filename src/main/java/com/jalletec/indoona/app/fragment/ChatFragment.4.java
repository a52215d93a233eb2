package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.CameraRecorderActivity;
import com.jalletec.indoona.app.activity.MultiImagePickerGalleryActivity;
import com.jalletec.indoona.app.activity.ShareContactActivity;
import com.jalletec.indoona.app.adapter.ChatAdapter;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.PaymentServiceDialog;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.app.helpers.CircleTransformation;
import com.jalletec.indoona.app.resultreceiver.AlertDialogResultReceiver;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.KeyboardStateHelper;
import com.jalletec.indoona.app.ui.PaymentManager;
import com.jalletec.indoona.app.ui.SoftKeyboardToggle;
import com.jalletec.indoona.app.ui.ViewSwitcherPair;
import com.jalletec.indoona.core.call.CallSession2;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.model.ChatTarget;
import com.jalletec.indoona.core.model.ContactGroup;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.operation.OperationNotifier;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.e.extensions.CustomTime;
import com.jalletec.indoona.core.e.extensions.OobExtension;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class ChatFragment extends BaseFragment implements android.support.v4.app.aa.a_2,
										 AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EmojiconsFragment.b_2, 
										 com.rockerhieu.emojicon.b_2.a_2, BaseActivity.BackPressHandler, KeyboardStateHelper.Callback, 
										 SelectionFragment.Host, XmppGeneralManager.Listener, OperationNotifier.Listener,
										 MessageSender.Listener {
	/**
	 * Static fields are shared by every instance and outlive any single fragment.
	 */
	private static String sharedText;
	private static final String TAG = ChatFragment.class.getCanonicalName();
	public static final String ACTION_PRESENCE_SENSING = TAG + ".ACTION_PRESENCE_SENSING";
	private static List<Message2> sharedMessages = new ArrayList<Message2>();
	
	private static final int REQUEST_PHOTO_GALLERY_GRID = 10;
	private static final int REQUEST_VIDEO_GALLERY_GRID = 11;
	private static final int REQUEST_VIDEO_CAMERA = 13;
	private static final int REQUEST_CONTACT = 15;
	private static final int REQUEST_FILE = 16;
	
	private static final String DIALOG_TAG_ADD_RECIPIENT_TO_CONTACTS_CONFIRM = "DIALOG_TAG_ADD_RECIPIENT_TO_CONTACTS_CONFIRM";
	
	private Chronometer chronometer;
	private SoftKeyboardToggle softKeyboard;
	private ViewSwitcherPair emojiStickerPanel;
	private ImageButton emojiButton2;
	private String displayName;
	private String avatarUrl;
	private String policy;
	private String chatSubtitle;
	private ImageButton paymentButton;
	private boolean blocked;
	private RelativeLayout emojiPanel;
	private RelativeLayout blockedContainer;
	private TextView infoMessageText;
	private TextView blockedHint;
	private ImageView avatarView;
	private ArrayList<Integer> selectedPositions;
	private String deviceId;
	private String groupId;
	private String chatId2;
	private boolean isGroupChat;
	private ChatAdapter messageAdapter;
	private boolean avatarEnabled = false;
	private List<BaseStanza> allMessages = new ArrayList<BaseStanza>();
	private InputMode inputMode = InputMode.NONE;
	private boolean active2 = true;
	private boolean autoScroll2 = true;
	private ArrayList<XmppUser> resolvedUsers = new ArrayList<XmppUser>();
	/**
	 * Created together with the fragment, whether or not it is ever used.
	 */
	private final MediaRecorder mediaRecorder = new MediaRecorder();

	/**
	 * Returns a sorted copy of the list it was given. The list itself is not copied and is read on
	 * the loader thread, so it must not change while a load runs.
	 */
	private static class MessageListLoader extends AsyncTaskLoader<List<BaseStanza>> {
		private List<BaseStanza> messages;
		
		public MessageListLoader(Context context, List<BaseStanza> messages) {
			super(context);
			this.messages = messages;
		}
		
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Every start runs a fresh load; no earlier result is delivered instead.
			forceLoad();
		}
		
		public List<BaseStanza> getSortedMessages() {
			List<BaseStanza> sortedMessages = new ArrayList<BaseStanza>();
			for (BaseStanza message : messages) {
				if (message == null)
					continue;
				
				sortedMessages.add(message);
			}
			
			// Uses BaseStanza's natural ordering. The sort is stable, so stanzas that compare
			// equal keep their original order.
			Collections.sort(sortedMessages);
			return sortedMessages;
		}

		@Override
		public List<BaseStanza> loadInBackground() {
			return getSortedMessages();
		}
	}
	
	private enum InputMode { NONE, EMOJI, STICKER };
	
	private void showAvatar2(final String url) {
		Log.d(TAG, "showAvatar(), url=" + url);
		
		// Nothing happens unless avatars are enabled. An empty url, or a failed load, falls back
		// to the generated avatar. The background is updated even when the url is empty.
		if (avatarEnabled) {
			if (!TextUtils.isEmpty(url)) {
				com.e.b.z target = new com.e.b.z() {
					
					@Override
					public void a(Bitmap bitmap, com.e.b.r.d from) {
						avatarView.setImageBitmap(bitmap);
					}
					
					@Override
					public void a(Drawable drawable) {
						
					}
					
					@Override
					public void b(Drawable drawable) {
						ChatFragment.this.updateAvatar();
						
					}
				};	
				
				avatarView.setTag(target);
				com.e.b.r.a(Indoona.getAppContext()).a(url).a(new CircleTransformation()).a(target);
			} else {
				updateAvatar();
			}
			
			updateBackground(url);
			
		}
	}
	
	private void updateAvatar() {
		// Third-party ids get the overlay avatar without initials and with an empty fallback url.
		if (XmppUtils.isThirdPartyId(chatId2)) {
			Drawable overlayDrawable = ResourcesCompat.getDrawable(Indoona.getAppContext().getResources(), R.drawable.defaultavatar_thirdparty_contact, null);
			Drawable avatarDrawable = new AvatarBuilder(Indoona.getAppContext()).setFullName(chatId2, displayName).setFallbackUrl("").setShowInitials(false)
					.setShowOverlay(true).setOverlay(overlayDrawable).setSizeResource(R.dimen.user_avatar_action_bar).getDrawable();
			avatarView.setImageDrawable(avatarDrawable);
		} else {
			Drawable avatarDrawable = new AvatarBuilder(Indoona.getAppContext()).setFullName(chatId2, displayName).setSizeResource(R.dimen.user_avatar_action_bar).getDrawable();
			avatarView.setImageDrawable(avatarDrawable);
		}
	}
	
	private void refreshContactState(ContactProfile chatTarget) {
		ContactsService contactsService = ContactsService.getInstance();
		// The parameter is already a ContactProfile, so the instanceof test only rejects a null
		// target.
		if (contactsService == null || !(chatTarget instanceof ContactProfile)) {
			return;
		}
		// a contact missing from the third party contacts is not active, one without the "interactive" tag is not interactive
		if (contactsService.getThirdPartyContacts() != null && contactsService.getThirdPartyContacts().get(chatTarget.getIdentifier()) == null) {
			active2 = false;
		} else if (contactsService.getThirdPartyContacts() != null && contactsService.getThirdPartyContacts().get(chatTarget.getIdentifier()) != null &&
				!((ContactProfile) contactsService.getThirdPartyContacts().get(chatTarget.getIdentifier())).hasTag("interactive")) {
			autoScroll2 = false;
			active2 = true;
		} else {
			active2 = true;
			autoScroll2 = true;
		}
		
		updateBlockedView(blocked);
	}
	
	private void updateBlockedView(boolean blocked) {
		// Precedence is blocked, then not active, then not interactive. The unblock hint shows
		// only for a blocked contact, and the input bar comes back only when none of the three
		// applies.
		if (blocked) {
			toggleMediaBar(true);
			emojiPanel.setVisibility(View.GONE);
			blockedContainer.setVisibility(View.VISIBLE);
			infoMessageText.setText(getString(R.string.userinfo_blocked_user));
			blockedHint.setVisibility(View.VISIBLE);
		} else {
			if (!active2){
				toggleMediaBar(true);
				emojiPanel.setVisibility(View.GONE);
				blockedContainer.setVisibility(View.VISIBLE);
				blockedHint.setVisibility(View.GONE);
				infoMessageText.setText(getString(R.string.userinfo_not_active_user));
			}
			
			else if (!autoScroll2){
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
	 * EMOJI shows the second page of the panel and STICKER the first.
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
		
		// The keyboard helper is told only when the mode really changes. NONE leaves the panel on
		// whatever page it was showing.
		if (inputMode != mode) {
			inputMode = mode;
			softKeyboard.notifyVisibility();
		}
	}
	
	private void collectContacts(List<XmppUser> users, boolean cleanList) {

		if (cleanList)
			resolvedUsers.clear();

		// Copies the list under its own lock so the loop below does not iterate a list that other
		// code holding the same lock may change.
		ArrayList<XmppUser> copy = new ArrayList<XmppUser>();
		synchronized (users) {
			copy.addAll(users);
		}
		
		for (final XmppUser user : copy) {
			// The local device's own id is never added to the recipients.
			if (user.getDisplayId().equals(deviceId)) {
				continue;
			}

			if (PaymentManager.getInstance().isPaymentEnabled(user.getDisplayId())) {
				resolvedUsers.add(user);
			} else {
				List<String> userIds = new ArrayList<String>();
				userIds.add(user.getDisplayId());
				final XmppGeneralManager.FetchUsersOperation operation = new XmppGeneralManager.FetchUsersOperation(userIds);
				// Users that are not payment-enabled are fetched asynchronously, so resolvedUsers
				// keeps growing after this method returns. Only "e164" users are kept. With
				// cleanList false, nothing stops a user from being added twice.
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
	
	private void initPaymentButton(View v) {
		paymentButton = (ImageButton) v.findViewById(R.id.action_payment);
		paymentButton.setVisibility(View.GONE);
	}	
	
	private void handlePaymentRecipient(String recipient) {
		if (PaymentManager.getInstance().isPaymentEnabled(recipient)) {
			handlePaymentService(recipient);
		} else {
			AlertDialogResultReceiver resultReceiver = new AlertDialogResultReceiver(getHandler());
			// The recipient travels in the receiver's payload so onResult can read it back after
			// the dialog closes.
			resultReceiver.setPayload(recipient);

			showDialogForResult(DIALOG_TAG_ADD_RECIPIENT_TO_CONTACTS_CONFIRM, this, resultReceiver);
			getMainActivity().showOkCancelResultDialog(null, getString(R.string.payment_unknown_recipient_message), resultReceiver);
		}
	}
	
	@Override
	public void onResult(DialogsResultReceiver resultReceiver, int resultCode, Bundle resultData) {
		if (resultReceiver instanceof AlertDialogResultReceiver) {
			// Acts only on the confirm dialog's positive button. Then it looks up the recipient
			// and, for an "e164" user, opens the new-contact screen.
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
								if (users != null) {
									// Only the first user returned is used.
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

	private void handlePaymentService(String recipient) {
		if (PaymentManager.getInstance().getSuggestedServices(recipient).isEmpty()) {
			if (isAdded() && getMainActivity() != null) {
				getMainActivity().showErrorDialog(getString(R.string.payment_unsupported_recipient_message));
			}
		} else {
			startPayment(recipient);
		}
	}
	
	private void startPayment(String recipient) {
		ArrayList<ContactGroup> services = PaymentManager.getInstance().getSortedServices(recipient);
		if (services.isEmpty()) {
			return;
		}
		
		// Built as GROUP_CHAT. Only the single-service path switches it to CHAT for one-to-one
		// chats, so the service chooser always gets the GROUP_CHAT kind.
		ChatTarget chatTarget = new ChatTarget(groupId, chatSubtitle, policy, displayName, avatarUrl, isGroupChat,
				ChatTarget.Kind.GROUP_CHAT);
		// With more than one service the user picks one in a dialog. With exactly one, money is
		// requested directly.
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
				CallSession2 call = SipController.getInstance().getCurrentCall();
				// Video recording is refused while a call is active.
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
				Intent intent = IntentUtils.createFilePickerIntent();
				// Starting an intent that no activity can handle throws ActivityNotFoundException,
				// so the missing case offers a file manager search instead.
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
				SelectorDialogResultReceiver resultReceiver = new SelectorDialogResultReceiver(getHandler()) {
					
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						if (Activity.RESULT_OK == resultCode &&
								resultData.containsKey("KEY_RESULT_DATA_SELECTION")) {
							int selection = resultData.getInt("KEY_RESULT_DATA_SELECTION");

							Intent intent = new Intent(Intent.ACTION_PICK);
							// Selections 0 and 1 follow the order of the titles passed to
							// SelectorDialog below, photos then videos. Both lists must change
							// together.
							switch (selection) {
							case 0:
								// The multi-image picker is used from Honeycomb on. Older devices
								// fall back to ACTION_PICK, and both paths report under the same
								// request code.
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
				SelectorDialogResultReceiver resultReceiver = new SelectorDialogResultReceiver(getHandler()) {
					
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						if (Activity.RESULT_OK == resultCode && resultData.containsKey("KEY_RESULT_DATA_SELECTION")) {
							 int selection = resultData.getInt("KEY_RESULT_DATA_SELECTION");
							 
							 // 0 is the current location and 1 the place picker, matching the
							 // order of the titles below.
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
        emojiButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// With the keyboard up, the button moves from stickers to emoji, then from emoji
            	// back to the keyboard. Otherwise it selects emoji and toggles.
            	if (softKeyboard.isVisible()) {
            		switch (inputMode) {
            			case STICKER: setInputMode(InputMode.EMOJI); break;
            			case EMOJI: softKeyboard.toggle(); break;
            			default:
            				setInputMode(InputMode.EMOJI);
            				softKeyboard.toggle();
            				break;
            		}
            	} else {
            		setInputMode(InputMode.EMOJI);
            		softKeyboard.toggle();
            	}
            }
        });
	}

	
	private void sendTextMessage(String messageId, String text) {
		String to = XmppUtils.getDomainFor(chatId2, isGroupChat);
		String destination = XmppUtils.buildAddress(chatId2, isGroupChat);
		// If either address cannot be built, the message is dropped silently and nothing is shown.
		if (TextUtils.isEmpty(to) || TextUtils.isEmpty(destination))
			return;
		
		Message2 message = Message2.createChatMessage(messageId, to, destination, text);
		
		// The timestamp goes through XmppUtils.adjustTime rather than the raw clock.
		long notifyTimestamp = XmppUtils.adjustTime(System.currentTimeMillis());

		CustomTime timeExtension = new CustomTime(notifyTimestamp);
		message.getStanza().addExtension(timeExtension);
		
		message.setSource("live");
		
		// Only text messages fetch remote info, and only for single-participant chats.
		if (message.isSingleParticipant())
			fetchRemoteInfo(message);

		requestPresenceSubscription();
			
		// The message is queued for sending before it is appended to the visible list.
		enqueueMessage(message);
		
		appendMessage(message);
	}
	
	private void setOutgoingMessageAcked(String messageId, long timestamp) {
		
		Log.d(TAG, "setOutgoingMessageAsAcked() " + messageId);
		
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
		
		// The flag only records whether the walk reached the acked id. If the walk broke off
		// first, the message is looked up directly so it still becomes SENT.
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

		String to = XmppUtils.getDomainFor(chatId2, isGroupChat);
		String destination = XmppUtils.buildAddress(chatId2, isGroupChat);
		// An empty fileId aborts the send, like a missing address.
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
		String to = XmppUtils.getDomainFor(chatId2, isGroupChat);
		String destination = XmppUtils.buildAddress(chatId2, isGroupChat);
		if (TextUtils.isEmpty(to) || TextUtils.isEmpty(destination) || location == null)
			return;

		// Longitude is passed before latitude.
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

}
