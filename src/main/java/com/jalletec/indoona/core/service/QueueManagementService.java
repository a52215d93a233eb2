/*
 * Runs a background service that owns the app's operation queues and drives start-up work
 * requested by activities. onCreate registers the queues, loads cached data and then broadcasts
 * readiness. onStartCommand checks the stored credentials and the cached auth result,
 * authenticating or activating first when needed and restarting itself with the same intent. It
 * then runs the one-shot tasks that the intent's boolean extras ask for, and results go back
 * through the caller's ResultReceiver as integer codes with a Bundle naming the task. Unbinding
 * waits until the queues drain, then after five seconds enqueues a reconnect, resets the one-shot
 * flags and stops the service.
 */
package com.jalletec.indoona.core.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.AlertActivity;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.BaseActivity2;
import com.jalletec.indoona.app.activity.RegistrationActivity;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.app.resultreceiver.MainServiceResultReceiver;
import com.jalletec.indoona.app.ui.RingtonePlayer;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.analytics.CountryManager;
import com.jalletec.indoona.core.analytics.ImsNodeRanking;
import com.jalletec.indoona.core.analytics.NetworkMonitor;
import com.jalletec.indoona.core.analytics.Profiler;
import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.analytics.ThirdPartyAppsManager;
import com.jalletec.indoona.core.model.PhoneNumber;
import com.jalletec.indoona.core.model.Setting;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.ContactSyncTask;
import com.jalletec.indoona.core.operation.GraphicQueue;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.OtpOperation;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.core.operation.SipTaskManager;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.operation.ThirdPartyOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.parser.AppDirectoryParser;
import com.jalletec.indoona.core.parser.MediaParser;
import com.jalletec.indoona.core.parser.ProfileParser;
import com.jalletec.indoona.core.parser.ServerConfigParser;
import com.jalletec.indoona.core.operation.ApiAuthManager.AuthenticateRequest;
import com.jalletec.indoona.core.operation.ApiAuthManager.MainConfigRequest;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.e.iq.RetrieveHistoryIq;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class QueueManagementService extends Service {

    /**
     * TAG is the canonical class name. The ACTION_* strings and the EXTRA_PARAM_* keys append a
     * dot before their suffix, but the EXTRA_TASK_* keys append theirs directly. Senders must
     * therefore use these constants rather than rebuilding the strings by hand.
     */
    private static final String TAG = QueueManagementService.class.getCanonicalName();
    public static final String ACTION_SERVICE_READY = TAG + ".ACTION_SERVICE_READY";
    public static final String ACTION_ACTIVITY_START = TAG + ".ACTION_ACTIVITY_START";
    public static final String ACTION_DIALOG_ACTIVITY_START = TAG + ".ACTION_DIALOG_ACTIVITY_START";
    public static final String EXTRA_TASK_XMPP_CONNECT = TAG + "EXTRA_TASK_XMPP_CONNECT";
    public static final String EXTRA_TASK_PERIODIC_MYSELF = TAG + "EXTRA_TASK_PERIODIC_MYSELF";
    public static final String EXTRA_TASK_MAINCONF_REFRESH = TAG + "EXTRA_TASK_MAINCONF_REFRESH";
    public static final String EXTRA_TASK_GCM_REGISTER = TAG + "EXTRA_TASK_GCM_REGISTER";
    public static final String EXTRA_TASK_COUNTRY_LIST = TAG + "EXTRA_TASK_COUNTRY_LIST";
    public static final String EXTRA_PARAM_CALLER_CANONICAL_NAME = TAG + ".EXTRA_PARAM_CALLER_CANONICAL_NAME";
    public static final String EXTRA_PARAM_RESULT_RECEIVER = TAG + ".EXTRA_PARAM_RESULT_RECEIVER";
    public static final String EXTRA_PARAM_XMPP_HISTORY_JID = TAG + ".EXTRA_PARAM_XMPP_HISTORY_JID";

    /**
     * instance is set in onCreate and cleared in onDestroy. serviceReady is static as well, so
     * isServiceReady can be read without a service object. It reads false before onCreate has
     * finished and from the start of onDestroy.
     */
    private static QueueManagementService instance = null;
    private static boolean serviceReady = false;
    /**
     * Holds the queues registered in onCreate. waitForTasksToFinish scans them in this insertion
     * order to decide when the service may stop, and onDestroy clears the list after releasing
     * each queue.
     */
    private ArrayList<OperationQueue> pendingTasks;
    private Handler handler;
    /**
     * A single listener shared by whichever queue is currently being waited on. It is created
     * lazily the first time a busy queue is found and reused for every later wait.
     */
    private OperationQueue.QueueListener taskListener;
    /**
     * Set as soon as the bind is requested, not when it connects. A non-null value therefore means
     * bindService was already called during this service's lifetime.
     */
    private ServiceConnection contactsConnection;
    private boolean contactsBound;
    private int bindCount;
    private long lastBindTime;

    /**
     * One-shot guards, so that each task in performRequiredTasks runs at most once until
     * resetFlags clears them during the stop sequence. registering is not one of them: it keeps
     * its last value across starts and is never reset here.
     */
    private boolean periodicMyselfScheduled = false;
    private boolean mainConfigDone = false;
    private boolean gcmRegistered = false;
    private boolean countryListDone = false;
    private boolean registering = false;

    /**
     * The same binder object is returned from every onBind.
     */
    private final IBinder binder = new LocalBinder();

    public QueueManagementService() {
        pendingTasks = new ArrayList<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Profiler.getInstance();
        instance = this;
        // serviceReady stays false until every queue is registered and the cached data is loaded.
        // isServiceReady, and the scheduleMyself loop that depends on it, therefore ignore calls
        // made mid-initialisation.
        serviceReady = false;
        bindCount = 0;
        Logger.info(TAG, "Service onCreate()");
        RingtonePlayer.setSpeakerphoneOn(false);
        // The handler holds only a weak reference to the service, so queued or delayed messages do
        // not keep a destroyed service reachable. It is built in onCreate without an explicit
        // Looper, so it uses the main thread's looper.
        WeakReference<QueueManagementService> reference = new WeakReference<>(this);
        handler = new QueueHandler(reference);
        // The order of these additions is the order in which waitForTasksToFinish checks each
        // queue for pending work.
        pendingTasks.add(GraphicQueue.getOrCreateInstance());
        pendingTasks.add(AccountApi.getOrCreateInstance());
        pendingTasks.add(StorageManager.getOrCreate());
        pendingTasks.add(SqliteOperationHandler.getInstance());
        pendingTasks.add(ContactSyncTask.getOrCreate());
        pendingTasks.add(OtpOperation.getOrCreateInstance());
        pendingTasks.add(ThirdPartyOperation.getOrCreateInstance());
        pendingTasks.add(MessagingService.getInstance());
        pendingTasks.add(SipTaskManager.obtainInstance());
        pendingTasks.add(XmppGeneralManager.getOrCreate());
        pendingTasks.add(MessageSender.getOrCreateInstance());
        NetworkMonitor.getInstance().reloadCache();
        ImsNodeRanking.getInstance().start();
        StickerManager.getInstance().load();
        ThirdPartyAppsManager.getInstance().load();
        MessageSender.trimCompleted().loadPendingMessages(handler);
        serviceReady = true;
        // The ready broadcast goes out only after the queues are registered and the caches are
        // loaded. Receivers of ACTION_SERVICE_READY can therefore enqueue work immediately.
        LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(new Intent(ACTION_SERVICE_READY));
        Logger.info(TAG, "ACTION_SERVICE_READY broadcast sent");
        // A roster fetch is enqueued after the broadcast, with no handler and null success and
        // error callbacks. Its outcome is not reported to any caller of this class.
        OperationQueue.enqueueOn(
                XmppGeneralManager.trimCompleted(),
                new XmppGeneralManager.RosterFetchOperation(handler),
                null,
                null,
                null,
                0
        );
    }

    @Override
    public void onDestroy() {
        instance = null;
        Logger.info(TAG, "Service on Destroy (reset instances)");
        // Drops a delayed stop request still in the handler's queue, so the stop sequence does not
        // run against a service that is already being destroyed.
        handler.removeMessages(QueueHandler.MSG_WHAT_STOP_SELF);
        RingtonePlayer.setSpeakerphoneOn(false);
        // Readiness is cleared before the queues are released, so any scheduleMyself callback that
        // fires during or after teardown stops rescheduling.
        serviceReady = false;
        // stop and quit from all the queues
        MessageSender.destroyInstance(handler);
        XmppGeneralManager.shutdownInstance(handler);
        GraphicQueue.release(handler);
        AccountApi.release(handler);
        SipTaskManager.destroy(handler);
        MessagingService.destroy(handler);
        ContactSyncTask.stop(handler);
        OtpOperation.release(handler);
        ThirdPartyOperation.release(handler);
        SqliteOperationHandler.release(handler);
        StorageManager.shutdownInstance(handler);
        pendingTasks.clear();
        ImsNodeRanking.releaseInstance();
        NetworkMonitor.release();
        StickerManager.clearInstance();
        ThirdPartyAppsManager.clearInstance();
        // contactsConnection is set when the bind is requested, so a bind is unbound here even if
        // it never connected or has disconnected.
        if (contactsConnection != null) {
            unbindService(contactsConnection);
            contactsConnection = null;
            contactsBound = false;
        }
        super.onDestroy();
    }

    /**
     * Static, so activities can check readiness without a service instance. It is true only
     * between the end of onCreate and the start of onDestroy.
     */
    public static boolean isServiceReady() {
        return serviceReady;
    }

    /**
     * Returns true when the XMPP manager is connected or reconnecting. connectXmpp uses it to
     * avoid enqueuing a second connect while one is established or in progress.
     */
    private boolean isConnecting() {
        return XmppGeneralManager.trimCompleted().isConnected() || XmppGeneralManager.trimCompleted().isReconnecting();
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.info(TAG, "Service onStartCommand()");
        if (intent != null) {
            // remove any pending message to stop the service
            handler.removeMessages(QueueHandler.MSG_WHAT_STOP_SELF);
            // get the name of the activity or fragment that called the service
            final String canonicalName = intent.getStringExtra(EXTRA_PARAM_CALLER_CANONICAL_NAME);
            // only handle starts coming from an activity
            if (!ACTION_DIALOG_ACTIVITY_START.equals(intent.getAction()) && ACTION_ACTIVITY_START.equals(intent.getAction())) {
                // get the result receiver object that collects results of the main service
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_PARAM_RESULT_RECEIVER);
                // This one bundle, first tagged ServiceTask.NOT_SET, is used by every result sent
                // from this start. The error callbacks later add EXTRA_ERROR_HANDLED and
                // EXTRA_RESULT_CODE_ORIGINAL to it before sending.
                final Bundle bundle = new Bundle();
                bundle.putSerializable("EXTRA_TASK", MainServiceResultReceiver.ServiceTask.NOT_SET);
                // check if the user is registering
                if (RegistrationActivity.class.getCanonicalName().equals(canonicalName)) {
                    // Only these two callers change the flag. A start from any other caller keeps
                    // the value left by the previous start; for example, a start from some other
                    // activity after one from RegistrationActivity still takes the registering
                    // branch.
                    registering = true;
                } else if (BaseActivity2.class.getCanonicalName().equals(canonicalName)) {
                    registering = false;
                }
                // if the user is registering, perform the required tasks without main configuration
                if (registering) {
                    // While registering, the tasks run with a null config. registerGcm enqueues
                    // nothing for a null config, and the connect operation is built from null as
                    // well.
                    performRequiredTasks(intent, null, receiver);
                } else {
                    // else, try to retrieve login information and perform required tasks
                    // according to the authentication state consequently
                    String msisdn = AccountApi.getMsisdn();
                    String password = AccountApi.getPassword();
                    // A null or empty msisdn or password sends the user to registration and
                    // reports code 8 with the NOT_SET bundle. In that case no task runs.
                    if (TextUtils.isEmpty(msisdn) || TextUtils.isEmpty(password)) {
                        startRegistration();
                        receiver.send(8, bundle);
                    } else {
                        JSONObject config = AccountApi.loadAuthResult(true);
                        // if there is no data for the main configuration,
                        if (config == null) {
                            // if the user is registering, do nothing. Otherwise, start an authentication attempt
                            if (!registering) {
                                // start an authentication attempt, and then call startService again
                                msisdn = AccountApi.getMsisdn();
                                password = AccountApi.getPassword();
                                final AuthenticateRequest authRequest = new AuthenticateRequest(msisdn, password, true);
                                authRequest.markCacheable();
                                // On success, startService re-delivers the same intent, so
                                // onStartCommand runs this whole decision again from the top. On
                                // error, only a non-null code produces a result: code 3, with
                                // EXTRA_ERROR_HANDLED saying whether handleConnectionError already
                                // showed an alert or dialog.
                                OperationQueue.enqueueOn(
                                        AccountApi.getInstance(),
                                        authRequest,
                                        getHandler(),
                                        // on success: restart service again
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                startService(intent);
                                            }
                                        },
                                        // on error: handle authentication error
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Integer errCode = (Integer) authRequest.getError();
                                                if (errCode != null) {
                                                    boolean errHandled = handleConnectionError(errCode, false);
                                                    bundle.putBoolean("EXTRA_ERROR_HANDLED", errHandled);
                                                    bundle.putInt("EXTRA_RESULT_CODE_ORIGINAL", errCode);
                                                    receiver.send(3, bundle);
                                                }
                                            }
                                        },
                                        0
                                );
                            }
                        }
                        // else, if the user has been already activated & we have main configuration data,
                        // perform all the required tasks
                        else if (AccountApi.isActive(config)) {
                            // Sticker data is refreshed from the config on every active start
                            // using StickerManager.DEFAULT_TIMEOUT. By contrast, the periodic
                            // myself loop refreshes stickers with a timeout of 0.
                            StickerManager.getInstance().updateFromServer(config, StickerManager.DEFAULT_TIMEOUT);
                            // The contacts service is started and bound only once per service
                            // lifetime. The first time, the tasks wait for onServiceConnected.
                            // Later starts run them at once with their own config and intent.
                            if (contactsConnection == null) {
                                Logger.info(TAG, "ContactsService connection is null, connecting to it...");
                                final JSONObject finalConfig = config;
                                contactsConnection = new ServiceConnection() {
                                    @Override
                                    public void onServiceConnected(ComponentName name, IBinder service) {
                                        Logger.info(TAG, "ContactsService connected (bound)");
                                        // If the binding reconnects after a disconnect, this
                                        // callback runs again with the intent, config and receiver
                                        // captured at the first start, so those tasks are
                                        // requested once more.
                                        performRequiredTasks(intent, finalConfig, receiver);
                                        // contactsBound turns true only after the tasks have been
                                        // dispatched. onDestroy unbinds whenever a connection
                                        // was created.
                                        contactsBound = true;
                                    }

                                    @Override
                                    public void onServiceDisconnected(ComponentName name) {
                                        contactsBound = false;
                                        Logger.info(TAG, "ContactsService disconnected");
                                    }
                                };
                                Intent contactsIntent = new Intent(this, ContactsService.class);
                                startService(contactsIntent);
                                // startService keeps the contacts service running independently of
                                // this binding. BIND_AUTO_CREATE creates it if it is not yet
                                // running, and BIND_IMPORTANT asks the system to rank it alongside
                                // this service.
                                bindService(contactsIntent, contactsConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
                            } else {
                                Logger.info(TAG, "ContactsService already bound");
                                performRequiredTasks(intent, config, receiver);
                            }
                        }
                        // else, the user has not been activated. If the configuration has no profile
                        // name, ask user to register, otherwise send an activation attempt
                        else {
                            // An inactive account whose config has no profile name gets the
                            // start-from-user alert. Otherwise activation is retried with the
                            // name and surname from the config, and a success re-runs onStartCommand.
                            final String userId = AccountApi.parseUserName(config);
                            if (TextUtils.isEmpty(userId)) {
                                showStartFromUserAlert(AccountApi.parseUserId(config), ProfileParser.getProfileAvatarUrl(config));
                                receiver.send(8, bundle);
                            } else {
                                // password is reused here to hold the surname parsed from the
                                // config. That surname, not the stored password, becomes the
                                // activation operation's second argument.
                                password = AccountApi.parseUserSurname(config);
                                final AccountApi.ActivateOperation activate = new AccountApi.ActivateOperation(userId, password);
                                activate.markCacheable();
                                // Follows the same pattern as the authentication attempt above.
                                // Success re-delivers the intent; a non-null error code goes
                                // through handleConnectionError and is reported as code 3 on the
                                // shared bundle.
                                OperationQueue.enqueueOn(
                                        AccountApi.getInstance(),
                                        activate,
                                        getHandler(),
                                        // on success: restart service again
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                startService(intent);
                                            }
                                        },
                                        // on error: handles activation error
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Integer errCode = (Integer) activate.getError();
                                                if (errCode != null) {
                                                    boolean errHandled = handleConnectionError(errCode, false);
                                                    bundle.putBoolean("EXTRA_ERROR_HANDLED", errHandled);
                                                    bundle.putInt("EXTRA_RESULT_CODE_ORIGINAL", errCode);
                                                    receiver.send(3, bundle);
                                                }
                                            }
                                        },
                                        0
                                );
                            }
                        }
                    }
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to hand it a null intent. It runs again only on a new explicit start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "Service onBind()");
        // The bind time marks the start of the session that onUnbind measures. The app-wide
        // enabled flag is set false while a client is bound and set true again on unbind.
        lastBindTime = System.currentTimeMillis();
        Indoona.setEnabled(false);
        bindCount++;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        // The system calls this instead of onBind for later clients because onUnbind returns true.
        // It restarts the session clock and disables the flag, but unlike onBind it leaves
        // bindCount unchanged.
        Logger.info(TAG, "Service onRebind()");
        lastBindTime = System.currentTimeMillis();
        Indoona.setEnabled(false);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info(TAG, "Service onUnbind()");
        // bindCount is zeroed rather than decremented because the system calls onUnbind only once
        // every client has unbound.
        bindCount = 0;
        Indoona.setEnabled(true);
        LocalBroadcastManager.getInstance(Indoona.getAppContext()).sendBroadcast(new Intent(Indoona.ACTION_APP_TO_BACKGROUND));
        // Starts the drain-then-stop sequence. A later onStartCommand or onDestroy removes the
        // delayed stop message, which keeps the service alive.
        waitForTasksToFinish();
        // track foreground session duration in seconds
        long sessionDuration = (System.currentTimeMillis() - lastBindTime) / 1000;
        AnalyticsFacade.getInstance().sendEventWithValue("General", "Measure", "FgdSession", sessionDuration);
        // Returning true makes the system call onRebind, rather than onBind, for the next client.
        return true;
    }

    /**
     * Scans the queues in registration order and stops at the first one with pending work,
     * attaching the shared listener to it and returning. When that queue drains, the handler
     * detaches the listener and calls this method again. Busy queues are thus waited on one at a
     * time, and only a scan that finds none pending posts the delayed stop.
     */
    private void waitForTasksToFinish() {
        for (OperationQueue operationQueue : pendingTasks) {
            if (operationQueue.hasPending()) {
                if (taskListener == null) {
                    taskListener = new OperationQueue.QueueListener() {
                        @Override
                        public void onProcessed(OperationQueue queue) {
                            // The listener is called after each processed operation. It posts to
                            // the handler only once the queue reports nothing pending, passing the
                            // queue as msg.obj so the handler can detach from it.
                            if (!queue.hasPending()) {
                                Message msg = Message.obtain(handler, QueueHandler.MSG_WHAT_TRY_STOP_SELF, queue);
                                handler.sendMessage(msg);
                            }
                        }
                    };
                }
                operationQueue.setListener(taskListener);
                return;
            }
        }
        // The delay is 5 * 1000 = 5000 ms of grace. A new onStartCommand within that window
        // removes this message, and the service then keeps running.
        handler.sendEmptyMessageDelayed(QueueHandler.MSG_WHAT_STOP_SELF, 5 * 1000);
    }

    /**
     * Each task runs only when its boolean extra is true; all extras default to false. Every task
     * except the XMPP connect is also guarded by a one-shot flag, so two starts asking for the
     * same task trigger it once. The connect is skipped instead while already connected or
     * reconnecting. The history JID extra is null when absent.
     */
    private void performRequiredTasks(Intent intent, JSONObject config, ResultReceiver resultReceiver) {
        Logger.info(TAG, "Performing all required tasks...");
        // get the main service tasks that must be executed
        boolean doXmppConnect = intent.getBooleanExtra(EXTRA_TASK_XMPP_CONNECT, false);
        boolean doMysefPeriodic = intent.getBooleanExtra(EXTRA_TASK_PERIODIC_MYSELF, false);
        boolean doConfigRefresh = intent.getBooleanExtra(EXTRA_TASK_MAINCONF_REFRESH, false);
        boolean doGcmRegistration = intent.getBooleanExtra(EXTRA_TASK_GCM_REGISTER, false);
        boolean doCountryListRequest = intent.getBooleanExtra(EXTRA_TASK_COUNTRY_LIST, false);
        String xmppHistoryJid = intent.getStringExtra(EXTRA_PARAM_XMPP_HISTORY_JID);
        if (doMysefPeriodic) {
            schedulePeriodicMyself(resultReceiver);
        }
        if (doXmppConnect) {
            connectXmpp(resultReceiver, config, true, xmppHistoryJid);
        }
        if (doConfigRefresh) {
            refreshMainConfig(resultReceiver);
        }
        if (doGcmRegistration) {
            registerGcmWhenConnected(config);
        }
        if (doCountryListRequest) {
            fetchCountryList(resultReceiver);
        }
    }

    /**
     * mainConfigDone is set only when neither version check asks for an update, so a start after a
     * version alert sends the request again. A result served from cache skips the follow-up
     * localized-config and silent-chat fetches.
     */
    private void refreshMainConfig(final ResultReceiver resultReceiver) {
        if (!mainConfigDone) {
            final MainConfigRequest request = new MainConfigRequest(true);
            request.markCacheable();
            OperationQueue.enqueueOn(
                    AccountApi.getInstance(),
                    request,
                    getHandler(),
                    // on success: result might be version mismatch or success
                    new Runnable() {
                        @Override
                        public void run() {
                            JSONObject config = (JSONObject) request.getResult();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("EXTRA_TASK", MainServiceResultReceiver.ServiceTask.MAINCONF_REFRESH);
                            String latestVersion = ServerConfigParser.getLatestVersion(config);
                            String mandatoryVersion = ServerConfigParser.getMandatoryVersion(config);
                            // The mandatory version is checked first. If that check fails, an
                            // error alert is shown whose action opens the market details for this
                            // package, and code 1 is returned with the required version. Only when
                            // it passes is the latest version checked, which can produce the
                            // optional dialog and code 2.
                            if (!Indoona.isVersionAtMost(true, mandatoryVersion)) {
                                AlertActivity.showError(Indoona.getAppContext(), getString(R.string.alert_mandatory_version_update, mandatoryVersion), new Runnable() {
                                    @Override
                                    public void run() {
                                        IntentUtils.openMarketDetails(Indoona.getAppContext(), Indoona.getAppContext().getPackageName());
                                    }
                                });
                                bundle.putString("EXTRA_VERSION_UPDATE_VALUE", mandatoryVersion);
                                resultReceiver.send(1, bundle);
                            } else if (!Indoona.isVersionAtMost(true, latestVersion)) {
                                AlertActivity.showAlertDialog(
                                        Indoona.getAppContext(),
                                        getString(R.string.alert_title_warning),
                                        getString(R.string.alert_optional_version_update),
                                        getString(R.string.word_ok),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                IntentUtils.openMarketDetails(Indoona.getAppContext(), Indoona.getAppContext().getPackageName());
                                            }
                                        },
                                        getString(R.string.word_cancel),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // nothing to do on cancel
                                            }
                                        }
                                );
                                bundle.putString("EXTRA_VERSION_UPDATE_VALUE", latestVersion);
                                resultReceiver.send(2, bundle);
                            } else {
                                // No result code is sent in this branch, so the receiver hears
                                // from this task only when an update is due.
                                mainConfigDone = true;
                                if (!request.isResultFromCache()) {
                                    // it has been a real request, so perform additional operations
                                    fetchLocalizedConfig();
                                    loadSuspendedChats();
                                }
                            }
                        }
                    },
                    // on error
                    new Runnable() {
                        @Override
                        public void run() {
                            // Errors are only logged: no code reaches the receiver, and
                            // mainConfigDone stays false so a later start retries the request.
                            Integer errCode = (Integer) request.getError();
                            Logger.info("registration", "Error on Main Configuration: " + errCode);
                            if (errCode != null) {
                                switch (errCode) {
                                    default:
                                        break;
                                }
                            }
                        }
                    },
                    0
            );
        }
    }

    /**
     * reauthenticate allows exactly one authenticate-and-retry round. The retry passes false, so a
     * second failure of the same kind is not retried again.
     */
    private void connectXmpp(final ResultReceiver resultReceiver, final JSONObject config, final boolean reauthenticate, final String historyJid) {
        if (!isConnecting()) {

            final XmppGeneralManager.ConnectOperation connectOperation = XmppGeneralManager.createFastAuthConnectOperation(config, false, historyJid);
            // A null operation means no fast-auth connect was built from this config. With
            // reauthenticate set, the method authenticates and tries again; without it, nothing is
            // enqueued or reported.
            if (connectOperation == null) {
                if (reauthenticate) {
                    final Bundle connectBundle = new Bundle();
                    connectBundle.putSerializable("EXTRA_TASK", MainServiceResultReceiver.ServiceTask.XMPP_CONNECT);
                    authenticate(resultReceiver, connectBundle, new Runnable() {
                        @Override
                        public void run() {
                            connectXmpp(resultReceiver, config, false, historyJid);
                        }
                    });
                }
            } else {

                connectOperation.markCacheable();
                OperationQueue.enqueueOn(
                        XmppGeneralManager.trimCompleted(),
                        connectOperation,
                        getHandler(),
                        // on success
                        new Runnable() {
                            @Override
                            public void run() {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("EXTRA_TASK", MainServiceResultReceiver.ServiceTask.XMPP_CONNECT);
                                // Code -1 reports a successful connect for the XMPP_CONNECT task.
                                resultReceiver.send(-1, bundle);
                            }
                        },
                        // on error
                        new Runnable() {
                            @Override
                            public void run() {
                                org.jivesoftware.smack.packet.XMPPError error = (org.jivesoftware.smack.packet.XMPPError) connectOperation.getError();
                                if (error != null) {
                                    // Code -4 is dropped silently. A 401 on the first attempt
                                    // authenticates and retries. A 401 on the retry falls through
                                    // to default, where handleXmppError shows the reactivate
                                    // dialog. Every other code goes straight to default and is
                                    // reported as result code 5 with the original XMPP error code.
                                    switch (error.getCode()) {
                                        case -4:
                                            break;
                                        case 401:
                                            if (reauthenticate) {
                                                final Bundle connectBundle = new Bundle();
                                                connectBundle.putSerializable("EXTRA_TASK", MainServiceResultReceiver.ServiceTask.XMPP_CONNECT);
                                                authenticate(resultReceiver, connectBundle, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        connectXmpp(resultReceiver, config, false, historyJid);
                                                    }
                                                });
                                                break;
                                            }
                                        default:
                                            boolean errHandled = handleXmppError(error.getCode(), false);
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("EXTRA_TASK", MainServiceResultReceiver.ServiceTask.XMPP_CONNECT);
                                            bundle.putBoolean("EXTRA_ERROR_HANDLED", errHandled);
                                            bundle.putInt("EXTRA_RESULT_CODE_ORIGINAL", error.getCode());
                                            resultReceiver.send(5, bundle);
                                    }
                                }
                            }
                        },
                        0
                );
            }
        }
    }

    private void schedulePeriodicMyself(ResultReceiver resultReceiver) {
        // Starts the myself loop once per lifetime with 60 * 1000 = 60000 ms between runs.
        // requiresAuthentication is false, so the first run also waits the full minute. The flag
        // is set as soon as the loop is started, not when a run completes.
        if (!periodicMyselfScheduled) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("EXTRA_TASK", MainServiceResultReceiver.ServiceTask.PERIODIC_MYSELF);
            scheduleMyself(60 * 1000, false, resultReceiver, bundle);
            periodicMyselfScheduled = true;
        }
    }

    private void registerGcmWhenConnected(final JSONObject config) {
        // When already connected, registration is enqueued at once. Otherwise a listener registers
        // on its first onChatUpdated callback and then removes itself. Each call made before that
        // adds another listener, but the flag check inside each listener allows only one
        // registration. The flag is also set when config is null and registerGcm enqueues nothing.
        if (!gcmRegistered) {
            if (XmppGeneralManager.trimCompleted().isConnected()) {
                registerGcm(config, true);
                gcmRegistered = true;
            } else {
                XmppGeneralManager.addListener(new XmppGeneralManager.Listener() {
                    @Override
                    public void onReconnecting(int seconds) {

                    }

                    @Override
                    public void onChatUpdated(String jid, RetrieveHistoryIq iq) {
                        if (!gcmRegistered) {
                            registerGcm(config, true);
                            gcmRegistered = true;
                        }
                        XmppGeneralManager.removeListener(this);
                    }

                    @Override
                    public void onConnectionClosed(Exception cause) {

                    }

                    @Override
                    public void onReconnectFailed() {

                    }
                });
            }
        }
    }

    private void fetchCountryList(final ResultReceiver resultReceiver) {
        // The bundle is built before the guard so that both paths below report with the
        // COUNTRY_LIST task tag.
        final Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_TASK", MainServiceResultReceiver.ServiceTask.COUNTRY_LIST);
        if (!countryListDone) {
            // If a country list is already available, the country request is sent directly.
            // Otherwise the main configuration is fetched first, and the country request follows
            // only on success; a failure reports code -2. countryListDone is set once the request
            // is enqueued, so a later failure does not reopen it until resetFlags.
            if (AccountApi.getCountryList(true) != null) {
                requestCountryList(resultReceiver, bundle);
                countryListDone = true;
            } else {
                final MainConfigRequest request = new MainConfigRequest(true);
                request.markCacheable();
                OperationQueue.enqueueOn(
                        AccountApi.getInstance(),
                        request,
                        getHandler(),
                        // on success
                        new Runnable() {
                            @Override
                            public void run() {
                                requestCountryList(resultReceiver, bundle);
                                countryListDone = true;
                            }
                        },
                        // on error
                        new Runnable() {
                            @Override
                            public void run() {
                                resultReceiver.send(-2, bundle);
                            }
                        },
                        0
                );
            }
        }
    }

    /**
     * Clears the four one-shot guards so performRequiredTasks can run each task again. It is
     * called when the stop sequence begins and leaves registering as it is.
     */
    private void resetFlags() {
        this.periodicMyselfScheduled = false;
        this.mainConfigDone = false;
        this.gcmRegistered = false;
        this.countryListDone = false;
    }

    /**
     * A null JSON result counts as failure and reports -2; otherwise the countries are loaded into
     * CountryManager and -1 is sent. The shared bundle gains EXTRA_RESULT_CODE_ORIGINAL only when
     * the error code is non-null, but -2 is sent either way.
     */
    private void requestCountryList(final ResultReceiver resultReceiver, final Bundle bundle) {
        final AccountApi.CountryListOperation countryRequest = new AccountApi.CountryListOperation();
        countryRequest.markCacheable();
        OperationQueue.enqueueOn(
                AccountApi.getInstance(),
                countryRequest,
                getHandler(),
                // on success
                new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result = (JSONObject) countryRequest.getResult();
                        if (result == null) {
                            Logger.info(TAG, "Error on Get Country List: json result is null");
                            resultReceiver.send(-2, bundle);
                        } else {
                            Logger.info(TAG, "Success on Get Country List");
                            CountryManager.getInstance().loadCountries(result);
                            resultReceiver.send(-1, bundle);
                        }
                    }
                },
                // on error
                new Runnable() {
                    @Override
                    public void run() {
                        final Integer errCode = (Integer) countryRequest.getError();
                        Logger.info(TAG, "Error on Get Country List: " + errCode);
                        if (errCode != null) {
                            bundle.putInt("EXTRA_RESULT_CODE_ORIGINAL", errCode);
                        }
                        resultReceiver.send(-2, bundle);
                    }
                },
                0
        );
    }

    /**
     * Authenticates with the stored msisdn and password. onSuccess is passed straight through as
     * the queue's success callback, so the caller decides what follows. Error -2 only produces a
     * log line. Every other non-null code goes through handleConnectionError and is reported as
     * code 3 on the caller's bundle.
     */
    protected void authenticate(final ResultReceiver resultReceiver, final Bundle bundle, Runnable onSuccess) {
        String msisdn = AccountApi.getMsisdn();
        String password = AccountApi.getPassword();
        final AuthenticateRequest authRequest = new AuthenticateRequest(msisdn, password, true);
        authRequest.markCacheable();
        OperationQueue.enqueueOn(
                AccountApi.getInstance(),
                authRequest,
                getHandler(),
                // on success
                onSuccess,
                // on error
                new Runnable() {
                    @Override
                    public void run() {
                        final Integer errCode = (Integer) authRequest.getError();
                        Logger.info("registration", "Error on Authenticate Operation: " + errCode);
                        if (errCode != null) {
                            switch (errCode) {
                                case -2:
                                    break;
                                default:
                                    boolean errHandled = handleConnectionError(errCode, false);
                                    bundle.putBoolean("EXTRA_ERROR_HANDLED", errHandled);
                                    bundle.putInt("EXTRA_RESULT_CODE_ORIGINAL", errCode);
                                    resultReceiver.send(3, bundle);
                            }
                        }
                    }
                },
                0
        );
    }

    /**
     * Enqueues nothing when config is null. Success has no callback, and failures are only logged
     * together with the XMPP error.
     */
    protected void registerGcm(final JSONObject config, boolean retry) {
        if (config != null) {
            final XmppGeneralManager.PushRegistrationOperation registration = new XmppGeneralManager.PushRegistrationOperation(config, retry);
            OperationQueue.enqueueOn(
                    XmppGeneralManager.trimCompleted(),
                    registration,
                    getHandler(),
                    // no action on success
                    null,
                    // on error
                    new Runnable() {
                        @Override
                        public void run() {
                            Logger.error("INDOONA3", "GCM registration error: " + (org.jivesoftware.smack.packet.XMPPError) registration.getError());
                        }
                    },
                    0
            );
        }
    }

    /**
     * Parses the "silent_chat_list" blocks from the result and saves them as silence settings. A
     * null result or an error leaves the stored settings untouched. Here it is called only after a
     * main configuration that was not served from cache.
     */
    public void loadSuspendedChats() {
        final MessagingService.SilentChatListRequest request = new MessagingService.SilentChatListRequest();
        request.markCacheable();
        OperationQueue.enqueueOn(
                MessagingService.trimCompleted(),
                request,
                getHandler(),
                new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result = (JSONObject) request.getResult();
                        if (result != null) {
                            List<Setting> chats = MediaParser.parseChatBlocks(result, "silent_chat_list");
                            NotificationSoundUtils.saveSilenceSettings(QueueManagementService.this, chats);
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Integer errCode = (Integer) request.getError();
                        Logger.info("INDOONA3", "Error on XMessagingGetChatSuspended: " + errCode);
                    }
                },
                0
        );
    }

    /**
     * Runs the myself loop, which re-enqueues itself from its own callbacks and ends as soon as
     * the service is no longer ready. While registering, it only re-posts itself after delay and
     * makes no server call, so it resumes once registering turns false.
     */
    protected void scheduleMyself(final long delay, final boolean requiresAuthentication, final ResultReceiver resultReceiver, final Bundle bundle) {
        if (isServiceReady()) {
            if (registering) {
                Logger.debug(TAG, "Scheduling myself operation, scheduling skipped because user is registering");
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        scheduleMyself(delay, requiresAuthentication, resultReceiver, bundle);
                    }
                };
                getHandler().postDelayed(r, delay);
            } else {
                // Worked example: with delay 60000 and requiresAuthentication true, effectiveDelay
                // is 0 and the first run happens at once. Every reschedule passes false, so later
                // runs wait 60000 ms after the previous run completes.
                final long effectiveDelay = (requiresAuthentication) ? 0 : delay;
                Logger.debug(TAG, "Scheduling myself operation, scheduled delay: " + effectiveDelay);
                final AccountApi.MyselfOperation myself = new AccountApi.MyselfOperation(true);
                myself.markCacheable();
                OperationQueue.enqueueOn(
                        AccountApi.getInstance(),
                        myself,
                        getHandler(),
                        new Runnable() {
                            @Override
                            public void run() {
                                Logger.debug(TAG, "Scheduled myself operation completed");
                                JSONObject config = (JSONObject) myself.getResult();
                                // The address book and third-party version checks run only while a
                                // ContactsService instance exists. The sticker refresh here uses a
                                // timeout of 0.
                                ContactsService triageService = ContactsService.getInstance();
                                if (triageService != null) {
                                    triageService.checkAddressBookVersion(config);
                                    triageService.checkThirdPartyVersion(config);
                                }
                                StickerManager.getInstance().updateFromServer(config, 0);
                                scheduleMyself(delay, false, resultReceiver, bundle);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                Integer errCode = (Integer) myself.getError();
                                Logger.debug(TAG, "Scheduled myself operation completed with error: " + errCode);
                                // A null error code, or any code other than 503, 403 and 401,
                                // keeps the loop going. Those three codes end it: they pass
                                // through handleConnectionError and report code 3 on the
                                // PERIODIC_MYSELF bundle.
                                if (errCode == null) {
                                    scheduleMyself(delay, false, resultReceiver, bundle);
                                } else {
                                    switch (errCode) {
                                        case 503:
                                        case 403:
                                        case 401:
                                            boolean errHandled = handleConnectionError(errCode, false);
                                            bundle.putBoolean("EXTRA_ERROR_HANDLED", errHandled);
                                            bundle.putInt("EXTRA_RESULT_CODE_ORIGINAL", errCode);
                                            resultReceiver.send(3, bundle);
                                            break;
                                        default:
                                            scheduleMyself(delay, false, resultReceiver, bundle);
                                    }
                                }
                            }
                        },
                        effectiveDelay
                );
            }
        }
    }

    public void fetchLocalizedConfig() {
        // Requests the scope list for the default locale's language code (for example "en" under
        // an English locale) on the ContactSyncTask queue. It stores the parsed app titles in
        // ThirdPartyAppsManager; errors have no callback.
        String lang = Locale.getDefault().getLanguage();
        final ThirdPartyOperation.ScopeListRequest request = new ThirdPartyOperation.ScopeListRequest(lang);
        request.markCacheable();
        OperationQueue.enqueueOn(
                ContactSyncTask.trimCompleted(),
                request,
                getHandler(),
                new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result = (JSONObject) request.getResult();
                        if (result != null) {
                            ThirdPartyAppsManager.getInstance().setSettingsByPackage(AppDirectoryParser.parseAppTitles(result));
                        }
                    }
                },
                null,
                0
        );
    }

    /**
     * Returns whether the code was shown to the user. Codes -1 and -2 show connectivity alerts,
     * 403 a banned alert, and 401 the reactivate dialog. For 503, the provisioning alert's action
     * broadcasts BaseActivity.ACTION_FINISH_ANY. Any other code shows a toast and counts as
     * handled only when notifyOnInvalid is true; every call in this class passes false, so such
     * codes return false.
     */
    private boolean handleConnectionError(int errCode, boolean notifyOnInvalid) {
        boolean errHandled = true;
        switch (errCode) {
            case -1:
                AlertActivity.showError(
                        this,
                        getString(R.string.error_no_internet_connection),
                        null
                );
                break;
            case -2:
                AlertActivity.showError(this, getString(R.string.alert_sign_into_wifi_network), null);
                break;
            case 403:
                AlertActivity.showError(
                        this,
                        "" + getString(R.string.alert_user_banned),
                        null
                );
                break;
            case 503:
                AlertActivity.showError(
                        this,
                        getString(R.string.alert_provisioning_error),
                        new Runnable() {
                            @Override
                            public void run() {
                                Intent finishIntent = new Intent(BaseActivity.ACTION_FINISH_ANY);
                                LocalBroadcastManager.getInstance(QueueManagementService.this).sendBroadcast(finishIntent);
                            }
                        }
                );
                break;
            case 401:
                showReactivateDialog();
                break;
            default:
                if (notifyOnInvalid) {
                    Toast.makeText(this, "" + getString(R.string.alert_service_unavailable), Toast.LENGTH_SHORT).show();
                    break;
                }
                errHandled = false;
        }
        return errHandled;
    }

    /**
     * Applies the same scheme to XMPP error codes. Codes -2 and 504 show the no-connection alert,
     * -4 the wifi sign-in alert, and 401 the reactivate dialog. Other codes return false unless
     * notifyOnInvalid is true.
     */
    private boolean handleXmppError(int errCode, boolean notifyOnInvalid) {
        boolean errHandled = true;
        switch (errCode) {
            case -2:
            case 504:
                AlertActivity.showError(
                        this,
                        getString(R.string.error_no_internet_connection),
                        null
                );
                break;
            case -4:
                AlertActivity.showError(this, getString(R.string.alert_sign_into_wifi_network), null);
                break;
            case 401:
                showReactivateDialog();
                break;
            default:
                if (notifyOnInvalid) {
                    Toast.makeText(this, "" + getString(R.string.alert_service_unavailable), Toast.LENGTH_SHORT).show();
                    break;
                }
                errHandled = false;
        }
        return errHandled;
    }

    private void showReactivateDialog() {
        // The msisdn, the inserted number and the country are read before the caches are cleared,
        // so the reactivate choice opens the PIN step with those values as they stood. The other
        // choice restarts registration at the number step.
        final String msisdn = AccountApi.getMsisdn();
        final String insertedMsisdn = PrefsCache.getString("KEY_INSERTED_MSISDN", null);
        final PhoneNumber country = CountryManager.getInsertedCountry();
        // clear the application caches before asking the user
        Indoona.clearCaches();
        AlertActivity.showAlertDialog(
                QueueManagementService.this,
                getString(R.string.alert_title_warning),
                getString(R.string.alert_device_reactivate),
                getString(R.string.registration_reregister_reactivate),
                new Runnable() {
                    @Override
                    public void run() {
                        startPinRegistration(msisdn, insertedMsisdn, country);
                    }
                },
                getString(R.string.registration_reregister_register),
                new Runnable() {
                    @Override
                    public void run() {
                        startRegistrationNumber();
                    }
                }
        );
    }

    protected void startRegistration() {
        // Opens the registration activity with no extras, so it starts at that activity's default
        // section.
        startRegistrationActivity((Bundle) null);
    }

    protected void startRegistrationNumber() {
        Bundle regBundle = new Bundle();
        regBundle.putSerializable(RegistrationActivity.EXTRA_STARTING_SECTION, RegistrationActivity.RegistrationStep.NUMBER);
        startRegistrationActivity(regBundle);
    }

    protected void showStartFromUserAlert(final String userId, final String avatarUrl) {
        String message = getString(R.string.registration_alert_start_from_user);
        // The alert's single action opens registration at the USER step with the user id. It also
        // passes the avatar URL under "EXTRA_AVATAR_URL" when that URL is not null.
        AlertActivity.showAlert(
                this,
                getString(R.string.registration_alert_start_from_user_title),
                message,
                getString(R.string.word_ok),
                new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(RegistrationActivity.EXTRA_STARTING_SECTION, RegistrationActivity.RegistrationStep.USER);
                        bundle.putSerializable(RegistrationActivity.EXTRA_USER_ID, userId);
                        if (avatarUrl != null) {
                            bundle.putSerializable("EXTRA_AVATAR_URL", avatarUrl);
                        }
                        startRegistrationActivity(bundle);
                    }
                }
        );
    }

    protected void startPinRegistration(String msisdn, String insertedMsisdn, PhoneNumber country) {
        // The PIN step receives the stored msisdn, the country object and the number the user
        // typed earlier, under the three keys below.
        Bundle regBundle = new Bundle();
        regBundle.putSerializable(RegistrationActivity.EXTRA_STARTING_SECTION, RegistrationActivity.RegistrationStep.PIN);
        regBundle.putString("EXTRA_E164_MSISDN", msisdn);
        regBundle.putSerializable("EXTRA_COUNTRY_DIALING_CODE", country);
        regBundle.putString("EXTRA_INSERTED_MSISDN", insertedMsisdn);
        startRegistrationActivity(regBundle);
    }

    protected void startRegistrationActivity(Bundle extras) {
        // a new task is required to start an activity from a service
        Intent regIntent = new Intent(this, RegistrationActivity.class);
        regIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            regIntent.putExtras(extras);
        }
        startActivity(regIntent);
    }

    /**
     * Declares no methods. Binding returns only this handle, and its effect is the onBind,
     * onRebind and onUnbind bookkeeping above.
     */
    public class LocalBinder extends Binder {

    }

    /**
     * A static nested class holding a weak reference, so pending messages never keep the service
     * alive. It handles the final stop and the per-queue drain notifications.
     */
    private static class QueueHandler extends Handler {

        private WeakReference<QueueManagementService> serviceRef;
        /**
         * MSG_WHAT_STOP_SELF is the delayed stop posted after the grace period.
         * MSG_WHAT_TRY_STOP_SELF means a queue reported no pending work, and that queue arrives in
         * msg.obj.
         */
        public static final int MSG_WHAT_STOP_SELF = 1;
        public static final int MSG_WHAT_TRY_STOP_SELF = 2;

        public QueueHandler(WeakReference<QueueManagementService> serviceRef) {
            this.serviceRef = serviceRef;

        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_STOP_SELF:
                    Logger.debug(TAG, "Handler has received message MSG_WHAT_STOP_SELF");
                    // The same runnable serves as both the success and error callback, so the
                    // service stops 200 ms after the reconnect operation ends, however it ended.
                    // The weak reference check skips stopSelf if the service has already been
                    // collected.
                    Runnable onSuccess = new Runnable() {
                        @Override
                        public void run() {
                            postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (serviceRef.get() != null) {
                                                serviceRef.get().stopSelf();
                                            }
                                        }
                                    },
                                    200
                            );
                        }
                    };
                    XmppGeneralManager.ReconnectOperation reconnect = new XmppGeneralManager.ReconnectOperation();
                    OperationQueue.enqueueOn(
                            XmppGeneralManager.trimCompleted(),
                            reconnect,
                            this,
                            onSuccess,
                            onSuccess,
                            0
                    );
                    if (serviceRef.get() != null) {
                        // The flags are reset right after the reconnect is enqueued, before the
                        // operation finishes and before stopSelf runs.
                        serviceRef.get().resetFlags();
                    }
                    break;
                case MSG_WHAT_TRY_STOP_SELF:
                    Logger.debug(TAG, "Handler has received message MSG_WHAT_TRY_STOP_SELF");
                    OperationQueue queue = (OperationQueue) msg.obj;
                    // Pending work is rechecked because new operations may have been queued
                    // between the listener posting and this message. If the queue is busy again,
                    // the listener stays attached and the next drain posts another message.
                    if (!queue.hasPending()) {
                        queue.setListener(null);
                        if (serviceRef.get() != null) {
                            serviceRef.get().waitForTasksToFinish();
                        }
                    }
                    break;
            }
        }
    }
}
