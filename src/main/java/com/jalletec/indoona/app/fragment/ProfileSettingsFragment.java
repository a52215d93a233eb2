/*
 * Shows and edits the signed-in account's profile settings: a header with name, surname, account
 * number and avatar, a credit and free-minutes category, links for rates, recharge and blocked
 * users, an avatar privacy list and a contact sync checkbox. Profile JSON is read first from the
 * cached auth result and then from the server. parseProfile turns it into fields,
 * readCachedPreferences adds the last credit texts from the default SharedPreferences, and
 * setupPreferences pushes all of it into the preference widgets. Credit info is fetched again on
 * every start and cached for the next launch. Edits go through dialogs whose results return via
 * the DialogResultRegistry to onResult, and every server call runs through OperationQueue with
 * success and failure callbacks on uiHandler. An avatar change chains the selector, then the
 * gallery (101) or camera (102), then image processing, then AvatarImageActivity (103), and ends
 * in a local broadcast.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.AvatarImageActivity;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.BlockedUsersActivity;
import com.jalletec.indoona.app.activity.CameraRecorderActivity;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.app.activity.MultiImagePickerGalleryActivity;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.app.dialog.EditTextDialog;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.app.media_recorder.ImageOrientationHelper;
import com.jalletec.indoona.app.resultreceiver.DialogResultRegistry;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.app.resultreceiver.EditTextDialogResultReceiver;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.ui.PaymentManager;
import com.jalletec.indoona.core.model.IndoonaAccountHeaderPreference;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.GraphicQueue;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.parser.ProfileParser;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.sync.SyncAccountManager;
import com.jalletec.indoona.core.util.CurrencyUtils;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingsFragment extends QueueAwareFragment
        implements OnSharedPreferenceChangeListener, DialogsResultReceiver.DialogResultListener {

    /**
     * Created in onCreate, so it is bound to the main thread's Looper. Every OperationQueue
     * callback and dialog result receiver is posted through it. It must exist before reloadProfile
     * or loadCreditInfo first run, because both pass it along.
     */
    private Handler uiHandler;

    private PreferenceScreen preferenceScreen;
    /**
     * Kept as a field rather than looked up each time: after removePreference detaches it,
     * findPreference on the screen can no longer reach it, and this reference is the only way to
     * add it back.
     */
    private PreferenceCategory creditCategory;
    /**
     * Looked up once together with creditCategory, for the same reason: while the category is
     * detached, its children are unreachable through findPreference.
     */
    private Preference minutesPref;
    private Preference minutesTimeNextPref;
    private Preference creditPref;
    private Preference ratesPref;
    private Preference chargePref;
    private Preference blockedUsersPref;
    private ListPreference avatarPrivacyPref;
    private CheckBoxPreference syncContactsPref;
    private IndoonaAccountHeaderPreference headerPreference;


    /**
     * Holds the result receivers of open dialogs, keyed by tag. It is saved and restored with the
     * instance state so a result can still reach a recreated fragment. Each receiver is
     * unregistered once its result has been handled.
     */
    private DialogResultRegistry dialogResultManager;

    /**
     * Taken from the profile's user object and refreshed from the result of a name update; the
     * header is given it together with the other fields.
     */
    private String userId;

    /**
     * Name, surname and avatar URL are taken from the profile only on a first parse. After that
     * they change only through a successful update, a cleared avatar or a returned avatar, and
     * they survive recreation through the instance state.
     */
    private String name = null;
    private String surname = null;
    /**
     * An empty string means the avatar was cleared; showAvatarSelector then offers only the two
     * picking options.
     */
    private String avatarUrl = null;

    /**
     * Read from AccountApi.getMsisdn whenever a non-null profile is parsed, and passed to the
     * header.
     */
    private String accountNumber = null;

    /**
     * Display-ready texts. They start from the cache and are replaced when fresh credit info
     * arrives.
     */
    private String minutesText = null;
    private String minutesTimeNextText = null;
    private String creditText = null;
    /**
     * Decides whether the credit category is shown: it is shown only when this is greater than
     * zero.
     */
    private long maxFreeSeconds = 0;

    /**
     * Server value for avatar visibility, one of "all", "contacts" or "nobody"; setupPreferences
     * maps these to list indexes 0, 1 and 2.
     */
    private String avatarPrivacy = null;
    /**
     * Fares page URL from the profile configuration. A tap on the rates preference does nothing
     * while this is null.
     */
    private String faresUrl = null;

    /**
     * Guards the one-time lookup of the credit category and its children in setupPreferences.
     */
    private boolean preferencesLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before applyProfile, because setupPreferences looks up every preference by key
        // in this XML hierarchy.
        addPreferencesFromResource(R.xml.main_settings_pref_account);

        uiHandler = new Handler();

        // The cached auth result can be null; parseProfile then leaves every field unchanged.
        JSONObject myself = AccountApi.loadAuthResult(true);

        // On recreation the user-visible fields come from the bundle. applyProfile with
        // first=false keeps them and refreshes only the user id, fares URL and account number from
        // the cache. No server reload is started in this case.
        if (savedInstanceState != null) {
            avatarUrl = savedInstanceState.getString("EXTRA_AVATAR_URL");
            name = savedInstanceState.getString("EXTRA_NAME");
            surname = savedInstanceState.getString("EXTRA_SURNAME");
            avatarPrivacy = savedInstanceState.getString("EXTRA_AVATAR_PRIVACY");

            applyProfile(myself, false);
        } else {
            // On a fresh start the cached profile is shown at once, and the server copy replaces
            // it when it arrives. If the queue service is not ready and the activity is not a
            // BaseActivity, no reload happens.
            applyProfile(myself, true);

            if (QueueManagementService.isServiceReady()) {
                reloadProfile();
            } else if (getActivity() instanceof BaseActivity) {
                final BaseActivity activity = (BaseActivity) getActivity();

                BaseActivity.ServiceReadyListener listener = new BaseActivity.ServiceReadyListener() {
                    @Override
                    public void onReady() {
                        // Removes itself before reloading, so a later readiness signal does not
                        // load the profile a second time.
                        activity.removeServiceReadyListener(this);
                        reloadProfile();
                    }
                };
                activity.addServiceReadyListener(listener);
            }
        }

        dialogResultManager = new DialogResultRegistry();
        dialogResultManager.restoreFromBundle(this, savedInstanceState);

        // Registered after the first applyProfile, so the list value set during that call does not
        // reach onSharedPreferenceChanged. It is unregistered in onDestroy.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStart() {
        // Runs on every start, so a return to this screen refreshes balance and minutes. When the
        // service is not ready yet, the load is deferred until the activity reports readiness.
        super.onStart();

        if (QueueManagementService.isServiceReady()) {
            loadCreditInfo();
        } else {
            final BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                BaseActivity.ServiceReadyListener listener = new BaseActivity.ServiceReadyListener() {
                    @Override
                    public void onReady() {
                        activity.removeServiceReadyListener(this);
                        loadCreditInfo();
                    }
                };
                activity.addServiceReadyListener(listener);
            }
        }
    }

    private void reloadProfile() {
        loadProfileFromServer();
    }

    /**
     * The order matters: the fields must be parsed and the cached credit texts read before
     * setupPreferences copies them into the widgets.
     */
    private void applyProfile(JSONObject profile, boolean first) {
        parseProfile(profile, first);
        readCachedPreferences();
        setupPreferences();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the open dialogs' receivers so their results can still be delivered after
        // recreation.
        dialogResultManager.saveToBundle(outState);

        if (avatarUrl != null) {
            outState.putString("EXTRA_AVATAR_URL", avatarUrl);
        }

        if (name != null) {
            outState.putString("EXTRA_NAME", name);
        }

        if (surname != null) {
            outState.putString("EXTRA_SURNAME", surname);
        }

        // Maps the list's shown summary text back to the server value. For example, a summary
        // equal to the settings_privacy_contacts string saves "contacts". A summary that matches
        // none of the three keeps the previous avatarPrivacy.
        if (avatarPrivacyPref != null) {
            if (Indoona.getAppContext().getResources().getString(R.string.settings_privacy_all).equals(avatarPrivacyPref.getSummary())) {
                avatarPrivacy = "all";
            } else if (Indoona.getAppContext().getResources().getString(R.string.settings_privacy_contacts).equals(avatarPrivacyPref.getSummary())) {
                avatarPrivacy = "contacts";
            } else if (Indoona.getAppContext().getResources().getString(R.string.settings_privacy_nobody).equals(avatarPrivacyPref.getSummary())) {
                avatarPrivacy = "nobody";
            }
        }

        if (avatarPrivacy != null) {
            outState.putString("EXTRA_AVATAR_PRIVACY", avatarPrivacy);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates a custom layout for the preference list instead of the default one.
        return inflater.inflate(R.layout.fragment_settings_profile, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration at the end of onCreate, so no preference change reaches this
        // fragment once it is destroyed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Runs after every applyProfile, so it can run several times: the click listeners are set
     * again each time and the header is refreshed with the current fields.
     */
    private void setupPreferences() {
        preferenceScreen = getPreferenceScreen();

        headerPreference = (IndoonaAccountHeaderPreference) findPreference("header");

        if (headerPreference != null) {
            headerPreference.setOnAvatarClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAvatarSelector(getString(R.string.registration_avatar_select), getString(R.string.registration_avatar_cancel));
                }
            });

            headerPreference.setOnNameClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog starts with the current name. The tag routes the confirmed text
                    // to the name branch of onResult.
                    showEditTextDialog(getString(R.string.settings_info_label_profile_name), name, "DIALOG_TAG_CHANGE_NAME");
                }
            });

            headerPreference.setOnSurnameClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditTextDialog(getString(R.string.settings_info_label_profile_surname), surname, "DIALOG_TAG_CHANGE_SURNAME");
                }
            });

            headerPreference.updateHeader(name, surname, accountNumber, avatarUrl, userId);
        }

        // Credits
        if (!preferencesLoaded) {
            creditCategory = (PreferenceCategory) findPreference("pref_key_credit_out_settings");

            minutesPref = findPreference("minutes");
            minutesTimeNextPref = findPreference("minutes_time_next");

            preferencesLoaded = true;
        }

        // For example, a cached maxFreeSeconds of 3600 shows the category with the cached minutes
        // texts, while 0 removes it.
        if (maxFreeSeconds > 0) {
            if (preferenceScreen != null) {
                preferenceScreen.addPreference(creditCategory);

                // The cached texts default to "", so they are non-null here, and an empty summary
                // can be set.
                if (minutesPref != null && minutesText != null) {
                    minutesPref.setSummary(minutesText);
                }

                if (minutesTimeNextPref != null && minutesTimeNextText != null) {
                    minutesTimeNextPref.setSummary(minutesTimeNextText);
                }
            }
        } else {
            if (preferenceScreen != null) {
                preferenceScreen.removePreference(creditCategory);
            }
        }

        // Looked up on every call, unlike the credit category, because it is not detached by this
        // code.
        creditPref = findPreference("credit");
        if (creditPref != null && creditText != null) {
            creditPref.setSummary(creditText);
        }

        ratesPref = (Preference) findPreference("rates");
        if (ratesPref != null) {
            ratesPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the fares page in a WebViewFragment inside a ChildActivity. The click
                    // counts as handled even when no URL is known yet.
                    if (faresUrl != null) {
                        Bundle arg = new Bundle();
                        arg.putString("EXTRA_URL", faresUrl);
                        ChildActivity.start(getActivity(),
                                Indoona.getAppContext().getResources().getString(R.string.account_fare_list_cell_text),
                                WebViewFragment.class.getCanonicalName(), null, arg);
                    }
                    return true;
                }
            });
        }

        chargePref = (Preference) findPreference("charge");
        if (chargePref != null) {
            chargePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AnalyticsFacade.getInstance().sendEvent("Settings", "Tap", "BuyCredit");
                    // Logs an analytics event, then hands the recharge flow to
                    // NotificationSoundUtils with the fragment's handler.
                    NotificationSoundUtils.openRechargePage(getActivity(), uiHandler);
                    return true;
                }
            });
        }

        blockedUsersPref = (Preference) findPreference("blocked_users");
        if (blockedUsersPref != null) {
            blockedUsersPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getActivity(), BlockedUsersActivity.class);
                    startActivity(i);
                    return true;
                }
            });
        }

        avatarPrivacyPref = (ListPreference) findPreference("listPrefAvatar");

        if (avatarPrivacyPref != null) {
            // Indexes 0, 1 and 2 are used for all, contacts and nobody. A null or unknown value
            // leaves the stored selection and summary as they are. Once the change listener is
            // registered, setting the index persists the value and can reach
            // onSharedPreferenceChanged, which sends the setting to the server.
            if ("all".equals(avatarPrivacy)) {
                avatarPrivacyPref.setValueIndex(0);
                avatarPrivacyPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_privacy_all));
            } else if ("contacts".equals(avatarPrivacy)) {
                avatarPrivacyPref.setValueIndex(1);
                avatarPrivacyPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_privacy_contacts));
            } else if ("nobody".equals(avatarPrivacy)) {
                avatarPrivacyPref.setValueIndex(2);
                avatarPrivacyPref.setSummary(Indoona.getAppContext().getResources().getString(R.string.settings_privacy_nobody));
            }
        }

        syncContactsPref = (CheckBoxPreference) findPreference("pref_sync_contacts");
        if (syncContactsPref != null) {
            syncContactsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The checkbox has already toggled when this listener runs, so this is the new
                    // state the user chose.
                    boolean isChecked = ((CheckBoxPreference) preference).isChecked();
                    if (isChecked) {
                        try {
                            // A sync is requested only when setupAccount returns false. A
                            // SecurityException from the account calls is only printed, and the
                            // checkbox keeps its new state.
                            if (!SyncAccountManager.setupAccount()) {
                                SyncAccountManager.requestSync();
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    } else {
                        AnalyticsFacade.getInstance().sendEvent("Settings", "Unset", "SyncContacts");
                        SyncAccountManager.removeAccounts();
                    }
                    // Returning false lets the click go on to the default preference handling
                    // after the account work.
                    return false;
                }
            });
        }
    }

    /**
     * Fetches the profile through UserInfoOperation with the cache flag set. On success it
     * reapplies the profile as a first parse, so the server's name, surname, avatar and privacy
     * replace what is shown. A null result falls back to the cached auth result. The failure
     * callback does nothing, so the screen keeps what it already showed.
     */
    protected void loadProfileFromServer() {
        final UserInfoOperation operation = new UserInfoOperation(true);
        OperationQueue.enqueueOn(AccountApi.getInstance(), operation, uiHandler, new Runnable() {
            @Override
            public void run() {
                JSONObject profile = (JSONObject) operation.getResult();

                if(profile == null)
                    profile = AccountApi.loadAuthResult(true);

                applyProfile(profile, true);
            }
        }, new Runnable() {
            @Override
            public void run() {
            }
        }, 0L);
    }

    /**
     * Adds no behaviour of its own; it only builds a MyselfOperation with the given cache flag.
     */
    private class UserInfoOperation extends AccountApi.MyselfOperation {

        public UserInfoOperation(boolean useCache) {
            super(useCache);
        }
    }

    /**
     * Routes a dialog result by receiver type and tag. A selector result picks the avatar action,
     * and an edit-text result confirmed with the positive button updates the name or surname.
     * Every result, handled or not, ends with the receiver being unregistered.
     */
    @Override
    public void onResult(DialogsResultReceiver resultReceiver, int which, Bundle extras) {
        if (resultReceiver instanceof SelectorDialogResultReceiver) {
            SelectorDialogResultReceiver r = (SelectorDialogResultReceiver) resultReceiver;
            // Cases 0 to 3 below follow the order of selectedIds built in showAvatarSelector:
            // camera roll, camera, remove, show.
            int index = SelectorDialog.findPosition(SelectorDialog.getSelection(extras), r.candidateIds, r.selectedIds);

            if ("DIALOG_TAG_SELECTOR_AVATAR".equals(resultReceiver.getTag())) {

                switch (index) {
                    case 0:
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), MultiImagePickerGalleryActivity.class);

                            if (intent != null) {
                                // Limits the picker to one image. handleResult uses only the first
                                // returned URI under request code 101.
                                intent.putExtra("EXTRA_MAX_SELECTION_COUNT", 1);
                                intent.putExtra("EXTRA_ACTIVITY_TITLE_RESID", R.string.registration_avatar_use_camera_roll);
                                intent.putExtra("EXTRA_ACTIVITY_ICON_RESID", R.drawable.ic_launcher);
                                startActivityForResult(intent, 101);
                            }
                        }
                        break;
                    case 1:
                        // The captured photo comes back to handleResult under request code 102.
                        CameraRecorderActivity.startPhotoRecorder(this, null, null, 102);
                        break;
                    case 2:
                        clearAvatar();
                        break;
                    case 3:
                        final Bundle mediaBundle = new Bundle();
                        // Shows the current avatar full screen. This option is offered only when
                        // avatarUrl is non-empty.
                        mediaBundle.putString(ShowImageFragment.EXTRA_MEDIA_URL, avatarUrl);

                        if (getActivity() != null) {
                            ChildActivity.start(getActivity(), Indoona.getAppContext().getString(R.string.app_name),
                                    ShowImageFragment.class.getCanonicalName(), null, mediaBundle);
                        }
                        break;

                }
            }
        } else if (resultReceiver instanceof EditTextDialogResultReceiver) {
            // Every button of the dialog reports RESULT_OK; the data says which one was pressed.
            if (DialogInterface.BUTTON_POSITIVE == ConditionAlertDialog.getResultButton(extras)) {
                String text = null;
                text = extras.getString("KEY_RESULT_DATA_TEXT");

                // A confirmed dialog without text changes nothing. The early return also skips the
                // unregister call at the end.
                if (text == null) {
                    return;
                }

                if ("DIALOG_TAG_CHANGE_NAME".equals(resultReceiver.getTag())) {
                    // An empty first name is refused with an error dialog and nothing is sent. The
                    // surname branch has no such check, so an empty surname is sent as it is.
                    if (!LinkUtils.isEmpty(text)) {
                        updateProfileName(text, surname);
                    } else {
                        if (getActivity() != null) {
                            String message = getString(R.string.screen_registration_profile_data_alert_empty_name);
                            ((BaseActivity) getActivity()).showErrorDialog(message);
                        }
                    }
                } else if ("DIALOG_TAG_CHANGE_SURNAME".equals(resultReceiver.getTag())) {
                    // Only the surname changes; the current first name is sent with it.
                    updateProfileName(name, text);
                }
            }
        }

        dialogResultManager.unregister(resultReceiver);
    }

    /**
     * The parameters shadow the fields of the same name. The fields take the new values only in
     * the success callback, so the screen keeps the old name if the call fails. On success a
     * PROFILE_NAME_OR_SURNAME_CHANGED broadcast carries both values to other listeners. On
     * failure, code 403 shows the disabled or banned message, any other code shows a generic
     * failure, and a null error shows nothing.
     */
    private void updateProfileName(final String name, final String surname) {
        AccountApi.UpdateProfileOperation updateProfileOp = new AccountApi.UpdateProfileOperation(name, surname);
        final AccountApi.UpdateProfileOperation operation = updateProfileOp;
        OperationQueue.enqueueOn(AccountApi.getInstance(), operation, uiHandler, new Runnable() {
            @Override
            public void run() {
                JSONObject result = (JSONObject) operation.getResult();
                if (result != null) {
                    Intent intent = new Intent("PROFILE_NAME_OR_SURNAME_CHANGED");
                    intent.putExtra("EXTRA_NAME", name);
                    intent.putExtra("EXTRA_SURNAME", surname);
                    LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(intent);

                    try {
                        // When the result has no "id", the old userId is kept and the header is
                        // still updated.
                        userId = result.getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ProfileSettingsFragment.this.name = name;
                    ProfileSettingsFragment.this.surname = surname;

                    if (headerPreference != null) {
                        headerPreference.updateHeader(ProfileSettingsFragment.this.name, ProfileSettingsFragment.this.surname, accountNumber, avatarUrl, userId);
                    }

                    Logger.info("INDOONA3", "Update profile: " + result);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Integer error = (Integer) operation.getError();
                Logger.info("INDOONA3", "Update user err: " + error);
                if (getActivity() != null && error != null) {
                    String message = (error == 403 ? getString(R.string.error_user_disabled_banned_message) : getString(R.string.alert_main_conf_failure_alert));
                    ((BaseActivity) getActivity()).showErrorDialog(message);
                }
            }
        }, 0L);
    }

    /**
     * The receiver is registered under the tag before the dialog is shown, so the result can be
     * matched by tag even after recreation.
     */
    private void showEditTextDialog(String title, String editText, String tag) {
        EditTextDialogResultReceiver resultReceiver = new EditTextDialogResultReceiver(uiHandler);
        dialogResultManager.register(tag, this, resultReceiver);

        Bundle arguments = EditTextDialog.createArguments(0, title, "", editText, "",
                resultReceiver, true);

        BaseAlertDialog.showFragment(getFragmentManager(), EditTextDialog.class.getCanonicalName(), arguments);
    }

    private void showAvatarSelector(String title, String label) {
        final SelectorDialogResultReceiver resultReceiver = new SelectorDialogResultReceiver(uiHandler);
        // selectedIds always holds all four options in a fixed order, while candidateIds holds
        // only the options actually shown in the dialog.
        resultReceiver.selectedIds = new ArrayList<Integer>();
        resultReceiver.selectedIds.add(R.string.registration_avatar_use_camera_roll);
        resultReceiver.selectedIds.add(R.string.registration_avatar_use_camera);
        resultReceiver.selectedIds.add(R.string.registration_avatar_remove);
        resultReceiver.selectedIds.add(R.string.registration_avatar_show_it);

        resultReceiver.candidateIds = new ArrayList<Integer>();
        resultReceiver.candidateIds.add(R.string.registration_avatar_use_camera_roll);
        resultReceiver.candidateIds.add(R.string.registration_avatar_use_camera);

        // For example, with avatarUrl "" the dialog lists only camera roll and camera; with a URL
        // it lists all four.
        if (!TextUtils.isEmpty(avatarUrl)) {
            resultReceiver.candidateIds.add(R.string.registration_avatar_remove);
            resultReceiver.candidateIds.add(R.string.registration_avatar_show_it);
        }

        dialogResultManager.register("DIALOG_TAG_SELECTOR_AVATAR", this, resultReceiver);
        Bundle arguments = SelectorDialog.createArguments(0, title,
                SelectorDialog.resolveStrings(getActivity(), resultReceiver.candidateIds), resultReceiver, label);

        BaseAlertDialog.showFragment(getFragmentManager(), SelectorDialog.class.getCanonicalName(), arguments);
    }

    /**
     * Asks the messaging service to clear the avatar. On success avatarUrl becomes "" rather than
     * null, the header drops the image, and a PROFILE_AVATAR_CHANGED broadcast carries the empty
     * URL. On failure, a non-null error code shows the service-unavailable dialog.
     */
    private void clearAvatar() {
        final MessagingService.AvatarClearRequest operation = new MessagingService.AvatarClearRequest();
        OperationQueue.enqueueOn(MessagingService.trimCompleted(), operation, uiHandler,
                new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result = (JSONObject) operation.getResult();
                        Logger.info("INDOONA3", "Clear Image Settings ok resu: " + result);

                        avatarUrl = "";
                        if (headerPreference != null) {
                            headerPreference.updateHeader(name, surname, accountNumber, avatarUrl, userId);
                        }

                        Intent intent = new Intent("PROFILE_AVATAR_CHANGED");
                        intent.putExtra("EXTRA_AVATAR_URL", avatarUrl);
                        LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(intent);

                        Logger.info("INDOONA3", "Clear Image ok resu: " + result);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        Integer error = (Integer) operation.getError();

                        Logger.info("INDOONA3", "Clear Image err: " + error);
                        if (getActivity() != null && error != null) {
                            String message = getString(R.string.alert_service_unavailable);
                            ((BaseActivity) getActivity()).showErrorDialog(message);
                        }
                    }
                }, 0L);
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory, then writes it to an app-private
     * file named by MediaUtils.getMediaPrefKey. It returns that file name, not a full path, and
     * returns null if anything throws, including a missing activity.
     */
    public String saveBitmapToFile(Bitmap bitmap) {
        final String filename = MediaUtils.getMediaPrefKey();

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            FileOutputStream fos = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                fos.write(bytes.toByteArray());
            } finally {
                fos.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return filename;
    }

    /**
     * A null profile leaves every field, the account number included, unchanged. A JSONException
     * stops parsing at the first missing key, so a missing "configuration" object leaves faresUrl
     * as it was, while a missing "user" object also skips the name, avatar and privacy fields.
     * With isFirst false, the restored name, surname, avatar and privacy are kept.
     */
    private void parseProfile(JSONObject result, boolean isFirst) {
        if (result != null) {
            try {
                JSONObject user = result.getJSONObject("user");
                userId = user.getString("id");

                if (isFirst) {
                    name = ProfileParser.getProfileName(result);
                    surname = ProfileParser.getProfileSurname(result);
                    avatarUrl = ProfileParser.getProfileAvatarUrl(result);

                    JSONObject privateSettings = ProfileParser.getPrivateSettings(result);
                    // Avatar privacy is overwritten only when the profile has private settings.
                    if (privateSettings != null)
                        avatarPrivacy = privateSettings.getString("avatar_privacy");

                }

                JSONObject configuration = result.getJSONObject("configuration");
                faresUrl = configuration.getString("indoona_fares");

            } catch (JSONException e) {
            }

            accountNumber = AccountApi.getMsisdn();
        }
    }

    /**
     * Reads the values that loadCreditInfo last cached, so the credit category can show at once
     * before the network answers. The defaults are "" for the texts and 0 for maxFreeSeconds,
     * which hides the category on the first launch.
     */
    private void readCachedPreferences() {
        SharedPreferences msp = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        minutesText = msp.getString("minutes", "");
        minutesTimeNextText = msp.getString("minutes_time_next", "");
        creditText = msp.getString("credit", "");
        maxFreeSeconds = msp.getLong("pref_key_credit_out_settings", 0);
    }

    /**
     * Fetches balance and free-minute data and updates the credit widgets directly, without
     * calling setupPreferences. It then writes the display texts and maxFreeSeconds to the default
     * SharedPreferences for readCachedPreferences. Nothing is cached or changed when the result is
     * null, and the failure callback does nothing.
     */
    private void loadCreditInfo() {
        final AccountApi.CreditInfoOperation operation = new AccountApi.CreditInfoOperation();
        OperationQueue.enqueueOn(AccountApi.getInstance(), operation, uiHandler,
                new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result = (JSONObject) operation.getResult();
                        String balance = null;
                        String freeSeconds = null;
                        String renewTimestamp = null;
                        String currencyIDString = null;
                        long tmpMaxFreeSeconds = 0;

                        if (result != null) {
                            Logger.debug("INDOONA3", "GetCreditInfoOperation:  " + result);

                            try {
                                balance = result.getString("balance");
                                freeSeconds = result.getString("free_seconds");
                                currencyIDString = result.getString("currency_code");
                                renewTimestamp = result.getString("renew_timestamp");
                                // max_free_seconds is read last, so if any earlier key is missing,
                                // tmpMaxFreeSeconds stays 0, maxFreeSeconds keeps its old value
                                // and the category is removed.
                                tmpMaxFreeSeconds = result.getLong("max_free_seconds");

                                maxFreeSeconds = tmpMaxFreeSeconds;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (tmpMaxFreeSeconds > 0) {
                                if (preferenceScreen != null) {
                                    preferenceScreen.addPreference(creditCategory);
                                }

                                // Whole minutes come from integer division. For example,
                                // free_seconds "1530" becomes 25, and the 30 leftover seconds are
                                // dropped.
                                Integer mSec = (freeSeconds != null ? new Integer(freeSeconds) : 0);
                                Integer minutes = mSec / 60;
                                minutesText = minutes.toString();
                                if (minutesPref != null && minutesText != null) {
                                    minutesPref.setSummary(minutesText);
                                }

                                if (renewTimestamp != null) {
                                    long renew_timestamp = new Long(renewTimestamp);
                                    // The renew timestamp is taken as seconds and multiplied by
                                    // 1000, because Date expects milliseconds.
                                    minutesTimeNextText = DateUtils.formatDate(new Date(renew_timestamp * 1000));
                                    if (minutesTimeNextPref != null && minutesTimeNextText != null) {
                                        minutesTimeNextPref.setSummary(minutesTimeNextText);
                                    }
                                }

                                // currency_code is mapped to an ISO code through CurrencyUtils
                                // before the Currency lookup. The credit text is the formatted
                                // amount, a space and the currency symbol.
                                Currency c = Currency.getInstance(CurrencyUtils.getCurrencyCodeByName(currencyIDString));
                                double credit = Double.parseDouble(balance);


                                PaymentManager pc = PaymentManager.getInstance();
                                String formattedAmount = pc.formatAmount(credit, c);

                                creditText = formattedAmount + " " + c.getSymbol();
                                creditPref.setSummary(creditText);

                            } else {
                                // With no free seconds the credit category is hidden, and the
                                // credit summary keeps its previous text.
                                if (preferenceScreen != null) {
                                    preferenceScreen.removePreference(creditCategory);
                                }
                            }

                            // The cache is rewritten from the current fields, so on the removal
                            // path it stores the old texts together with the current
                            // maxFreeSeconds.
                            SharedPreferences msp = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
                            if (msp != null) {
                                SharedPreferences.Editor mspOED = msp.edit();
                                mspOED.putString("minutes", minutesText);
                                // cached as display text, like the other summaries
                                mspOED.putString("minutes_time_next", minutesTimeNextText);
                                mspOED.putString("credit", creditText);
                                mspOED.putLong("pref_key_credit_out_settings", maxFreeSeconds);
                                mspOED.commit();
                            }
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 0L);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only to the avatar privacy list; other keys in the shared preferences are
        // ignored.
        if ("listPrefAvatar".equals(key)) {

            AnalyticsFacade.getInstance().sendEvent("Settings", "Change", "AvatarVisibility");

            if (avatarPrivacyPref != null) {
                // The summary must be set before saveAvatarPrivacy runs, because that method
                // derives the server value from the summary text.
                avatarPrivacyPref.setSummary(avatarPrivacyPref.getEntry());

                saveAvatarPrivacy();
            }
        }
    }

    /**
     * Turns the list's summary text into "all", "contacts" or "nobody" and sends it. A summary
     * that matches none of these sends null. The push-text setting is read from the cached auth
     * result and sent back unchanged: only the string "true" becomes 1, and any other value
     * becomes 0. Success is only logged and avatarPrivacy is not updated here; a non-null error
     * code shows an operation-failed dialog.
     */
    public void saveAvatarPrivacy() {
        String value = null;

        String summary = (String) avatarPrivacyPref.getSummary();
        if (Indoona.getAppContext().getResources().getString(R.string.settings_privacy_all).equals(summary))
            value = "all";
        else if (Indoona.getAppContext().getResources().getString(R.string.settings_privacy_contacts).equals(summary))
            value = "contacts";
        else if (Indoona.getAppContext().getResources().getString(R.string.settings_privacy_nobody).equals(summary))
            value = "nobody";

        String push_text_privacy = null;

        try {
            JSONObject myself = AccountApi.loadAuthResult(true);
            if (myself != null) {
                JSONObject privateSettings = ProfileParser.getPrivateSettings(myself);
                if (privateSettings != null)
                    push_text_privacy = privateSettings.getString("push_text_privacy");
            }
        } catch (JSONException e) {

        }

        boolean push_text_enabled = (push_text_privacy != null && push_text_privacy.equals("true") ? true : false);

        // The same privacy value is passed for both of the operation's first two arguments.
        final AccountApi.UpdateSettingsOperation operation = new AccountApi.UpdateSettingsOperation(value, value, push_text_enabled ? 1 : 0);
        OperationQueue.enqueueOn(AccountApi.getInstance(), operation, uiHandler,

                new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result = (JSONObject) operation.getResult();
                        Logger.debug("INDOONA3", "update Result: " + result);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {

                        Logger.info("INDOONA3", "error update Result: " + operation.getError());
                        Integer error = (Integer) operation.getError();
                        Logger.info("INDOONA3", "Update user err: " + error);
                        if (getActivity() != null && error != null) {
                            String message = getString(R.string.alert_operation_failed);
                            ((BaseActivity) getActivity()).showErrorDialog(message);
                        }
                    }
                }, 0L);
    }


    /**
     * Decodes the picked image through a GraphicQueue task. In the callback it scales the bitmap,
     * rotates it using the orientation found for the URI, saves it with saveBitmapToFile and opens
     * AvatarImageActivity under request code 103. No failure callback is given.
     */
    public void uploadAvatar(final String imagePath) {
        final GraphicQueue.ScreenSizedImageTask op = new GraphicQueue.ScreenSizedImageTask(imagePath);

        OperationQueue.enqueueOn(GraphicQueue.trimCompleted(), op, uiHandler,
                new Runnable() {
                    @Override
                    public void run() {

                        // The screen may have been left while the image was decoded.
                        if (getActivity() == null) return;
                        Bitmap bitmap = (Bitmap) op.getResult();
                        // The scaling bound passed to MediaUtils.scaleBitmap is the display's
                        // height in pixels.
                        float screenW = getActivity().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
                        Bitmap scaledBitmap = MediaUtils.scaleBitmap(bitmap, (int) screenW);

                        Bitmap rotatedBitmap = ImageOrientationHelper.rotateBitmapByUri(Uri.parse(imagePath), scaledBitmap);

                        String bitmapPath = saveBitmapToFile(rotatedBitmap);

                        Intent intent = new Intent(getActivity(), AvatarImageActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("EXTRA_AVATAR_BITMAP", bitmapPath);
                        if (extras != null) {
                            intent.putExtras(extras);
                        }

                        startActivityForResult(intent, 103);
                    }
                }, null, 0L);
    }

    /**
     * Handles the three requests of the avatar flow. Request 102 is the camera, 101 is the gallery
     * picker and 103 is AvatarImageActivity. A result that comes with a null intent is ignored for
     * all three.
     */
    @Override
    protected void handleResult(int requestCode, int resultCode, Intent intent) {
        super.handleResult(requestCode, resultCode, intent);

        if (requestCode == 102 && intent != null) {
            if (resultCode == Activity.RESULT_OK) {

                Uri imageUri = intent.getData();
                Bitmap bitmap = null;

                try {
                    // Any failure to read the image leaves the bitmap null, which leads to the
                    // generic error dialog below.
                    bitmap = MediaStore.Images.Media.getBitmap(Indoona.getAppContext().getContentResolver(), imageUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap == null) {
                    ((BaseActivity) getActivity()).showErrorDialog(getString(R.string.word_error));
                    return;
                }

                float screenH = (float) getActivity().getApplicationContext().getResources().getDisplayMetrics().heightPixels;

                // The camera path rotates before scaling, the opposite order from uploadAvatar.
                // The saved file name goes into both the bitmap and the URI extras.
                Bitmap rotatedBitmap = ImageOrientationHelper.rotateBitmapByUri(imageUri, bitmap);

                Bitmap scaledBitmap = MediaUtils.scaleBitmap(rotatedBitmap, (int) screenH);
                String bitmapPath = saveBitmapToFile(scaledBitmap);

                Intent newIntent = new Intent(getActivity(), AvatarImageActivity.class);
                Bundle newextras = new Bundle();
                newextras.putString("EXTRA_AVATAR_BITMAP", bitmapPath);
                newextras.putString("EXTRA_AVATAR_URI", bitmapPath);
                if (newextras != null) {
                    newIntent.putExtras(newextras);
                }

                startActivityForResult(newIntent, 103);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled camera result shows the permission dialog only when it carries the
                // ERROR flag and the fragment is still attached.
                if (isAdded() && intent != null && intent.getBooleanExtra("ERROR", false)) {
                    ((BaseActivity) getActivity()).showErrorDialog(getString(R.string.permission_denied_camera));
                }
            }
        } else if (requestCode == 101 && intent != null) {
            if (resultCode == Activity.RESULT_OK) {
                Uri[] uris = MultiImagePickerGalleryActivity.getImageUris(intent);
                if (uris == null || uris.length == 0) return;

                // The picker's path is turned into a media URI before decoding. When no URI is
                // found, a short error toast is shown instead.
                Uri mUri = MediaUtils.getUriForImagePath(getActivity(), uris[0].getPath());

                if (mUri != null) {
                    uploadAvatar(mUri.toString());
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.word_error, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 103 && intent != null) {

            if (resultCode == Activity.RESULT_OK) {
                // Only a returned avatar URL counts as a change. It updates the field and the
                // header, and a PROFILE_AVATAR_CHANGED broadcast shares it with other listeners.
                if (intent.hasExtra("EXTRA_AVATAR_URL")) {
                    avatarUrl = intent.getStringExtra("EXTRA_AVATAR_URL");

                    if (headerPreference != null) {
                        headerPreference.setAvatarUrl(avatarUrl);
                    }

                    Intent broadcastIntent = new Intent("PROFILE_AVATAR_CHANGED");
                    broadcastIntent.putExtra("EXTRA_AVATAR_URL", avatarUrl);
                    LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(broadcastIntent);
                }
            }
        }
    }
}
