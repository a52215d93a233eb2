/*
 * Shows a dial pad whose keys play DTMF tones and feed characters to the number field by sending
 * synthetic key-down events through the host activity. A long press on "0" is reported by
 * PhoneKeyboardView as a local broadcast, and the receiver turns it into a plus key event in the
 * same way. The call button dials the field's number, or recalls the last stored number when the
 * field is empty. callNumber then sends a known contact to a contact call or a blocked-user
 * dialog, and any other number to a call by name. The receiver is registered in onCreate and
 * unregistered in onDestroy, and all views it drives are built in onCreateView.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.app.widget.PhoneKeyboardView;
import com.jalletec.indoona.core.analytics.DtmfPlayer;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.VoipConfig;

@SuppressLint("DrawAllocation")
public class PhoneKeyboardFragment extends BaseFragment{

	private PhoneKeyboardView keyboardView; 
	private Keyboard keyboard;
	
	/**
	 * Registered with LocalBroadcastManager in onCreate and removed in onDestroy; the null check
	 * there covers a destroy that happens before onCreate set it.
	 */
	private BroadcastReceiver keyPressReceiver;
	
	private EditText dialNumberField;
	private ImageView callButton;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only a long press whose label is exactly "0" has an effect. It sends KEYCODE_PLUS as a
		// key-down event with no matching key-up, built the same way as the digit keys' events in
		// onKey, so the activity routes it like a typed key.
		keyPressReceiver = new BroadcastReceiver() {
			public void onReceive(android.content.Context context, android.content.Intent intent) {
				
	            String action = intent.getAction();
	            
				if(PhoneKeyboardView.ACTION_KEYBOARD_LONG_PRESSED.equals(action))
				{
					String label = intent.getStringExtra(PhoneKeyboardView.EXTRA_KEYBOARD_LONG_PRESSED_LABEL);
					if (label != null && label.equals("0")) {
						long downTime = System.currentTimeMillis();
						long eventTime = downTime;
			            KeyEvent event = new KeyEvent(downTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
			            getActivity().dispatchKeyEvent(event);
					}
				}
			}};

		IntentFilter receiverFilter= new IntentFilter();
		receiverFilter.addAction(PhoneKeyboardView.ACTION_KEYBOARD_LONG_PRESSED);
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(keyPressReceiver, receiverFilter);	
		// While this activity is in front, the hardware volume keys adjust the music stream.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);		
		
		
		// load sound data
    	new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				
				// getInstance is called only to create the player before the first key press.
				// Posting it to a Handler runs it after onCreate has returned instead of during
				// it.
				DtmfPlayer.getInstance(Indoona.getAppContext());
			}
		});		
	}

	@Override
	public void onDestroy() {
		
		if (keyPressReceiver != null)
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(keyPressReceiver);	
		
		super.onDestroy();
	}
	
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Locks the host activity to portrait every time the view is built.
		getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The host must be a BaseActivity with a non-null support action bar, or this cast or the
		// calls below throw.
		ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);		
		
		keyboard = new Keyboard(getActivity(), R.xml.keyboard);
		
		View rootView = inflater.inflate(R.layout.fragment_phone_keyboard, container, false);
		
		// text field
		dialNumberField = (EditText) rootView.findViewById(R.id.etDialPhone);
		// setTextIsSelectable exists only from Honeycomb on, hence the version check and the
		// NewApi suppression. It lets the user place the selection that the backspace handler
		// reads.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			dialNumberField.setTextIsSelectable(true);
		
		// The add-contact button starts hidden, and the TextWatcher below shows it whenever the
		// field holds text.
		final View addContactView = rootView.findViewById(R.id.add_contact_iv);
		addContactView.setVisibility(View.INVISIBLE);
		addContactView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String dialledNumber = dialNumberField.getText().toString();
				if (!TextUtils.isEmpty(dialledNumber)) {
					// Prefills a new-contact form with only the dialled number. When IntentUtils
					// returns null, the click does nothing.
					Intent contactIntent = IntentUtils.newContactIntent("", dialledNumber, "");
					if (null != contactIntent) {
						startActivityForResult(contactIntent, 0);
					}
				}
			}
		});
		
		dialNumberField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s.toString()))
					addContactView.setVisibility(View.INVISIBLE);
				else
					addContactView.setVisibility(View.VISIBLE);
			}
		});
		
		// backspace
		View backspace = rootView.findViewById(R.id.backspace_iv);
		backspace.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// With a cursor and no selection, the character before the cursor is removed:
				// "1234" with the cursor at 2 becomes "134", and the cursor moves to 1. With a
				// selection from 1 to 3, "1234" becomes "14" and the cursor stays at 1. A cursor
				// at 0 with no selection leaves the text as it is.
				if (dialNumberField.getText().length() > 0) {

					int start = dialNumberField.getSelectionStart();
					int end = dialNumberField.getSelectionEnd();
	
					String allText = dialNumberField.getText().toString();
	
		            if(start > 0 && start == end) {
		                //If one char is selected - delete that char(by replacing it with the empty string)
		            	allText = allText.substring(0, start-1) + allText.substring(start, allText.length());
		            	start--;
		            } else if (start <= end) {
		                //Else - just delete all chars in selection (replace with empty string)
		            	String allText2 = new String(allText);
		            	allText = allText.substring(0, start) + allText2.substring(end, allText2.length());
		            } 
	
		            // setText replaces the whole content, so the cursor is put back explicitly at
		            // the computed position.
		            dialNumberField.setText(allText);
		            dialNumberField.setSelection(start);
		            
				}
			}
		});
		
		// backspace long click - delete all text
		backspace.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				dialNumberField.setText("");
	            dialNumberField.setSelection(0);
				return false;
			}
		});
		
		View recentsLayout = rootView.findViewById(R.id.recents_fl);
		recentsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The analytics event is sent before the call history opens as a child screen
				// titled call_list_title.
				AnalyticsFacade.getInstance().sendEvent("Calls", "Enter", "History");
				
				ChildActivity.start(getActivity(), getString(R.string.call_list_title),
						CallHistoryFragment.class.getCanonicalName(), null, null);
			}
		});
		
		// call image button
		callButton = (ImageView) rootView.findViewById(R.id.ibCall);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field makes the button a redial. The number that callNumber stored
				// under KEY_LAST_DIALED_NUMBER is copied into the field, with the cursor at its
				// end. If nothing was stored, dialedNumber stays empty and is still passed on
				// below.
				String dialedNumber = dialNumberField.getText().toString();
				if (TextUtils.isEmpty(dialedNumber)) { // just a simple recall
					dialedNumber = PrefsCache.getString("KEY_LAST_DIALED_NUMBER", "");
					dialNumberField.setText(dialedNumber);
					dialNumberField.setSelection(dialedNumber.length());
				}
				
				// Analytics counts a keypad call only when there is a number, whether typed or
				// recalled.
				if (!TextUtils.isEmpty(dialedNumber)) { // just a simple reCall
					AnalyticsFacade.getInstance().sendEvent("Calls", "Call", "Keypad");
				}
				
				// The E.164 form is preferred; when formatE164 gives an empty or null result, the
				// number is dialled as typed.
				String e164Number = VoipConfig.formatE164(dialedNumber);
				if (!TextUtils.isEmpty(e164Number))
					callNumber(e164Number);
				else
					callNumber(dialedNumber);
			}
		});

		// set up keyboard
		keyboardView = (PhoneKeyboardView) rootView.findViewById(R.id.keyboardView);	
		keyboardView.setKeyboard(keyboard);
		// Only onKey does anything; the swipe, text, press and release callbacks are left empty.
		keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
			@Override
			public void swipeUp() {
				
			}
			@Override
			public void swipeRight() {
				
			}		
			@Override
			public void swipeLeft() {
				
			}
			@Override
			public void swipeDown() {
				
			}
			@Override
			public void onText(CharSequence text) {
				
			}
			@Override
			public void onRelease(int primaryCode) {
				
			}
			@Override
			public void onPress(int primaryCode) {
				
			}
			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				
				// play tone
				int toneIndex = keyboardView.toKeyIndex(primaryCode);
				// toKeyIndex gives -1 for a key with no tone. The key event below is dispatched in
				// either case.
				if (toneIndex != -1)
					DtmfPlayer.getInstance(Indoona.getAppContext()).playTone(toneIndex);
				
				long downTime = System.currentTimeMillis();
				long eventTime = downTime;
	            // The key code from R.xml.keyboard is used directly as an Android KeyEvent code,
	            // so the characters the field receives depend on the codes written in that XML.
	            KeyEvent event = new KeyEvent(downTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
	            getActivity().dispatchKeyEvent(event);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onReady() {
		
	}

	/**
	 * Does nothing when no ContactsService instance exists. A known contact for which
	 * ContactsUtils.isBlocked is true gets the blocked-user dialog instead of a call. Only
	 * numbers matching no contact are stored for the empty-field recall.
	 */
	private void callNumber(String number) {
		ContactsService contactsSerivce = ContactsService.getInstance();
		if (contactsSerivce != null) {
			// The lookup uses the number exactly as passed, which from the call button is the
			// E.164 form whenever one could be made.
			Person contact = contactsSerivce.getIndoonaContactByMsisdn(number);
			if (contact != null) {
				if (ContactsUtils.isBlocked(contact.getIdentifier())) {
					getMainActivity().showOkDialog(null, getString(R.string.userinfo_unable_start_conversation_blocked_user, contact.getName()), (DialogInterface.OnClickListener) null);
				} else {
					CallService.callContact(this, contact);	
				}
			} else {
				PrefsCache.putWithExpiry("KEY_LAST_DIALED_NUMBER", number, 0);
				CallService.callByName(this, number, null);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}	
}
