/*
 * Shows a third-party app's channels as a list of toggles and sends the chosen channel settings
 * when the user taps done. The app profile and the channel list are restored from saved state, or
 * from the arguments on first creation, and saved again on rotation; the adapter writes toggle
 * changes straight into that same list. Done runs connectWithScope, which requests an OTP and on
 * success chains into sendConnectRequest with a JSON map of each channel key to its enabled flag.
 * Whenever the fragment detaches, submitChannels queues a silent profile refresh (if AccountApi
 * has an instance) and then sets the activity result and finishes.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.core.model.KeyValue;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.model.Setting2;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.OtpOperation;
import com.jalletec.indoona.core.operation.ThirdPartyOperation;
import com.jalletec.indoona.core.parser.AppDirectoryParser;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.MediaUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyAppChannelsFragment extends BaseFragment {
	private static final String TAG = ThirdPartyScopeFragment.class.getCanonicalName();
	/**
	 * Bundle key made of TAG plus a suffix; callers must use this constant rather than a literal
	 * so that arguments and saved state match.
	 */
	public static final String EXTRA_CHANNELS = TAG + "EXTRA_THIRD_PARTY_CHANNELS";
	private Profile thirdPartyApp;
	private ListView channelsList;
	private ChannelsAdapter adapter;
	/**
	 * Shared by the adapter, connectWithScope and onSaveInstanceState; the empty list is replaced
	 * in onCreate by the passed or restored list.
	 */
	List<Setting2> channels=new ArrayList<Setting2>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Saved state takes priority so that toggles changed before recreation survive; on first
		// creation the fragment needs arguments, otherwise args is null and this throws.
		if (savedInstanceState != null) {
			thirdPartyApp = (Profile) savedInstanceState.getSerializable("EXTRA_APP");
			channels = (List<Setting2>) savedInstanceState.getSerializable(EXTRA_CHANNELS);
		} else {
			Bundle args = getArguments();
			thirdPartyApp = (Profile) args.getSerializable("EXTRA_APP");
			channels = (List<Setting2>) args.getSerializable(EXTRA_CHANNELS);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("EXTRA_APP", thirdPartyApp);
		// putSerializable needs a Serializable, so the list passed in the arguments must be a
		// serializable implementation such as ArrayList.
		outState.putSerializable(EXTRA_CHANNELS, (Serializable) channels);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_third_party_app_channels, container, false);
		channelsList = (ListView) root.findViewById(R.id.channelslist);

		View header = View.inflate(getMainActivity(), R.layout.channels_list_header, null);
		final RoundedImageView avatarView = (RoundedImageView) header.findViewById(R.id.avatar_iv);
		Drawable defaultAvatar = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.defaultavatar_thirdparty_app, null);
		AvatarBuilder avatarBuilder = new AvatarBuilder(getActivity());
		String thirdPartyAppStatus = thirdPartyApp != null ? thirdPartyApp.getFirstName()
				: null;
		// Builds a placeholder with no shape, no initials and the default third-party avatar as an
		// overlay, shown as a bitmap until Picasso delivers the real image.
		Drawable background = avatarBuilder
				.setShape(AvatarBuilder.AvatarShape.NONE, 0)
				.setFullName("", thirdPartyAppStatus)
				.setShowInitials(false)
				.setShowOverlay(true)
				.setOverlay(defaultAvatar)
				.setSizeResource(R.dimen.user_avatar_big).getDrawable();
		if (background != null) {
			Bitmap backgroundBitmap = MediaUtils.drawableToBitmap(background);
			if (backgroundBitmap != null) {
				avatarView.setImageBitmap(backgroundBitmap);
			}
		}
		// the load target is kept in the view's tag so it is not collected while loading
		avatarView.setTag(new com.squareup.picasso.Target() {

			@Override
			public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom loadedFrom) {
				if (bitmap != null) {
					avatarView.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onBitmapFailed(Drawable drawable) {
			}

			@Override
			public void onPrepareLoad(Drawable drawable) {
			}
		});
		// The image is loaded from the address held in the app's status field into the target
		// stored in the tag.
		if (getActivity() != null && getMainActivity().getApplicationContext() != null)
			com.squareup.picasso.Picasso.with(getMainActivity().getApplicationContext()).load(thirdPartyApp.getStatus())
					.into((com.squareup.picasso.Target) avatarView.getTag());
		// The header is added before setAdapter, which older ListView versions require.
		channelsList.addHeaderView(header);

		android.support.v7.app.ActionBar actionBar = getMainActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(thirdPartyApp.getFirstName());

		adapter = new ChannelsAdapter();
		channelsList.setAdapter(adapter);

		// Refreshes the rows at once from whatever the channels list holds at this point.
		adapter.notifyDataSetChanged();

		return root;
	}

	public void connectWithScope() {
		Handler handler = new Handler(Looper.getMainLooper());
		// OTP request built from the app's phone number with a null second argument; both
		// callbacks below are posted on the main looper.
		final ThirdPartyOperation.OtpCreateRequest request = new ThirdPartyOperation.OtpCreateRequest(thirdPartyApp.getPhone(), null);
		OperationQueue.enqueueOn(ThirdPartyOperation.trimCompleted(), request, handler, new Runnable() {

			@Override
			public void run() {
				// The fragment may have been detached by the time the reply arrives, so each
				// callback checks the activity first.
				if (getMainActivity() != null) {
					JSONObject requestResult = (JSONObject) request.getResult();
					KeyValue result = AppDirectoryParser.parseOtpResponse(thirdPartyApp.getPhone(), requestResult);
					// the value is a lifetime in seconds; turn it into an absolute time in milliseconds
					long expire = (Long.parseLong(result.getValue()) * 1000L) + System.currentTimeMillis();
					// For example a lifetime of "3600" at now T becomes T + 3,600,000; a
					// non-numeric value makes parseLong throw inside this callback.
					result = new KeyValue(thirdPartyApp.getPhone(), result.getKey(),
							String.valueOf(expire));
					JSONObject json = new JSONObject();
					// One entry per channel keyed by getKey(); a repeated key overwrites the
					// earlier flag, and a JSONException (null key) is only logged, leaving that
					// channel out.
					for (int i=0;i<channels.size();i++){
						try {
							json.put(channels.get(i).getKey(), channels.get(i).isEnabled());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Only the OTP key is used by the next request; the computed expiry travels in
					// the rebuilt KeyValue but is not read there.
					sendConnectRequest(thirdPartyApp, result, json);
				}
			}

		}, new Runnable() {

			@Override
			public void run() {
				if (getMainActivity() != null) {
					getMainActivity().showErrorDialog(getString(R.string.no_scope_found_error_third_party));
				}
			}
		}, 0L);
	}

	/**
	 * Sends the channel map under the OTP key; success finishes the activity without setting a
	 * result, and the detach that follows runs submitChannels.
	 */
	public void sendConnectRequest(final Profile thirdPartyApp, final KeyValue result, final JSONObject json) {
		Handler handler = new Handler(Looper.getMainLooper());
		final OtpOperation.OtpOptionsRequest request = new OtpOperation.OtpOptionsRequest(thirdPartyApp, result.getKey(), json);
		OperationQueue.enqueueOn(OtpOperation.trimCompleted(), request, handler, new Runnable() {

			@Override
			public void run() {
				if (getMainActivity() != null) {
					getMainActivity().finish();
				}
			}
		}, new Runnable() {

			@Override
			public void run() {
				if (getMainActivity() != null) {
					getMainActivity().showErrorDialog(getString(R.string.third_party_app_connect_error));
				}
			}
		}, 0L);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up returns RESULT_OK with an empty intent; done starts the OTP and connect chain; any
		// other item goes to the superclass, and handled items return true.
		if (item.getItemId() == android.R.id.home) {
			if (getMainActivity() != null) {
				Intent returnIntent = new Intent();
				getMainActivity().setResult(Activity.RESULT_OK, returnIntent);
				getMainActivity().finish();
			}
		} else if (item.getItemId() == R.id.done) {
			connectWithScope();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Silent self-profile request; success passes the reply to both ContactsService version checks
	 * and returns the app profile under EXTRA_THIRD_PARTY_APP, while failure returns RESULT_OK
	 * with no extras.
	 */
	protected void submitChannels() {
		if (AccountApi.getInstance() != null) {
			final ChannelsRequest request = new ChannelsRequest(true);
			OperationQueue.enqueueOn(AccountApi.getInstance(), request, getHandler(), new Runnable() {

				@Override
				public void run() {
					JSONObject item = (JSONObject) request.getResult();
					ContactsService ns = ContactsService.getInstance();
					if (ns != null) {
						ns.checkAddressBookVersion(item);
						ns.checkThirdPartyVersion(item);
					}
					Intent returnIntent = new Intent();
					Bundle returnBundle = new Bundle();
					returnBundle.putSerializable("EXTRA_THIRD_PARTY_APP", thirdPartyApp);
					returnIntent.putExtras(returnBundle);
					if (getMainActivity() != null) {
						getMainActivity().setResult(Activity.RESULT_OK, returnIntent);
						getMainActivity().finish();
					}
				}
			}, new Runnable() {

				@Override
				public void run() {
					Intent returnIntent = new Intent();
					if (getMainActivity() != null) {
						getMainActivity().setResult(Activity.RESULT_OK, returnIntent);
						getMainActivity().finish();
					}
				}
			}, 0L);
		}
	}

	/**
	 * Adds nothing to MyselfOperation beyond forwarding the silent flag.
	 */
	private class ChannelsRequest extends AccountApi.MyselfOperation {

		public ChannelsRequest(boolean silent) {
			super(silent);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// This menu supplies the done item handled in onOptionsItemSelected.
		inflater.inflate(R.menu.application_manage_fragment, menu);
	}

	@Override
	public void onDetach() {
		// Runs before super on every detach, so the refresh and finish happen whichever way the
		// screen was left.
		submitChannels();
		super.onDetach();
	}

	/**
	 * Adapter over the shared channels list; it reads name and state from each Setting2 and writes
	 * toggles back into it.
	 */
	public class ChannelsAdapter extends BaseAdapter {
		private TreeSet mSeparatorsSet = new TreeSet();
		/**
		 * Resolved when the adapter is built, so it must be created while the activity is
		 * attached, as it is in onCreateView.
		 */
		private LayoutInflater inflater = (LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public Object getItem(int position) {
			return getChannel(position);
		}

		@Override
		public int getCount() {
			return channels.size();
		}

		public Setting2 getChannel(int position) {
			return channels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are simply positions, so they are not stable if the list changes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			getItemViewType(position);
			// Rows are recycled, so the text, state and click listener are rebound on every call
			// so that the captured position matches this row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.view_channel_item, null);
			}
			// From API 14 the toggBtn view is cast to Switch, on older levels to CheckBox; the
			// layout must provide the matching widget type under that id.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				final Switch cb = (Switch) convertView.findViewById(R.id.toggBtn);
				TextView tv = (TextView) convertView.findViewById(R.id.name_tv);
				tv.setText(channels.get(position).getValue());
				// The toggle itself ignores taps; the whole row handles them instead.
				cb.setClickable(false);
				cb.setChecked(channels.get(position).isEnabled());
				RelativeLayout relative = (RelativeLayout) convertView.findViewById(R.id.channel_layout);
				relative.setOnClickListener(new View.OnClickListener() {

					@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					@Override
					public void onClick(View v) {
						// Flips the visible toggle, then copies its new state into the model so
						// connectWithScope later sends it.
						cb.setChecked(!cb.isChecked());
						channels.get(position).setEnabled(cb.isChecked());
					}
				});
			} else {
				final CheckBox cb = (CheckBox) convertView.findViewById(R.id.toggBtn);
				TextView tv = (TextView) convertView.findViewById(R.id.name_tv);
				tv.setText(channels.get(position).getValue());
				cb.setClickable(false);
				cb.setChecked(channels.get(position).isEnabled());
				RelativeLayout relative = (RelativeLayout) convertView.findViewById(R.id.channel_layout);
				relative.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cb.setChecked(!cb.isChecked());
						channels.get(position).setEnabled(cb.isChecked());
					}
				});
			}
			return convertView;
		}
	}
}
