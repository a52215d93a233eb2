/*
 * Shows the permission scopes a third-party app asks for and lets the user tick them. On accept it
 * either starts a one-time-code flow or sends an authorization code back to the app's redirect
 * address. onCreate restores the app profile, the optional auth state and the set of ticked
 * scopes. onCreateView fills the list from cached scope titles or fetches them through loadScopes.
 * Every network step is queued on OperationQueue with callbacks posted to the main looper, and
 * those callbacks chain into further requests and end in ThirdPartyAppManageActivity or a browser
 * redirect, while the inner ScopeAdapter reads and writes the shared selectedScopes set.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ThirdPartyAppManageActivity;
import com.jalletec.indoona.core.analytics.ThirdPartyAppsManager;
import com.jalletec.indoona.core.model.KeyValue;
import com.jalletec.indoona.core.model.LocalizedText;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.model.Setting2;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.OtpOperation;
import com.jalletec.indoona.core.operation.OtpOperation.OtpSendRequest;
import com.jalletec.indoona.core.operation.OtpOperation.OtpValidateRequest;
import com.jalletec.indoona.core.operation.ThirdPartyOperation;
import com.jalletec.indoona.core.operation.ThirdPartyOperation.AuthorizationCodeRequest;
import com.jalletec.indoona.core.operation.ThirdPartyOperation.OtpCreateRequest;
import com.jalletec.indoona.core.operation.ThirdPartyOperation.ScopeListRequest;
import com.jalletec.indoona.core.parser.AppDirectoryParser;
import com.jalletec.indoona.core.parser.OpenPlatformParser;
import com.jalletec.indoona.core.util.LinkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyScopeFragment extends BaseFragment {

	private static final String CANONICAL_CLASS_NAME = ThirdPartyScopeFragment.class.getCanonicalName();

    /**
     * These keys name the values both in the fragment arguments and in the saved instance state
     * bundle.
     */
    public static final String EXTRA_THIRD_PARTY_CONTACT = CANONICAL_CLASS_NAME + "EXTRA_THIRD_PARTY_CONTACT";
	public static final String EXTRA_AUTH_STATE = CANONICAL_CLASS_NAME + "EXTRA_AUTH_STATE";
	public static final String EXTRA_THIRD_PARTY_SCOPES = CANONICAL_CLASS_NAME + "EXTRA_THIRD_PARTY_SCOPES";
    
    private ListView scopeList;
    private ScopeAdapter scopeAdapter;
    private TextView acceptButton;
    private Profile thirdPartyApp;
    /**
     * Auth state taken from the arguments. When it is non-null the up arrow is hidden and accept
     * returns a code through buildRedirectUrl instead of starting the one-time-code flow.
     */
    private String state;
    /**
     * Scope ids currently ticked. The accept handler and every ScopeAdapter row share this set,
     * and it is saved across recreation.
     */
    private Set<String> selectedScopes;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// On recreation the ticked set comes back from the bundle, so the default of ticking every
		// scope in onCreateView is not applied again.
		if (savedInstanceState != null) {
			thirdPartyApp = (Profile) savedInstanceState.getSerializable(EXTRA_THIRD_PARTY_CONTACT);
			selectedScopes = (Set<String>) savedInstanceState.getSerializable(EXTRA_THIRD_PARTY_SCOPES);
			state = savedInstanceState.getString(EXTRA_AUTH_STATE);
		} else {
			Bundle arguments = getArguments();
			// The creator must supply arguments holding the profile; the state may be absent,
			// which leaves it null.
			thirdPartyApp = (Profile) arguments.getSerializable(EXTRA_THIRD_PARTY_CONTACT);
			state = arguments.getString(EXTRA_AUTH_STATE);
			//it's the first load, scopes are selected when the view is created
			selectedScopes = new HashSet<String>();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The state is written only when present, and getString on restore yields null for the
		// missing key, so the no-state branch is kept.
		if (state != null) {
			outState.putString(EXTRA_AUTH_STATE, state);
		}
		outState.putSerializable(EXTRA_THIRD_PARTY_CONTACT, thirdPartyApp);
		// After a first load the field holds a HashSet, which is Serializable, so the cast holds.
		outState.putSerializable(EXTRA_THIRD_PARTY_SCOPES, (Serializable) selectedScopes);
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_third_party_app_scope, container, false);

        scopeList = (ListView)v.findViewById(R.id.scopelist);
        // Ticks are tracked in selectedScopes through checkbox clicks, not through the ListView's
        // checked positions.
        scopeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The header and footer are added before any adapter is set, which older ListView versions
        // require.
        View header = View.inflate(getMainActivity(), R.layout.scope_list_header, null);
        scopeList.addHeaderView(header);

        View footer = View.inflate(getMainActivity(), R.layout.scope_list_footer, null);
        scopeList.addFooterView(footer);

        ActionBar actionBar = getMainActivity().getSupportActionBar();
        // Up navigation is offered only without an auth state; in the redirect flow the user
        // leaves through accept.
        if (state == null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setSubtitle(getString(R.string.third_party_app_scope));
        actionBar.setTitle(thirdPartyApp.getFirstName()); //third party name
        
		// In this code the profile's extra-phones list holds the required scope ids and its
		// aliases hold all requested scope ids.
		final List<String> requiredScopes = thirdPartyApp.getExtraPhones();
		final List<String> scopes = thirdPartyApp.getAliases();
		// On a first load every requested scope is ticked by default, the optional ones included.
		if (savedInstanceState == null) {
			selectedScopes.addAll(scopes);
		}
		
		// Titles come from the ThirdPartyAppsManager cache keyed by scope id. If any id is
		// missing, the whole title map is fetched and the adapter is built in the callback, so the
		// list has no adapter until then.
		if (areScopesCached(scopes)) {
			//all scopes are cached, load them
			scopeAdapter = new ScopeAdapter(getMainActivity(), scopes, requiredScopes);
	        updateScopeList();
		} else {
			//some scopes are missing, fetch them
			loadScopes();
		}
		
        TextView txt = (TextView)header.findViewById(R.id.scopeText);
        String sText = getMainActivity().getString(R.string.third_party_scopes_text, thirdPartyApp.getFirstName());
        if (sText != null) {
            txt.setText(sText);
        }    

        acceptButton = (TextView)v.findViewById(R.id.accept);
        acceptButton.setEnabled(true);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps don't queue duplicate requests. It is re-enabled when
                // validation fails or in the request callbacks.
                acceptButton.setEnabled(false);
                boolean allItemsSelected = true;
                // For example, with required [a], the ticked set {a, b} passes, while {b} fails
                // and shows the mandatory-scopes dialog.
                for (String sc : requiredScopes) {
                	if (!selectedScopes.contains(sc)) {
                       	//one of the required scopes is missing
                		allItemsSelected = false;
                		break;
                	}
                }
                if (allItemsSelected) {
                    // Copies the set into the field. Order follows set iteration, not display
                    // order, and reloadScopeSelection later reads this same field.
                    selectedScopeList = new ArrayList<String>();
                    selectedScopeList.addAll(selectedScopes);
                	String scopeString = null;
                	for (int i = 0; i < selectedScopeList.size(); i++) {
                		if (scopeString != null) {
                			scopeString = scopeString + " " + scopes.get(i);
                		} else {
                			scopeString = selectedScopeList.get(i);
                		}
                	}
                	// A null state starts the one-time-code flow; otherwise an authorization code
                	// is requested for the redirect.
                	if (state == null) {
                		//load the SSO channels screen
                		authorizeScopesAndSave(selectedScopeList);
                	} else {
                		//redirect to the callback with success
                		redirectWithAuthCode(thirdPartyApp.getPhone(), selectedScopeList);
                	}
                } else {
                    acceptButton.setEnabled(true);
                    String message = getString(R.string.third_party_app_connect_mandatory_scopes_need_to_be_checked);
                    getMainActivity().showOkDialog("", message, null);
                }
            }
        });

        return v;
	}
	
	/**
	 * Returns true only if every id has a cached entry, so an empty list counts as cached and the
	 * adapter is built directly.
	 */
	private boolean areScopesCached(List<String> scopeAliases) {
		HashMap<String, LocalizedText> settingsByPackage = ThirdPartyAppsManager.getInstance().getSettingsByPackage();
		for (int i = 0; i < scopeAliases.size(); i++) {
			LocalizedText lt = settingsByPackage.get(scopeAliases.get(i));
			if (lt == null) {
				//one of the scopes is not cached, return false
				return false;
			}
		}
		return true;
	}
	
	/**
	 * With a website set, the state and code are appended as query parameters: a website of cb
	 * with state s1 and code c9 gives cb?state=s1&code=c9. Otherwise the job title is parsed as
	 * the target and no parameters are added.
	 */
	private String buildRedirectUrl(Profile app, String code) {
		Uri.Builder uri = null;
		if (!TextUtils.isEmpty(app.getWebsite())) {
			uri = Uri.parse(app.getWebsite()).buildUpon();
			uri.appendQueryParameter("state", state);
			uri.appendQueryParameter("code", code);
		} else {
			uri = Uri.parse(app.getJobTitle()).buildUpon();
		}
		return uri.build().toString();
	}
	
	private void updateScopeList() {
		// Guards against a callback arriving before the view exists.
		if (scopeList != null) {
			scopeList.setAdapter(scopeAdapter);
		}		
	}
	
	/**
	 * Requests scope titles in the device language, e.g. "it" for an Italian locale. A non-null
	 * result replaces the whole cached map, and the adapter is rebuilt only if the profile and
	 * activity are still there. A null result leaves the list empty with no dialog.
	 */
	public void loadScopes() {
		Handler handler = new Handler(Looper.getMainLooper());
		Locale lang = Locale.getDefault();
		final String language = lang.getLanguage();
		
		final ScopeListRequest request = new ScopeListRequest(language);
		Runnable onSuccess = new Runnable() {
			@Override
			public void run() {
				JSONObject json = (JSONObject) request.getResult();
				if (json != null) {
					ThirdPartyAppsManager.getInstance().setSettingsByPackage(AppDirectoryParser.parseAppTitles(json));
					if (thirdPartyApp != null && getMainActivity() != null) {
			        	scopeAdapter = new ScopeAdapter(getMainActivity(), thirdPartyApp.getAliases(), thirdPartyApp.getExtraPhones());
		        		updateScopeList();
					}
				}
			}
		};
		
		Runnable onFail = new Runnable() {
			@Override
			public void run() {
				if (getMainActivity() != null) {
					getMainActivity().showErrorDialog(getString(R.string.no_scope_found_error_third_party));
				}
			}
		};
		
		// The handler on the main looper lets both callbacks touch views directly.
		OperationQueue.enqueueOn(ThirdPartyOperation.trimCompleted(), request, handler, onSuccess, onFail, 0);
	}
	
	/**
	 * Filled by the accept handler and read later by reloadScopeSelection when it calls
	 * authorizeScopes.
	 */
	List<String> selectedScopeList = new ArrayList<String>();
	
	/**
	 * Creates a one-time code for the app's phone id and the chosen scopes. The parsed value holds
	 * seconds left, which is turned into an absolute expiry: a value of 300 at time T gives T +
	 * 300000 ms. On Ice Cream Sandwich and later the code is validated and the manage screen
	 * opened; older versions open web authorization with the unconverted code.
	 */
	public void authorizeScopes(final List<String> selectedScopeList) {
		Handler handler = new Handler(Looper.getMainLooper());
		final OtpCreateRequest request = new OtpCreateRequest(thirdPartyApp.getPhone(), selectedScopeList);
		Runnable onSuccess = new Runnable() {
			@Override
			public void run() {
				// The fragment may be detached by the time the response arrives, so nothing is
				// touched then.
				if (getMainActivity() == null) {
					return;
				}
				acceptButton.setEnabled(true);
				JSONObject json = (JSONObject) request.getResult();
		    	KeyValue shortCode = AppDirectoryParser.parseOtpResponse(thirdPartyApp.getPhone(), json);
		    	//the returned values expresses the time left for authorization: now adds the expiration
	        	long expiration = System.currentTimeMillis() + (Long.parseLong(shortCode.getValue()) * 1000);
	        	KeyValue expiringShortCode = new KeyValue(thirdPartyApp.getPhone(), shortCode.getKey(), String.valueOf(expiration));
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        		fetchGrantsAndManage(thirdPartyApp, expiringShortCode);
				} else {
					openWebAuthorization(thirdPartyApp, shortCode);
				}
			}
		};
		
		Runnable onFail = new Runnable() {
			@Override
			public void run() {
				if (getMainActivity() != null) {
					acceptButton.setEnabled(true);
					getMainActivity().showErrorDialog(getString(R.string.third_party_app_connect_error));
				}
			}
		};
		
		OperationQueue.enqueueOn(ThirdPartyOperation.trimCompleted(), request, handler, onSuccess, onFail, 0);
	}
	
	/**
	 * Creates a one-time code as authorizeScopes does, but on Ice Cream Sandwich and later it
	 * first sends the code through reloadScopeSelection. That call then runs authorizeScopes,
	 * which creates another code and validates it. Older versions go straight to web authorization
	 * with the expiring code.
	 */
	public void authorizeScopesAndSave(final List<String> selectedScopeList) {
		Handler handler = new Handler(Looper.getMainLooper());
		final OtpCreateRequest request = new OtpCreateRequest(thirdPartyApp.getPhone(), selectedScopeList);
		Runnable onSuccess = new Runnable() {
			@Override
			public void run() {
				if (getMainActivity() == null) {
					return;
				}
				acceptButton.setEnabled(true);
				JSONObject json = (JSONObject) request.getResult();
		    	KeyValue shortCode = AppDirectoryParser.parseOtpResponse(thirdPartyApp.getPhone(), json);
		    	//the returned values expresses the time left for authorization: now adds the expiration
	        	long expiration = System.currentTimeMillis() + (Long.parseLong(shortCode.getValue()) * 1000);
	        	KeyValue expiringShortCode = new KeyValue(thirdPartyApp.getPhone(), shortCode.getKey(), String.valueOf(expiration));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					reloadScopeSelection(thirdPartyApp, expiringShortCode);
				} else {
					openWebAuthorization(thirdPartyApp, expiringShortCode);
				}
			}
		};
		
		Runnable onFail = new Runnable() {
			@Override
			public void run() {
				if (getMainActivity() != null) {
					acceptButton.setEnabled(true);
					getMainActivity().showErrorDialog(getString(R.string.third_party_app_connect_error));
				}
			}
		};
		
		OperationQueue.enqueueOn(ThirdPartyOperation.trimCompleted(), request, handler, onSuccess, onFail, 0);
	}
	
	/**
	 * Requests an authorization code for the chosen scopes. On success it opens the redirect
	 * address with ACTION_VIEW and finishes the host activity. A null result only re-enables the
	 * button. A response without a "code" key throws JSONException and shows the connect error.
	 */
	public void redirectWithAuthCode(String phone, final List<String> selectedScopeList) {		
		Handler handler = new Handler(Looper.getMainLooper());
		final AuthorizationCodeRequest request = new AuthorizationCodeRequest(phone, selectedScopeList);
		Runnable onSuccess = new Runnable() {
			@Override
			public void run() {
				if (getMainActivity() == null) {
					return;
				}
				acceptButton.setEnabled(true);
				JSONObject json = (JSONObject) request.getResult();
		    	if (json != null) {
		    		try {
			    		String code = json.getString("code");
		    	        String redirect = buildRedirectUrl(thirdPartyApp, code);
		    	        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
						startActivity(i);
		    	        getActivity().finish();
					} catch (JSONException e) {
						if (getMainActivity() != null) {
							getMainActivity().showErrorDialog(getString(R.string.third_party_app_connect_error));
						}
					}
		    	}
			}
		};
		
		Runnable onFail = new Runnable() {
			@Override
			public void run() {
				if (getMainActivity() != null) {
					acceptButton.setEnabled(true);
					getMainActivity().showErrorDialog(getString(R.string.third_party_app_connect_error));
				}
			}
		};
		
		OperationQueue.enqueueOn(ThirdPartyOperation.trimCompleted(), request, handler, onSuccess, onFail, 0);
	}
	
	/**
	 * Sends the created code. Success continues with authorizeScopes on the field list, and
	 * failure falls back to web authorization with the expiring code.
	 */
	public void reloadScopeSelection(final Profile app, final KeyValue expiringShortCode) {		
		Handler handler = new Handler(Looper.getMainLooper());
		final OtpSendRequest request = new OtpSendRequest(app, expiringShortCode.getKey());
		Runnable onSuccess = new Runnable() {
			@Override
			public void run() {
				if (getMainActivity() != null) {
			        authorizeScopes(selectedScopeList);
				}
			}
		};
		
		Runnable onFail = new Runnable() {
			@Override
			public void run() {
				// No attachment check is needed here because openWebAuthorization checks the
				// activity itself.
				openWebAuthorization(app, expiringShortCode);
			}
		};
		
		OperationQueue.enqueueOn(OtpOperation.trimCompleted(), request, handler, onSuccess, onFail, 0);
	}

	@Override
	public void onReady() {
		
	}
	
	//fetch the scopes grants and open the manage activity
	public void fetchGrantsAndManage(final Profile app, final KeyValue shortCode) {
		Handler handler = new Handler(Looper.getMainLooper());
		final OtpValidateRequest request = new OtpValidateRequest(app, shortCode.getKey());
		Runnable onSuccess = new Runnable() {
			@Override
			public void run() {
				if (getMainActivity() == null) {
					return;
				}
				JSONObject json = (JSONObject) request.getResult();
				if (json != null) {
					ArrayList<Setting2> selectableItems = OpenPlatformParser.parseSelectableItems(json);
					openManageActivity(app, selectableItems);
				}
			}
		};
		
		Runnable onFail = new Runnable() {
			@Override
			public void run() {
				openWebAuthorization(app, shortCode);
			}
		};
		
		OperationQueue.enqueueOn(OtpOperation.trimCompleted(), request, handler, onSuccess, onFail, 0);
	}
	
	/**
	 * Opens the manage activity in native mode, passing the app and the parsed items under the
	 * channels fragment's key.
	 */
	public void openManageActivity(Profile app, ArrayList<Setting2> selectableItems) {
		if (getMainActivity() != null) {
            Bundle arguments = new Bundle();
	        Intent intent = new Intent(getMainActivity(), ThirdPartyAppManageActivity.class);
	        arguments.putBoolean("EXTRA_THIRD_PARTY_WEB", false);
	        arguments.putSerializable("EXTRA_APP", app);
	        arguments.putSerializable(ThirdPartyAppChannelsFragment.EXTRA_CHANNELS, selectableItems);
	        intent.putExtras(arguments);
	        this.startActivity(intent);
		}
	}

	/**
	 * The web URL is built only for a non-null code; otherwise EXTRA_URL is null. The manage
	 * activity is opened in web mode with the app and the code.
	 */
	public void openWebAuthorization(final Profile app, final KeyValue shortCode) {
		final Bundle arguments = new Bundle();
        String url = null;
        if (shortCode != null) {
        	url = LinkUtils.buildUrl(app, shortCode.getKey(), false);
		}
        if (getMainActivity() != null) {
	        Intent intent = new Intent(getMainActivity(), ThirdPartyAppManageActivity.class);
	        arguments.putBoolean("EXTRA_THIRD_PARTY_WEB", true);
	        arguments.putSerializable("EXTRA_URL", url);
	        arguments.putSerializable("EXTRA_APP", app);
	        arguments.putSerializable("EXTRA_OTP", shortCode);
	        intent.putExtras(arguments);
	        this.startActivity(intent);
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the whole host activity instead of popping back a step.
        if (item.getItemId() == android.R.id.home) {
        	if (getMainActivity() != null) {
        		getMainActivity().finish();
        	}
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one row per requested scope id, with its title and description from the cache and a
     * marker on required ids.
     */
    public class ScopeAdapter extends ArrayAdapter<String> {
		private final Activity context;
		private final List<String> scopes;
		private final List<String> requiredScopes;

		public ScopeAdapter(Activity context, List<String> scopes, List<String> requiredScopes) {
		   super(context, R.layout.view_scope_item, scopes);
		   this.context = context;
		   this.scopes = scopes;
		   this.requiredScopes = requiredScopes;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
		   LayoutInflater inflater = context.getLayoutInflater();
		   // A fresh row is inflated on every call and the recycled view is ignored, so each bind
		   // reads the checkbox state anew from selectedScopes.
		   View rowView = inflater.inflate(R.layout.view_scope_item, null, true);
		   // The entry is null when the cache lacks this id; bindScopeView then leaves the row's
		   // texts as the layout has them.
		   LocalizedText lt = ThirdPartyAppsManager.getInstance().getSettingsByPackage().get(scopes.get(pos));
		   boolean isRequired = false;
		   for (int i = 0; i < requiredScopes.size(); i++) {
			   // compareTo returning 0 means the two strings are equal.
			   if (requiredScopes.get(i).compareTo(scopes.get(pos)) == 0) {
				   isRequired = true;
				   break;
			   }
		   }
		   bindScopeView(lt, isRequired, rowView, pos);

		   return rowView;
		}
		
		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, since scope ids are strings.
			return position;
		}

		protected void bindScopeView(final LocalizedText lt, boolean isRequired, View v, final int position) {
			
			final CheckBox cb = (CheckBox) v.findViewById(R.id.cbScope);
			TextView name = (TextView) v.findViewById(R.id.name_tv);
			if ( lt != null && lt.getTitle() != null) {
				name.setText(lt.getTitle());
			}
			TextView mandatory = (TextView) v.findViewById(R.id.mandatory_tv);
			TextView description = (TextView) v.findViewById(R.id.description_tv);
			if (lt != null && lt.getDescription() != null) {
				description.setText(lt.getDescription());
			}
			// The checkbox mirrors the shared set, so ticks survive scrolling and recreation.
			if (selectedScopes.contains(scopes.get(position))) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isChecked = ((CheckBox) v).isChecked();
					setScopeChecked(position, isChecked);
				}
			});

			// The mandatory label is set only on required rows; other rows keep the layout's text.
			if (isRequired) {
				mandatory.setText(getString(R.string.third_party_scopes_required));
			}
			View separator = (View) v.findViewById(R.id.item_separator);
			// The separator is made visible on every row but the last; it is never hidden here, so
			// the layout default decides for the last row.
			if (position < scopes.size() - 1) {
				separator.setVisibility(View.VISIBLE);
			}

		}
		
		/**
		 * Updates the shared set that the accept handler checks. Adding an id already present or
		 * removing one already absent changes nothing.
		 */
		private void setScopeChecked(int position, boolean isChecked) {
			if (isChecked) {
				//add to the checked ones
				selectedScopes.add(scopes.get(position));			
			} else {
				//remove from the checked ones
				if (selectedScopes.contains(scopes.get(position))) {
					selectedScopes.remove(scopes.get(position));
				}
			}
		}
	}

}
