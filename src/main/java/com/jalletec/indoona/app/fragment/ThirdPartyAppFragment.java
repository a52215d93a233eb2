/*
 * Shows the detail screen for one third-party app, held as a Profile taken from the fragment
 * arguments or restored from saved state, and fills it with text, a Picasso-loaded avatar and a
 * screenshot gallery. When the app is not connected, the connect button fetches or reuses cached
 * scope titles and opens the scopes screen. When it is connected, the same button requests an OTP,
 * validates it and opens the manage screen, either natively or as a web page. Disconnect goes
 * through a confirmation dialog, then a disconnect request, optional roster cleanup and a contact
 * refresh, and finally finishes the host activity. A local broadcast receiver, registered in
 * onAttach and unregistered in onDetach, re-runs updateConnectionState, which owns the connected
 * and manageRequested flags that the click handler and openManageWeb read.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.makeramen.roundedimageview.RoundedImageView;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.activity.ThirdPartyAppManageActivity;
import com.jalletec.indoona.app.activity.ThirdPartyAppScopesActivity;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.app.resultreceiver.AlertDialogResultReceiver;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.widget.LinkifyedTextView;
import com.jalletec.indoona.core.analytics.ThirdPartyAppsManager;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.KeyValue;
import com.jalletec.indoona.core.model.LocalizedText;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.model.Setting2;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.OtpOperation;
import com.jalletec.indoona.core.operation.OtpOperation.OtpValidateRequest;
import com.jalletec.indoona.core.operation.ThirdPartyOperation;
import com.jalletec.indoona.core.operation.ThirdPartyOperation.ContactListRequest;
import com.jalletec.indoona.core.operation.ThirdPartyOperation.DisconnectUserRequest;
import com.jalletec.indoona.core.operation.ThirdPartyOperation.OtpCreateRequest;
import com.jalletec.indoona.core.operation.ThirdPartyOperation.ScopeListRequest;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.operation.XmppGeneralManager.ListOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager.RosterRemoveOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager.SelfInfoOperation;
import com.jalletec.indoona.core.parser.OpenPlatformParser;
import com.jalletec.indoona.core.parser.AppDirectoryParser;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.core.roster.RosterContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds screen state across lifecycle callbacks: app is fixed in onCreate, while connected and the
 * button states are recomputed on every contacts broadcast.
 */
@SuppressWarnings("unused")
public class ThirdPartyAppFragment extends BaseFragment {

	private static final String TAG = ThirdPartyAppFragment.class.getCanonicalName();
	/**
	 * The app record; this screen reads its phone as the app id, jobTitle as the website, bio as
	 * the terms link, status as the avatar URL, and followers and following as the screenshot and
	 * full-gallery URL lists.
	 */
	private Profile app;
	private Button connectButton;
	private Button disconnectButton;
	private BroadcastReceiver contactsReceiver;
	/**
	 * Set true just before startConnect on the connected path and reset in updateConnectionState
	 * when no match is found; openManageWeb forwards it to LinkUtils.buildUrl.
	 */
	private boolean manageRequested = false;
	/**
	 * Copy of app.getPhone() so the broadcast receiver can look the app up without touching the
	 * view setup code.
	 */
	private String appId = null;
	/**
	 * Written only by updateConnectionState; decides whether a connect tap opens scopes or starts
	 * the OTP manage flow.
	 */
	private boolean connected = false;
	/**
	 * Each ImageView built by createScreenshotView is appended here, and the newest entry is the
	 * one placed in its frame.
	 */
	List<ImageView> galleryViews = new ArrayList<>();
	private LinearLayout galleryLayout;
	/**
	 * Thumbnail URLs; the gallery gets one tile per entry, and each tile's index is reused as the
	 * full-screen gallery position.
	 */
	private ArrayList<String> screenshots;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setHasOptionsMenu( true );
		// Saved state wins over arguments so a recreated fragment shows the same app; both sources
		// use the key that onSaveInstanceState writes.
		if( savedInstanceState != null ) {
			app = ( Profile ) savedInstanceState.getSerializable( "EXTRA_THIRD_PARTY_APP" );
			appId = app.getPhone();
		} else {
			app = ( Profile ) getArguments().getSerializable( "EXTRA_THIRD_PARTY_APP" );
			appId = app.getPhone();
		}
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		// The broadcast can arrive at any point while the fragment is attached; each matching
		// action re-derives the connected state from ThirdPartyAppsManager.
		contactsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent intent ) {
				if( ContactsService.ACTION_THIRD_PARTY_CONTACTS_UPDATED.equals( intent.getAction() ) || ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED.equals( intent.getAction() ) ) {
					updateConnectionState( appId );
				}
			}
		};
		// Only these two actions reach the receiver; it must be unregistered in onDetach to pair
		// with this call.
		IntentFilter filter = new IntentFilter();
		filter.addAction( ContactsService.ACTION_THIRD_PARTY_CONTACTS_UPDATED );
		filter.addAction( ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED );
		LocalBroadcastManager.getInstance( getActivity() ).registerReceiver( contactsReceiver, filter );
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Same key onCreate reads, so the profile survives process or configuration recreation.
		outState.putSerializable( "EXTRA_THIRD_PARTY_APP", app );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		final View view = inflater.inflate( R.layout.fragment_third_party_app_detail, container, false );
		ActionBar actionBar = getMainActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setDisplayShowHomeEnabled( false );
		TextView webUrl;
		webUrl = ( TextView ) view.findViewById( R.id.web_site );
		webUrl.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View view ) {
				IntentUtils.openUrl( getMainActivity(), app.getJobTitle() );
			}
		} );

		// The website row is hidden when the URL is empty or not a web URL; its click listener
		// stays attached but cannot be reached.
		if( LinkUtils.isEmpty( app.getJobTitle() ) || !LinkUtils.isWebUrl( app.getJobTitle() ) ) {
			webUrl.setVisibility( View.GONE );
		}
		disconnectButton = ( Button ) view.findViewById( R.id.disconnect );
		disconnectButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View view ) {
				if( getMainActivity() != null ) {
					// The receiver is registered under the confirm tag before the dialog is shown
					// so onResult can recognise the answer; the dialog's extra checkbox comes back
					// as KEY_RESULT_DATA_CONDITION.
					AlertDialogResultReceiver receiver = new AlertDialogResultReceiver( getHandler() );
					showDialogForResult( "DIALOG_TAG_ALERT_DISCONNECT_CONFIRM", ThirdPartyAppFragment.this, receiver );
					getMainActivity().showLabeledResultDialog( getString( R.string.third_party_app_disconnect_title ), getString( R.string.third_party_app_disconnect_message, app.getFirstName() ), getString( R.string.third_party_app_disconnect ), getString( R.string.word_cancel ), getString( R.string.third_party_app_disconnect_message_delete_chat_option ), receiver );
				}
			}
		} );

		connectButton = ( Button ) view.findViewById( R.id.connect );
		connectButton.setEnabled( true );
		connectButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View view ) {
				// Disabled to block repeat taps while a request runs; the async callbacks and
				// updateConnectionState enable it again.
				connectButton.setEnabled( false );
				if( !connected ) {
					HashMap<String, LocalizedText> settings = ThirdPartyAppsManager.getInstance().getSettingsByPackage();
					// A null or empty cache means scope titles were never loaded, so they are
					// fetched first; fetchScopes then fills the cache and opens scopes itself.
					if( settings == null || settings.isEmpty() ) {
						fetchScopes();
					} else {
						openScopes();
					}

				} else {
					// Must be set before startConnect so a web fallback builds its URL in manage
					// mode.
					manageRequested = true;
					AnalyticsFacade.getInstance().sendEvent( "ThirdParty", "Manage", "App" );
					startConnect();
				}
			}
		} );

		// Sets the button text, visibility and connected flag before the rest of the view is
		// filled.
		updateConnectionState( app.getPhone() );
		actionBar.setTitle(getString( R.string.third_party_app_details ) );
		view.setFocusableInTouchMode( true );
		view.requestFocus();
		TextView name = ( TextView ) view.findViewById( R.id.app );
		name.setText( app.getFirstName() );
		TextView jobTitle = ( TextView ) view.findViewById( R.id.description );
		jobTitle.setText( app.getNickname() );

		final LinkifyedTextView description = ( LinkifyedTextView ) view.findViewById( R.id.descriptionLong );
		if( description != null ) {
			description.setAutoLinkMask( android.text.util.Linkify.WEB_URLS );
			description.setText( app.getLastName() );
			description.setLinksClickable( true );
			description.setLinkTextColor( getResources().getColor( R.color.blue_1374BC ) );
			description.setMovementMethod( null );
		}

		TextView termsAndConditions;
		termsAndConditions = ( TextView ) view.findViewById( R.id.terms_conditions );
		termsAndConditions.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View view ) {
				IntentUtils.openUrl( getMainActivity(), app.getBio() );
			}
		} );
		// Same rule as the website row; the label text is only set when the link is shown.
		if( LinkUtils.isEmpty( app.getBio() ) || !LinkUtils.isWebUrl( app.getBio() ) ) {
			termsAndConditions.setVisibility( View.GONE );
		} else {
			termsAndConditions.setText( R.string.third_party_terms_and_conditions );
		}

		final RoundedImageView avatar = ( RoundedImageView ) view.findViewById( R.id.avatar_iv );

		// Builds a placeholder avatar without initials, overlaid with the default app drawable and
		// sized to user_avatar_big, and shows it until the remote image arrives.
		Drawable defau = ResourcesCompat.getDrawable( getResources(), R.drawable.defaultavatar_thirdparty_app, null );
		Drawable drawable = new AvatarBuilder( getActivity() )
				.setShape( AvatarBuilder.AvatarShape.NONE, 0 ).setFullName( "", app.getFirstName() )
				.setShowInitials( false ).setShowOverlay( true ).setOverlay( defau )
				.setSizeResource( R.dimen.user_avatar_big ).getDrawable();
		if( drawable != null ) {
			Bitmap mDefaultAvatar = MediaUtils.drawableToBitmap( drawable );
			if( mDefaultAvatar != null ) {
				avatar.setImageBitmap( mDefaultAvatar );
			}
		}

		// Picasso keeps only a weak reference to a Target, so storing it as the view tag keeps it
		// alive until the load finishes.
		avatar.setTag( new Target() {
			@Override public void onBitmapLoaded( Bitmap bitmap, Picasso.LoadedFrom parity ) {
				if( bitmap != null ) {
					avatar.setImageBitmap( bitmap );
				}
			}

			// On failure the placeholder bitmap simply stays in place.
			@Override public void onBitmapFailed( Drawable parity ) {}

			@Override public void onPrepareLoad( Drawable updateAvatar ) {}

		} );

		if( getActivity() != null && getMainActivity().getApplicationContext() != null ) {
			// Loads the app's status field as an image URL into the Target held in the tag.
			Picasso.with( getMainActivity().getApplicationContext() ).load( app.getStatus() ).into( ( Target ) avatar.getTag() );
		}

		galleryLayout = ( LinearLayout ) view.findViewById( R.id.gallery_screens );
		screenshots = app.getFollowers();

		if( screenshots != null ) {
			// Passes the list index so a tap on tile 2, for example, opens the full gallery at
			// position 2.
			for( int index = 0; index < screenshots.size(); index++ ) {
				galleryLayout.addView( createScreenshotView( screenshots.get( index ), index ) );
			}
		}
		return view;
	}

	/**
	 * Requests the scope list in the device language, for example "en". On success the parsed
	 * titles are cached in ThirdPartyAppsManager, so later taps skip this request, and then scopes
	 * open. A null result only re-enables the button. A failure shows an error dialog. Callbacks
	 * run on the main looper and do nothing once the activity is gone.
	 */
	public void fetchScopes() {
		Handler handler = new Handler( Looper.getMainLooper() );
		String language = Locale.getDefault().getLanguage();
		final ScopeListRequest request = new ScopeListRequest( language );
		OperationQueue.enqueueOn( ThirdPartyOperation.trimCompleted(), request, handler, new Runnable() {
			@Override public void run() {
				if( getMainActivity() != null ) {
					connectButton.setEnabled( true );
					JSONObject result = ( JSONObject ) request.getResult();
					if( result != null ) {
						ThirdPartyAppsManager.getInstance().setSettingsByPackage( AppDirectoryParser.parseAppTitles( result ) );
						openScopes();
					}
				}
			}
		}, new Runnable() {
			@Override public void run() {
				if( getMainActivity() != null ) {
					connectButton.setEnabled( true );
					getMainActivity().showErrorDialog( getString( R.string.no_scope_found_error_third_party ) );
				}
			}
		}, 0 );
	}

	/**
	 * Creates an OTP for the app id and converts its lifetime into an absolute expiry. For
	 * example, a value of "300" at now = 1,000,000 ms becomes 300,000 + 1,000,000 = 1,300,000. The
	 * rebuilt KeyValue carries the app id, the OTP key and that expiry. It is then validated
	 * natively or passed straight to the web manage screen.
	 */
	public void startConnect() {
		Handler handler = new Handler( Looper.getMainLooper() );
		final OtpCreateRequest request = new OtpCreateRequest( app.getPhone(), null );
		OperationQueue.enqueueOn( ThirdPartyOperation.trimCompleted(), request, handler, new Runnable() {
			@Override public void run() {
				if( getMainActivity() != null ) {
					JSONObject result = ( JSONObject ) request.getResult();
					KeyValue keyValue = AppDirectoryParser.parseOtpResponse( app.getPhone(), result );
					// the OTP lifetime comes in seconds; turn it into an absolute expiry time in milliseconds
					long then = Long.parseLong( keyValue.getValue() ) * 1000;
					long now = System.currentTimeMillis();
					then = then + now;
					keyValue = new KeyValue( app.getPhone(), keyValue.getKey(), String.valueOf( then ) );
					// API 14 and above validate the OTP and open the native manage screen; older
					// platforms go directly to the web flow.
					if( Build.VERSION.SDK_INT >= 14 ) {
						requestAuthorization( app, keyValue );
					} else {
						openManageWeb( app, keyValue );
					}
				}
			}
		}, new Runnable() {
			@Override public void run() {
				// Re-enabled before the activity check, so the button recovers even when no dialog
				// can be shown.
				connectButton.setEnabled( true );
				if( getMainActivity() != null ) {
					getMainActivity().showErrorDialog( getString( R.string.third_party_app_connect_error ) );
				}
			}
		}, 0 );
	}

	/**
	 * Reloads the third-party contact list after a disconnect, pushes it into ContactsService, and
	 * closes the host activity with RESULT_OK. If the result is null or there is no service, the
	 * activity stays open. A failure shows the disconnect error.
	 */
	public void disconnectApp() {
		Handler handler = new Handler( Looper.getMainLooper() );
		String language = Locale.getDefault().getLanguage();
		final ContactListRequest request = new ContactListRequest( language );
		OperationQueue.enqueueOn( ThirdPartyOperation.trimCompleted(), request, handler, new Runnable() {
			@Override public void run() {
				if( getMainActivity() != null ) {
					JSONObject result = ( JSONObject ) request.getResult();
					if( result != null ) {
						ContactsService service = getMainActivity().getContactsService();
						if( service != null ) {
							service.updateThirdPartyContacts( result );
							Intent data = new Intent();
							getMainActivity().setResult( Activity.RESULT_OK, data );
							getMainActivity().finish();
						}
					}
				}
			}
		}, new Runnable() {
			@Override public void run() {
				if( getMainActivity() != null ) {
					getMainActivity().showErrorDialog( getString( R.string.third_party_app_disconnect_error ) );
				}
			}
		}, 0 );

	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// Up navigation finishes the activity with RESULT_OK and an empty intent; the event is
		// consumed even when no activity is attached.
		if( item.getItemId() == android.R.id.home ) {
			if( getMainActivity() != null ) {
				Intent data = new Intent();
				getMainActivity().setResult( Activity.RESULT_OK, data );
				getMainActivity().finish();
			}
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onDetach() {
		if( contactsReceiver != null ) {
			LocalBroadcastManager.getInstance( getActivity() ).unregisterReceiver( contactsReceiver );
		}
		super.onDetach();
	}


	@Override
	public void onReady() {

	}

	/**
	 * Validates the OTP key. On success, the selectable items parsed from the result open the
	 * native manage screen; a null result opens nothing. On failure it falls back to openManageWeb
	 * with the same KeyValue, so the web page still gets the OTP.
	 */
	public void requestAuthorization( final Profile app, final KeyValue keyValue ) {
		Handler handler = new Handler( Looper.getMainLooper() );
		final OtpValidateRequest request = new OtpValidateRequest( app, keyValue.getKey() );
		OperationQueue.enqueueOn( OtpOperation.trimCompleted(), request, handler, new Runnable() {
			@Override public void run() {
				if( getMainActivity() != null ) {
					connectButton.setEnabled( true );
					JSONObject result = ( JSONObject ) request.getResult();
					if( result != null ) {
						final ArrayList<Setting2> items = OpenPlatformParser.parseSelectableItems( result );
						openManageScreen( app, items );
					}
				}
			}
		}, new Runnable() {
			@Override public void run() {
				if( getMainActivity() != null ) {
					connectButton.setEnabled( true );
					openManageWeb( app, keyValue );
				}
			}
		}, 0 );
	}

	/**
	 * Handles only alert-dialog results. For the disconnect tag, the positive button sends the
	 * disconnect request and other buttons do nothing. On success, when the delete-chats box was
	 * checked, it gathers chat addresses from three sources: third-party contacts of the app's
	 * account key, discovered contacts whose profile email matches that key, and
	 * external-namespace roster entries whose local part matches it. It then removes them from the
	 * roster and requests a batch list update, and always finishes with disconnectApp and
	 * refreshContacts.
	 */
	@Override public void onResult( DialogsResultReceiver receiver, int resultCode, final Bundle data ) {
		if( receiver instanceof AlertDialogResultReceiver ) {
			final AlertDialogResultReceiver alertReceiver = ( AlertDialogResultReceiver ) receiver;
			int button = ConditionAlertDialog.getResultButton( data );
			// Defaults to false when the dialog sent no checkbox state, which skips the roster
			// cleanup.
			final boolean conditionChecked = data.getBoolean( "KEY_RESULT_DATA_CONDITION", false );
			if( "DIALOG_TAG_ALERT_DISCONNECT_CONFIRM".equals( receiver.getTag() ) ) {
				switch( button ) {
					case DialogInterface.BUTTON_POSITIVE:
						Handler handler = new Handler( Looper.getMainLooper() );
						AnalyticsFacade.getInstance().sendEvent( "ThirdParty", "Disconnect", "App" );
						DisconnectUserRequest request = new DisconnectUserRequest( app.getPhone() );
						OperationQueue.enqueueOn( ThirdPartyOperation.trimCompleted(), request, handler, new Runnable() {
							@Override public void run() {
								ContactsService service = ContactsService.getInstance();
								ArrayList<String> roster = new ArrayList<>();
								// Cleanup needs both the checkbox and a live ContactsService;
								// without them the disconnect still completes through
								// disconnectApp.
								if( service != null && conditionChecked ) {
									List<ContactProfile> contacts = service.getThirdPartyContactsByType( app.getAccountKey() );
									for( int i = 0; i < contacts.size(); i++ ) {
										roster.add( XmppUtils.joinJid( contacts.get( i ).getIdentifier(), XmppUtils.getConfigDomain( true ) ) );
									}
									Map<String, UserAddress> discovered = service.getDiscoveredContacts();
									for( Map.Entry<String, UserAddress> entry : discovered.entrySet() ) {
										UserAddress item = entry.getValue();
										if( item instanceof ContactProfile ) {
											ContactProfile discoveredContact = ( ContactProfile ) item;
											if( discoveredContact.getProfileEmail().compareTo( app.getAccountKey() ) == 0 ) {
												roster.add( XmppUtils.joinJid( discoveredContact.getIdentifier(), XmppUtils.getConfigDomain( true ) ) );
											}
										}
									}
									for( RosterContact contact : XmppGeneralManager.trimCompleted().getContacts() ) {
										if( contact != null && contact.isExternalNamespace() ) {
											if( contact.getLocalPart().equals( app.getAccountKey() ) ) {
												String id = contact.getRosterEntry().getUser();
												// Roster entries are deduplicated against addresses
												// already collected; the first two sources add
												// without this check.
												if( !roster.contains( id ) ) {
													roster.add( id );
												}
											}
										}
									}

									// Both operations are skipped when nothing matched; they are
									// queued without a handler or callbacks, so their outcome is
									// not observed here.
									if( !roster.isEmpty() ) {
										OperationQueue.enqueueOn( XmppGeneralManager.trimCompleted(), new RosterRemoveOperation( roster ), null, null, null, 0 );
										OperationQueue.enqueueOn( XmppGeneralManager.trimCompleted(), ListOperation.newBatchRequest( roster ), null, null, null, 0 );
									}
								}

								// disconnectApp finishes the activity on success, while
								// refreshContacts runs independently on the queue.
								disconnectApp();
								refreshContacts();
							}
						}, new Runnable() {
							@Override public void run() {
								if( getMainActivity() != null ) {
									getMainActivity().showErrorDialog( getString( R.string.third_party_app_disconnect_error ) );
								}
							}
						}, 0 );
						break;
					default:
						break;
				}
			}
			// Runs for every alert result, whatever the tag or button.
			registerResultReceiver( alertReceiver );
		}
	}

	/**
	 * Opens the native manage activity with the web flag false, passing the app and the channel
	 * items under the channels fragment's key.
	 */
	public void openManageScreen( Profile app, ArrayList<Setting2> items ) {
		if( getMainActivity() != null ) {
			Bundle extras = new Bundle();
			Intent intent = new Intent( getMainActivity(), ThirdPartyAppManageActivity.class );
			extras.putBoolean( "EXTRA_THIRD_PARTY_WEB", false );
			extras.putSerializable( "EXTRA_APP", app );
			extras.putSerializable( ThirdPartyAppChannelsFragment.EXTRA_CHANNELS, items );
			intent.putExtras( extras );
			startActivity( intent );
		}
	}

	/**
	 * Opens the same manage activity in web mode. The URL is built from the app, the OTP key and
	 * manageRequested only when keyValue is non-null; otherwise a null URL is passed along with
	 * the null OTP.
	 */
	public void openManageWeb( Profile app, KeyValue keyValue ) {
		Bundle extras = new Bundle();
		String url = null;
		if( keyValue != null ) {
			url = LinkUtils.buildUrl( app, keyValue.getKey(), manageRequested );
		}
		if( getMainActivity() != null ) {
			Intent intent = new Intent( getMainActivity(), ThirdPartyAppManageActivity.class );
			extras.putBoolean( "EXTRA_THIRD_PARTY_WEB", true );
			extras.putSerializable( "EXTRA_URL", url );
			extras.putSerializable( "EXTRA_APP", app );
			extras.putSerializable( "EXTRA_OTP", keyValue );
			intent.putExtras( extras );
			startActivity( intent );
		}
	}

	/**
	 * Sends a Connect analytics event on each call and opens the scopes activity with the app
	 * profile.
	 */
	public void openScopes() {
		if( getMainActivity() != null ) {
			Bundle extras = new Bundle();
			extras.putSerializable( ThirdPartyScopeFragment.EXTRA_THIRD_PARTY_CONTACT, app );
			AnalyticsFacade.getInstance().sendEvent( "ThirdParty", "Connect", "App" );

			Intent intent = new Intent( getMainActivity(), ThirdPartyAppScopesActivity.class );
			intent.putExtras( extras );
			startActivity( intent );
		}
	}

	/**
	 * Fetches self info over XMPP and hands the returned users to
	 * ContactsService.replaceBlockedUsers; an error is only logged.
	 */
	public void refreshContacts() {
		final SelfInfoOperation request = new SelfInfoOperation();
		OperationQueue.enqueueOn( XmppGeneralManager.trimCompleted(), request, getHandler(), new Runnable() {
			@Override public void run() {
				List<XmppUser> list = request.getUsers();
				ContactsService service = ContactsService.getInstance();
				if( service != null ) {
					service.replaceBlockedUsers( list, false );
				}
			}
		}, new Runnable() {
			@Override public void run() {
				Logger.log( "INDOONA3", "TEST list: error" );
			}
		}, 0 );
	}

	/**
	 * Builds one gallery tile: an outer box of screenShot_Box_width by screenShot_height, and
	 * inside it a clickable frame and image of screenShot_width by the same height. The thumbnail
	 * is loaded from id with FIT_CENTER scaling. A tap opens a full-screen
	 * RemotePicturesGalleryFragment over app.getFollowing() at the frame's tagged index, and does
	 * nothing when that list is null.
	 */
	public View createScreenshotView( String id, final int index ) {
		LinearLayout rootLayout = new LinearLayout( Indoona.getAppContext().getApplicationContext() );
		int layoutWidth = ( int ) getResources().getDimension( R.dimen.screenShot_Box_width );
		int layoutHeight = ( int ) getResources().getDimension( R.dimen.screenShot_height );
		rootLayout.setLayoutParams( new ViewGroup.LayoutParams( layoutWidth, layoutHeight ) );
		rootLayout.setBackgroundColor( Color.TRANSPARENT );
		rootLayout.setGravity( Gravity.CENTER );

		FrameLayout frameLayout = new FrameLayout( Indoona.getAppContext().getApplicationContext() );
		int screenShotWidth = ( int ) getResources().getDimension( R.dimen.screenShot_width );
		frameLayout.setLayoutParams( new ViewGroup.LayoutParams( screenShotWidth, layoutHeight ) );
		// The borderless ripple attribute is resolved against the activity's theme, not the
		// application context used for the views.
		int resId = UiUtils.getStyledResourceId( getActivity(), R.attr.selectableItemBackgroundBorderless, 0 );
		Drawable drawable = ResourcesCompat.getDrawable( getResources(), resId, null );
		frameLayout.setForeground( drawable );
		// The index is kept as a tag so the shared click listener knows which position to open.
		frameLayout.setTag( index );

		ImageView screenShotImage = new ImageView( Indoona.getAppContext().getApplicationContext() );
		screenShotImage.setLayoutParams( new ViewGroup.LayoutParams( screenShotWidth, layoutHeight ) );
		screenShotImage.setScaleType( ImageView.ScaleType.FIT_CENTER );
		screenShotImage.setPadding( 2, 2, 2, 2 );
		Picasso.with( Indoona.getAppContext() ).load( id ).into( screenShotImage );
		galleryViews.add( screenShotImage );

		frameLayout.addView( galleryViews.get( galleryViews.size() - 1 ) );
		frameLayout.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View view ) {
				Bundle args = new Bundle();
				ArrayList<String> followings = app.getFollowing();
				int position = ( Integer ) view.getTag();

				if( followings != null ) {
					args.putAll( RemotePicturesGalleryFragment.newArguments( position, followings ) );
					ChildActivity.startWithFullScreen( Indoona.getAppContext(), "", true, RemotePicturesGalleryFragment.class.getCanonicalName(), null, args );
				}
			}
		} );
		rootLayout.addView( frameLayout );
		return rootLayout;
	}


	/**
	 * Re-enables the connect button, then scans the app settings for an entry whose phone equals
	 * appId. A match means connected: the button switches to manage services and disconnect is
	 * shown. No match means not connected: the button reads connect, disconnect is hidden and
	 * manageRequested is cleared. In each state the connect button is hidden when the relevant URL
	 * field is empty.
	 */
	public void updateConnectionState( String appId ) {
		List<Profile> items = new ArrayList<>();
		Profile value = null;
		connectButton.setEnabled( true );
		items.addAll( ThirdPartyAppsManager.getInstance().getThirdPartyAppsSettings() );
		for( int i = 0; i < items.size(); i++ ) {
			if( items.get( i ).getPhone().equals( appId ) ) {
				// The loop does not break, so if ids repeat, the last matching entry wins.
				value = ( Profile ) items.get( i );
			}
		}

		if( value != null ) {
			connectButton.setText( getString( R.string.third_party_app_manage_services ) );
			connected = true;
			disconnectButton.setVisibility( View.VISIBLE );
			// When connected, the manage button is hidden if the app has no management URL.
			if( LinkUtils.isEmpty( app.getAvatarUrl() ) ) {
				connectButton.setVisibility( View.GONE );
			}
		} else {
			connected = false;
			connectButton.setText( getString( R.string.third_party_app_connect ) );
			disconnectButton.setVisibility( View.GONE );
			// Cleared so a later connect, after a disconnect, does not build its web URL in manage
			// mode.
			manageRequested = false;
			// While not connected, an empty timezone field hides the connect button.
			if( LinkUtils.isEmpty( app.getTimezone() ) ) {
				connectButton.setVisibility( View.GONE );
			}
		}
	}
}
