/*
 * Shows the settings screen: a six-row list whose first row is a profile header (avatar, name,
 * msisdn, credit) and whose other five rows open sub-screens. onCreate fills the profile fields
 * from the cached auth result and the stored credit, then reloads the account through the
 * operation queue, either at once or from onReady once the queue service is up. onStart reloads
 * the credit, which is also written to shared preferences for the next launch. A local broadcast
 * receiver patches the name and avatar fields. The adapter reads these fields directly when
 * binding, so each update ends with notifyDataSetChanged. An options menu item writes the log to
 * Downloads and offers to email it.
 */
package com.jalletec.indoona.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.activity.ThirdPartyAppListSettingsActivity;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.ui.PaymentManager;
import com.jalletec.indoona.core.analytics.NetworkMonitor;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.parser.ProfileParser;
import com.jalletec.indoona.core.parser.ServerConfigParser;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.util.CurrencyUtils;
import com.jalletec.indoona.core.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainSettingsFragment extends BaseFragment {

	/**
	 * Set in onCreateView; its adapter and layout manager are only attached if the layout contains
	 * the list id.
	 */
	private RecyclerView recyclerView;

	/**
	 * Shared with the receiver and the queue callbacks, which null-check it because they can run
	 * before onCreateView has created it.
	 */
	private SettingsAdapter adapter;

	/**
	 * Profile fields are written by storeAccountData and the profile receiver and read by
	 * bindHeader and loadAvatar.
	 */
	private String name;

	private String surname;

	private String avatarUrl;

	private String userId;

	/**
	 * Display string for the header, for example a formatted amount followed by a currency symbol;
	 * it is empty when nothing is stored under "credit".
	 */
	private String credit;

	private String msisdn;

	/**
	 * Row titles are resolved once in onCreate and used both as row labels in bindItem and as
	 * screen titles in onRowClick, so a label and the screen it opens always match.
	 */
	private String accountSettingsTitle;

	private String soundsAndNotificationsTitle;

	private String chatSettingsTitle;

	private String thirdPartyAppsTitle;

	private String aboutTitle;

	/**
	 * Created in onCreate on the thread that runs onCreate, so the queue callbacks that
	 * refreshAccount and refreshCredit give it run on that thread's Looper and may touch views.
	 */
	private Handler handler2;

	/**
	 * Service-ready callback, reached only when onCreate registered this fragment because the
	 * queue service was not ready yet.
	 */
	@Override
	public void onReady() {
		if (!getMainActivity().isRestored()) {
			refreshAccount();
		}
	}
    
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before refreshAccount is called below, since that method passes it to the
		// queue.
		handler2 = new Handler();

		setHasOptionsMenu(true);

		// Fills the header from cached data first so the list shows something before the server
		// answers.
		applyAccountInfo(AccountApi.loadAuthResult(true));

		// Only a fresh creation reloads the account; a fragment recreated from saved state keeps
		// the cached values.
		if (savedInstanceState == null) {
			if (QueueManagementService.isServiceReady()) {
				refreshAccount();
			} else {
				getMainActivity().addServiceReadyListener(this);
			}
		}

		this.accountSettingsTitle = getString(R.string.settings_account_settings_title);
		this.soundsAndNotificationsTitle = getString(R.string.settings_sounds_and_notifications_title);
		this.chatSettingsTitle = getString(R.string.settings_chat_settings_title);
		this.thirdPartyAppsTitle = getString(R.string.third_party_my_apps);
		this.aboutTitle = getString(R.string.settings_about_title);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("PROFILE_NAME_OR_SURNAME_CHANGED");
		intentFilter.addAction("PROFILE_AVATAR_CHANGED");
		// Updates only the fields whose extras are present, so a broadcast carrying just
		// EXTRA_NAME leaves the surname unchanged, and then redraws the whole list.
		profileReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();
				if ("PROFILE_NAME_OR_SURNAME_CHANGED".equals(action)) {
					final String name = intent.getStringExtra("EXTRA_NAME");
					if (name != null) {
						MainSettingsFragment.this.name = name;
					}
					final String surname = intent.getStringExtra("EXTRA_SURNAME");
					if (surname != null) {
						MainSettingsFragment.this.surname = surname;
					}
				} else if ("PROFILE_AVATAR_CHANGED".equals(action)) {
					final String avatarUrl = intent.getStringExtra("EXTRA_AVATAR_URL");
					if (avatarUrl != null) {
						MainSettingsFragment.this.avatarUrl = avatarUrl;
					}
				}

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		};

		// Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
		// the fragment instance and not just its view.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(profileReceiver, intentFilter);
    }

	private BroadcastReceiver profileReceiver;

	@Override
	public void onDestroy() {
		// Done before super.onDestroy while getActivity still returns the host.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileReceiver);

		super.onDestroy();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_main_settings, container, false);

		// A new adapter is made each time the view is created, and the inflater must be set before
		// the list asks it for holders.
		this.adapter = new SettingsAdapter();

		if (this.adapter != null) {
			this.adapter.setInflater(LayoutInflater.from(getActivity()));
		}

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		this.recyclerView = (RecyclerView) root.findViewById(R.id.list);

		if (this.recyclerView != null) {
			this.recyclerView.setAdapter(this.adapter);
			this.recyclerView.setLayoutManager(linearLayoutManager);
		}

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The credit is reloaded on every start, not only on creation, so returning to the screen
		// shows a fresh balance.
		if (QueueManagementService.isServiceReady()) {
			refreshCredit();
		} else {
			if (getMainActivity() != null) {
				// A one-shot listener: it removes itself on its first call so later service-ready
				// events do not trigger further credit reloads.
				getMainActivity().addServiceReadyListener(new BaseActivity.ServiceReadyListener() {

					@Override
					public void onReady() {
						if (getMainActivity() != null) {
							getMainActivity().removeServiceReadyListener(this);
						}
						refreshCredit();
					}
				});
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.main_settings_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// Only asks for confirmation here; the export runs when the Continue button is
			// pressed, and Cancel has no listener, so it just closes the dialog.
			case R.id.action_report_logcat:
					final Bundle explainArgs = ConditionAlertDialog.createArguments(0, Indoona.getAppContext().getResources()
							.getString(R.string.logcat_report_alert_explanation_title), Indoona
							.getAppContext()
							.getResources()
							.getString(R.string.logcat_report_alert_explanation_message), Indoona.getAppContext()
							.getResources()
							.getString(R.string.logcat_report_alert_action_continue),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								exportAndSendLogcat();
							}
						}, Indoona.getAppContext().getResources()
							.getString(R.string.logcat_report_alert_action_cancel), null,
						true, getHandler());
					BaseAlertDialog
						.showFragment(getFragmentManager(), ConditionAlertDialog.class
							.getCanonicalName(), explainArgs);
			result = true;
			break;

			default:
				result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Writes the in-app log, preceded by a block of device and account details, to a text file in
	 * the public Downloads folder, then shows a dialog whose Send button emails it to the support
	 * address.
	 */
	private void exportAndSendLogcat() {
		final String log = Logger.dumpLog();
		// A log that is missing or lacks the word "indoona" is treated as a failure and only shows
		// the error toast.
		if (log != null && log.contains("indoona")) {

			final String infoString = String.format(Indoona.getAppContext().getResources()
					.getString(R.string.logcat_report_contour_informations), ApiAuthManager
					.getMsisdn(), Indoona.getAppVersionName(), Build.MANUFACTURER,
							Build.MODEL, Build.VERSION.SDK_INT);

			final File folder = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

			// mkdirs returns false when the folder already exists, so the exists check is what
			// lets an existing Downloads folder pass; if neither holds, the method ends without
			// any message.
			final boolean success = folder.mkdirs() || folder.exists();
			if (success) {

				// The pattern uses the default locale, so the month name in the file name follows
				// the device language.
				final DateFormat df = new SimpleDateFormat("d MMMM yyyy HH:mm");
				// With an msisdn of "+100", for example, the name becomes "indoona log-100-"
				// followed by the formatted date and ".txt"; two exports within the same minute
				// produce the same name.
				final String fileName = "indoona log-"
						+ ApiAuthManager.getMsisdn().replace("+", "") + "-" + df.format(new Date().getTime()) + ".txt";
				final File file = new File(folder, fileName);
				FileWriter writer = null;
				try {
					// The false flag truncates any existing file of the same name instead of
					// appending to it.
					writer = new FileWriter(file, false);
					writer.append(infoString);
					writer.append("\n\n");
					writer.append(log);
					writer.flush();
					writer.close();
				}
				catch (final Exception e1) {
					e1.printStackTrace();
					if (writer != null) {
						try {
							writer.close();
						} catch (final Exception e2) {
							e2.printStackTrace();
						}
					}
					Toast.makeText(getActivity(), R.string.word_error, Toast.LENGTH_SHORT)
						.show();
					return;
				}

				// The done message embeds the file name so the user can locate the file in
				// Downloads.
				final Bundle args = ConditionAlertDialog.createArguments(0, Indoona.getAppContext()
						.getResources()
						.getString(R.string.logcat_report_alert_done_title), Indoona
						.getAppContext()
						.getResources()
						.getString(R.string.logcat_report_alert_done_message, fileName), Indoona
						.getAppContext()
						.getResources()
						.getString(R.string.logcat_report_alert_action_send),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The support address and subject are read from the main config when
							// Send is pressed, not when the file is written.
							final String email = ServerConfigParser.getSupportEmail(ApiAuthManager
								.loadMainConfig(true));
							final String subject = ServerConfigParser
								.getSupportEmailSubject(ApiAuthManager
									.loadMainConfig(true))
									+ " "
									+ Indoona.getAppContext()
										.getResources()
										.getString(R.string.logcat_report_email_subject);
							// The body repeats the device and account details that head the file,
							// after four blank lines.
							final String body = Indoona.getAppContext()
								.getResources()
								.getString(R.string.logcat_report_email_body)
									+ "\n\n\n\n"
									+ infoString;
							// ACTION_SEND with a mail type offers apps that can send a message with
							// an attachment. The file is attached through EXTRA_STREAM as a file Uri.
							final Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
							emailIntent.setType("message/rfc822");
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { email });
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
							emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri
								.fromFile(file));
							startActivity(emailIntent);
						}
					}, Indoona.getAppContext()
						.getResources()
						.getString(R.string.logcat_report_alert_action_close),
						null, true, getHandler());
				BaseAlertDialog
					.showFragment(getFragmentManager(), ConditionAlertDialog.class
						.getCanonicalName(), args);

			}

		} else {
			Toast.makeText(getActivity(), R.string.word_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Maps adapter positions to destinations: the header (0) and the first row (1) both open the
	 * account settings, and any other position, including the -1 a holder reports when it has no
	 * position, does nothing.
	 */
	public void onRowClick(final RecyclerView.Adapter<?> adapter, final View view, final int position,
			final long id) {
		switch (position) {
			case 0:
			case 1:
				if (getActivity() != null) {
					final Bundle arguments = new Bundle();
					arguments.putBoolean(ChildActivity.EXTRA_DISPLAY_HOME_AS_UP_ENABLED, true);
					ChildActivity.start(getActivity(), this.accountSettingsTitle,
							ProfileSettingsFragment.class.getCanonicalName(), null, arguments);
				}
			break;
			case 2:
				if (getActivity() != null) {
					final Bundle arguments = new Bundle();
					arguments.putBoolean(ChildActivity.EXTRA_DISPLAY_HOME_AS_UP_ENABLED, true);
					ChildActivity.start(getActivity(), this.soundsAndNotificationsTitle, NotificationSoundsFragment.class
						.getCanonicalName(), null, arguments);
				}
			break;
			case 3:
				if (getActivity() != null) {
					final Bundle arguments = new Bundle();
					arguments.putBoolean(ChildActivity.EXTRA_DISPLAY_HOME_AS_UP_ENABLED, true);
					ChildActivity.start(getActivity(), this.chatSettingsTitle,
							ProfileSettingsFragment2.class.getCanonicalName(), null, arguments);
				}
			break;
			// The app list needs the network, so without a connection an error dialog is shown
			// instead of opening it.
			case 4:
				if (!NetworkMonitor.getInstance().isConnected()) {
					if (getActivity() != null) {
						((BaseActivity) getActivity()).showErrorDialog(getString(
								R.string.third_party_directory_network_required_alert));
					}
				} else if (getActivity() != null) {
					AnalyticsFacade.getInstance().sendEvent("ThirdParty", "Show", "AppList");
					// Started for a result with request code 65000.
					this.startActivityForResult(new Intent(getActivity(), ThirdPartyAppListSettingsActivity.class), 65000);
				}
			break;
			case 5:
				if (getActivity() != null) {
					ChildActivity.start(getActivity(), this.aboutTitle, CreditsFragment.class
						.getCanonicalName(), null, null);
				}
			break;

			default:
			break;
		}
	}

	/**
	 * Returns false so long presses are not consumed; the holders are also built without a
	 * long-click listener.
	 */
	public boolean onRowLongClick(final RecyclerView.Adapter<?> adapter, final View view, final int position,
			final long id) {
		return false;
	}

	/**
	 * Loads the profile fields and then the stored credit; used by onCreate to fill the header
	 * from cached data.
	 */
	private void applyAccountInfo(JSONObject accountInfo) {
		storeAccountData(accountInfo);
		loadCreditFromPrefs();
	}

	/**
	 * A null argument leaves every field unchanged. A missing "user" object or "id" key only keeps
	 * the previous userId, while the other fields are still parsed.
	 */
	private void storeAccountData(final JSONObject accountInfo) {
		if (accountInfo != null) {
			try {
				final JSONObject userInfo = accountInfo.getJSONObject("user");
				this.userId = userInfo.getString("id");
			} catch (JSONException e) {
			}
			this.avatarUrl = ProfileParser.getProfileAvatarUrl(accountInfo);
			this.name = ProfileParser.getProfileName(accountInfo);
			this.surname = ProfileParser.getProfileSurname(accountInfo);
			this.msisdn = AccountApi.getMsisdn();
		}
	}

	/**
	 * Reads the credit string written by refreshCredit, falling back to an empty string when none
	 * has been stored yet.
	 */
	private void loadCreditFromPrefs() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
		this.credit = preferences.getString("credit", "");
	}

	/**
	 * Uses the avatar URL only when it is non-empty; otherwise the builder gets just the user id
	 * and names, at the same size.
	 */
	public void loadAvatar(final ImageView imageView) {
		AvatarBuilder builder = new AvatarBuilder(Indoona.getAppContext());
		if (!TextUtils.isEmpty(this.avatarUrl)) {
			builder.setName(this.userId, this.name, this.surname)
				.setImageUrl(this.avatarUrl)
				.setSizeResource(R.dimen.user_avatar_big)
				.loadInto(imageView);
		} else {
			builder.setName(this.userId, this.name, this.surname)
				.setSizeResource(R.dimen.user_avatar_big)
				.loadInto(imageView);
		}
	}

	/**
	 * Has a fixed count of six rows: position 0 is the header and positions 1 to 5 are settings
	 * rows.
	 */
	public class SettingsAdapter extends RecyclerView.Adapter {

		protected LayoutInflater inflater;

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			bindHolder((SettingsViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return createHolderFor(parent, viewType);
		}

		/**
		 * Both listeners forward to the fragment with the adapter position; view type 0 gets the
		 * header layout and types 1 to 5 the item layout, and only the click listener is handed to
		 * the holders.
		 */
		public SettingsViewHolder createHolderFor(final ViewGroup parent, final int viewType) {
			SettingsViewHolder holder = null;

			final SettingsViewHolder.OnItemClickListener clickListener = new SettingsViewHolder.OnItemClickListener() {

				@Override
				public void onItemClick(final View view, final int position) {
					MainSettingsFragment.this.onRowClick(SettingsAdapter.this, view, position, SettingsAdapter.this
						.getItemId(position));
				}
			};

			final SettingsViewHolder.OnItemLongClickListener longClickListener = new SettingsViewHolder.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(final View view, final int position) {
					return MainSettingsFragment.this.onRowLongClick(SettingsAdapter.this, view, position, SettingsAdapter.this
						.getItemId(position));
				}
			};

			switch (viewType) {
				case 0: {
					final View v = this.inflater.inflate(R.layout.fragment_main_settings_header, parent, false);
					holder = new HeaderViewHolder(v, clickListener, null);
				}
				break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5: {
					final View v = this.inflater.inflate(R.layout.fragment_main_settings_item, parent, false);
					holder = new ItemViewHolder(v, clickListener, null);
				}
				break;
			}
			return holder;
		}

		public void bindHolder(final SettingsViewHolder holder, final int position) {
			if (holder instanceof HeaderViewHolder) {
				bindHeader((HeaderViewHolder) holder);
			} else if (holder instanceof ItemViewHolder) {
				bindItem((ItemViewHolder) holder, position);
			}
		}

		/**
		 * Name and surname are joined with a space only when the name is non-empty, so "Ann" and
		 * "" give "Ann " and "" and "Lee" give "Lee".
		 */
		private void bindHeader(final HeaderViewHolder holder) {
			loadAvatar(holder.avatarView);

			final StringBuilder nameString = new StringBuilder();
			if (!TextUtils.isEmpty(name)) {
				nameString.append(name);
				nameString.append(" ");
			}
			if (!TextUtils.isEmpty(surname)) {
				nameString.append(surname);
			}
			holder.nameView.setText(nameString.toString());

			holder.msisdnView.setText(msisdn);

			// With no stored credit this shows the label followed by a single space.
			final String credit_string = getString(R.string.credit_label_credit);
			final String text = credit_string + " " + credit;

			holder.creditView.setText(text);
		}

		private void bindItem(final ItemViewHolder holder, final int position) {
			switch (position) {
				case 1:
					holder.labelView.setText(accountSettingsTitle);
					holder.iconView.setImageResource(R.drawable.ic_settings_account);
					// Each row's tag is set to its position.
					holder.itemView.setTag(1);
				break;
				case 2:
					holder.labelView.setText(soundsAndNotificationsTitle);
					holder.iconView.setImageResource(R.drawable.ic_settings_audio);
					holder.itemView.setTag(2);
				break;
				case 3:
					holder.labelView.setText(chatSettingsTitle);
					holder.iconView.setImageResource(R.drawable.ic_settings_chat);
					holder.itemView.setTag(3);
				break;
				case 4:
					holder.labelView.setText(thirdPartyAppsTitle);
					holder.iconView.setImageResource(R.drawable.ic_settings_applications);
					holder.itemView.setTag(4);
				break;
				case 5:
					holder.labelView.setText(aboutTitle);
					holder.iconView.setImageResource(R.drawable.ic_settings_info);
					holder.itemView.setTag(5);
				break;

				default:
				break;
			}
		}

		/**
		 * The view type equals the position for 0 to 5, and any other position falls back to type
		 * 1, the item layout.
		 */
		@Override
		public int getItemViewType(final int position) {
			int itemViewType;
			switch (position) {
				case 0:
					itemViewType = 0;
				break;
				case 1:
					itemViewType = 1;
				break;
				case 2:
					itemViewType = 2;
				break;
				case 3:
					itemViewType = 3;
				break;
				case 4:
					itemViewType = 4;
				break;
				case 5:
					itemViewType = 5;
				break;

				default:
					itemViewType = 1;
				break;
			}
			return itemViewType;
		}

		@Override
		public int getItemCount() {
			return 6;
		}

		public void setInflater(LayoutInflater inflater) {
			this.inflater = inflater;
		}
	}

	/**
	 * The whole row view is the click target; each click reports the holder's current adapter
	 * position so the fragment picks the action by row.
	 */
	abstract static class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		protected OnItemClickListener clickListener;

		protected OnItemLongClickListener longClickListener;

		public SettingsViewHolder(final View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(final View view) {
			if (this.clickListener != null) {
				this.clickListener.onItemClick(view, getAdapterPosition());
			}
		}

		@Override
		public boolean onLongClick(final View view) {
			// Without a long-click listener the press is not consumed.
			return (this.longClickListener != null) ? this.longClickListener.onItemLongClick(view, getAdapterPosition()) : false;
		}

		interface OnItemClickListener {

			void onItemClick(View view, int position);
		}

		interface OnItemLongClickListener {

			boolean onItemLongClick(View view, int position);
		}
	}

	static class ItemViewHolder extends SettingsViewHolder {

		ImageView iconView;

		TextView labelView;

		/**
		 * Both holder types look up their child views once here so binding does not repeat
		 * findViewById.
		 */
		public ItemViewHolder(final View itemView, final OnItemClickListener clickListener, final OnItemLongClickListener longClickListener) {
			super(itemView);
			this.iconView = (ImageView) itemView.findViewById(R.id.icon_iv);
			this.labelView = (TextView) itemView.findViewById(R.id.label_tv);
			this.clickListener = clickListener;
			this.longClickListener = longClickListener;
		}
	}

	static class HeaderViewHolder extends SettingsViewHolder {

		ImageView avatarView;

		TextView nameView;

		TextView msisdnView;

		TextView creditView;

		public HeaderViewHolder(final View itemView, final OnItemClickListener clickListener, final OnItemLongClickListener longClickListener) {
			super(itemView);
			this.avatarView = (ImageView) itemView.findViewById(R.id.avatar_iv);
			this.nameView = (TextView) itemView.findViewById(R.id.name_tv);
			this.msisdnView = (TextView) itemView.findViewById(R.id.msisdn_tv);
			this.creditView = (TextView) itemView.findViewById(R.id.credit_info_tv);
			this.clickListener = clickListener;
			this.longClickListener = longClickListener;
		}
	}

	/**
	 * Passes its flag straight to the account operation; refreshAccount creates it with true.
	 */
	private class AccountRequest extends AccountApi.MyselfOperation {

		public AccountRequest(final boolean invalidateFirst) {
			super(invalidateFirst);
		}
	}

	/** Enqueues an operation that reloads the account details, falling back to the cached ones. */
	protected void refreshAccount() {
		final AccountRequest request = new AccountRequest(true);

		// The success callback falls back to the cached auth result when the operation returned
		// nothing, so the header is refreshed even without a server answer; the failure callback
		// does nothing.
		OperationQueue.enqueueOn(AccountApi.getInstance(), request, this.handler2, new Runnable() {

			@Override
			public void run() {
				JSONObject result = null;
				result = (JSONObject) request.getResult();
				if (result == null) {
					result = AccountApi.loadAuthResult(true);
				}
				storeAccountData(result);

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}, new Runnable() {

			@Override
			public void run() {
			}
		}, 0L);
	}

	/** Enqueues an operation that loads the remaining credit and stores it in the preferences. */
	protected void refreshCredit() {
		// Runs the credit request on the account queue; the result is only used when it is
		// non-null and contains a balance.
		final AccountApi.CreditInfoOperation creditOperation = new AccountApi.CreditInfoOperation();

		OperationQueue.enqueueOn(AccountApi.getInstance(), creditOperation, this.handler2, new Runnable() {

			@Override
			public void run() {
				final JSONObject result = (JSONObject) creditOperation.getResult();

				if (result != null) {
					String balance = null;
					String freseSeconds = null;
					String currencyCode = null;
					String renewTimestamp = null;
					// Keys are read in order, so a missing key stops the reads and leaves it and
					// every later value null; only a missing balance aborts the update.
					try {
						balance = result.getString("balance");
						freseSeconds = result.getString("free_seconds");
						currencyCode = result.getString("currency_code");
						renewTimestamp = result.getString("renew_timestamp");
					} catch (final JSONException e) {
						e.printStackTrace();
					}
					if (balance == null) {
						return;
					}

					// Free seconds are turned into whole minutes with integer division, so "150"
					// gives "2", and a missing value gives "0".
					final String minutes = ((freseSeconds != null) ? new Integer(freseSeconds) : 0) / 60 + "";

					final Currency currency = Currency.getInstance(CurrencyUtils.getCurrencyCodeByName(currencyCode));
					final String amount = PaymentManager.getInstance().formatAmount(Double
						.parseDouble(balance), currency);
					// The formatted balance is followed by the currency symbol; the result is both
					// shown in the header and stored so the next onCreate can show it at once.
					credit = amount + " " + currency.getSymbol();

					final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
					if (sp != null) {
						final SharedPreferences.Editor spe = sp.edit();
						spe.putString("minutes", minutes);
						// Minutes and the renew timestamp are stored here but not read by this
						// class.
						spe.putString("minutes_time_next", renewTimestamp);
						spe.putString("credit", credit);
						spe.commit();
					}

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}, new Runnable() {

			@Override
			public void run() {
			}
		}, 0L);
	}
}
