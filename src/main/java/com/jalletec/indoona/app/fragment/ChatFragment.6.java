package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.MultiImagePickerGalleryActivity;
import com.jalletec.indoona.app.activity.ShareContactActivity;
import com.jalletec.indoona.app.adapter.ChatAdapter;
import com.jalletec.indoona.app.helpers.FragmentUtils;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.app.ui.MessageActionModeHelper;
import com.jalletec.indoona.app.ui.MessageSelectionHelper;
import com.jalletec.indoona.app.ui.RingtonePlayer;
import com.jalletec.indoona.app.ui.SoftKeyboardToggle;
import com.jalletec.indoona.app.ui.ViewSwitcherPair;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.messaging.MessageEvents;
import com.jalletec.indoona.core.e.extensions.ContactExtension;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.ConferenceLifecycleEvent;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.message.UserEventMessage;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.DisplayContactDataHolder;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.operation.GraphicQueue;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.CacheFiles;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;
import com.jalletec.indoona.core.util.XmppUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Chat screen fragment. It dispatches taps on chat items, turns activity results into outgoing
 * messages, and picks between two selection helpers by platform level. Calls above the minimum API
 * level are guarded by SDK_INT checks, which is why NewApi lint is suppressed.
 */
@SuppressLint("NewApi")
public class ChatFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,
								AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EmojiconsFragment.b_2,
								com.rockerhieu.emojicon.b_2.a_2, BaseActivity.BackPressHandler, MessageSelectionHelper.SelectionHost,
								StickerPanelTabFragment.OnStickerSelectedListener,
								XmppGeneralManager.Listener, MessageSender.Listener, MessageEvents.MessageListener {

	private static final String TAG = ChatFragment.class.getCanonicalName();
	/**
	 * Built from the canonical class name, so the action string is unique to this class.
	 */
	public  static final String ACTION_PRESENCE_SENSING = TAG + ".ACTION_PRESENCE_SENSING"; 

	/**
	 * Loads a snapshot of the stanza list handed in at construction, sorted in natural BaseStanza
	 * order.
	 */
	private static class MessageListLoader extends AsyncTaskLoader {
		
		private List<BaseStanza> messages;
		
		public MessageListLoader(Context context, List<BaseStanza> data) {
			super(context);
			this.messages = data;
		}

		public List<BaseStanza> getSortedMessages() {
			List<BaseStanza> sorted = new ArrayList<BaseStanza>();
			// Null entries are dropped first because Collections.sort compares the elements and
			// would fail on a null.
			for (BaseStanza message : messages) {
				if (message != null) {
					sorted.add(message);
				}
			}
			Collections.sort(sorted);
			return sorted;
		}
		
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Reloads every time the loader starts. No earlier result is reused.
			forceLoad();
		}

		@Override
		public Object loadInBackground() {
			return getSortedMessages();
		}
	}

	private enum InputMode { 
		NONE, EMOJI, STICKER ;
	}
	
	private long chatId;
	/**
	 * Static, so buffered forwards and their target survive this fragment being recreated, for
	 * example while another chat is opened to receive them.
	 */
	private static List<Message2> messageBuffer = new ArrayList<Message2>();
	private static String forwardTargetJid;
	
	//======= Messages =========
	private ChatAdapter messageAdapter;
	private StickyListHeadersListView messageList;
	private EditText messageInput;
	private RingtonePlayer audioPlayer;
	private ViewSwitcherPair voiceRecorder;
	private SoftKeyboardToggle keyboardToggle;
	
	private String avatarUrl;
	private String displayName;
	private String policy;
	private boolean blocked;
	private String groupId;
	private String chatId2;
	private boolean isGroupChat;
	private ArrayList<UserAddress> addedContacts;
	
	private int unreadCount = 0;
	private String pendingMediaType = null;
	private Uri cameraUri = null;
	private Uri[] imageUris = null;
	private ContactExtension pendingAttachment = null;
	
	private MessageSelectionHelper chatHandler;
	private ArrayList<Integer> selectedPositions;
	private boolean firstPage = true;
	private boolean hasLoaded = false;
	private boolean canLoadMore = false;
	private boolean contactsAdded = false;
	private MessageActionModeHelper chatNotifier;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		final Object object = parent.getItemAtPosition(position);
		
		// call
		if (object instanceof ConferenceLifecycleEvent) {
			ConferenceLifecycleEvent event = (ConferenceLifecycleEvent)object;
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
				// If the message carries no contact, or there is no activity, this falls through
				// to the default selection.
				final DeviceContact deviceContact = ((Message2)object).getContact();
				if (deviceContact != null && getMainActivity() != null) {
					getMainActivity().showOkCancelDialog(getString(R.string.contacts_add_contact), getString(R.string.contacts_alert_add_contact_text),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									getMainActivity();
									Intent addContactIntent = IntentUtils.getContactIntent(deviceContact, true);
									// 65000 is the request code for the add-contact result. It
									// matches no case in handleActivityResult.
									ChatFragment.this.startActivityForResult(addContactIntent, 65000);
								}
							}, null);
					return;
				}
			}
			
			// gallery activity will be launched for pictures
			else if (Message2.MessageType.PICTURE.equals(type)) {
				// Picture, text, movie and position taps do not return, so the item is also passed
				// to the default selection below.
				AnalyticsFacade.getInstance().sendEvent("Chat", "Tap", "MediaMessage");
				openGallery(message);
			}
			
			// we might be able to open links in text
			else if (Message2.MessageType.TEXT.equals(type)) {
				String content = message.getStanza().d();
				if (LinkUtils.containsUrl(content)) {
					String url = (String) LinkUtils.extractUrls(message.getStanza().d()).get(0);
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

				Intent viewFileIntent = null;
				// Every FILE path ends in the return below, so file items never reach the default
				// selection.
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
					// Text after the last dot, e.g. "report.pdf" gives "pdf". With no dot,
					// lastIndexOf is -1, so the whole name is used, e.g. "README".
					extension = path.substring(path.lastIndexOf(".") + 1);
					MimeTypeMap map = MimeTypeMap.getSingleton();
					mimeType = map.getMimeTypeFromExtension(extension);
					String filepath =  MediaUtils.getFilePathFromUri(Indoona.getAppContext(), attachment.main.uri);
				
					int sdk = Build.VERSION.SDK_INT;
					// From KitKat on, the file is opened only through a resolvable local path. If
					// there is none, no intent is built and the tap does nothing.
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
					// Without transfer data the file info is requested, except for a resent
					// message.
					if (transfer == null) {
						if (!message.isResent()) {
							fetchFileInfo(message, false);
						}
						return;
					} else if (CacheFiles.isCached(chatId2, transfer)) {
	            		File localFile = CacheFiles.getCacheFile(chatId2, transfer);
	      				extension = MimeTypeMap.getFileExtensionFromUrl(transfer.file.url);
	      				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	      				viewFileIntent = IntentUtils.createViewIntentForFile(localFile, mimeType);
	            	} else {
	            		// A download already in progress leaves the intent null, so the tap is
	            		// ignored until it ends.
	            		if (!Message2.DownloadState.DOWNLOADING.equals(message.getDownloadState())) {
	            			downloadMedia(message.getPacketId(), transfer.file.url, transfer.key);
	            			return;
	            		}
	            	}
				}
				
				if (viewFileIntent != null) {
					try {
						startActivity(viewFileIntent);
					} catch (ActivityNotFoundException e) {
						// The store search uses the extension when one exists, otherwise the file
						// path.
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
		
		super.handleActivityResult(requestCode, resultCode, data);
		
		// clear any previous selection
		if (messageList != null && messageList.getWrappedList() != null) {
			messageList.getWrappedList().clearChoices();
		}
		// Choices are cleared before any result is handled, so no selection outlives a returning
		// activity.
		resetChoices();
		
		switch (requestCode) {
			
			// pick image
			case 10:
				if (resultCode == Activity.RESULT_OK) {
					pendingMediaType = "picture";
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// The multi-image picker returns several URIs. On older versions only the
						// single data URI is read.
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
				if (resultCode == Activity.RESULT_OK) {
					String status = data.getExtras().getString("EXTRA_STATUS");
					// Delete and clone end this chat and return RESULT_OK to the caller. Clone
					// also passes on the gallery's extras. Any other status refreshes the peer's
					// details in place.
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
	
			case 15:
				if (resultCode == Activity.RESULT_OK) {
					Serializable serializable = data.getExtras().getSerializable(ShareContactActivity.EXTRA_CONTACT);
					// Only Person and DeviceContact payloads become an attachment. Other types are
					// ignored.
					if (serializable instanceof Person) {
						Person person = (Person)serializable;
						pendingAttachment = new ContactExtension(person);
					} else if (serializable instanceof DeviceContact) {
						DeviceContact contact = (DeviceContact)serializable;
						pendingAttachment = new ContactExtension(contact);
					}
				}
				break;
				
			case 16:
				if (resultCode == Activity.RESULT_OK) {
					pendingMediaType = "file";
					cameraUri = data.getData();
					
					// keep the read permission on the picked document
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Keeps only the read grant from the returned flags, so access to the
						// picked document persists past this result.
						int takeFlags = (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
						getActivity().getContentResolver().takePersistableUriPermission(cameraUri, takeFlags);
					}
					
					// refine the media type from the mime type
					String mimeType = MediaUtils.getMimeType(getActivity(), cameraUri);
					Logger.debug(TAG, "pick file, mime type: " + mimeType);
					String mediaType = MediaUtils.getMediaTypeName(mimeType);
					// The generic "file" type is kept unless the mime type maps to a more specific
					// media type name.
					if (!TextUtils.isEmpty(mediaType)) {
						pendingMediaType = mediaType;
					}
				}
				break;
				
			case 17:
				if (resultCode == Activity.RESULT_OK) {
					updateTitle();
					loadAvatar();
				}
				break;
				
			case 18:
				if (resultCode == Activity.RESULT_OK) {
					String shadedImage;
					if (!isGroupChat) {
						String accountJid = XmppGeneralManager.trimCompleted().removeTimer(chatId2);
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
					ArrayList<String> values = data.getStringArrayListExtra("RESULT_JIDS");
					if (values != null && values.size() > 0) {
						String selected = values.get(0);
						if (getMainActivity() != null) {
							
							// The target is recorded only when there are buffered messages, so an
							// empty buffer always ends in the error dialog.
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
									if (getMainActivity().getContactsService() != null && ContactsUtils.hasContact(selected)) {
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
										// Group targets come back as bare ids and are joined with
										// the group domain before the roster lookup.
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
					// Any non-OK result drops the pending forward, so it cannot go to a later
					// target.
					messageBuffer.clear();
					forwardTargetJid = null;
	
				}
				break;

			case 35:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri contactUri = data.getData();
					ArrayList<DeviceContact> contacts =
							ContactsUtils.loadDeviceContact(getActivity(), contactUri, false, true, true);
					if (contacts != null && contacts.size() > 0 && getActivity() != null) {
						// Marks that device contacts were handed to the contacts service during
						// this result.
						contactsAdded = true;
						((BaseActivity)getActivity()).getContactsService().setPendingDeviceContacts(contacts);
					}
				}
				break;

			case 36:
				if (resultCode == Activity.RESULT_OK) {
					Place place = PlacePicker.getPlace(data, getActivity());
					Location location = new Location("");
					location.setLatitude(place.getLatLng().latitude);
					location.setLongitude(place.getLatLng().longitude);
					// One packet id is shared by the local and the outgoing copy of the location,
					// so the two can be matched.
					String packetId = XmppUtils.randomUuid();
					sendLocationMessage(packetId, location, place.a().toString());
					sendLocationMessage2(packetId, location, place.a().toString());
				} else if (resultCode != Activity.RESULT_CANCELED && getMainActivity() != null) {
					getMainActivity().showErrorDialog(getString(R.string.error_place_picker_error));
				}
				break;
	
			// add picked contacts to the group
			case 10201:
				if (resultCode == Activity.RESULT_OK && data != null) {
					ArrayList<String> values = data.getStringArrayListExtra("RESULT_JIDS");
					final String serviceDomain = XmppUtils.getConfigDomain(true);
					final List<String> domainValues = new ArrayList<String>();
					if (getActivity() != null && ((BaseActivity)getActivity()).getContactsService() != null) {
						for (String value : values) {
							// Picked ids are turned into full addresses, e.g. "alice" becomes
							// "alice@" plus the service domain. This happens only while a contacts
							// service exists.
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
												// A picked contact whose full JID is in the
												// operation's admin list is reported as already
												// added instead of going to addedContacts.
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
									// With more than one such contact, their labels are listed.
									// With exactly one, a generic single-contact message is shown.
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
				if (resultCode == Activity.RESULT_OK && data != null) {
					XmppUser participant = (XmppUser)data.getSerializableExtra("SELECTED_PARTICIPANT");
					if (participant != null) {
						handlePaymentRecipient(participant.getJid());
					}
				}
				break;
			}
		
		// Runs after every request code. Each step does nothing unless its case stored pending
		// data.
		shareSingleMedia(cameraUri, pendingMediaType);
		shareMultipleMedia(imageUris, pendingMediaType, true);
		shareContact(pendingAttachment);
		// Must follow the sends. Clearing first would drop the pending media, and skipping it
		// would resend the same media on the next result.
		resetPendingMedia();
	}
	
	private void resetPendingMedia() {
		cameraUri = null;
		pendingMediaType = null;
		imageUris = null;
		pendingAttachment = null;
	}
	
	/**
	 * The same packet id ties the locally added message to the one sent, as in the media paths
	 * below.
	 */
	private void shareContact(ContactExtension contactExtension) {
		if (contactExtension != null) {
			String packetId = XmppUtils.randomUuid();
			addContactMessage(packetId, contactExtension);
			sendContactMessage(packetId, contactExtension);
		}
	}
	
	/**
	 * Non-Uri elements are skipped. With checkUri, each URI is re-resolved from its path, and a
	 * URI that cannot be resolved is skipped rather than sent.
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
	
	/**
	 * Sends nothing unless both a media type and a URI are pending.
	 */
	private void shareSingleMedia(Uri uri, String pendingMediaType) {
		if (!TextUtils.isEmpty(pendingMediaType) && uri != null) {
			Logger.debug(TAG, "shareSingleMediaIfAvailable, media to send: " + pendingMediaType);
			String packetId = XmppUtils.randomUuid();
			sendFileMessage(packetId, pendingMediaType, uri);
			sendMediaMessage(packetId, pendingMediaType, uri);
		}
	}
	
	private void sendMediaMessage(final String packetId, final String mediaType, final Uri uri) {
		Logger.debug(TAG, String.format("processActivityResult(%s, %s)", mediaType, uri));
		if (!TextUtils.isEmpty(mediaType) && uri != null) {
			// Movies are first processed on the graphics queue. On success the message is shown
			// with the local URI before upload. On failure it is still queued, just without a
			// local URI.
			if ("movie".equals(mediaType)) {
				final GraphicQueue.SaveImageTask imageTask = new GraphicQueue.SaveImageTask(uri);
				OperationQueue.enqueueOn(GraphicQueue.trimCompleted(), imageTask, getHandler(), 
						new Runnable() {
							@Override
							public void run() {
								final Uri localUri = (Uri)imageTask.getResult();
								Message2.Attachment pendingAttachment = 
										new Message2.Attachment(mediaType, uri, localUri);
								addAttachment(packetId, pendingAttachment);
								messageAdapter.notifyDataSetChanged();
								queueAttachment(packetId, pendingAttachment);
							}
						},
						new Runnable() {
							@Override
							public void run() {
								queueAttachment(packetId, new Message2.Attachment(mediaType, uri, null));
							}
						},
						0L);
				
			} else {
				// Other media types are queued directly, without a local URI.
				queueAttachment(packetId, new Message2.Attachment(mediaType, uri, null));
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			? chatNotifier.toggleItem(parent, position)
			: chatHandler.toggleItem(parent, position);
	}
	
}
