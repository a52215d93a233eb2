/*
 * Runs the first-launch splash: a slideshow paged by radio buttons, staggered fade-ins, and a
 * start button that drives the startup requests. A tap calls loadMainConfiguration, which queues
 * the main-configuration request; on success it compares versions and may stop at an update
 * dialog, otherwise it calls loadCountryList. That second request's success sets launchCompleted
 * and hands control to the hosting activity's onRefresh, so the activity must implement
 * JsonResponseListener. Every failure path shows the start button again so the user can retry, and
 * launchCompleted survives recreation through the saved-instance Bundle.
 */
package com.jalletec.indoona.app.fragment;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.callback.JsonResponseListener;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.parser.ServerConfigParser;
import com.jalletec.indoona.core.operation.ApiAuthManager.MainConfigRequest;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class SplashFragment extends BaseFragment {

	/**
	 * Each onCreateView replaces it. The radio listeners read it at click time, not at creation.
	 */
	private View rootView;
	private static ArrayList<Drawable> pageDrawables = new ArrayList<Drawable>();
	private static ArrayList<Drawable> cachedDrawables = new ArrayList<Drawable>();

	ViewPager viewPager;
	ProgressBar progressBar;
	RadioGroup radioGroup;
	/**
	 * Filled from the first five children of the radio group in onCreateView, so the layout must
	 * provide at least five.
	 */
	RadioButton[] radioButtons = new RadioButton[5];
	public Button startButton;

	public int currentIndex = 0;
	private int lastIndex = 0;
	public int pendingIndex = 0;

	/**
	 * Set only after the country list loads; once true, a start tap skips both requests.
	 */
	private boolean launchCompleted = false;
	public boolean initialized = false;



	/**
	 * Does nothing once the launch has completed and the main activity is active. On success, the
	 * mandatory version is checked before the latest one, so a required update always wins over an
	 * optional one.
	 */
	protected void loadMainConfiguration() {
		if (!getMainActivity().isActive() || !launchCompleted) {
			// Declared final so the success and failure runnables can read its result or error
			// once it completes.
			final MainConfigRequest request = new MainConfigRequest(true);

			OperationQueue.enqueueOn(AccountApi.getInstance(), request, getHandler(), new Runnable() {
				@Override
				public void run() {
					JSONObject result = (JSONObject) request.getResult();

					Logger.debug("registration", "Result on Main Configuration: " + result);

					// get version control
					String latestVersion = ServerConfigParser.getLatestVersion(result);
					String mandatoryVersion = ServerConfigParser.getMandatoryVersion(result);
					if (getMainActivity() != null) {
						// If this check fails, the dialog's only button opens this package's
						// market page and loadCountryList is never called. launchCompleted
						// therefore stays false, and the next start tap repeats the whole request.
						if (!Indoona.isVersionAtMost(true, mandatoryVersion)) {
							startButton.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);

							String message = getString(R.string.alert_mandatory_version_update, mandatoryVersion);
							String title = getString(R.string.alert_title_error);
							getMainActivity().showOkDialog(title, message, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Start market app
									BaseActivity activity = getMainActivity();
									IntentUtils.openMarketDetails(activity, activity.getPackageName());
								}
							});
						}
						else if (!Indoona.isVersionAtMost(true, latestVersion)) {
							startButton.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
							String message = getString(R.string.alert_optional_version_update);
							String title = getString(R.string.alert_title_warning);
							getMainActivity().showOkCancelDialog(title, message, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									BaseActivity activity = getMainActivity();
									IntentUtils.openMarketDetails(activity, activity.getPackageName());
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									getMainActivity();
									loadCountryList();
								}
							});
						}
						else {
							loadCountryList();
						}
					}
				}
			}, new Runnable() {
				@Override
				public void run() {
					// The button and spinner are restored before the error is read, so a retry is
					// possible even when no error code is set.
					startButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					Integer error = (Integer) request.getError();
					if (error != null) {
						Logger.log("INDOONA3", "Error on Main Configuration: " + error);
						if (getMainActivity() != null) {
							String message;

							// Codes -2 and -1 each get a specific message, and any other code gets
							// the generic service-unavailable one; a null error shows no dialog at
							// all.
							switch (error) {
							case -2:
								getMainActivity().showErrorDialog(getString(R.string.alert_sign_into_wifi_network));
								break;

							case -1:
								message = getString(R.string.alert_init_unavailable);
								getMainActivity().showErrorDialog(message);
								break;

							default:
								message = getString(R.string.alert_service_unavailable);
								getMainActivity().showErrorDialog(message);
								break;
							}
						}
					}
				}
			}, 0);
		}
	}


	protected void loadCountryList() {
		final AccountApi.CountryListOperation request = new AccountApi.CountryListOperation();
		
		OperationQueue.enqueueOn(AccountApi.getInstance(), request, getHandler(), new Runnable() {
			@Override
			public void run() {
				Logger.log("INDOONA3", "Success on Get Country List");
				// Set before onRefresh so a later start tap, or a fragment recreated from
				// onSaveInstanceState, skips the requests.
				launchCompleted = true;
				startButton.setVisibility(View.INVISIBLE);
				if (getActivity() != null) {
					((JsonResponseListener) getActivity()).onRefresh();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				startButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				Integer error = (Integer) request.getError();
				if (error != null) {
					Logger.log("INDOONA3", "Error on Get Country List: " + error);
					if (getMainActivity() != null) {
						String message;
						// Only -1 gets its own message here; a -2, handled separately for the
						// configuration request, falls into the generic one.
						if (error == -1) {
							message = getString(R.string.alert_init_unavailable);
						}
						else {
							message = getString(R.string.alert_service_unavailable);
						}
						getMainActivity().showErrorDialog(message);
					}
				}
			}
		}, 0);
	}


	@Override
	public void onReady() {
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restores the flag written under the same key in onSaveInstanceState, so a recreated
			// fragment does not repeat the startup requests.
			launchCompleted = savedInstanceState.getBoolean("EXTRA_APP_LAUNCH_COMPLETED");
		}
		else {
			launchCompleted = false;
		}

		// startup in portrait mode
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The null check matters because the pager can call this before the fragment is attached
		// to an activity.
		if (isVisibleToUser && (getMainActivity() != null)) {
			// startup in portrait mode
			getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	

	@Override
	public void onDestroy() {
		// Unregisters before super so the activity stops calling onReady on this destroyed
		// fragment.
		getMainActivity().removeServiceReadyListener(this);
		super.onDestroy();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Logger.log("splash", "onCreateView() called...");

		rootView = inflater.inflate(R.layout.fragment_features_slide_show, container, false);
		viewPager = (ViewPager)rootView.findViewById(R.id.swipe_pager);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressbar);

		radioGroup = (RadioGroup)rootView.findViewById(R.id.radioGroup1);
		for (int i = 0; i < 5; i++) {
			radioButtons[i] = (RadioButton)radioGroup.getChildAt(i);
		}

		radioGroup.setVisibility(View.INVISIBLE);

		for (int i = 0; i < radioButtons.length; i++) {
			radioButtons[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					// The checked id is read at click time, when the radio group already reflects
					// the tapped button, and the pager moves to that child's position.
					// indexOfChild gives -1 for a view that is not a direct child, so that case is
					// skipped.
					View radioButton = rootView.findViewById(radioGroup.getCheckedRadioButtonId());
					if (radioButton != null) {
						int index = radioGroup.indexOfChild(radioButton);
						if (index != -1) {
							viewPager.setCurrentItem(index);
						}
					}

				}
			});
		}

		startButton = (Button)rootView.findViewById(R.id.start);

		startButton.setVisibility(View.VISIBLE);
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// start loading main configuration
				startButton.setVisibility(View.INVISIBLE);
				// After a completed launch the tap goes straight to the activity's refresh without
				// any network request.
				if (launchCompleted) {						
					if (getActivity() != null) {
						((JsonResponseListener) getActivity()).onRefresh();
					}
				}
				else {
					// The spinner shows while loading; each failure path hides it again.
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setIndeterminate(true);

					loadMainConfiguration();
				}
				
			}
		});


		// Start animations
		ImageView logo = (ImageView) rootView.findViewById(R.id.splash_image);
		// Three 500 ms fades are staggered by start offsets: the logo at once, the claim after
		// 1000 ms, the start button after 2000 ms, so each finishes before the next begins.
		AlphaAnimation fadeInDuration = new AlphaAnimation(0, 1);
		logo.setAnimation(fadeInDuration);
		fadeInDuration.setDuration(500);
		fadeInDuration.startNow();

		TextView claim = (TextView) rootView.findViewById(R.id.splash_claim);
		fadeInDuration = new AlphaAnimation(0, 1);
		claim.setAnimation(fadeInDuration);
		fadeInDuration.setDuration(500);
		fadeInDuration.setStartOffset(1000);
		fadeInDuration.start();

		fadeInDuration = new AlphaAnimation(0, 1);
		startButton.setAnimation(fadeInDuration);
		fadeInDuration.setDuration(500);
		fadeInDuration.setStartOffset(2000);
		fadeInDuration.start();
		// End animations
		
		Logger.log("splash", "onCreateView() finished.");

		return rootView;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate, which reads the same key.
		outState.putBoolean("EXTRA_APP_LAUNCH_COMPLETED", launchCompleted);
	}
}
