/*
 * Receives Android share intents (ACTION_SEND and ACTION_SEND_MULTIPLE) and forwards their content
 * into a chat. Once the queue service is ready, the intent is sorted by MIME type into a target
 * Bundle and the user's login is checked. A two-option selector then starts
 * ChatMultiUserInitializerActivity to pick a friend (request 1001) or a group (request 1002).
 * onResultReady sends analytics and either opens the chosen chat with the Bundle or, in
 * quick-return text mode, sends the text directly and finishes with a result code. A progress
 * dialog tracked by a DialogResultRegistry covers that direct send, and cancelling it finishes the
 * share.
 */
package com.jalletec.indoona.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.ProgressDialog2;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.app.fragment.ChatGroupListFragment;
import com.jalletec.indoona.app.fragment.ChatMultiUserAddressBookFragment;
import com.jalletec.indoona.app.resultreceiver.DialogResultRegistry;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.app.resultreceiver.ProgressDialogResultReceiver;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.XmppUtils;

import java.util.ArrayList;

public class ExternalShareActivity extends TrackedActivity implements DialogsResultReceiver.DialogResultListener {

	@Override
	protected String getLogTag() {
		return null;
	}

	@Override
	protected ServiceFlags createServiceFlags() {
		ServiceFlags serviceFlags = new ServiceFlags();
		serviceFlags.contactsEnabled = true;
		return serviceFlags;
	}

    private static final String CLASS_NAME = ExternalShareActivity.class.getCanonicalName();
    /**
     * Passed as the action to the ChatActivity start methods when a chat is opened from a share.
     */
    private static final String ACTION_OPEN_CHAT = CLASS_NAME + ".ACTION_OPEN_CHAT_FROM_EXTERNAL_SHARE";
    /**
     * The EXTRA_AVAILABLE_* keys name entries in the target Bundle; sendTextToChat reads
     * EXTRA_AVAILABLE_TEXT back from the Bundle returned by the picker.
     */
    public static final String EXTRA_AVAILABLE_TEXT = CLASS_NAME + ".EXTRA_AVAILABLE_TEXT";
    public static final String EXTRA_AVAILABLE_MIME_TYPE = CLASS_NAME + ".EXTRA_AVAILABLE_MIME_TYPE";
    public static final String EXTRA_AVAILABLE_STREAM = CLASS_NAME + ".EXTRA_AVAILABLE_STREAM";
    public static final String EXTRA_AVAILABLE_STREAM_ARRAY = CLASS_NAME + ".EXTRA_AVAILABLE_STREAM_ARRAY";
    public static final String EXTRA_AVAILABLE_VCARD = CLASS_NAME + ".EXTRA_AVAILABLE_VCARD";

	private String mimeType;
	/**
	 * Value sent with the analytics event: 1 for single shares, or the number of URIs in a
	 * multi-image share.
	 */
	private int sharedCount = 1;
	/**
	 * Only recomputed for text/plain shares and only read for them, so its default never affects
	 * other types.
	 */
	private boolean isUrl = true;
	private SelectorDialog selectorDialog;
	private DialogResultRegistry resultHelper;
	/**
	 * True only when the caller asked for it and the share is text/plain; it decides both direct
	 * sending and whether finishShare sets a result code.
	 */
	private boolean quickReturn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resultHelper = new DialogResultRegistry();
		// Re-attaches dialog receivers registered before recreation, such as the progress dialog's
		// receiver, so their results still reach onResult.
		resultHelper.restoreFromBundle(this, savedInstanceState);

		setContentView(R.layout.activity_external_share);
    }

	@Override
	protected void onQueueServiceReady() {
		super.onQueueServiceReady();
		// Any other intent action leaves the activity without a dialog.
		if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()) || Intent.ACTION_SEND.equals(getIntent().getAction())) {
            final Bundle targetParams = new Bundle();
			mimeType = getIntent().getType();
			// A share with no MIME type is ignored.
			if (mimeType != null) {
				// quick return is only honoured for plain text shares
				quickReturn = getIntent().getBooleanExtra("com.jalletec.indoona.EXTRA_QUICK_RETURN_WITH_RESULT", false);
				// For example, the extra set to true with type "image/png" still leaves
				// quickReturn false.
				quickReturn &= mimeType.startsWith("text/plain");
				if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
					// Multiple items are accepted only for images; a null URI list leaves the
					// Bundle empty, but the flow still goes on to the login check.
					if (mimeType.startsWith("image/")) {
						ArrayList<Uri> imageUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
						if (imageUris != null) {
							sharedCount = imageUris.size();
							targetParams.putParcelableArrayList(EXTRA_AVAILABLE_STREAM_ARRAY, imageUris);
							targetParams.putString(EXTRA_AVAILABLE_MIME_TYPE, "picture");
						}
					}else{
						onRefresh();
						showOkDialog(null, getString(R.string.error_share_unknown_file_type), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// RESULT_FIRST_USER marks a failed share; finishShare reports it
								// to the caller only in quick-return mode.
								finishShare(ExternalShareActivity.this, 0, Activity.RESULT_FIRST_USER);
							}
						});
						return;
					}
				} else if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
					if (mimeType.startsWith("text/plain")) {
						String sendText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
						// Update url information
						isUrl = URLUtil.isValidUrl(sendText);
						targetParams.putString(EXTRA_AVAILABLE_TEXT, sendText);
					} else if (mimeType.startsWith("text/x-vcard")) {
						Uri streamUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
						targetParams.putParcelable(EXTRA_AVAILABLE_VCARD, streamUri);
					} else if (mimeType.startsWith("application/")) {
						Uri streamUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
						targetParams.putString(EXTRA_AVAILABLE_MIME_TYPE, "file");
						targetParams.putParcelable(EXTRA_AVAILABLE_STREAM, streamUri);
					} else if (mimeType.startsWith("image/") || mimeType.startsWith("video/") || mimeType.startsWith("audio/")) {
						Uri streamUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
						targetParams.putParcelable(EXTRA_AVAILABLE_STREAM, streamUri);
						String mediaType = "picture";
						if (mimeType.startsWith("video/")) {
							mediaType = "movie";
						}
						else if (mimeType.startsWith("audio/")){
							mediaType = "sound";
						}
						targetParams.putString(EXTRA_AVAILABLE_MIME_TYPE, mediaType);
					}else{
						onRefresh();
						showOkDialog(null, getString(R.string.error_share_unknown_file_type), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								finishShare(ExternalShareActivity.this, 0, Activity.RESULT_FIRST_USER);
							}
						});
						return;
					}
				}
				// Ensure user logged in
				String MSISDN = AccountApi.getMsisdn();
				String password = AccountApi.getPassword();
				if (TextUtils.isEmpty(MSISDN) || TextUtils.isEmpty(password)) {
					Intent intent = new Intent(ExternalShareActivity.this, RegistrationActivity.class);
					startActivity(intent);
					finish();
				} else {
					showShareTargetDialog(targetParams);
				}
			}
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		resultHelper.saveToBundle(outState);
		super.onSaveInstanceState(outState);
	}

    private void showShareTargetDialog(final Bundle targetParams) {
	    // One intent serves both options; the target Bundle goes out under CHAT_TARGET_PARAMETERS
	    // and is expected back under the same key in onResultReady.
	    final Intent intent = new Intent(this, ChatMultiUserInitializerActivity.class);
		intent.putExtra("CHAT_MULTI_SHARE", true);
		intent.putExtra("CHAT_TARGET_PARAMETERS", targetParams);
        String[] options = new String[]{
		    getString(R.string.option_share_with_a_friend),
		    getString(R.string.option_share_in_group),  };

	    SelectorDialogResultReceiver receiver = new SelectorDialogResultReceiver(getHandler()) {
		    @Override
		    protected void onReceiveResult(int resultCode, Bundle resultData) {
			    // A -1 result carrying a selection index starts the picker; a result of 1 is
			    // treated as a cancellation; other codes do nothing.
			    if (-1 == resultCode) {
				    if (resultData.containsKey("KEY_RESULT_DATA_SELECTION"))
					    switch (resultData.getInt("KEY_RESULT_DATA_SELECTION")) {
						    // The request code is how onResultReady tells a private chat (1001)
						    // from a group chat (1002).
						    case 0:
			                    // share with a friend
								onRefresh();
							    intent.putExtra("CHAT_MULTI_FRAGMENT", ChatMultiUserAddressBookFragment.class.getCanonicalName());
							    startActivityForResult(intent, 1001);
							    break;
						    case 1:
			                    // share in a group
								onRefresh();
							    intent.putExtra("CHAT_MULTI_FRAGMENT", ChatGroupListFragment.class.getCanonicalName());
							    startActivityForResult(intent, 1002);
							    break;
					    }
			    } else if (1 == resultCode) {
				    AnalyticsFacade.getInstance().sendEvent("External", "Share", "Cancelled");
				    finishShare(ExternalShareActivity.this, 0, Activity.RESULT_CANCELED);
			    }
		    }
	    };

        Bundle args = SelectorDialog.createArguments(R.drawable.ic_launcher, getString(R.string.app_name), options, receiver);
		// The reference is kept so onDestroy can dismiss the selector.
		selectorDialog = (SelectorDialog) BaseAlertDialog.showFragment(getSupportFragmentManager(), SelectorDialog.class.getCanonicalName(), args);
    }

	/**
	 * Clears the type, text and stream on the incoming intent, so a later pass through
	 * onQueueServiceReady finds no MIME type and does not parse the share or show the selector
	 * again.
	 */
	private void onRefresh() {
		getIntent().setType(null);
		getIntent().putExtra(Intent.EXTRA_TEXT, (String) null);
		getIntent().putExtra(Intent.EXTRA_STREAM, (Uri) null);
	}

    @Override
    protected void onDestroy() {
        if (selectorDialog != null) {
            // dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss
            // throws once instance state has been saved.
            selectorDialog.dismissAllowingStateLoss();
        }
	    super.onDestroy();
    }

	@Override
	protected void onResultReady(int requestCode, int resultCode, Intent data) {
		super.onResultReady(requestCode, resultCode, data);

		boolean startEO = quickReturn;
		if (requestCode == 1001 || requestCode == 1002) {
			// A non-OK result or missing data counts as a cancellation and ends the share.
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The analytics label follows the MIME prefix; audio shares have no branch here,
				// so they send no share event.
				if (mimeType != null) {
					if (mimeType.startsWith("image/")) {
						AnalyticsFacade.getInstance().sendEventWithValue("External", "Share", "Image", sharedCount);
					}
					else if (mimeType.startsWith("video/")) {
						AnalyticsFacade.getInstance().sendEventWithValue("External", "Share", "Video", sharedCount);
					}
					else if (mimeType.startsWith("text/x-vcard")) {
						AnalyticsFacade.getInstance().sendEventWithValue("External", "Share", "Contact", sharedCount);
					}
					else if (mimeType.startsWith("text/plain")) {
						if (isUrl) {
							AnalyticsFacade.getInstance().sendEventWithValue("External", "Share", "Url", sharedCount);
						}
						else {
							AnalyticsFacade.getInstance().sendEventWithValue("External", "Share", "Text", sharedCount);
						}
					}
					else if (mimeType.startsWith("application/")) {
						AnalyticsFacade.getInstance().sendEventWithValue("External", "Share", "File", sharedCount);
					}
				}
				Bundle params = data.getBundleExtra("CHAT_TARGET_PARAMETERS");
				// If the picker returned no target Bundle, nothing further happens.
				if (params != null) {
					// joined
					ArrayList<String> receivers = data.getStringArrayListExtra("RESULT_JIDS");
					if (receivers != null && receivers.size() > 0) {
						// Only the first selected JID is used, even if the picker returned
						// several.
						final String jid = receivers.get(0);
						if (requestCode == 1001) {
							// open the chat message, with the extra parameter
							// private chat
							boolean available = true;
							// The check runs only when the contacts service is available. If
							// the JID is blocked (isBlocked), the share stops with the
							// blocked-user dialog.
							if (getContactsService() != null){
								if (ContactsUtils.isBlocked(jid)) {
									available = false;
								}
							}
							if (!available) {
								//contact not available
								showOkDialog(getString(R.string.alert_title_error), getString(R.string.userinfo_blocked_user), new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										finishShare(ExternalShareActivity.this, 0, Activity.RESULT_FIRST_USER);
									}
								});
								return;
							}
							// Quick-return mode sends the text straight away and never opens the
							// chat screen.
							if (startEO){
								sendTextToChat(jid, false, params);
							}
							else{
								ChatActivity.startChatWithHolder(ExternalShareActivity.this, loadContactData(jid, ""), params, ACTION_OPEN_CHAT);
								finish(); // remove itself
							}
						}
						else if (requestCode == 1002) {
							// open the chat message, with the extra parameter
							// group chat
							final String fullJid = XmppUtils.joinJid(jid, XmppUtils.getConfigGroupDomain(true));
							RosterContact contact = XmppGeneralManager.trimCompleted().findEntry(fullJid);
							if (contact != null) {
								if (startEO){
									sendTextToChat(jid, true, params);
								}
								else{
									ChatActivity.startChatWithXmppUser(ExternalShareActivity.this, contact.getRosterEntry(), params, ACTION_OPEN_CHAT);
									finish(); // remove itself
								}
							}
						}
					}
				}
			}
			else {
				AnalyticsFacade.getInstance().sendEvent("External", "Share", "Cancelled");
				finishShare(ExternalShareActivity.this, 0, Activity.RESULT_CANCELED);
			}
		}
	}

	/**
	 * Sends the shared text as one message to jid and finishes with a toast and result code. Empty
	 * text yields a word_error failure, and no XMPP connection yields an "unavailable" failure.
	 * Otherwise the operation is enqueued, and its success or failure Runnable runs on this
	 * activity's handler.
	 */
	private void sendTextToChat(final String jid, boolean group, Bundle params){
		String text = params.getString(EXTRA_AVAILABLE_TEXT);
		if (!TextUtils.isEmpty(text)){
			if (!XmppGeneralManager.trimCompleted().isConnected()) {
				finishShare(ExternalShareActivity.this, R.string.alert_init_unavailable, Activity.RESULT_FIRST_USER);
			}
			else{
				// Shown before enqueueing, so the user can cancel; that cancellation reaches
				// onResult and ends the share.
				showProgressDialog(R.string.share_extension_sending_a_message, 0);
				// Each message gets a fresh random UUID as its id.
				MessageSender.SendMessageOperation operation = MessageSender.SendMessageOperation.createTextMessage(XmppUtils.randomUuid(), jid, text, group);
				OperationQueue.enqueueOn(MessageSender.trimCompleted(), operation, getHandler(),
						new Runnable() { @Override public void run() {
							finishShare(ExternalShareActivity.this, R.string.chat_did_send_msg_message, Activity.RESULT_OK);
						} },
						new Runnable() { @Override public void run() {
							finishShare(ExternalShareActivity.this, R.string.chat_aborted_send_alert_message, Activity.RESULT_FIRST_USER);
						} }, 0L);
			}
		}
		else{
			finishShare(ExternalShareActivity.this, R.string.word_error, Activity.RESULT_FIRST_USER);
		}
	}


	/**
	 * A resId of 0 skips the toast. The application context keeps the toast showing after the
	 * activity finishes, and the result code is set only in quick-return mode.
	 */
	private void finishShare(BaseActivity activity, int resId, int resultCode){
		if (resId != 0)
			Toast.makeText(Indoona.getAppContext(), resId, Toast.LENGTH_LONG).show();
		if (quickReturn)
			setResult(resultCode);
		activity.finish();
	}

	private void showProgressDialog(final int messageResId, final int messageDetailResId) {
		// Any progress dialog already shown under the same tag is removed first, so at most one is
		// on screen.
		ProgressDialog2 dialog1 = (ProgressDialog2) getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_PROGRESS");
		if (dialog1 != null) {
			getSupportFragmentManager().beginTransaction().remove(dialog1).commitAllowingStateLoss();
		}
		Context context = Indoona.getAppContext();

		ProgressDialogResultReceiver receiver = new ProgressDialogResultReceiver(getHandler());
		// Registering under the dialog tag lets the registry save and restore this receiver across
		// recreation.
		resultHelper.register("DIALOG_TAG_PROGRESS", this, receiver);

		// A detail resource of 0 gives an empty second line.
		String message2 = messageDetailResId != 0 ? context.getString(messageDetailResId) : "";
		ProgressDialog2 dialog = ProgressDialog2.newInstance(false, R.drawable.ic_launcher, context.getString(R.string.app_name),
				context.getString(messageResId), message2, receiver);
		dialog.show(getSupportFragmentManager(), "DIALOG_TAG_PROGRESS");
	}

	@Override
	public void onResult(DialogsResultReceiver dialogsResultReceiver, int resultCode, Bundle resultData) {
		// Only the progress dialog's receiver is handled: it is unregistered and the share
		// finishes as cancelled.
		if (dialogsResultReceiver instanceof ProgressDialogResultReceiver) {
			resultHelper.unregister(dialogsResultReceiver);
			finishShare(this, 0, Activity.RESULT_CANCELED);
		}
	}
}
