/*
 * Runs a three-screen phone registration inside one ViewAnimator: phone number, then PIN, then
 * name and avatar. Each confirm action goes through onNumberDone, onPinDone or onProfileDone and
 * starts a chain of OperationQueue requests: device authorization, PIN request, registration,
 * authentication and activation. The final JSON is handed to the host activity. A successful PIN
 * request starts a 60-second countdown; when it ends, a voice call with the PIN is requested. The
 * current step, entry step, number, countdown and profile data live in fields and go into the
 * saved-state bundle, so the flow resumes on the same screen. An SMS receiver fills in and submits
 * the PIN when a message from a known sender arrives.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.AvatarImageActivity;
import com.jalletec.indoona.app.activity.CameraRecorderActivity;
import com.jalletec.indoona.app.activity.CountryListActivity;
import com.jalletec.indoona.app.activity.MultiImagePickerGalleryActivity;
import com.jalletec.indoona.app.activity.RegistrationActivity;
import com.jalletec.indoona.app.activity.RegistrationActivity.RegistrationStep;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.app.helpers.ViewUtils;
import com.jalletec.indoona.app.media_recorder.ImageOrientationHelper;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.callback.JsonResponseListener;
import com.jalletec.indoona.core.analytics.CountryManager;
import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.model.PhoneNumber;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.core.operation.GraphicQueue;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.parser.ProfileParser;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;
import com.jalletec.indoona.core.util.VoipConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends BaseFragment
{
	/**
	 * Screen currently shown. Its ordinal is used directly as the ViewAnimator child index in
	 * onCreateView, so the enum order must match the order of the screens in the layout.
	 */
	private RegistrationStep step;
	/**
	 * Back and home navigation compare this ordinal with PIN or USER to decide whether an earlier
	 * screen may be shown again. Entering directly at PIN records NUMBER here, so back from PIN
	 * returns to the number screen.
	 */
	private RegistrationStep entryStep; // which section is the gateway to the registration flow
	/**
	 * Selected country and dialing data. submitNumber dereferences it for the suffix and the parse
	 * label, so it must be set before a number is submitted.
	 */
	PhoneNumber country;
	
	EditText nameField, surnameField;
	ViewAnimator animator;
	private String userName = null;
	private String userSurname = null;
	private String userId = null;
	View rootView;
	EditText pinField;
	TextView pinMessage, pinMessage2;
	TextView userMessage;
	EditText numberField;
	/**
	 * E.164 number produced by submitNumber or passed in the arguments. It is reused for the PIN
	 * request, the PIN call, registration and the PIN instructions text.
	 */
	String msisdn;
	TextView countryLabel;
	ImageView avatarView;
	
	// gestisce l'attesa dell'sms di registrazione / attivazione in background
	private BroadcastReceiver smsReceiver;  
	
	// gestisce l'attesa della disponibilità della lista prefissi / country in background 
	private BroadcastReceiver pinReceiver; 
	
	/**
	 * At most one countdown is live: cancelTimer runs before every new CountDownTimer is created,
	 * and again in onDestroy.
	 */
	private CountDownTimer countdownTimer;
	private String avatarUrl = null;
	/**
	 * Seconds left on the PIN countdown. 60 is the full value, so nothing is saved for it. 0 means
	 * the countdown ended and a PIN call was requested. tickTimer decrements it once per tick.
	 */
	private int timerSeconds = 0;


	/**
	 * False while a submission is pending. onPinDone and onProfileDone refuse to send again until
	 * a request callback resets it to true.
	 */
	boolean acceptEnabled = true;

	/**
	 * Sets up the flow from one of two sources. With saved state it restores the step, the number,
	 * the user data and any running countdown. Otherwise it reads the fragment arguments to choose
	 * the entry screen and configures the action bar for it. In both cases it registers the SMS
	 * receiver at the end.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Default entry screen when neither saved state nor arguments name one.
		step = RegistrationStep.NUMBER;
		
		Bundle savedState = null;
		Bundle args = null;
		if (savedInstanceState != null)
		{
			savedState = savedInstanceState;
			step = (RegistrationStep) savedState.getSerializable(RegistrationActivity.EXTRA_STARTING_SECTION);
			if(savedState.containsKey("EXTRA_COUNTRY_DIALING_CODE")){
				country = (PhoneNumber) savedState.getSerializable("EXTRA_COUNTRY_DIALING_CODE");
			}
			msisdn = savedState.getString("EXTRA_E164_MSISDN");
			entryStep = (RegistrationStep) savedState.getSerializable("EXTRA_ENTRY_TAG");
			// getInt returns 0 when the key is absent. onSaveInstanceState omits the key when the
			// countdown was still at 60, so that case restores as 0.
			timerSeconds = savedState.getInt("EXTRA_TIMER_PIN");
			// Only a partly elapsed countdown is restarted. For example, a saved 42 builds a 42000
			// ms timer ticking every second. Values of 0 or 60 start nothing.
			if ((timerSeconds < 60) && timerSeconds > 0)
			{
				if (timerSeconds > 0) 
					cancelTimer(); // cancella il vecchio timer
				
				countdownTimer = new CountDownTimer(timerSeconds*1000, 1000L) {
					@Override
					public void onTick(long millisUntilFinished) {
						tickTimer();
					}
					
					@Override
					public void onFinish() 
					{
						// A voice PIN call is only requested if the user is still on the PIN or
						// number screen when the restored countdown ends.
						if ((step == RegistrationStep.PIN) || (step == RegistrationStep.NUMBER))
						{
							requestCallPin(msisdn); // richiede la telefonata con il pin
						}
						
						timerSeconds = 0;
						cancelTimer();
						updatePinCountdown(timerSeconds);
					}

				}.start();	
			}
			
			// Views do not exist yet at this point. updatePinCountdown only touches the text views
			// when pinMessage2 is non-null, so here it changes nothing visible.
			updatePinCountdown(timerSeconds);
			
			userId = savedState.getString("EXTRA_USER_ID");
			userName = savedState.getString("EXTRA_USER_NAME");
			userSurname = savedState.getString("EXTRA_USER_SURNAME");
			avatarUrl = savedState.getString("EXTRA_AVATAR_URL");
		}
		else
		{
			// First creation: the arguments decide which screen opens and how the action bar
			// looks.
			args = getArguments();
			getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
			getMainActivity().getSupportActionBar().setTitle(getString(R.string.registration_number_title));
			acceptEnabled = true;
			if (args != null && args.containsKey(RegistrationActivity.EXTRA_STARTING_SECTION))
			{
				step = (RegistrationStep) getArguments().getSerializable(RegistrationActivity.EXTRA_STARTING_SECTION);
				entryStep = step;
				if (step == RegistrationStep.USER)
				{
					getMainActivity().getSupportActionBar().setTitle(getString(R.string.registration_user_title));
					getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getMainActivity().getSupportActionBar().setHomeButtonEnabled(false);

					// A USER entry takes the user id from the arguments if present. Otherwise it
					// parses the id from the stored auth result.
					if (args.containsKey(RegistrationActivity.EXTRA_USER_ID))
					{
						userId = (String) getArguments().getSerializable(RegistrationActivity.EXTRA_USER_ID);
					}
					else
					{
						userId = AccountApi.parseUserId(AccountApi.loadAuthResult(false));
					}
					if (args.containsKey("EXTRA_AVATAR_URL"))
					{
						avatarUrl = (String) getArguments().getString("EXTRA_AVATAR_URL");
					}
					else
					{
						avatarUrl = null;
					}

					// Restores whatever saveUserName stored before the avatar picker was opened.
					userName = loadInsertedUserName();
					userSurname = loadInsertedUserSurname();
					
				}
				else if (step == RegistrationStep.NUMBER)
				{
					getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getMainActivity().getSupportActionBar().setHomeButtonEnabled(false);

				}
				else if (step == RegistrationStep.PIN)
				{
					// Marks NUMBER as the entry point so back from PIN can still return to the
					// number screen.
					entryStep = RegistrationStep.NUMBER;
					msisdn = getArguments().getString("EXTRA_E164_MSISDN");
					if(getArguments().containsKey("EXTRA_COUNTRY_DIALING_CODE")){
						country = (PhoneNumber) getArguments().getSerializable("EXTRA_COUNTRY_DIALING_CODE");
					}
					String insertedMsisdn = getArguments().getString("EXTRA_INSERTED_MSISDN");
					// Besides storing the number, this immediately calls authorizeDevice, so
					// entering at PIN sends a fresh PIN request.
					saveInsertedMsisdn(insertedMsisdn);
				}
			} // if args

			// Full countdown value. Because 60 is not below 60, nothing is saved until the
			// countdown actually ticks.
			timerSeconds = 60;
		}
		
		registerSmsReceiver();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The step is read from the tag of the currently displayed child, set in setupViews,
		// rather than from the step field. This saves what is really on screen.
		outState.putSerializable(RegistrationActivity.EXTRA_STARTING_SECTION,  (RegistrationStep) animator.getCurrentView().getTag());
		if (country != null) outState.putSerializable("EXTRA_COUNTRY_DIALING_CODE", country);
		if (msisdn != null) outState.putString("EXTRA_E164_MSISDN", msisdn);
		if (entryStep != null) outState.putSerializable("EXTRA_ENTRY_TAG", entryStep);
		// Only a countdown in progress or finished is saved. A value of 0 is saved too and
		// restores as "call already requested".
		if (timerSeconds < 60) outState.putInt("EXTRA_TIMER_PIN", timerSeconds);
		if (pinField != null) hideKeyboard(pinField);
		if (userId != null) outState.putString("EXTRA_USER_ID", userId);
		if (userName != null) outState.putString("EXTRA_USER_NAME", userName);
		if (userSurname != null) outState.putString("EXTRA_USER_SURNAME", userSurname);
		if (avatarUrl != null) outState.putString("EXTRA_AVATAR_URL", avatarUrl);
	}
	
	@Override
	public void onReady() {}

	/**
	 * Inflates the layout and jumps straight to the child for the current step.
	 * setAnimateFirstView(false) stops that first display from sliding in. It then adjusts the
	 * action bar title and up button for that step.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_registration, container, false);
		
		animator = (ViewAnimator) rootView.findViewById(R.id.view_animator);
		animator.setAnimateFirstView(false);
		animator.setDisplayedChild(step.ordinal());

		setupViews();

		getMainActivity().getSupportActionBar().setLogo(R.drawable.ic_launcher);
		if (step == RegistrationStep.USER)
		{
			hideKeyboard(nameField);
			getMainActivity().getSupportActionBar().setTitle(getString(R.string.registration_user_title));
			getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		else if (step == RegistrationStep.PIN)
		{
			hideKeyboard(pinField);
			getMainActivity().getSupportActionBar().setTitle(getString(R.string.registration_pin_title));
			getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		else if (step == RegistrationStep.NUMBER)
		{
			getMainActivity().getSupportActionBar().setTitle(getString(R.string.registration_number_title));
		}

		return rootView;
	}

	/**
	 * Re-registers receivers created earlier when the fragment attaches again; onDetach removes
	 * the same two.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (smsReceiver != null) getActivity().registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), android.Manifest.permission.BROADCAST_SMS, null);
		if (pinReceiver != null) LocalBroadcastManager.getInstance(getActivity()).registerReceiver((pinReceiver), new IntentFilter(CountryManager.ACTION_COUNTRY_LIST_SET));
	}

	@Override
	public void onDetach() {
		if (smsReceiver != null) getActivity().unregisterReceiver(smsReceiver);
		if (pinReceiver != null) LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver((pinReceiver));
		super.onDetach();
	}

	/**
	 * Cancels the countdown so its onFinish cannot request a PIN call after the fragment is gone.
	 */
	@Override
	public void onDestroy() {
		cancelTimer();

		super.onDestroy();
	}

	//////////////////////////////////////////////////////////////////
	// OPTION MENU
	// Area della ActionBar, da gestire separatamente per fragment
	//////////////////////////////////////////////////////////////////	

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Makes every item of the inflated menu visible on each preparation.
		super.onPrepareOptionsMenu(menu);
		for (int i=0;i<menu.size();i++)
		{
			MenuItem item = menu.getItem(i);
			item.setVisible(true);

			int id = item.getItemId();
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.registration_fragment_menu, menu);
	}

	/**
	 * Slides to the next ViewAnimator child. This moves NUMBER to PIN to USER only because the
	 * screens are adjacent in that order.
	 */
	private void showNextStep()
	{
		animator.setInAnimation(Indoona.getAppContext(), R.anim.slide_in_right);
		animator.setOutAnimation(Indoona.getAppContext(), R.anim.slide_out_left);
		animator.showNext();
	}

	/**
	 * Reverse of showNextStep, with the slide directions mirrored.
	 */
	private void showPreviousStep()
	{
		animator.setInAnimation(Indoona.getAppContext(), R.anim.slide_in_left);
		animator.setOutAnimation(Indoona.getAppContext(), R.anim.slide_out_right);
		animator.showPrevious();
	}
	
	/**
	 * Returns null when no name was stored; onCreate uses it for a USER entry.
	 */
	private String loadInsertedUserName(){
		String key = "KEY_INSERTED_USER_NAME";
		return PrefsCache.getString(key, (String) null);
	}
	
	private String loadInsertedUserSurname(){
		String key = "KEY_INSERTED_USER_SURNAME";
		return PrefsCache.getString(key, (String) null);
	}
	
	/**
	 * Returns null when empty; setupViews then falls back to the number reported by the telephony
	 * service.
	 */
	private String loadInsertedMsisdn(){
		String key = "KEY_INSERTED_MSISDN";
		return PrefsCache.getString(key, (String) null);
	}

	/**
	 * Writes both keys in one putAll call. loadInsertedUserName and loadInsertedUserSurname read
	 * them back when the flow is entered at USER.
	 */
	private void saveUserName(String name, String surname){
		String keyName = "KEY_INSERTED_USER_NAME";
		String keySurname = "KEY_INSERTED_USER_SURNAME";
		List<PrefsCache.PrefEntry> tupleList = new ArrayList<PrefsCache.PrefEntry>();
		PrefsCache.PrefEntry tupleName = new PrefsCache.PrefEntry(keyName, name, 0);
		PrefsCache.PrefEntry tupleSurname = new PrefsCache.PrefEntry(keySurname, surname, 0);
		tupleList.add(tupleName);
		tupleList.add(tupleSurname);
		PrefsCache.putAll(tupleList);
	}

	/**
	 * Creates the SMS receiver and registers it with the activity. On an incoming SMS it reads the
	 * first PDU and checks the sender with isKnownNumber. It keeps only the digits of the body;
	 * for example "Code 12-34" becomes "1234". It writes the digits into the PIN field and submits
	 * them through onPinDone, where acceptEnabled blocks a second submission.
	 */
	public void registerSmsReceiver()
	{
		smsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
				{
					Bundle bundle = intent.getExtras();

					Object[] pdus = (Object[]) bundle.get("pdus");
					SmsMessage[] msgs = new SmsMessage[pdus.length];

					// viene letto solo il primo pdu
					msgs[0] = SmsMessage.createFromPdu((byte[]) pdus[0]);
					if (msgs[0] != null)
					{
						String sms = msgs[0].getMessageBody();
						String sender = msgs[0].getOriginatingAddress();

						if (isKnownNumber(sender))
						{
							String pin = extractDigits(sms, context);
							Logger.log("INDOONA3", "Sms text received");
							if (isNonEmpty(pin))
							{
								pinField.setText(pin);
								hideKeyboard(pinField);
								onPinDone();
							}
						}
					}
				}
			}
		};

		// Requiring BROADCAST_SMS means only broadcasters holding that permission can deliver to
		// this receiver.
		getActivity().registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), android.Manifest.permission.BROADCAST_SMS, null);
	}

	/**
	 * Wires the three screens. Each ScrollView is tagged with its RegistrationStep for
	 * onSaveInstanceState. The country is resolved from the field, then the stored inserted
	 * country, then CountryManager's current country. If none is known, the code waits for the
	 * country-list broadcast. The number field is prefilled, and name and surname edits regenerate
	 * the placeholder avatar while no uploaded avatar exists.
	 */
	private void setupViews()
	{
		Typeface _typeface = Typeface.create("Roboto", Typeface.NORMAL);
		
		// controllo sulle views di registrazione
			// NUMBER
			ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.screen_number);
			scrollView.setTag(RegistrationStep.NUMBER);

			countryLabel = (TextView) rootView.findViewById(R.id.country);
			numberField = (EditText) rootView.findViewById(R.id.number);
			if (step == RegistrationStep.NUMBER){
				hideKeyboard(numberField);
				numberField.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showKeyboardImplicitly(numberField);
					}
				});
			}
			countryLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCountryPicker();
				}
			});
			
			// verifica disponibilita lista country
			if (country != null)
			{
				updateCountryLabel();
			}
			else 
			{
				country = CountryManager.getInsertedCountry();
				if (country != null)
				{
					updateCountryLabel();
				}
				else
				{
					// The current country is only queried when AccountApi has an instance.
					if (AccountApi.getInstance() != null)
					{
						country = CountryManager.getInstance().getCurrentCountry();
					}
					
					// se country null --> la prende il receiver
					if (country != null)
					{
						updateCountryLabel();
					}
					else if (pinReceiver == null)
					{
						pinReceiver = new BroadcastReceiver()
						{
							@Override
							public void onReceive(Context context, Intent intent) {
								if (CountryManager.ACTION_COUNTRY_LIST_SET.equals(intent.getAction()))
								{
									if (AccountApi.getInstance() != null)
									{
										country = CountryManager.getInstance().getCurrentCountry();
									}

									if (country != null)
									{
										updateCountryLabel();
									}
								}
							}
						};
						
						LocalBroadcastManager.getInstance(getActivity()).registerReceiver((pinReceiver), new IntentFilter(CountryManager.ACTION_COUNTRY_LIST_SET));
					}
				}
			}
				
			
			// A previously typed number wins. Otherwise the line number reported by
			// TelephonyManager is used when it is not empty.
			String insertedMsisdn = loadInsertedMsisdn();
			if(TextUtils.isEmpty(insertedMsisdn)){
				TelephonyManager tm = (TelephonyManager) getMainActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				String msisdn = tm.getLine1Number();
				if(!TextUtils.isEmpty(msisdn)) numberField.setText(msisdn);
			}else{
				numberField.setText(insertedMsisdn);
			}
			numberField.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

					switch( keyCode )
					{
					// Enter is consumed on both key down and key up, but only ACTION_DOWN submits,
					// so one press sends the number once.
					case android.view.KeyEvent.KEYCODE_ENTER:
						if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) onNumberDone();
						return true;
					default:
						break;
					}
					
					return false;
				}
			});

			// PIN
			scrollView = (ScrollView) rootView.findViewById(R.id.screen_pin);
			scrollView.setTag(RegistrationStep.PIN);
			
			pinMessage = (TextView) rootView.findViewById(R.id.msg_pincode);
			// At 0 the countdown is over and the instructions are written here. Otherwise
			// updatePinCountdown fills both texts once a PIN request succeeds.
			if (timerSeconds == 0)
			{
				String message = getString(R.string.screen_registration_pincode_instructions1, msisdn);
				pinMessage.setText(Html.fromHtml(message));
			}
			pinMessage2 = (TextView) rootView.findViewById(R.id.msg_pincode2);
			if (timerSeconds == 0)
			{
				String message = getString(R.string.registration_pin_youll_receive_a_phone_call);
				pinMessage2.setText(message);
			}
			
			pinField = (EditText) rootView.findViewById(R.id.pin);
			pinField.setTypeface(_typeface);
			// Numeric keyboard for the PIN digits.
			pinField.setInputType(InputType.TYPE_CLASS_NUMBER);
			pinField.setHint(getString(R.string.screen_registration_pincode_hint));
			pinField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});			
			pinField.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

					switch( keyCode )
					{
					case android.view.KeyEvent.KEYCODE_ENTER:
						if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) onPinDone();
						return true;
					default:
						break;
					}

					return false;
				}
			});
			
			// USER
			scrollView = (ScrollView) rootView.findViewById(R.id.screen_user);
			scrollView.setTag(RegistrationStep.USER);

			avatarView = (ImageView) rootView.findViewById(R.id.avatar_iv);
			// Stores the typed name and surname before opening the picker, so they can be restored
			// from preferences if the screen is later recreated from arguments. A null surname
			// text is stored as an empty string.
			avatarView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					if(nameField.getText() != null){
						if(surnameField.getText() != null){
							saveUserName(nameField.getText().toString().trim(), surnameField.getText().toString().trim());
						}else{
							saveUserName(nameField.getText().toString().trim(), "");
						}
					}
					showAvatarDialog(getString(R.string.registration_avatar_select), getString(R.string.registration_avatar_cancel));
				}
			});
			
			ImageView editAvatarView = (ImageView) rootView.findViewById(R.id.edit_avatar_iv);
			editAvatarView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					showAvatarDialog(getString(R.string.registration_avatar_select), getString(R.string.registration_avatar_cancel));
				}
			});

			if (avatarUrl != null) {
				ViewUtils.loadImage(Indoona.getAppContext(), avatarUrl, avatarView);
			}

			nameField = (EditText) rootView.findViewById(R.id.name_ll);
			surnameField = (EditText) rootView.findViewById(R.id.surname_ll);
			userMessage = (TextView) rootView.findViewById(R.id.msg_user);
			if (userName != null) nameField.setText(userName);
			if (userSurname != null) surnameField.setText(userSurname);
			if (step == RegistrationStep.USER)
			{
				if (getActivity() != null)
				{
					InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
					keyboard.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
				}
				hideKeyboard(nameField);
			}
			nameField.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
					switch( keyCode )
					{
					case android.view.KeyEvent.KEYCODE_ENTER:
						if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) onProfileDone();
						return true;
					default:
						break;
					}
					
					return false;
				}
			});
			// An uploaded avatar URL takes precedence. Otherwise a generated avatar is built from
			// the user id and the current name fields.
			if (this.avatarUrl != null) {
				ViewUtils.loadImage(Indoona.getAppContext(), this.avatarUrl, this.avatarView);
			} else
			if (this.userId != null) 
			{
				this.loadAvatar(this.userId, this.nameField.getText().toString().trim(), this.surnameField.getText().toString().trim());
			}
			
			nameField.addTextChangedListener(new android.text.TextWatcher() {
				@Override
				public void afterTextChanged(android.text.Editable s) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Only while no uploaded avatar is set, each edit rebuilds the generated
					// avatar from the trimmed name and surname.
					if (RegistrationFragment.this.avatarUrl == null) {
						RegistrationFragment.this.loadAvatar(
								RegistrationFragment.this.userId, 
								RegistrationFragment.this.nameField.getText().toString().trim(), 
								RegistrationFragment.this.surnameField.getText().toString().trim()
								);
					}
				}
			});
			
			surnameField.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
					switch( keyCode )
					{
					case android.view.KeyEvent.KEYCODE_ENTER:
						if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) onProfileDone();
						return true;
					default:
						break;
					}
					
					return false;
				}
			});
			surnameField.addTextChangedListener(new android.text.TextWatcher() {
				@Override
				public void afterTextChanged(android.text.Editable s) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (RegistrationFragment.this.avatarUrl == null) {
						RegistrationFragment.this.loadAvatar(
								RegistrationFragment.this.userId, 
								RegistrationFragment.this.nameField.getText().toString().trim(), 
								RegistrationFragment.this.surnameField.getText().toString().trim()
								);
					}
				}
			});

	}

	/**
	 * Persists the country, the E.164 msisdn and the raw typed number, then starts
	 * authorizeDevice. msisdn must already hold the parsed number, because both the save and the
	 * later PIN request read that field.
	 */
	private void saveInsertedMsisdn(final String insertedMsisdn){
		CountryManager.saveInsertedCountry(country);
		AccountApi.saveMsisdn(msisdn);
		PrefsCache.put(new PrefsCache.PrefEntry("KEY_INSERTED_MSISDN", insertedMsisdn, 0));
		
		// step2: authorize
		authorizeDevice();
	}
	
	/**
	 * Builds the number to parse by prefixing the country suffix when one exists. For example,
	 * suffix "0" and typed "123" give "0123". VoipConfig.parseE164 then parses it with the country
	 * label. A null result shows the invalid-number dialog and re-enables acceptance.
	 */
	public void submitNumber(final String _number)
	{
		String number = _number;
		if (!TextUtils.isEmpty(country.getSuffix())) number = country.getSuffix() + _number;
		msisdn = VoipConfig.parseE164(number, country.getLabel(), true);
		
		if (msisdn != null)
		{
			// The raw typed number, not the E.164 form, is what gets prefilled next time.
			saveInsertedMsisdn(_number);
		}
		else
		{
			acceptEnabled = true;
			if (getMainActivity() != null)
			{
				String errorMessage = getString(R.string.screen_registration_msisdn_alert_invalid_number);
				getMainActivity().showErrorDialog(errorMessage);
			}
		}
	}
	
	/**
	 * Does nothing once the fragment is detached. The first text always shows the msisdn
	 * instructions. The second shows the seconds left, for example 42 gives instructions2
	 * formatted with "42", or the phone-call message at 0 or below.
	 */
	private void updatePinCountdown(int timerSeconds)
	{
		if (!this.isAdded()) return;
		
		String seconds = timerSeconds > 0 ? getString(R.string.screen_registration_pincode_instructions2, new Integer(timerSeconds).toString()) 
										: getString(R.string.registration_pin_youll_receive_a_phone_call); 
		if (pinMessage2 != null)
		{
			String message = getString(R.string.screen_registration_pincode_instructions1, msisdn);
			pinMessage.setText(Html.fromHtml(message));

			pinMessage2.setText(Html.fromHtml(seconds));
		}
	}

	////////////////////////////////////////////////////////////
	// REST INTERACTION
	////////////////////////////////////////////////////////////


	public void authorizeDevice()
	{
		// First request of the chain. Success continues with requestPinAuth for the current
		// msisdn. Failure re-enables acceptance and shows a dialog only when an error code exists.
		final ApiAuthManager.AuthorizeRequest authorizeRequest = new ApiAuthManager.AuthorizeRequest(true);
		OperationQueue.enqueueOn(AccountApi.getInstance(), authorizeRequest, getHandler(),
				new Runnable() {
					@Override
					public void run() {
						String authorizeResp = (String) authorizeRequest.getResult();
						Logger.logResult("INDOONA3", "Result on Authorize: " + authorizeResp + msisdn);
						requestPinAuth(msisdn);					
					}
				}, new Runnable() {
					@Override
					public void run() {
						acceptEnabled = true;
						Integer code = (Integer) authorizeRequest.getError();
						Logger.logError("INDOONA3", "Error on Authorize: " + code);
						if ((code != null) && (getMainActivity() != null)) {
							String errorMessage = getString(R.string.alert_service_unavailable);
							getMainActivity().showErrorDialog(errorMessage);
						}
					}
				}, 0L);
	}

	/**
	 * Asks the server to send the PIN. Success restarts the 60-second countdown and refreshes the
	 * texts, and moves to the PIN screen unless it is already shown. A 429 error code shows the
	 * too-many-requests message; any other code shows the service-unavailable message.
	 */
	public void requestPinAuth(String msisdn)
	{
		final AccountApi.SendAuthTokenOperation operation = new AccountApi.SendAuthTokenOperation(msisdn);
		OperationQueue.enqueueOn(AccountApi.getInstance(), operation, getHandler(),
				new Runnable() {
					@Override
					public void run() {
						JSONObject result = (JSONObject) operation.getResult();
						Logger.logResult("INDOONA3", "Result on SendAuthTokenOperation: " + result);
						
						cancelTimer();
						timerSeconds = 60;
						updatePinCountdown(timerSeconds);

						countdownTimer = new CountDownTimer(timerSeconds*1000, 1000L) {
							@Override
							public void onTick(long millisUntilFinished) {
								tickTimer();
							}
							
							@Override
							public void onFinish() {
								// richiede la telefonata con il pin
								requestCallPin(RegistrationFragment.this.msisdn);
								
								// Marks the countdown as finished: the PIN texts switch to the
								// phone-call message, and registerAccount later counts the PIN as
								// late.
								timerSeconds = 0;
								cancelTimer();
								updatePinCountdown(timerSeconds);
							}

						}.start();	

						acceptEnabled = true;
						
						if (step != RegistrationStep.PIN) {
							step = RegistrationStep.PIN;
							showNextStep();
							
							if (getMainActivity() != null)
							{
								getMainActivity().getSupportActionBar().setTitle(getString(R.string.registration_pin_title));
								getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
								getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
								hideKeyboard(pinField);
							}
						}

					}
				}, new Runnable() {
					@Override
					public void run() {
						acceptEnabled = true;
						Integer code = (Integer) operation.getError();
						Logger.log("INDOONA3", "Error on SendAuthTokenOperation: " + code);
						if ((code != null) && (getMainActivity() != null)) {
							hideKeyboard(pinField);

							String errorMessage;
							if (code == 429)
							{
								errorMessage = getString(R.string.screen_registration_msisdn_alert_too_many_requests);
							}
							else
							{
								errorMessage = getString(R.string.alert_service_unavailable);
							}
							getMainActivity().showErrorDialog(errorMessage);
						}
					}
				}, 0L);
	}

	/**
	 * Registers the account with the PIN and a fresh random uuid. On success it sends analytics:
	 * EnterOk while the countdown is running, EnterLate after it ended. It then stops the timer,
	 * stores msisdn and uuid as credentials and authenticates with them. Error 403 means banned,
	 * 401 means wrong PIN, anything else means service unavailable.
	 */
	private void registerAccount(final String msisdn, final String pin)
	{
		final String uuid = AccountApi.randomUuid();
		final AccountApi.RegisterOperation operation = new AccountApi.RegisterOperation(msisdn, pin, uuid);
		OperationQueue.enqueueOn(AccountApi.getInstance(), operation, getHandler(),
				new Runnable() {
					@Override
					public void run() {
						if(timerSeconds > 0){
							AnalyticsFacade.getInstance().sendEvent("Registration","EnterOk", "Pin");
						}else{
							AnalyticsFacade.getInstance().sendEvent("Registration","EnterLate", "Pin");
						}
						cancelTimer();
						JSONObject result = (JSONObject) operation.getResult();
						Logger.logResult("INDOONA3", "Result on Register: " + result);
						AccountApi.saveCredentials(msisdn, uuid);
						authenticateUser(msisdn, uuid);
					}
				}, new Runnable() {
					@Override
					public void run() {
						Integer code = (Integer) operation.getError();
						Logger.log("INDOONA3", "Error on Register: " + code);
						String errorMessage = null;
						acceptEnabled = true;
						if ((code != null) && (getMainActivity() != null)) {
							if (code == 403) errorMessage = getString(R.string.alert_user_banned);
							else if (code == 401){
								AnalyticsFacade.getInstance().sendEvent("Registration","EnterWrong", "Pin");
								errorMessage = getString(R.string.screen_registration_pincode_alert_pincode_incorrect);
							}
							else errorMessage = getString(R.string.alert_service_unavailable);
							getMainActivity().showErrorDialog(errorMessage);
						}
					}

				}, 0L);
	}

	/**
	 * Authenticates with the stored credentials. An already active account refreshes stickers and
	 * goes straight to handleAuthResponse, skipping the profile screen. An inactive account shows
	 * the profile screen, loading the server avatar URL if present, otherwise a generated avatar
	 * from the returned user id. The contacts default sequence starts in both cases.
	 */
	private void authenticateUser(String msisdn, String uuid)
	{
		final ApiAuthManager.AuthenticateRequest authenticateRequest = new ApiAuthManager.AuthenticateRequest(msisdn, uuid, true);
		OperationQueue.enqueueOn(AccountApi.getInstance(), authenticateRequest, getHandler(),
				new Runnable() {
					@Override
					public void run() {
						JSONObject result = (JSONObject) authenticateRequest.getResult();
						acceptEnabled = true;
						Logger.logResult("INDOONA3", "Result on Authenticate: " + result);
						
						if (AccountApi.isActive(result)) {
							StickerManager.getInstance().updateFromServer(result, StickerManager.DEFAULT_TIMEOUT);
							handleAuthResponse(result);
						} else {
							if (!TextUtils.isEmpty(ProfileParser.getProfileAvatarUrl(result))) {
								RegistrationFragment.this.avatarUrl = ProfileParser.getProfileAvatarUrl(result);
								ViewUtils.loadImage(Indoona.getAppContext(), RegistrationFragment.this.avatarUrl, RegistrationFragment.this.avatarView);
							} else
							if (result != null)
							{
							// A missing "user" object or "id" throws JSONException, which leaves
							// the avatar and userId unchanged.
							try {
								JSONObject user = result.getJSONObject("user");
								if (user != null)
								{
									RegistrationFragment.this.userId = user.getString("id");
									loadAvatar(RegistrationFragment.this.userId, "", "");
								}
							} catch (JSONException e) {}
							}

							hideKeyboard(nameField);
							if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null)
							{
								getMainActivity().getSupportActionBar().setTitle(getString(R.string.registration_user_title));
								getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
								getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
							}

							step = RegistrationStep.USER;
							showNextStep();
						}
						
						ContactsService contactsService = ContactsService.getInstance();
						if (contactsService != null) contactsService.performDefaultSequence(false, false);
					}
				}, new Runnable() {
					@Override
					public void run() {
						Integer code = (Integer) authenticateRequest.getError();
						acceptEnabled = true;
						Logger.log("INDOONA3", "Error on Authenticate: " + code);
						if ((code != null) && (getMainActivity() != null)) {
							String errorMessage = getString(R.string.alert_service_unavailable);
							getMainActivity().showErrorDialog(errorMessage);
						}
					}
				}, 0L);
	}

	/**
	 * Sends the name and surname to activate the account and passes the result to
	 * handleAuthResponse. Error 403 shows the banned message. Error 503 shows an OK dialog that
	 * finishes the activity; errorMessage stays null there, so no second dialog is shown.
	 */
	private void activateUser(String name, String surname)
	{
		final AccountApi.ActivateOperation operation = new AccountApi.ActivateOperation(name, surname);
		OperationQueue.enqueueOn(AccountApi.getInstance(), operation, getHandler(),
				new Runnable() {
					@Override
					public void run() {
						JSONObject result = (JSONObject) operation.getResult();
						Logger.logResult("INDOONA3", "Result on Activate: " + result);

						acceptEnabled = true;
						handleAuthResponse(result);
					}
				}, new Runnable() {
					@Override
					public void run() {
						Integer code = (Integer) operation.getError();
						Logger.log("INDOONA3", "Error on Activate: " + code);
						String errorMessage = null;
						acceptEnabled = true;
						if ((code != null) && (getMainActivity() != null)) {
							if (code == 403)
								errorMessage = getString(R.string.alert_user_banned);
							else
								if (code == 503)
								{
									getMainActivity().showOkDialog(getString(R.string.word_error), getString(R.string.alert_provisioning_error), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											getMainActivity().finish();
										}
									});
								} 
								else
									errorMessage = getString(R.string.alert_service_unavailable);
							if (errorMessage != null)
								getMainActivity().showErrorDialog(errorMessage);
						}
					}
				}, 0L);
	}
	
	//////////////////////
	// UTILITY
	//////////////////////
	
	public String extractDigits(String s, Context context)
	{
		// Removes every non-digit character, so "PIN: 4 5 6" becomes "456" and a body with no
		// digits becomes "".
		String code = s.replaceAll("[^\\d]", "");
		return code;
	}

	/**
	 * The label is the country sort key followed by the formatted full number. The isAdded guard
	 * matters because this also runs from the country-list receiver.
	 */
	private void updateCountryLabel()
	{
		if (country != null && this.isAdded())
		{
			String label = getString(R.string.screen_registration_msisdn_country_selected, country.getFullNumber());
			countryLabel.setText(country.getSortKey()+label);
		}
	}
	
	/**
	 * Handles four request codes: 2 for the country list, 101 for the gallery, 102 for the camera
	 * and 103 for the avatar editor. Code 102 is handled for any result code. The others only run
	 * on RESULT_OK.
	 */
	@Override
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);

		// RECORDER AVATAR
		if(requestCode == 102 && data != null){
			Bitmap bitmap = null;
			if(resultCode == Activity.RESULT_OK){
				Uri myUri = data.getData();
				try {
					bitmap = MediaStore.Images.Media.getBitmap(Indoona.getAppContext().getContentResolver(), myUri);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (bitmap == null) {
					getMainActivity().showErrorDialog(getString(R.string.word_error));
					return;
				}
				// Camera path: the bitmap is rotated by its URI first and then scaled to the
				// screen height before being saved for the editor.
				float height = getMainActivity().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
				Bitmap origBitmap = ImageOrientationHelper.rotateBitmapByUri(myUri, bitmap);
				Bitmap my_Bitmap = MediaUtils.scaleBitmap(origBitmap, (int)height);
				String imagePath = saveAvatarBitmap(my_Bitmap);
				Intent i = new Intent(getActivity(), AvatarImageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("EXTRA_AVATAR_BITMAP", imagePath);
				bundle.putString("EXTRA_AVATAR_URI", imagePath);
				if (bundle != null) i.putExtras(bundle);
				startActivityForResult(i, 103);

			} else if((resultCode == Activity.RESULT_CANCELED) && isAdded() && data != null && data.getBooleanExtra("ERROR", false))
			{
				getMainActivity().showErrorDialog(getString(R.string.permission_denied_camera));
			}
		}

		else if (resultCode == Activity.RESULT_OK)
		{
			// COUNTRY CHOOSER
			if (requestCode == 2 && data != null)
			{
				if (data.hasExtra(CountryListActivity.RESULT_EXTRA_COUNTRY_DIALING_CODE)) {
					country = (PhoneNumber) data.getSerializableExtra(CountryListActivity.RESULT_EXTRA_COUNTRY_DIALING_CODE);
					updateCountryLabel();
					// Drops the stored country so the fallback in setupViews no longer overrides
					// this choice. saveInsertedMsisdn stores the new one on submission.
					CountryManager.clearInsertedCountry();
				}
			}
			// AVATAR
			else if (requestCode == 101 && data != null)
			{
				Uri[] uris = MultiImagePickerGalleryActivity.getImageUris(data);
				if (uris == null || uris.length == 0) return;
				// Only the first picked image is used; its path is turned into a URI for the
				// editor.
				Uri uri = MediaUtils.getUriForImagePath(Indoona.getAppContext(), uris[0].getPath());

				if (uri != null) {
					openAvatarEditor(uri.toString());
				} else {
					getMainActivity().showErrorDialog(getString(R.string.word_error));
				}
			} 
			// AVATAR IMAGE
			else if (requestCode == 103 && data != null)
			{
				// The editor returns the uploaded avatar URL. Once set, it stops the text watchers
				// from regenerating the placeholder.
				if (data.hasExtra("EXTRA_AVATAR_URL")) {
					avatarUrl = data.getStringExtra("EXTRA_AVATAR_URL");
					ViewUtils.loadImage(Indoona.getAppContext(), avatarUrl, avatarView);
				}
			}
		}
	}
	
	/**
	 * Opens the country list with phone prefixes shown; the result arrives as request code 2.
	 */
	public void openCountryPicker()
	{
		Intent openCountriesList = new Intent(Intent.ACTION_VIEW);
		openCountriesList.setClass(getActivity(), CountryListActivity.class);
		openCountriesList.putExtra(CountryListActivity.EXTRA_SHOW_PHONE_PREFIXES, true);
		startActivityForResult(openCountriesList, 2);
	}

	/**
	 * The host activity must implement JsonResponseListener, because the cast fails otherwise. A
	 * null result or a detached fragment delivers nothing.
	 */
	public void handleAuthResponse(JSONObject result)
	{
		if (getActivity() != null && result != null)
		{
			JsonResponseListener cb = (JsonResponseListener) getActivity();
			cb.onJsonReceived(result);
		}
	}

	/**
	 * Both values must contain non-whitespace characters. onNumberDone passes the country label
	 * text, not the country object.
	 */
	public boolean areFieldsFilled(String country, String number)
	{
		if (number == null || number.trim().length() <= 0) return false;
		else if (country == null || country.trim().length() <= 0) return false;

		return true;
	}

	/**
	 * Exact string match of the SMS sender against AccountApi's sender list. A null sender or a
	 * null list gives false.
	 */
	public boolean isKnownNumber(String msisdn)
	{
		if (msisdn != null)
		{
			List<String> list = AccountApi.parseSenderList();
			if (list != null) {
				for (int i=0; i<list.size(); i++)
				{
					String known = list.get(i);
					if (known.equals(msisdn)) return true;
				}
			}
		}

		return false;
	}

	///////////////////////
	// TIMER USAGE METHODS
	///////////////////////

	public boolean isNonEmpty(String s)
	{
		// True only for non-null text with at least one non-whitespace character.
		return (s != null && s.trim().length() > 0);
	}

	/**
	 * The decrement is posted to the fragment handler so the field and the views change on that
	 * handler's thread. Values below zero are logged but not displayed.
	 */
	private void tickTimer()
	{
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				timerSeconds--;
				Logger.log("INDOONA3", "Timer: " + timerSeconds);
				if (timerSeconds >= 0)
				{
					updatePinCountdown(timerSeconds);
				}
			}
		});
	}

	/**
	 * Nulls the reference after cancelling, so repeated calls are harmless.
	 */
	private void cancelTimer()
	{
		if (countdownTimer != null)
        {
            countdownTimer.cancel();
            countdownTimer = null;
        }
	}

	/////////////////////
	// AVATAR MANAGEMENT
	/////////////////////

	private void loadAvatar(String userId, String firstName, String lastName) 
	{
		// Builds a generated avatar from the user id and names at the big avatar size. It is used
		// whenever no uploaded avatar URL exists.
		new AvatarBuilder(getMainActivity())
		.setName(userId, firstName, lastName)
		.setSizeResource(R.dimen.user_avatar_big)
		.loadInto(avatarView);
	}
	
	/**
	 * Asks the server to remove the avatar. On success it regenerates the placeholder and nulls
	 * avatarUrl, so the text watchers resume and showAvatarDialog drops the remove option.
	 */
	private void clearAvatar() {
		final MessagingService.AvatarClearRequest operation = new MessagingService.AvatarClearRequest();
		OperationQueue.enqueueOn(MessagingService.getInstance(), operation, getHandler(),
				new Runnable() {
					@Override
					public void run() {
						JSONObject result = (JSONObject) operation.getResult();
						loadAvatar(userId, nameField.getText().toString().trim(), surnameField.getText().toString().trim());
						avatarUrl = null;
						Logger.logResult("INDOONA3", "Clear Image ok resu: " + result);
					}
				}, new Runnable() {
					@Override
					public void run() {
						Integer code = (Integer) operation.getError();
						Logger.log("INDOONA3", "Clear Image err: " + code);
						if (getMainActivity() != null && code != null) {
							String errorMessage = getString(R.string.alert_service_unavailable);
							getMainActivity().showErrorDialog(errorMessage);
						}
					}
				}, 0L);
	}

	/**
	 * Requests a voice call delivering the PIN, from the countdown's onFinish. Success is only
	 * logged. A 429 error code shows the too-many-requests message.
	 */
	public void requestCallPin(String msisdn)
	{
		AccountApi.AuthTokenCallOperation operation = new AccountApi.AuthTokenCallOperation(msisdn);
		final AccountApi.AuthTokenCallOperation finOperation = operation;
		OperationQueue.enqueueOn(AccountApi.getInstance(), finOperation, getHandler(),
				new Runnable() {
					public void run() {
						JSONObject result = (JSONObject) finOperation.getResult();
						Logger.logResult("INDOONA3", "Result on CallAuthTokenOperation: " + result);
					}
				}, new Runnable() {
					public void run() {
						Integer code = (Integer) finOperation.getError();
						Logger.log("INDOONA3", "Error on CallAuthTokenOperation: " + code);
						if (getMainActivity() != null && code != null) {
							String errorMessage;
							if (code == 429)
							{
								errorMessage = getString(R.string.screen_registration_msisdn_alert_too_many_requests);
							}
							else
							{
								errorMessage = getString(R.string.alert_service_unavailable);
							}
							getMainActivity().showErrorDialog(errorMessage);
						}
					}
				}, 0L);
	}

	/**
	 * Decodes the picked image at screen size on the GraphicQueue. The success callback scales it
	 * to the screen height, rotates it by the file URI, saves it and opens the avatar editor with
	 * request code 103. No error callback is given.
	 */
	public void openAvatarEditor(final String filePath) 
	{
		GraphicQueue.ScreenSizedImageTask foDecodeTask = new 
				GraphicQueue.ScreenSizedImageTask(filePath);
		final GraphicQueue.ScreenSizedImageTask fDecodeTask = foDecodeTask;
		OperationQueue.enqueueOn(GraphicQueue.getOrCreateInstance(), fDecodeTask, getHandler(), new Runnable() {
			@Override
			public void run() {
				float height = getMainActivity().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
				Bitmap origBitmap = (Bitmap) fDecodeTask.getResult();
				Bitmap my_Bitmap =MediaUtils.scaleBitmap(origBitmap, (int)height);
				Bitmap myBitmap_camera = ImageOrientationHelper.rotateBitmapByUri(Uri.parse(filePath), my_Bitmap);
				String imagePath = saveAvatarBitmap(myBitmap_camera);
				Intent i = new Intent(getActivity(), AvatarImageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("EXTRA_AVATAR_BITMAP", imagePath);
				if (bundle != null) i.putExtras(bundle);
				startActivityForResult(i, 103);
			}
		}, null, 0L);
	}

	/**
	 * selectedIds lists all three options in a fixed order, and the cases in onResult follow that
	 * order. candidateIds holds the options actually shown; remove appears only when an uploaded
	 * avatar exists.
	 */
	public void showAvatarDialog(String title, String cancel)
	{
		hideKeyboard(nameField);

		SelectorDialogResultReceiver receiver = new SelectorDialogResultReceiver(getHandler());
		receiver.selectedIds = new ArrayList<Integer>();
		receiver.selectedIds.add(R.string.registration_avatar_use_camera_roll);
		receiver.selectedIds.add(R.string.registration_avatar_use_camera);
		receiver.selectedIds.add(R.string.registration_avatar_remove);
		receiver.candidateIds = new ArrayList<Integer>();
		receiver.candidateIds.add(R.string.registration_avatar_use_camera_roll);
		receiver.candidateIds.add(R.string.registration_avatar_use_camera);
		if(this.avatarUrl != null) {
			receiver.candidateIds.add(R.string.registration_avatar_remove);
		}
		showDialogForResult("DIALOG_TAG_SELECTOR_AVATAR", this, receiver);
		Bundle bundle = SelectorDialog.createArguments(
				0, 
				title, 
				SelectorDialog.resolveStrings(Indoona.getAppContext(), receiver.candidateIds),  
				receiver, 
				cancel);
		BaseAlertDialog.showFragment(getFragmentManager(), SelectorDialog.class.getCanonicalName(), bundle);
	}

	/**
	 * Returns true when an earlier screen was shown, letting the caller skip its default back
	 * handling. From PIN it goes back only if the flow was entered at NUMBER, cancelling the
	 * countdown. From USER it goes back to PIN if entered earlier, otherwise it finishes the
	 * activity and returns false. On NUMBER it does nothing.
	 */
	public boolean onBackPressedStep()
	{
		Logger.log("INDOONA3", "Registration back pressed: "+step.toString());
		boolean back = false;
		acceptEnabled = true;

		if (step == RegistrationStep.NUMBER)
		{
		}
		else if (step == RegistrationStep.PIN)
		{
			if (entryStep.ordinal() < RegistrationStep.PIN.ordinal())
			{
				cancelTimer();
				
				getMainActivity().getSupportActionBar().setTitle(getString(R.string.registration_number_title));
				getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				getMainActivity().getSupportActionBar().setHomeButtonEnabled(false);
				step = RegistrationStep.NUMBER;
				hideKeyboard(pinField);
				showPreviousStep();
				
				back = true;
			}
		}
		else
		{
			if (entryStep.ordinal() < RegistrationStep.USER.ordinal())
			{
				getMainActivity().getSupportActionBar().setTitle(getString(R.string.registration_pin_title));
				getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
				step = RegistrationStep.PIN;
				hideKeyboard(nameField);
				showPreviousStep();
				back = true;
			}
			else
			{
				getMainActivity().finish();
			}
		}
		
		return back;
	}

	/**
	 * The home button repeats the back-step rules and returns immediately when it moved back. The
	 * done item dispatches to the handler for the current step. All other cases end in the
	 * superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		if(item.getItemId() == android.R.id.home)
		{
			if (step == RegistrationStep.NUMBER)
			{
				return super.onOptionsItemSelected(item);
			}
			if (step == RegistrationStep.PIN)
			{
				if (entryStep.ordinal() < RegistrationStep.PIN.ordinal())
				{
					cancelTimer();

					getMainActivity().getSupportActionBar().setTitle(getString(R.string.registration_number_title));
					getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getMainActivity().getSupportActionBar().setHomeButtonEnabled(false);
					step = RegistrationStep.NUMBER;
					hideKeyboard(pinField);
					showPreviousStep();
					return handled;
				}
			}
			else 
			{
				if (entryStep.ordinal() < RegistrationStep.USER.ordinal()) 
				{
					getMainActivity().getSupportActionBar().setTitle(getString(R.string.registration_pin_title));
					getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);
					step = RegistrationStep.PIN;
					hideKeyboard(nameField);
					showPreviousStep();
					return handled;
				}
			}
		}
		else if (item.getItemId() == R.id.done)
		{
			if (step == RegistrationStep.NUMBER) onNumberDone();
			else if (step == RegistrationStep.PIN) onPinDone();
			else if (step == RegistrationStep.USER) onProfileDone();
		}

		handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	/**
	 * Without an attached activity, or with a null view, nothing happens.
	 */
	public void hideKeyboard(View view)
	{
		if (getActivity() != null)
		{
			InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (view != null) keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public void showKeyboardImplicitly(View view)
	{
		if (getActivity() != null)
		{
			InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	
	/**
	 * Blank input shows the empty-number dialog. Otherwise acceptance is disabled and the number
	 * goes to submitNumber. This method itself does not check acceptEnabled.
	 */
	public void onNumberDone()
	{
		hideKeyboard(numberField);
		String n = numberField.getText().toString().trim();
		if (areFieldsFilled(countryLabel.getText().toString().trim(), n))
		{
			acceptEnabled = false;
			submitNumber(n);
		}
		else
		{
			acceptEnabled = true;
			if (getMainActivity() != null)
			{
				String errorMessage = getString(R.string.screen_registration_msisdn_alert_empty_number);
				getMainActivity().showErrorDialog(errorMessage);
			}
		}
	}

	/**
	 * Used both by the user and by the SMS receiver. acceptEnabled makes the second of two close
	 * submissions a no-op while registration is pending.
	 */
	public void onPinDone()
	{
		hideKeyboard(pinField);
		String pin = pinField.getText().toString().trim();
		if (isNonEmpty(pin))
		{
			if (acceptEnabled)
			{
				acceptEnabled = false;
				// registrazione con il pin inserito
				registerAccount(msisdn, pin);
			}
		}
		else
		{
			acceptEnabled = true;
			if (getMainActivity() != null)
			{
				String errorMessage = getString(R.string.screen_registration_pin_alert_empty_number);
				getMainActivity().showErrorDialog(errorMessage);
			}
		}
	}

	/**
	 * The name is required and the surname may be empty. The EnterOk profile event is sent only
	 * when an uploaded avatar exists.
	 */
	public void onProfileDone() {
		hideKeyboard(nameField);
		hideKeyboard(surnameField);
		String name = nameField.getText().toString().trim();
		String surname = surnameField.getText().toString().trim();
		if (!TextUtils.isEmpty(name))
		{
			if (acceptEnabled)
			{
				if(avatarUrl != null){
					AnalyticsFacade.getInstance().sendEvent("Registration","EnterOk", "Profile");
				}
				acceptEnabled = false;
				activateUser(name, surname);
			}
		}
		else
		{
			acceptEnabled = true;
			if (getMainActivity() != null)
			{
				String errorMessage = getString(R.string.screen_registration_profile_data_alert_empty_name);
				getMainActivity().showErrorDialog(errorMessage);
			}
		}
	}

	/**
	 * Compresses to JPEG at quality 100 into the app-private file "myImage", overwriting it each
	 * time. It returns that file name, not a full path, or null when compression or writing
	 * throws.
	 */
	public String saveAvatarBitmap(Bitmap bitmap){
		String filename = "myImage";
		FileOutputStream outputStream = null;

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			outputStream = getMainActivity().openFileOutput( filename, Context.MODE_PRIVATE);
			outputStream.write(bytes.toByteArray());
			outputStream.close();
		} catch (Exception e) { 
			e.printStackTrace();
			filename = null;
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
			}
		}

		return filename;
	}

	/**
	 * Maps the avatar selector choice to an action: gallery with one selection (code 101), camera
	 * (code 102) or avatar removal. The receiver is registered again at the end, whichever dialog
	 * answered.
	 */
	@Override
	public void onResult(DialogsResultReceiver receiver, int resultCode, Bundle resultData) 
	{
		super.onResult(receiver, resultCode, resultData);

		if (receiver instanceof SelectorDialogResultReceiver)
		{
			SelectorDialogResultReceiver srr = (SelectorDialogResultReceiver)receiver;
			int result = SelectorDialog.getSelection(resultData);
			int which = SelectorDialog.findPosition(result, srr.candidateIds, srr.selectedIds);

			if ("DIALOG_TAG_SELECTOR_AVATAR".equals(receiver.getTag()))
			{
				switch (which)
				{
					case 0:
					{
						Intent openGalleryIntent = new Intent(getActivity(), MultiImagePickerGalleryActivity.class);
						openGalleryIntent.putExtra("EXTRA_MAX_SELECTION_COUNT", 1);
						openGalleryIntent.putExtra("EXTRA_ACTIVITY_TITLE_RESID", R.string.registration_avatar_use_camera_roll);
						openGalleryIntent.putExtra("EXTRA_ACTIVITY_ICON_RESID", R.drawable.ic_launcher);
						startActivityForResult(openGalleryIntent, 101);					
					} break;
					
					case 1:
					{
						CameraRecorderActivity.startPhotoRecorder(this, null, null, 102);
					} break;

					case 2:
					{
						clearAvatar();
					} break;
				}

			} 
		}

		registerResultReceiver(receiver);
	}
}
