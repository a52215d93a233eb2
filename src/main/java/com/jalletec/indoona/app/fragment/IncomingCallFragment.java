package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.CallActivity;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.core.call.CallSession2;
import com.jalletec.indoona.core.call.CallSession2.CallStateHolder;
import com.jalletec.indoona.core.model.DisplayContactDataHolder;
import com.jalletec.indoona.core.service.ContactsService;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows an incoming call, keeps its status text in step with the current CallSession2 while
 * started, and refreshes the caller avatar when contact lists change.
 */
public class IncomingCallFragment extends BaseFragment implements Observer {

	private static final String TAG = IncomingCallFragment.class.getCanonicalName();

	private CallService callService;
	private CallActivity callActivity;

	private TextView statusText;
	private ImageButton chatButton;
	private ImageView declineButton;
	private ImageView acceptButton;

	private BroadcastReceiver contactsReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		callService = CallService.getInstance();
		callActivity = (CallActivity) getMainActivity();
	}

	@Override
	public void onStart() {

		Log.d(TAG, "onStart()");

		super.onStart();

		CallSession2 call = callService.getCall();
		if (call != null) {
			// Shows the current state before observing, so the screen is correct even if no change
			// event follows.
			updateCallState(call.getState());
			call.addObserver(this);
		}

		contactsReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();

				if (ContactsService.ACTION_INDOONA_CONTACTS_UPDATED.equals(action) || ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED.equals(action) || ContactsService.ACTION_THIRD_PARTY_CONTACTS_UPDATED.equals(action)) {
					Activity activity = getActivity();
					Handler handler = getHandler();
					// The refresh is skipped when the fragment is detached or has no handler.
					if (activity != null && handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Log.d(TAG, "setCallerAvatar from broadcast receiver");
								setCallerAvatar(getView());
							}
						});
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(ContactsService.ACTION_INDOONA_CONTACTS_UPDATED);
		filter.addAction(ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED);
		filter.addAction(ContactsService.ACTION_THIRD_PARTY_CONTACTS_UPDATED);

		// Registered in onStart and unregistered in onStop, so updates arrive only while visible.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactsReceiver, filter);
	}

	@Override
	public void onStop() {

		Log.d(TAG, "onStop()");

		CallSession2 call = callService.getCall();
		if (call != null) {
			call.removeObserver(this);
		}

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactsReceiver);

		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView()");

		boolean enableChat = false;
		boolean enableAnswer = false;
		boolean enableDecline = false;

		View view = inflater.inflate(R.layout.fragment_incoming_call, container, false);

		CallSession2 call = callService.getCall();

		// Answer and decline start enabled only for an incoming call, and chat only when the call
		// has a local id.
		if (call != null) {
			switch (call.getState()) {
				case CallStateIncoming:					
					enableAnswer = true;
					enableDecline = true;
					break;
			}
			if (null != call.getLocalId())
				enableChat = true;
		}

		setCallerAvatar(view);
		((TextView) view.findViewById(R.id.display_name_tv)).setText(callService.getPeerName());

		statusText = (TextView) view.findViewById(R.id.call_status_tv);

		acceptButton = (ImageView) view.findViewById(R.id.accept_btn);
		acceptButton.setEnabled(enableAnswer);
		acceptButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An accept during an active mobile call only shows a warning; the call stays
				// unanswered.
				if (callService.isMobileCallActive()) {
					// warn the user about the ongoing mobile call
					callActivity.showOkDialog(
							getString(R.string.alert_title_warning),
							getString(R.string.alert_ongoing_mobile_call), null);
				}
				else {
					callService.acceptCall();
				}
			}
		});

		declineButton = (ImageView) view.findViewById(R.id.decline_btn);
		declineButton.setEnabled(enableDecline);
		declineButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callService.hangupCall();
			}
		});

		view.findViewById(R.id.minimize_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callActivity.clearCurrentActivity();
			}
		});


		chatButton = (ImageButton) view.findViewById(R.id.chat_btn);
		chatButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callActivity != null) {
					// Five quoted canned replies, then the chat entry, which must stay last. The
					// quotes are for display and are stripped before sending: "\"Hi\"" becomes
					// "Hi".
					final String[] options = {
							String.format("\"%s\"", getString(R.string.call_action_default_0)),
							String.format("\"%s\"", getString(R.string.call_action_default_1)),
							String.format("\"%s\"", getString(R.string.call_action_default_2)),
							String.format("\"%s\"", getString(R.string.call_action_default_3)),
							String.format("\"%s\"", getString(R.string.call_action_default_4)),
							getString(R.string.chat_word_chat)
					};

					Bundle args = SelectorDialog.createArguments(0, null, options,
							new SelectorDialogResultReceiver(getHandler()) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							// Ignores cancel, and any result that has no selection.
							if (Activity.RESULT_OK == resultCode && resultData.containsKey("KEY_RESULT_DATA_SELECTION")) {
								int index = resultData.getInt("KEY_RESULT_DATA_SELECTION");

								// the last option opens the chat, the others send the quoted message
								if (index == (options.length - 1)) {
									callActivity.fireQueueServiceReady();
								}
								else {
									String message = options[index].substring(1, options[index].length() - 1);
									callActivity.sendCourtesyMessage(message);
								}

								// once we use the chat option, we should end the call
								callService.hangupCall();
							}
						}
					}, getString(R.string.word_cancel));

					BaseAlertDialog.showFragment(getFragmentManager(), SelectorDialog.class.getCanonicalName(), args);											
				}
			}
		});
		chatButton.setEnabled(enableChat);

		return view;
	}

	/**
	 * A null view is only logged, since the broadcast and onReady can arrive before or after the
	 * view exists. The image URL starts as getDisplayName() and is replaced by the contact's
	 * avatar URL when that one is non-empty.
	 */
	private void setCallerAvatar(View view) {
		if (view == null) {
			Log.d(TAG, "setCallerAvatar() null view");
		}
		else {
			Log.d(TAG, "setCallerAvatar() ok");
			String sessionId = callService.getSessionId();
			String peerName = callService.getPeerName();
			String avatarUrl = callService.getDisplayName();

			if (!TextUtils.isEmpty(sessionId)) {
				DisplayContactDataHolder contactData = getContactData(sessionId, peerName);
				if (contactData != null) {
					if (!TextUtils.isEmpty(contactData.getAvatarUrl()))
						avatarUrl = contactData.getAvatarUrl();
				}
			}

			ImageView contactAvatarImageView = (ImageView) view.findViewById(R.id.avatar_iv);
			new AvatarBuilder(getActivity())
					.setFullName(sessionId, peerName)
					.setSizeResource(R.dimen.user_avatar_big)
					.setImageUrl(avatarUrl)
					.loadInto(contactAvatarImageView);

			ImageView bkgImage = (ImageView) view.findViewById(R.id.bkg_pic);
			// Same image for the background, but unshaped, without initials and at default size.
			new AvatarBuilder(getActivity())
					.setFullName(sessionId, peerName)
					.setSizeResource(R.dimen.user_avatar_blurred_background)
					.setImageUrl(avatarUrl)
					.setShape(AvatarBuilder.AvatarShape.NONE, 0)
					.setShowInitials(false)
					.setDefaultSize()
					.loadInto(bkgImage);
		}
	}

	@Override
	public void onReady() {
		setCallerAvatar(getView());
	}

	private void updateCallState(final CallStateHolder.CallState state) {

		String text = null;

		// Only the incoming state enables the buttons; no state here disables them. In call, the
		// timer text starts at zero.
		switch (state) {
			case CallStateWaitingForIncoming:
				text = getString(R.string.call_state_waiting_for_incoming);
				break;
			case CallStateIncoming:
				declineButton.setEnabled(true);
				chatButton.setEnabled(true);
				acceptButton.setEnabled(true);
				text = getString(R.string.call_state_incoming);
				break;
			case CallStateInCall:
				text = DateUtils.formatElapsedClock(0);
				break;
			case CallStateCanceled:
				text = getString(R.string.call_state_canceled);
				break;
			case CallStateFailed:
				text = getString(R.string.call_state_failed);
				break;
			case CallStateTerminating:
				text = getString(R.string.call_state_terminating);
				break;
			case CallStateTerminated:
				text = getString(R.string.call_state_terminated);
				break;
			default:
				break;
		}

		// statusText stays null until onCreateView has run.
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	@Override
	public void update(final Observable observable, final Object data) {

		// Observer callbacks are posted to the fragment handler before touching views, and dropped
		// if the fragment has detached by then.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity != null && observable instanceof CallStateHolder) {
					updateCallState(((CallStateHolder) observable).getState());
				}
			}
		});
	}
}
