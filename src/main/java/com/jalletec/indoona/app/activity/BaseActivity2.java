/*
 * Hosts the main screen: tabbed pages in a ViewPager with one shared floating action button,
 * unread badges on two tabs, a connection notification stripe and a step-by-step feature discovery
 * tutorial with its start panel. onCreate inflates the views and registers the broadcast
 * receivers. Tabs and deep-link routing wait for onQueueServiceReady, and onNewIntent defers its
 * deep link until the service is ready. The tutorial's three flags are mirrored in default
 * SharedPreferences by the save and load helpers, so onResume can rebuild the tutorial state after
 * the activity is recreated. selectedPage is the state shared by the FAB click, the page listeners
 * and the panel visibility.
 */
package com.jalletec.indoona.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.adapter.MainPagerAdapter;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.app.dialog.ProgressDialog2;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.app.dialog.StickerFamilyDialog;
import com.jalletec.indoona.app.fragment.CallHistoryFragment;
import com.jalletec.indoona.app.fragment.CameraRecorderFragment;
import com.jalletec.indoona.app.fragment.CreditsFragment;
import com.jalletec.indoona.app.fragment.MainSettingsFragment;
import com.jalletec.indoona.app.fragment.RemotePicturesGalleryFragment;
import com.jalletec.indoona.app.fragment.ThirdPartyScopeFragment;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.app.helpers.ViewUtils;
import com.jalletec.indoona.app.media_recorder.camera.CameraConfig;
import com.jalletec.indoona.app.resultreceiver.AlertDialogResultReceiver;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.app.ui.ConnectionStripeHelper;
import com.jalletec.indoona.app.ui.FeatureDiscoveryHelper;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.ui.analytics.ExceptionLogger;
import com.jalletec.indoona.app.widget.behavior.FloatingActionButtonHideOnScrollBehavior;
import com.jalletec.indoona.core.analytics.LegacyDataCleaner;
import com.jalletec.indoona.core.analytics.Profiler;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.operation.ThirdPartyOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.parser.AppDirectoryParser;
import com.jalletec.indoona.core.model.ChatTarget;
import com.jalletec.indoona.core.model.FeatureDiscoveryView;
import com.jalletec.indoona.core.model.IndoonaImageFeatureDiscovery;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * Main activity with tabbed pages, a floating action button and the feature discovery tutorial.
 */
public abstract class BaseActivity2 extends TrackedActivity {
    /**
     * The canonical class name is the log tag and the prefix of the public action and extra names,
     * which keeps them apart from other components' strings.
     */
    private static final String TAG = BaseActivity2.class.getCanonicalName();

    /**
     * An ordered-broadcast sender that reads the result extras finds EXTRA_PRESENCE set to true
     * while this activity's presence receiver is registered, that is, from onCreate until
     * onDestroy.
     */
    public static final String ACTION_PRESENCE = TAG + ".ACTION_PRESENCE";
    public static final String EXTRA_PRESENCE = TAG + ".EXTRA_PRESENCE";

    /**
     * When this extra is true in an intent reaching onNewIntent, the start panel is forced visible
     * and the started flag is reset to false, so the panel shows the start message rather than the
     * restart one.
     */
    public static final String EXTRA_FROM_REGISTRATION_PROCEDURE = TAG + ".EXTRA_FROM_REGISTRATION_PROCEDURE";
    public static final String EXTRA_AUTHENTICATE_OBJECT = TAG + ".EXTRA_AUTHENTICATE_OBJECT";

    private AppBarLayout appBar;
    private ViewPager pager;
    private TabLayout tabLayout;
    private FloatingActionButton fab;

    /**
     * Started in onQueueServiceReady, refreshed in every onResume and stopped in onDestroy.
     */
    private ConnectionStripeHelper notificationsStripe;

    /**
     * Stays null until setupTabs runs. The FAB click handler and updateFeaturePanel check for
     * null, so they do nothing before the service is ready.
     */
    private MainPagerAdapter pagerAdapter;
    /**
     * Both are registered in onCreate and unregistered in onDestroy. The presence receiver uses
     * the application context and the roster receiver uses LocalBroadcastManager, so each must be
     * removed through the same channel it was added to.
     */
    private BroadcastReceiver presenceReceiver, rosterReceiver;
    /**
     * Index of the page shown now. It is restored in onCreate, written to the saved state and
     * changed only in onPageSelected when a different index arrives. With no saved state it is 0,
     * the first tab.
     */
    private int selectedPage = 0;
    /**
     * onQueueServiceReady may run more than once, and this flag keeps the pager and tabs from being
     * built twice.
     */
    private boolean tabsInitialized = false;

    // Feature Discovery variables
    private boolean showFeatureDiscoveryPanel = false;
    /**
     * True while the tutorial overlay runs. It is persisted under IS_DISCOVERY_FEATURES_ON and
     * reloaded in onResume. While it is true and the panel is hidden, dispatchTouchEvent uses the
     * first touch to dismiss the tutorial.
     */
    private boolean featureDiscoveryOn = false;
    /**
     * Persisted under IS_DISCOVERY_FEATURES_STARTED. updateFeaturePanel uses it to pick the
     * restart message over the start message.
     */
    private boolean featureDiscoveryStarted = false;
    /**
     * messageText and featureDiscoveryLayout are assigned only in setupFeatureDiscovery, so they
     * stay null when that method did not run.
     */
    private TextView messageText;
    private FrameLayout featureDiscoveryLayout;

    /**
     * Page fragments from getCachedFragment are cast to this interface. A page fragment that does
     * not implement it makes the cast throw ClassCastException. A null fragment is skipped.
     */
    public interface ContactsFragmentListener {

        /**
         * Called from onPageSelected when the pager reports the index that is already selected.
         */
        void onPageReselect();

        /**
         * For a page change, the new page's onPageShow is called before the old page's onPageHide.
         */
        void onPageShow();

        void onPageHide();

        /**
         * Receives the shared button, so a page can act on it, for example to anchor UI to it.
         */
        void onFabClick(FloatingActionButton fab);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved page index is read before setContentView. The tabs that use it are built
        // later, in setupTabs.
        super.onCreate(savedInstanceState);
        // Only the page index is restored here. Tabs are built later in onQueueServiceReady, which
        // reads it.
        if (savedInstanceState != null) {
            selectedPage = savedInstanceState.getInt(INSTANCE_STATE_PAGER_SELECTED_PAGE);
        }

        // Attach device info to crash reports
        if (io.fabric.sdk.android.Fabric.isInitialized()) {
            // Runs only when Fabric reports it is initialized, so no crash-report keys are set
            // otherwise.
            Crashlytics.setString("build-manufacturer", Build.MANUFACTURER);
            Crashlytics.setString("build-model", Build.MODEL);
        }

        setContentView(R.layout.activity_main);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        pager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // The test is strictly greater than ICE_CREAM_SANDWICH_MR1, while the other feature
        // discovery checks use greater-or-equal. On exactly that level the panel fields stay null,
        // and the null checks in onNewIntent and updateFeaturePanel skip the panel.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            setupFeatureDiscovery();
        }

        // The toolbar becomes the support action bar with a logo and no title text, so
        // getSupportActionBar below is non-null.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setLogo(R.drawable.ic_app_logo);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedPage is read when the click happens, so the click goes to the fragment
                // of the page shown at that moment.
                if (pagerAdapter != null) {

                    ContactsFragmentListener listener = (ContactsFragmentListener) pagerAdapter.getCachedFragment(selectedPage);
                    if (listener != null) {
                        listener.onFabClick(fab);
                    }
                }
            }
        });

        ViewGroup stripeNotificationsView = (ViewGroup) findViewById(R.id.notifications_stripe);
        notificationsStripe = new ConnectionStripeHelper(this, stripeNotificationsView);

        // Notifier-Announcer
        presenceReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) creates the result bundle when the broadcast has none, so
                // putBoolean never works on null. The flag reaches the sender only for an ordered
                // broadcast.
                final String action = intent.getAction();
                if (ACTION_PRESENCE.equals(action)) {
                    Bundle result = getResultExtras(true);
                    result.putBoolean(EXTRA_PRESENCE, true);
                }
            }
        };
        IntentFilter i = new IntentFilter();
        i.addAction(ACTION_PRESENCE);
        // Registered on the application context rather than on this activity. onDestroy must
        // unregister it on that same context, or the receiver stays registered past the activity.
        Indoona.getAppContext().registerReceiver(presenceReceiver, i);

        rosterReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (XmppGeneralManager.ACTION_ROSTER_UPDATED.equals(action)) {
                    // The two extras are read under literal key strings, and either one missing
                    // counts as false. Badges are recomputed only when the listed entries or the
                    // unread counter changed.
                    boolean rosterChanged = intent.getBooleanExtra("EXTRA_ROSTER_UPDATED_LISTED_ENTRIES", false);
                    boolean unreadCountChanged = intent.getBooleanExtra("EXTRA_ROSTER_UPDATED_UNREAD_COUNTER", false);
                    if (rosterChanged || unreadCountChanged) {
                        // Update missed count within tabs
                        updateTabBadges();
                    }
                } else if ("ACTION_NOTIFY_DISCOVERED_FEATURES_FINISH".equals(action)) {
                    // Feature discovery finished, unlock screen orientation
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    // Persisting the off state keeps the next onResume from treating the tutorial
                    // as interrupted, and clearing the flag undoes the keep-screen-on set in
                    // layoutFeatureTargets.
                    featureDiscoveryOn = false;
                    saveFeatureDiscoveryOn();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        };
        i = new IntentFilter();

        i.addAction(XmppGeneralManager.ACTION_ROSTER_UPDATED);
        i.addAction("ACTION_NOTIFY_DISCOVERED_FEATURES_FINISH");

        // LocalBroadcastManager delivers only broadcasts sent inside this process, through the
        // same manager instance.
        LocalBroadcastManager.getInstance(Indoona.getAppContext()).registerReceiver(rosterReceiver, i);

        // The two migrations are posted instead of run inline, so they run on a later pass of the
        // handler's looper rather than inside onCreate.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                LegacyDataCleaner.migrateMediaFolders();
                LegacyDataCleaner.migrateStickers();
            }
        });

        // The account defaults use readAgain false, so they are applied only while the shared
        // has-set-defaults marker is absent. The other three files are read again on every
        // creation, but that still fills only keys with no stored value and never overwrites a
        // user's choice.
        PreferenceManager.setDefaultValues(this, R.xml.main_settings_pref_account, false);
        PreferenceManager.setDefaultValues(this, R.xml.main_settings_sounds_notifications, true);
        PreferenceManager.setDefaultValues(this, R.xml.main_settings_chat, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_chat_settings, true);
    }

    /**
     * Wires the panel's two buttons. Both persist the panel as hidden before collapsing it, so
     * onResume and updateFeaturePanel will not show it again.
     */
    private void setupFeatureDiscovery() {
        featureDiscoveryLayout = (FrameLayout) findViewById(R.id.feature_discovery_layout);
        messageText = (TextView) findViewById(R.id.message_tv);
        Button startFeatureDiscoveryButton = (Button) featureDiscoveryLayout.findViewById(R.id.feature_discovery_start_button);
        Button hideFeatureDiscoveryPanelButton = (Button) featureDiscoveryLayout.findViewById(R.id.feature_discovery_panel_hide_button);

        startFeatureDiscoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start path hides the panel, marks the tutorial on and locks portrait, all
                // persisted first so that a recreation caused by the orientation lock sees the new
                // state in onResume.
                AnalyticsFacade.getInstance().sendEvent("FeatureDiscovery", "Show", "Tutorial");
                showFeatureDiscoveryPanel = false;
                saveShowFeaturePanel();
                ViewUtils.collapse(featureDiscoveryLayout, 500);
                featureDiscoveryOn = true;
                saveFeatureDiscoveryOn();
                // Lock screen orientation until the feature discovery ends
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // If the screen is already portrait, the targets are laid out now. Otherwise the
                // portrait lock leads to a configuration change, and onResume finds
                // featureDiscoveryOn persisted as true and lays out the targets after the restart.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    featureDiscoveryStarted = true;
                    saveFeatureDiscoveryStarted();
                    layoutFeatureTargets();
                }
            }
        });

        hideFeatureDiscoveryPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing the panel stores only the hidden state. featureDiscoveryOn and
                // featureDiscoveryStarted stay as they were.
                AnalyticsFacade.getInstance().sendEvent("FeatureDiscovery", "Close", "Panel");
                showFeatureDiscoveryPanel = false;
                saveShowFeaturePanel();
                ViewUtils.collapse(featureDiscoveryLayout, 500);
            }
        });
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Handle feature discovery
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Intents without extras skip the registration handling. With
            // EXTRA_FROM_REGISTRATION_PROCEDURE true, the panel flag is set and the started flag
            // cleared, and both are persisted.
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.getBoolean(EXTRA_FROM_REGISTRATION_PROCEDURE, false)) {
                showFeatureDiscoveryPanel = true;
                saveShowFeaturePanel();

                featureDiscoveryStarted = false;
                saveFeatureDiscoveryStarted();
            }

            // Here the panel opens whatever page is selected. updateFeaturePanel, by contrast,
            // also requires the pinned tab.
            if (showFeatureDiscoveryPanel && featureDiscoveryLayout != null) {
                featureDiscoveryLayout.setVisibility(View.VISIBLE);
                messageText.setText(R.string.features_discovery_panel_start_message);
                ViewUtils.expand(featureDiscoveryLayout, 500);
            }
        }

        // The new intent is not stored with setIntent, so onQueueServiceReady keeps reading the
        // launch intent while this intent is routed here. When the service is not ready yet, the
        // listener removes itself on its first call, so the link is handled only once.
        if (isServiceReady()) {
            handleDeepLink(intent);
        } else {
            addServiceReadyListener(new BaseActivity.ServiceReadyListener() {
                @Override
                public void onReady() {
                    BaseActivity2.this.removeServiceReadyListener(this);
                    handleDeepLink(intent);
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The touch is consumed only on ACTION_DOWN, while the tutorial is on and the panel is
        // hidden. In that case it is not dispatched to the views beneath, so the tap only
        // dismisses the overlay.
        boolean result;

        // Dismiss the running feature discovery on touch
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                && MotionEvent.ACTION_DOWN == ev.getAction()
                && featureDiscoveryOn
                && !showFeatureDiscoveryPanel) {
            // Hide feature discovery
            FeatureDiscoveryHelper fdh = FeatureDiscoveryHelper.getInstance();
            fdh.dismiss();
            result = true;
        } else {
            result = super.dispatchTouchEvent(ev);
        }

        return result;
    }

    /**
     * Save feature discovery feature
     */
    private void saveFeatureDiscoveryStarted() {
        // Each save helper writes one flag under the same key its load helper reads. commit writes
        // synchronously, so the value is stored before a recreation can read it back.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("IS_DISCOVERY_FEATURES_STARTED", featureDiscoveryStarted);
            editor.commit();
        }
    }

    /**
     * Read from persistent memory if the discovery features is started or not
     *
     * @return True if the feature discovery is started, False otherwise
     */
    private boolean loadFeatureDiscoveryStarted() {
        // Returns false when the key was never written or when no preferences object is returned,
        // so a fresh install starts with the tutorial not yet begun.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        return sharedPreferences != null ? sharedPreferences.getBoolean("IS_DISCOVERY_FEATURES_STARTED", false) : false;
    }

    /**
     * Save feature discovery state, on or off
     */
    private void saveFeatureDiscoveryOn() {
        // Paired with loadFeatureDiscoveryOn through the key IS_DISCOVERY_FEATURES_ON.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("IS_DISCOVERY_FEATURES_ON", featureDiscoveryOn);
            editor.commit();
        }
    }

    /**
     * Read from persistent memory if the discovery features state is on or off
     *
     * @return True if the feature discovery state is on, False otherwise
     */
    private boolean loadFeatureDiscoveryOn() {
        // Defaults to false, so onResume unlocks the orientation when no state was ever saved.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        return sharedPreferences != null ? sharedPreferences.getBoolean("IS_DISCOVERY_FEATURES_ON", false) : false;
    }

    /**
     * Save feature discovery setting
     */
    private void saveShowFeaturePanel() {
        // Paired with loadShowFeaturePanel through the key SHOW_FEATURE_DISCOVERY_PANEL.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("SHOW_FEATURE_DISCOVERY_PANEL", showFeatureDiscoveryPanel);
            editor.commit();
        }
    }

    /**
     * Read from persistent memory the discovery features settings
     *
     * @return True if the feature discovery setting is on, False otherwise
     */
    private boolean loadShowFeaturePanel() {
        // Defaults to false, so the panel stays hidden until registration or an interrupted
        // tutorial sets the flag.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext());
        return sharedPreferences != null ? sharedPreferences.getBoolean("SHOW_FEATURE_DISCOVERY_PANEL", false) : false;
    }

    /**
     * Computes pixel positions for six tutorial targets from the screen size, dimension resources
     * and measured views, then hands them to the helper. The tab strip and FAB must already be
     * measured, or the measured sizes read as 0, which is why onResume posts this call. The screen
     * stays on until the finish broadcast clears the flag.
     */
    public void layoutFeatureTargets() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FeatureDiscoveryHelper featureDiscoveryHelper = FeatureDiscoveryHelper.getInstance();
        FeatureDiscoveryView contactsTabFeatureDiscoveryView, chatTabFeatureDiscoveryView, appTabFeatureDiscoveryView, fabFeatureDiscoveryView, invitesFeatureDiscoveryView;
        IndoonaImageFeatureDiscovery callFeatureDiscoveryImageView;
        List<FeatureDiscoveryView> featureDiscoveryViews = new ArrayList<>();

        contactsTabFeatureDiscoveryView = (FeatureDiscoveryView) findViewById(R.id.feature_discovery_contacts_tab);
        chatTabFeatureDiscoveryView = (FeatureDiscoveryView) findViewById(R.id.feature_discovery_chat_tab);
        appTabFeatureDiscoveryView = (FeatureDiscoveryView) findViewById(R.id.feature_discovery_app_tab);
        fabFeatureDiscoveryView = (FeatureDiscoveryView) findViewById(R.id.feature_discovery_floating_button);
        callFeatureDiscoveryImageView = (IndoonaImageFeatureDiscovery) findViewById(R.id.feature_discovery_call_button);
        invitesFeatureDiscoveryView = (FeatureDiscoveryView) findViewById(R.id.feature_discovery_invite_button);

        // Set up contacts tab target position
        int tabsMarginTop = getResources().getDimensionPixelSize(R.dimen.action_bar_size) + (tabLayout.getMeasuredHeight() / 2);
        // Positions 1/6, 1/2 and 1/2 + 1/3 of the screen width are the centers of three
        // equal-width tabs. On a 1080 px screen they give 180, 540 and 540 + 360 = 900.
        int tabsMarginLeft = ViewUtils.getScreenWidth() / 6;
        contactsTabFeatureDiscoveryView.setFeatureDiscoveryMarginTop(tabsMarginTop);
        contactsTabFeatureDiscoveryView.setFeatureDiscoveryMarginLeft(tabsMarginLeft);

        // Set up chat tab target position
        tabsMarginLeft = ViewUtils.getScreenWidth() / 2;
        chatTabFeatureDiscoveryView.setFeatureDiscoveryMarginLeft(tabsMarginLeft);
        chatTabFeatureDiscoveryView.setFeatureDiscoveryMarginTop(tabsMarginTop);

        // Set up app tab target position
        tabsMarginLeft = (ViewUtils.getScreenWidth() / 2) + (ViewUtils.getScreenWidth() / 3);
        appTabFeatureDiscoveryView.setFeatureDiscoveryMarginLeft(tabsMarginLeft);
        appTabFeatureDiscoveryView.setFeatureDiscoveryMarginTop(tabsMarginTop);

        // Set up floating button target position
        int floatingButtonMarginLeft = ViewUtils.getScreenWidth()
                - getResources().getDimensionPixelSize(R.dimen.margin_standard_16dp)
                - (fab.getMeasuredWidth() / 2);
        int floatingButtonMarginTop = ViewUtils.getScreenHeight()
                - getResources().getDimensionPixelSize(R.dimen.margin_standard_16dp)
                - (fab.getMeasuredWidth() / 2);

        // The highlight background is sized to the fab_size dimension rather than to the measured
        // button.
        fabFeatureDiscoveryView.setFeatureBackgroundWidth(getResources().getDimensionPixelSize(R.dimen.fab_size));
        fabFeatureDiscoveryView.setFeatureBackgroundHeight(getResources().getDimensionPixelSize(R.dimen.fab_size));
        fabFeatureDiscoveryView.setFeatureDiscoveryMarginLeft(floatingButtonMarginLeft);
        fabFeatureDiscoveryView.setFeatureDiscoveryMarginTop(floatingButtonMarginTop);

        // Set up call button target position
        int callButtonMarginTop = getResources().getDimensionPixelSize(R.dimen.action_bar_size) + tabLayout.getMeasuredHeight()
                + (3 * getResources().getDimensionPixelSize(R.dimen.item_height_large) / 2);
        // Subtracting the drawable's intrinsic width puts the icon's right edge 16dp from the
        // screen edge.
        int callButtonMarginLeft = ViewUtils.getScreenWidth()
                - getResources().getDimensionPixelSize(R.dimen.margin_standard_16dp)
                - callFeatureDiscoveryImageView.getFeatureResource().getIntrinsicWidth();

        callFeatureDiscoveryImageView.setFeatureDiscoveryMarginLeft(callButtonMarginLeft);
        callFeatureDiscoveryImageView.setFeatureDiscoveryMarginTop(callButtonMarginTop);

        // Set up invites button position
        int invitesButtonMarginLeft = getResources().getDimensionPixelSize(R.dimen.item_height_large) / 2;
        int invitesButtonMarginTop = getResources().getDimensionPixelSize(R.dimen.action_bar_size) + tabLayout.getMeasuredHeight()
                + ( getResources().getDimensionPixelSize(R.dimen.item_height_large) / 2);

        invitesFeatureDiscoveryView.setFeatureDiscoveryMarginLeft(invitesButtonMarginLeft);
        invitesFeatureDiscoveryView.setFeatureDiscoveryMarginTop(invitesButtonMarginTop);

        // The order of this list is the order passed to setFeatures: contacts tab, call button,
        // chat tab, app tab, FAB, invites.
        featureDiscoveryViews.add(contactsTabFeatureDiscoveryView);
        featureDiscoveryViews.add(callFeatureDiscoveryImageView);
        featureDiscoveryViews.add(chatTabFeatureDiscoveryView);
        featureDiscoveryViews.add(appTabFeatureDiscoveryView);
        featureDiscoveryViews.add(fabFeatureDiscoveryView);
        featureDiscoveryViews.add(invitesFeatureDiscoveryView);
        featureDiscoveryHelper.setFeatures(featureDiscoveryViews);
        featureDiscoveryHelper.start();
    }

    @Override
    protected void onQueueServiceReady() {
        super.onQueueServiceReady();

        // Tabs are built only when both the account country and the SIM country are non-empty.
        // Otherwise the app bar keeps its layout visibility and no pager adapter exists.
        String countryCodeFromService = AccountApi.getCountry();
        String countryCodeFromSim = Indoona.getSimCountry();
        if (!TextUtils.isEmpty(countryCodeFromService) && !TextUtils.isEmpty(countryCodeFromSim)) {
            appBar.setVisibility(View.VISIBLE);
            setupTabs();
        }

        // Handles the launch intent. Later intents are routed through onNewIntent instead.
        handleDeepLink(getIntent());

        notificationsStripe.start();
    }

    /**
     * Bundle key shared by onCreate, which reads the page index, and onSaveInstanceState, which
     * writes it.
     */
    private static final String INSTANCE_STATE_PAGER_SELECTED_PAGE = "INSTANCE_STATE_PAGER_SELECTED_PAGE";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The page index is written before super, which also saves the view and fragment state.
        outState.putInt(INSTANCE_STATE_PAGER_SELECTED_PAGE, selectedPage);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on every resume, because the stripe's state may have changed while the
        // activity was in the background.
        notificationsStripe.refresh();

        // Handle feature discovery
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Load feature discovery state from persistent memory
            featureDiscoveryOn = loadFeatureDiscoveryOn();
            // The in-memory flags are replaced from storage, because a recreated activity starts
            // with the field defaults of false.
            showFeatureDiscoveryPanel = loadShowFeaturePanel();

            // Three outcomes follow. Off unlocks the orientation. On after a restore marks the
            // tutorial started and lays out the targets again. On without a restore counts as an
            // interrupted tutorial, so the panel is reshown and the tutorial switched off.
            if (!featureDiscoveryOn) {
                // Feature discovery is not running, unlock screen orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                // If the activity was restored due to configuration change, update feature discovery views position and size
                if (isRestored()) {
                    // Persisted, so updateFeaturePanel, which reloads this flag, shows the restart
                    // message.
                    featureDiscoveryStarted = true;
                    saveFeatureDiscoveryStarted();
                    // Posted so the targets are measured after the first layout pass
                    tabLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutFeatureTargets();
                        }
                    });
                } else {
                    // Both flags are persisted before updateFeaturePanel runs, and it then shows
                    // the panel when the pinned tab is selected.
                    showFeatureDiscoveryPanel = true;
                    saveShowFeaturePanel();

                    featureDiscoveryOn = false;
                    saveFeatureDiscoveryOn();
                }
            }
            // Check if the feature discovery panel its needed to be displayed or not
            updateFeaturePanel();
        } else {
            // choose orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Does nothing until both the panel views and the pager adapter exist. That is why setupTabs
     * calls it again once the adapter is created. Page changes call it too, so the panel follows
     * the selected tab.
     */
    private void updateFeaturePanel() {
        if (featureDiscoveryLayout == null || pagerAdapter == null) {
            return;
        }

        // Reloaded from storage, because the start button and onResume write the flag through
        // prefs.
        featureDiscoveryStarted = loadFeatureDiscoveryStarted();
        //  Feature Discovery panel is shown only on the pinned tab,
        //  otherwise it is hidden
        if (pagerAdapter.isPinnedTab(selectedPage) && showFeatureDiscoveryPanel) {
            featureDiscoveryLayout.setVisibility(View.VISIBLE);

            if (featureDiscoveryStarted) {
                messageText.setText(R.string.features_discovery_panel_restart_message);
            } else {
                messageText.setText(R.string.features_discovery_panel_start_message);
            }
            ViewUtils.expand(featureDiscoveryLayout, 500);
        } else {
            featureDiscoveryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isRestored is logged on each pause.
        Logger.info(TAG, "isConfigurationChanged(): " + isRestored());

        // Stop feature discovery if it's on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                && featureDiscoveryOn) {
            // Only the helper is stopped. featureDiscoveryOn stays persisted as true, so onResume
            // decides whether to relay out the targets or treat the tutorial as interrupted.
            FeatureDiscoveryHelper fdh = FeatureDiscoveryHelper.getInstance();
            fdh.stop();
        }
    }

    @Override
    protected void onDestroy() {

        Logger.info(TAG, "Service onUnbind() destroy activity");

        // Unregistered on the same application context used in onCreate.
        Indoona.getAppContext().unregisterReceiver(presenceReceiver);

        LocalBroadcastManager.getInstance(Indoona.getAppContext()).unregisterReceiver(rosterReceiver);

        // Stopped before super.onDestroy, mirroring the start in onQueueServiceReady.
        notificationsStripe.stop();

        super.onDestroy();
    }

    private void setupTabs() {
        // Guarded by tabsInitialized, so a second call only logs and leaves the existing adapter,
        // listeners and tabs in place.
        if (tabsInitialized) {
            Logger.info(TAG, "mTabAppNavigationModeSet:" + tabsInitialized);
        } else {
            tabsInitialized = true;

            pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
            // Called right after the adapter exists, because updateFeaturePanel returned early
            // while pagerAdapter was null.
            updateFeaturePanel();

            pager.setAdapter(pagerAdapter);
            // A limit of count minus one keeps every page's fragment alive rather than destroying
            // the far ones. With four pages the limit is 3.
            pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
            // Keeps the tab indicator in step with swipes. The tab listener below does the
            // reverse, moving the pager when a tab is tapped.
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int index) {
                    // fab.hide or fab.show animates the button first, then updateFab sets its
                    // icon, visibility and scroll behavior for the page.
                    setTitle(pagerAdapter.getPageTitle(index));
                    if (pagerAdapter.getFabIcon(index) == 0) {
                        fab.hide();
                    } else {
                        fab.show();
                    }
                    updateFab(pagerAdapter.getFabIcon(index));
                    // The old page is notified while selectedPage still holds its index. The field
                    // is updated only after onPageHide, then the panel is reevaluated for the new
                    // page.
                    if (selectedPage == index) {
                        ContactsFragmentListener listener = (ContactsFragmentListener) pagerAdapter.getCachedFragment(index);
                        if (listener != null) {
                            listener.onPageReselect();
                        }
                    } else {
                        // Notify new tab fragment that it was shown
                        ContactsFragmentListener listener = (ContactsFragmentListener) pagerAdapter.getCachedFragment(index);
                        if (listener != null) {
                            listener.onPageShow();
                        }

                        // Notify old tab fragment that it was hidden
                        listener = (ContactsFragmentListener) pagerAdapter.getCachedFragment(selectedPage);
                        if (listener != null) {
                            listener.onPageHide();
                        }

                        selectedPage = index;

                        // Show/hide Feature Discovery panel according to selected tab
                        updateFeaturePanel();
                    }
                }
            });

            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // Both branches reduce to i == selectedPage, so only the tab at the restored index
                // is added as selected. For example, a restored index 2 selects the third tab, and
                // the tab listener then moves the pager there.
                boolean selected = selectedPage != 0 ? (i == selectedPage) : (i == 0);

                // Each tab gets its own badge view, inflated without a parent. The badge TextView
                // is kept as the tab's tag, where setTabBadge finds it.
                View root = getLayoutInflater().inflate(R.layout.view_main_tab_with_badge, null);

                TabLayout.Tab tab = tabLayout
                        .newTab()
                        .setCustomView(root)
                        .setTag(root.findViewById(R.id.badge))
                        .setText(pagerAdapter.getPageTitle(i))
                        .setContentDescription(pagerAdapter.getPageTitle(i));
                tabLayout.addTab(tab, selected);
            }

            // The initial FAB state and badges are set once here. Later changes come from
            // onPageSelected and the roster receiver.
            updateFab(pagerAdapter.getFabIcon(selectedPage));
            updateTabBadges();
        }
    }

    private void updateTabBadges() {
        // Skipped before any tabs exist or while the queue service is not ready. The counts come
        // from the XMPP manager.
        if ((tabLayout == null) || (tabLayout.getTabCount() == 0) || !QueueManagementService.isServiceReady()) {
            return;
        }

        // Tab 1 shows the unread contact count and tab 2 the unread group count. The positions are
        // fixed.
        setTabBadge(tabLayout.getTabAt(1), XmppGeneralManager.trimCompleted().getUnreadContactCount());
        setTabBadge(tabLayout.getTabAt(2), XmppGeneralManager.trimCompleted().getUnreadGroupCount());
    }

    private void setTabBadge(TabLayout.Tab tab, int unreadCount) {
        // A null tag also fails instanceof, so tabs without a badge view are skipped.
        if (!(tab.getTag() instanceof TextView)) {
            return;
        }

        final TextView tv = (TextView) tab.getTag();

        // Zero hides the badge. Counts above 99 are capped in the text, so 150 shows as "99+" and
        // 7 shows as "7".
        if (unreadCount == 0) {
            tv.setVisibility(View.GONE);
        } else {
            final String txt = String.valueOf(unreadCount);
            tv.setText(unreadCount > 99 ? "99+" : txt);
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icon resource 0 means the page has no FAB. INVISIBLE keeps its place in the layout, and
     * disabling the scroll behavior stops scrolling from bringing it back. The cast requires the
     * FAB's behavior to be FloatingActionButtonHideOnScrollBehavior.
     */
    private void updateFab(int tabIcon) {
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        if (tabIcon == 0) {
            fab.setVisibility(View.INVISIBLE);
            ((FloatingActionButtonHideOnScrollBehavior) p.getBehavior()).setEnable(false);
        } else {
            fab.setImageResource(tabIcon);
            fab.setVisibility(View.VISIBLE);
            ((FloatingActionButtonHideOnScrollBehavior) p.getBehavior()).setEnable(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id passes through three switches in turn. Cases that return true end the method
        // early. Every other id, including settings, reaches the third switch, where id 1501
        // returns true and anything else takes super's result.
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_settings:
                // open settings
                // -------------
                Bundle bundle = new Bundle();
                // The settings screen opens inside ChildActivity with the up arrow enabled.
                bundle.putBoolean(ChildActivity.EXTRA_DISPLAY_HOME_AS_UP_ENABLED, true);
                ChildActivity.start(this, getString(R.string.action_settings),
                        MainSettingsFragment.class.getCanonicalName(), null, bundle);
                break;

            default:
                break;
        }

        switch (item.getItemId()) {
            case 1009:
                // The three camera entries share request code 65000. The direct intent passes
                // EXTRA_TYPE 1, and the two startForResult calls differ in their title and final
                // argument, 0 or 1.
                Intent camera = new Intent(this, CameraRecorderActivity.class);
                camera.putExtra(CameraRecorderActivity.EXTRA_TYPE, 1);
                startActivityForResult(camera, 65000);
                return true;
            case 1011:
                CameraRecorderActivity.startForResult(this, getString(R.string.media_recorder_activity_video_launch),
                        CameraRecorderFragment.class.getCanonicalName(), null, null, 65000, 0);
                return true;
            case 1012:
                CameraRecorderActivity.startForResult(this, getString(R.string.media_recorder_activity_photo_launch),
                        CameraRecorderFragment.class.getCanonicalName(), null, null, 65000, 1);
                return true;
            case 1014:
                // create group
                String requestId = XmppUtils.randomUuid();
                XmppGeneralManager.SessionOperation go = new XmppGeneralManager.SessionOperation(requestId, "open");
                OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), go, getHandler(), new Runnable() {
                    @Override
                    public void run() {
                        String roomJid = go.getRemoteId();
                        Logger.debug("create", "room jid: " + roomJid);

                        // add some test members
                        String configDomain = XmppUtils.getConfigDomain(true);
                        List<String> testMembers = new ArrayList<String>();
                        testMembers.add("53e33e8b1e7819371486ddf9nlqnm@" + configDomain);
                        testMembers.add("53df68f41d78199336414008aamci@" + configDomain);
                        testMembers.add("53e38da51e781989217d863czlcfv@" + configDomain);
                        testMembers.add("53e8d7101e78190367d6c98d3v8gz@" + configDomain);
                        testMembers.add("53e33dd61d7819db4b3f6b6d3wbun@" + configDomain);
                        testMembers.add("53e33e301d7819d94bce8580gwg68@" + configDomain);

                        XmppGeneralManager.GroupMembersOperation membersOperation = new XmppGeneralManager.GroupMembersOperation(roomJid, testMembers);
                        // The member operation is enqueued with no handler or callbacks, so its
                        // outcome is not observed here.
                        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), membersOperation, null, null, null, 0L);

                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // The failure callback casts the operation's error to the Smack XMPPError
                        // type before reading its message.
                        Logger.error("create", ((org.jivesoftware.smack.packet.XMPPError) go.getError()).getMessage());
                    }
                }, 0L);
                return true;

            case 1015:
                // store a test value
                PrefsCache.put(new PrefsCache.PrefEntry("APZ", "123\n", 0));
                StorageManager.ContactsWriteOperation so = new StorageManager.ContactsWriteOperation("123\n");
                OperationQueue.enqueueOn(StorageManager.trimCompleted(), so, getHandler(), null, null, 0L);
                return true;

            case 1016:
                // Reads back the key written by item 1015. The returned value is discarded.
                PrefsCache.getString("APZ", (String) null);
                return true;

            case 1017:
                // get test self info
                XmppGeneralManager.SelfInfoOperation ssio = new XmppGeneralManager.SelfInfoOperation();
                // The failure callback is empty, and the success callback calls getUsers without
                // using the result.
                OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), ssio, getHandler(), new Runnable() {
                    @Override
                    public void run() {
                        ssio.getUsers();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 0L);
                return true;

            case 1018:
                // test call history
                ChildActivity.start(this, "TEST CALL HISTORY", CallHistoryFragment.class.getCanonicalName(), null, null);
                break;

            // The three users are stored under map key "a", which item 1020 reads back.
            case 1019:
                // store test group members
                final XmppUser user1 = new XmppUser("53e33e3b1e78195914be8074", "Test User B", "b");
                final XmppUser user2 = new XmppUser("53e33e301d7819d94bce857f", "Test User C", "c");
                final XmppUser user3 = new XmppUser("53e33ee71e78193b141f5265", "Demo Account 1", "i");
                List<XmppUser> testUsers = new ArrayList<XmppUser>();
                testUsers.add(user1);
                testUsers.add(user2);
                testUsers.add(user3);

                Map<String, List<XmppUser>> mucUsers = new HashMap<String, List<XmppUser>>();
                mucUsers.put("a", testUsers);

                final StorageManager.MucWriteOperation mucPut = new StorageManager.MucWriteOperation(mucUsers);
                OperationQueue.enqueueOn(StorageManager.trimCompleted(), mucPut, getHandler(), new Runnable() {
                    @Override
                    public void run() {
                        // nothing to do
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // nothing to do
                    }
                }, 0L);
                break;

            case 1020:
                // read test group members
                StorageManager.MucReadOperation mucGet = new StorageManager.MucReadOperation();
                OperationQueue.enqueueOn(StorageManager.trimCompleted(), mucGet, getHandler(), new Runnable() {
                    @Override
                    public void run() {
                        // The result is cast to the same map shape that item 1019 writes. A
                        // missing key "a" gives null and is skipped.
                        Map<String, List<XmppUser>> result = (Map<String, List<XmppUser>>) mucGet.getResult();

                        List<XmppUser> members = result.get("a");
                        if (members != null) {
                            members.size();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // nothing to do here
                    }
                }, 0L);
                break;

            case 1021:
                // Resets three camera configuration flags to FALSE in the prefs cache.
                PrefsCache.put(new PrefsCache.PrefEntry(CameraConfig.KEY_FEATURES_DETECTED, Boolean.FALSE, 0));
                PrefsCache.put(new PrefsCache.PrefEntry(CameraConfig.KEY_FRONT_CONFIGURED, Boolean.FALSE, 0));
                PrefsCache.put(new PrefsCache.PrefEntry(CameraConfig.KEY_BACK_CONFIGURED, Boolean.FALSE, 0));
                break;

            case 1022:
                // open credits screen
                ChildActivity.start(this, getString(R.string.credits_title), CreditsFragment.class.getCanonicalName(), null, null);
                break;

            case 1023:
                // send measure with test data
                AccountApi.ConnectionMeasureOperation cmo = new AccountApi.ConnectionMeasureOperation("test", "timestamp", String.valueOf(System.currentTimeMillis()));
                OperationQueue.enqueueOn(AccountApi.getInstance(), cmo, getHandler(), new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("test", "Measure send op result: " + (JSONObject) cmo.getResult());
                    }
                }, null, 0L);
                break;

            case 1024:
                // test opening a socket
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long s = System.currentTimeMillis();
                            Socket socket = new Socket();
                            Logger.info("test socket", "New socket created in " + (System.currentTimeMillis() - s) + " ms");
                            try {
                                socket.connect(new InetSocketAddress("google.com", 80), 10000);
                                Logger.info("test socket", "Connection made in " + (System.currentTimeMillis() - s) + " ms");
                            } finally {
                                socket.close();
                            }
                        } catch (IOException e) {
                            Logger.info("test socket", "Something goes wrong, exception: " + e.getMessage());
                        }
                    }
                }, "socket test").start();
                break;

            case 1025:
                final String thisWillCrash = null;
                thisWillCrash.concat("Lets CRASH");
                break;
            case 1026:
                ArrayList<String> urlsToDisplay = new ArrayList<>();
                urlsToDisplay.add("http://blog.creaders.net/upfile/images/20130702/20130702052957_98992.jpg");
                urlsToDisplay.add("http://121clicks.com/wp-content/uploads/2012/04/portrait_eyes_23.jpg");
                urlsToDisplay.add("https://encrypted-tbn1.gstatic.com/images?q=tbn:ANd9GcTzHIftIa3Gnx8QWCYCluB9CDl9Cq3v0KRtp-IWMu3rQ1NfKHdcQQ");
                urlsToDisplay.add("http://7-themes.com/data_images/out/34/6883940-portrait.jpg");
                urlsToDisplay.add("https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcR0nuyulttBickSVKcyqaeVXjx-qaXpQch5ZsPtlobC9a5wJBUvaw");

                Bundle args = new Bundle();
                args.putAll(RemotePicturesGalleryFragment.newArguments(2, urlsToDisplay));
                ChildActivity.startWithFullScreen(this, "", true, RemotePicturesGalleryFragment.class.getCanonicalName(), null, args);
                break;
            case 1027:
                // ResultReceiver with a handler posts onReceiveResult to that handler, so the
                // subtitle changes on a later pass of its looper rather than inside send.
                ResultReceiver resultReceiver = new ResultReceiver(getHandler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        onSubtitleChanged("Result received: " + resultCode);
                    }
                };
                resultReceiver.send(200, null);
                break;
            case 1028:
                final SelectorDialogResultReceiver resultReceiver2 = new SelectorDialogResultReceiver(getHandler()) {

                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        int selection = SelectorDialog.getSelection(resultData);
                        // candidateIds and selectedIds refer to the same list, set below before
                        // the dialog is shown. Positions other than 0, 1 and 3 fall to the default
                        // and do nothing.
                        switch (SelectorDialog.findPosition(selection, candidateIds, selectedIds)) {
                            case 0:
                                showOkCancelResultDialog("title", "message df dfs dfsd fd sf s", new AlertDialogResultReceiver(BaseActivity2.this.getHandler()));
                                break;
                            case 1:
                                DialogInterface.OnClickListener dialogonclick = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Toast.makeText(BaseActivity2.this, "positive action", Toast.LENGTH_SHORT).show();
                                    }
                                };

                                DialogInterface.OnClickListener dialogonclick2 = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Toast.makeText(BaseActivity2.this, "negative action", Toast.LENGTH_SHORT).show();
                                    }
                                };

                                DialogInterface.OnClickListener dialogonclick3 = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Toast.makeText(BaseActivity2.this, "neutral action", Toast.LENGTH_SHORT).show();
                                    }
                                };

                                // The positive button has a listener. The second button is labeled
                                // but passes a null listener, and the third has neither a label
                                // nor a listener.
                                Bundle args = ConditionAlertDialog.createArguments(R.drawable.ic_launcher, "title", "a long message for the user",
                                        "positive", dialogonclick,
                                        "whit null", null,
                                        null, null,
                                        true,
                                        BaseActivity2.this.getHandler());

                                AlertActivity.launchDialog(BaseActivity2.this, ConditionAlertDialog.class.getCanonicalName(), args);

                                break;
                            case 3:
                                AlertDialogResultReceiver alertResultReceiver = new AlertDialogResultReceiver(BaseActivity2.this.getHandler());
                                alertResultReceiver.setListener(new DialogsResultReceiver.DialogResultListener() {
                                    @Override
                                    public void onResult(DialogsResultReceiver receiver, int resultCode, Bundle resultData) {
                                        Logger.info("RR", receiver + " result received");
                                    }
                                });
                                Bundle dialogArgs = ProgressDialog2.createArguments(true, 0, "test", "a test dialog!", "ok", alertResultReceiver);
                                DialogActivity.launchDialog(BaseActivity2.this, StickerFamilyDialog.class.getCanonicalName(), dialogArgs);
                                break;
                            default:
                                break;
                        }
                    }
                };
                // The three string resource ids are both the choices and the selection, because
                // candidateIds points to the same list object.
                resultReceiver2.selectedIds = new ArrayList<>();
                resultReceiver2.selectedIds.add(R.string.test_dialogs_baseactivity_showchoicealert);
                resultReceiver2.selectedIds.add(R.string.test_dialogs_alertactivity_showdialog);
                resultReceiver2.selectedIds.add(R.string.test_dialogs_dialogactivity_showdialog);
                resultReceiver2.candidateIds = resultReceiver2.selectedIds;
                Bundle dialogArgs = SelectorDialog.createArguments(0, "", SelectorDialog.resolveStrings(this, resultReceiver2.candidateIds),
                        resultReceiver2);
                BaseAlertDialog.showFragment(getSupportFragmentManager(), SelectorDialog.class.getCanonicalName(), dialogArgs);
                break;
            case 1029:
                // The test issue is logged only when Fabric is initialized. Either way a toast
                // reports the outcome.
                if (io.fabric.sdk.android.Fabric.isInitialized()) {
                    ExceptionLogger.getInstance().logException("Calls", "TEST TEST v2 " + DateUtils.formatWeekday(System.currentTimeMillis()), null);
                    Toast.makeText(this, "Issue logged", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Error: init Fabric first", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

        switch (item.getItemId()) {
            case 1501:
                // Device contacts load on a separate thread, with profiler milestones before and
                // after. A null result logs no count.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Profiler.getInstance().recordMilestone("mvno contacts load started");
                        ArrayList<?> contacts = ContactsUtils.loadDeviceContacts(BaseActivity2.this, false, false, false);
                        if (contacts != null) {
                            Logger.info("mvno", "contacts loaded, count=" + contacts.size());
                        }
                        Profiler.getInstance().recordMilestone("mvno contacts load finished");
                    }
                }).start();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Starts the chat activity with the given peer information.
     */
    private void startChat(String peerJid, String peerAvatarUrl, String peerDisplayName, String peerXid, String peerDescription) {
        Bundle args = new Bundle();
        args.putString(ChatActivity.EXTRA_PEER_JID, peerJid);
        args.putString(ChatActivity.EXTRA_PEER_DISPLAY_NAME, peerDisplayName);
        args.putString(ChatActivity.EXTRA_PEER_AVATAR_URL, peerAvatarUrl);

        Intent intent = new Intent(this, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(args);

        startActivityForResult(intent, 10221);
    }

    /**
     * Starts the peer profile activity with the given peer information.
     */
    private void startPeerProfile(String peerJid, String peerAvatarUrl, String peerDisplayName, String peerXid, String peerDescription, boolean isContact) {
        Bundle args = new Bundle();
        args.putString(ChatActivity.EXTRA_PEER_JID, peerJid);
        // Smack's parseName keeps the part before "@", so "name@domain/resource" becomes "name",
        // which is stored as EXTRA_PEER_XID.
        String bareJid = StringUtils.parseName(peerJid);
        args.putString(ChatActivity.EXTRA_PEER_XID, bareJid);
        args.putString(ChatActivity.EXTRA_PEER_DISPLAY_NAME, peerAvatarUrl);
        args.putString(ChatActivity.EXTRA_PEER_AVATAR_URL, peerDisplayName);

        Intent intent = new Intent(this, PeerProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(args);
        // Request code 14, with CLEAR_TOP as in startChat.
        startActivityForResult(intent, 14);
    }

    private void handleDeepLink(final Intent intent) {
        final Bundle extrasBundle = intent.getExtras();

        final String action = intent.getAction();
        // Only ACTION_VIEW intents with data are handled, so ordinary launches return here with no
        // effect.
        if (!Intent.ACTION_VIEW.equals(action)) {
            return;
        }

        final Uri data = intent.getData();
        if (data == null) {
            return;
        }

        // A payment return link must match the payment scheme and host from resources. It is then
        // checked against the transaction saved in storage before any screen opens.
        if (getResources().getString(R.string.url_payment_scheme).equals(data.getScheme())) {
            if (!getResources().getString(R.string.url_payment_host).equals(data.getHost())) {
                return;
            }

            final StorageManager.PaymentTransactionReadOperation readOperation = new StorageManager.PaymentTransactionReadOperation();
            OperationQueue.enqueueOn(StorageManager.trimCompleted(), readOperation, getHandler(), new Runnable() {
                @Override
                public void run() {
                    ChatTarget save = (ChatTarget) readOperation.getResult();

                    String transactionId = data.getQueryParameter("transaction_id");
                    // The link's transaction_id must equal the note of the stored ChatTarget. A
                    // missing parameter, no saved target or a different id ends the callback
                    // silently.
                    if ((transactionId == null) || (save == null) || !transactionId.equals(save.getNote())) {
                        return;
                    }

                    String result = data.getQueryParameter("result");

                    ChatTarget.Kind kind = save.getKind();
                    // ChatFragment builds the target from (jid, subtitle, policy, display name,
                    // avatar url, group flag), which fill ChatTarget's id, name, avatarUrl,
                    // subtitle, lastMessage and active in that order.
                    String peerJid = save.getTargetId();
                    String peerAvatarUrl = save.getLastMessage();
                    String peerDisplayName = save.getSubtitle();
                    String peerXid = save.getAvatarUrl();
                    String peerDescription = save.getName();
                    boolean contactFound = save.isActive();
                    // Info targets open the chat only when the result parameter is "ok" and the
                    // profile otherwise. Chat targets always open the chat, and other kinds do
                    // nothing.
                    switch (kind) {
                        case USER_INFO:
                        case GROUP_INFO:
                            if ("ok".equals(result)) {
                                startChat(peerJid, peerAvatarUrl, peerDisplayName, peerDescription, peerXid);
                            } else {
                                startPeerProfile(peerJid, peerDisplayName, peerAvatarUrl, peerDescription, peerXid, contactFound);
                            }
                            break;
                        case CHAT:
                        case GROUP_CHAT:
                            startChat(peerJid, peerAvatarUrl, peerDisplayName, peerDescription, peerXid);
                            break;
                        default:
                            break;
                    }
                }
            }, null, 0L);

            return;
        }

        // An authorize link must use the http or https scheme from resources, the production or
        // stage host, and a path exactly equal to the authorize prefix. Any other link is ignored.
        if ((getResources().getString(R.string.url_deep_linking_http_scheme).equals(data.getScheme())
                || getResources().getString(R.string.url_deep_linking_https_scheme).equals(data.getScheme())
            )
                && (getResources().getString(R.string.url_deep_linking_host).equals(data.getHost())
                    || getResources().getString(R.string.url_deep_linking_stage_host).equals(data.getHost())
                   )
                && getResources().getString(R.string.url_deep_linking_authorize_path_prefix).equals(data.getPath())) {

            // Callbacks are posted to the main looper, so the dialog and activity start below run
            // on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            String lang = Locale.getDefault().getLanguage();
            final String appClientId = data.getQueryParameter("client_id");
            final String appScope = data.getQueryParameter("scope");
            final String appState = data.getQueryParameter("state");

            // App details are requested in the device's default language for the client_id from
            // the link.
            ThirdPartyOperation.ApplicationDetailRequest detailRequest = new ThirdPartyOperation.ApplicationDetailRequest(lang, null, appClientId);
            OperationQueue.enqueueOn(ThirdPartyOperation.trimCompleted(), detailRequest, handler, new Runnable() {
                @Override
                public void run() {
                    JSONObject appJson = (JSONObject) detailRequest.getResult();
                    Profile appInfo = AppDirectoryParser.parseApp(appJson);
                    if (appInfo != null) {
                        if (!TextUtils.isEmpty(appScope)) {
                            // The scope parameter is split on single spaces, so "read write"
                            // becomes ["read", "write"]. A scope with no value leaves the aliases
                            // unchanged.
                            appInfo.setAliases(appScope.split(" "));
                        }

                        Bundle bundle = new Bundle();
                        bundle.putSerializable(ThirdPartyScopeFragment.EXTRA_THIRD_PARTY_CONTACT, appInfo);
                        bundle.putString(ThirdPartyScopeFragment.EXTRA_AUTH_STATE, appState);

                        AnalyticsFacade.getInstance().sendEvent("ThirdParty", "Connect", "App");

                        Intent thirdPartyIntent = new Intent(Indoona.getAppContext(), ThirdPartyAppScopesActivity.class);
                        thirdPartyIntent.putExtras(bundle);
                        startActivity(thirdPartyIntent);
                        // This activity finishes after handing off to the scopes screen. When
                        // parseApp returns null, nothing happens and the activity stays open.
                        finish();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    String message = getString(R.string.no_scope_found_error_third_party);
                    String title = getString(R.string.alert_title_error);

                    // A failed request shows an error dialog, and this activity finishes when its
                    // button is pressed.
                    showOkDialog(title, message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }, 0L);
        }
    }
}
