/*
 * Opens and hosts a one-to-one chat screen. The static start methods put the peer JID, display
 * name, avatar URL and any extra arguments into one bundle. They then start this activity for a
 * result with FLAG_ACTIVITY_CLEAR_TOP. Once the queue service is ready, processReceivedIntent
 * handles the launch intent in one of two ways: for the number-chat MIME type it reads a synced
 * contact row and resolves it to a contact; otherwise it places a ChatFragment, built from the
 * intent extras, in content_frame. Emoji and sticker events are relayed to that fragment, found by
 * its class-name tag, and tel links opened from within the app are confirmed in a dialog and
 * dialed through CallService.
 */
package com.jalletec.indoona.app.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.fragment.ChatFragment;
import com.jalletec.indoona.app.fragment.StickerPanelTabFragment;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.app.ui.ConnectionStripeHelper;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.model.DisplayContactDataHolder;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.sync.ContactSyncHelper;
import com.jalletec.indoona.core.sync.SyncTarget;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.VoipConfig;
import com.jalletec.indoona.core.util.XmppUtils;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.RosterEntry;

/**
 * The emoji and sticker listener interfaces are implemented only to relay each event to the
 * fragment tagged with ChatFragment's canonical class name; if no such fragment is attached, or it
 * does not implement the matching interface, the event is dropped.
 */
public class ChatActivity extends TrackedActivity implements EmojiconsFragment.OnEmojiconBackspaceClickedListener,
                                                             EmojiconGridFragment.OnEmojiconClickedListener,
                                                             StickerPanelTabFragment.OnStickerSelectedListener {

    private static final String CLASS_TAG = ChatActivity.class.getCanonicalName();

    /**
     * Each key is prefixed with the canonical class name, so it cannot clash with unprefixed keys
     * merged from entryArgs. Senders should always use these constants, not literal strings.
     */
    public static final String EXTRA_PEER_JID = CLASS_TAG + ".EXTRA_CHAT_PEER_JID";
    public static final String EXTRA_PEER_DISPLAY_NAME = CLASS_TAG + ".EXTRA_CHAT_PEER_DISPLAY_NAME";
    public static final String EXTRA_PEER_AVATAR_URL = CLASS_TAG + ".EXTRA_CHAT_PEER_AVARAT_URL";

    /**
     * Still written by handleSyncResult, whereas launchChat never puts it.
     */
    @Deprecated
    public static final String EXTRA_PEER_XID = CLASS_TAG + ".EXTRA_CHAT_PEER_XID";
    /**
     * Read by processReceivedIntent into historyJid, which createServiceFlags then hands on as the
     * user key.
     */
    public static final String EXTRA_TARGET_HISTORY_JID = CLASS_TAG + ".EXTRA_CHAT_TARGET_HISTORY_JID";

    public static final String EXTRA_FROM_PUSH_NOTIFICATION = ChatActivity.CLASS_TAG + ".EXTRA_CHAT_FROM_PUSH_NOTIFICATION";

    /**
     * Opens a chat with an address. The peer JID is the identifier joined to the configured
     * domain, and the avatar extra is taken from getAvatarUrl().
     */
    public static void startChat(Activity act, UserAddress address) {
        String xid = address.getIdentifier();
        String peerJid = XmppUtils.joinJid(xid, XmppUtils.getConfigDomain(true));
        // No extra arguments and no action are passed, so the intent carries only the three peer
        // extras.
        launchChat(act, xid, peerJid, address.getLabel(), address.getAvatarUrl(), null, null);
    }

    /**
     * Same as startChat but with a Person, and the invite text goes under the unprefixed key
     * EXTRA_INVITE_RECIPIENT_MESSAGE_TEXT, which launchChat merges next to the peer extras.
     */
    public static void startChatWithInvite(Activity act, Person person, String inviteMessage) {
        String xid = person.getIdentifier();
        String peerJid = XmppUtils.joinJid(xid, XmppUtils.getConfigDomain(true));
        Bundle extraData = new Bundle();
        extraData.putString("EXTRA_INVITE_RECIPIENT_MESSAGE_TEXT", inviteMessage);
        launchChat(act, xid, peerJid, person.getName(), person.getAvatarUrl(), extraData, null);
    }

    public static void startChatWithXmppUser(Activity act, RosterEntry user, Bundle extraData, String action) {
        String contactJid = user.getUser();
        String extractedXid = StringUtils.parseName(contactJid);
        // Starts as the empty string, so a running contacts service with no matching contact
        // yields an empty display name, not null.
        String extractedDisplayName = "";
        String extractedAvatar = null;
        if (XmppUtils.isLocalDomain(contactJid)) {
            extractedDisplayName = user.getName();
            extractedAvatar = user.getAvatarUrl();
        } else {
            // With the contacts service running but no matching contact, the display name stays
            // the empty string. getName() is used only when the service is not running.
            if (ContactsService.getInstance() != null) {
                UserAddress userAddress = ContactsService.getInstance().findContact(extractedXid);
                if (userAddress != null) {
                    extractedDisplayName = userAddress.getLabel();
                }
            } else {
                extractedDisplayName = user.getName();
            }
        }

        launchChat(act, extractedXid, contactJid, extractedDisplayName, extractedAvatar, extraData, action);
    }

    /**
     * The JID is the holder's xid joined to the configured domain, so it is rebuilt here rather
     * than taken from the holder.
     */
    public static void startChatWithHolder(Activity act, DisplayContactDataHolder contactHolder, Bundle extraData, String action) {
        final String domain = XmppUtils.getConfigDomain(true);
        final String jid = XmppUtils.joinJid(contactHolder.getXid(), domain);
        launchChat(act, contactHolder.getXid(), jid, contactHolder.getDisplayName(), contactHolder.getAvatarUrl(), extraData, action);
    }

    /**
     * Mirrors startChatWithXmppUser, but the activity is started from the fragment, so the result
     * comes back to that fragment. No extra arguments or action are passed. For a non-local JID
     * the name comes from the host activity's loadContactData, with the roster name as its second
     * argument, so the host must be a BaseActivity or the cast throws ClassCastException.
     */
    public static void startChatFromFragment(Fragment parent, RosterEntry xmppUser) {
        String extractedDisplayName;
        String extractedAvatar;
        String contactJid = xmppUser.getUser();
        String extractedXid = StringUtils.parseName(contactJid);
        if (XmppUtils.isLocalDomain(contactJid)) {
            extractedDisplayName = xmppUser.getName();
            extractedAvatar = xmppUser.getAvatarUrl();
        } else {
            extractedDisplayName = ((BaseActivity) parent.getActivity()).loadContactData(extractedXid, xmppUser.getName()).getDisplayName();
            extractedAvatar = null;
        }
        launchChatFragment(parent, extractedXid, contactJid, extractedDisplayName, extractedAvatar);
    }

    /**
     * Shared launcher for the Activity-based start methods. entryArgs are merged after the three
     * peer extras, so a key of the same name in entryArgs overwrites them. With
     * FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing ChatActivity in the task are
     * removed.
     */
    private static void launchChat(Activity activity, String xid, String jid, String fullName, String avatar, Bundle entryArgs, String action) {
        Bundle data = new Bundle();
        data.putString(EXTRA_PEER_JID, jid);
        data.putString(EXTRA_PEER_DISPLAY_NAME, fullName);
        data.putString(EXTRA_PEER_AVATAR_URL, avatar);
        if (entryArgs != null) {
            data.putAll(entryArgs);
        }
        Intent chatIntent = new Intent(activity, ChatActivity.class);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (action != null) {
            chatIntent.setAction(action);
        }
        chatIntent.putExtras(data);
        // Request code 10221 lets the caller's onActivityResult recognise this launch.
        activity.startActivityForResult(chatIntent, 10221);
    }

    /**
     * Same extras as launchChat without extra arguments or action; calling startActivityForResult
     * on the fragment routes the result to the fragment's own onActivityResult.
     */
    private static void launchChatFragment(Fragment parent, String xid, String jid, String fullName, String avatar) {
        Bundle data = new Bundle();
        data.putString(EXTRA_PEER_JID, jid);
        data.putString(EXTRA_PEER_DISPLAY_NAME, fullName);
        data.putString(EXTRA_PEER_AVATAR_URL, avatar);
        Intent chatIntent = new Intent(parent.getActivity(), ChatActivity.class);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chatIntent.putExtras(data);
        parent.startActivityForResult(chatIntent, 10221);
    }

    @Override
    protected String getLogTag() {
        return CLASS_TAG;
    }

    @Override
    protected ServiceFlags createServiceFlags() {
        // Only the contacts and chats flags are switched on; every other flag keeps the default
        // set by ServiceFlags.
        ServiceFlags flags = new ServiceFlags();
        flags.contactsEnabled = true;
        flags.chatsEnabled = true;
        // historyJid is assigned only in processReceivedIntent, so this is null until an intent
        // has been processed.
        flags.userKey = historyJid;
        return flags;
    }

    // -------------------- Lifecycle

    Bundle mSavedState;

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent is processed at once without waiting for the queue service, and setIntent
        // is not called, so getIntent() keeps returning the launch intent.
        super.onNewIntent(intent);

        Logger.log(getLogTag(), "onNewIntent() called");
        processReceivedIntent(intent);
    }

    /**
     * Ensures the launch intent is processed at most once even if onQueueServiceReady runs again;
     * later intents arrive through onNewIntent instead.
     */
    boolean mIsFirstIntentProcessed;

    @Override
    protected void onQueueServiceReady() {
        super.onQueueServiceReady();

        Logger.log(getLogTag(), "onQueueManagementServiceReady() called, mIsFirstIntentProcessed=" + mIsFirstIntentProcessed);

        // The stripe is started here, once the queue service is ready, and stopped in onDestroy.
        notificationStripe.start();
        // The launch intent is processed only on a fresh start: after a restore, mSavedState is
        // non-null and the fragment manager re-creates the tagged ChatFragment itself, so showing
        // it again would replace it.
        if (!mIsFirstIntentProcessed && mSavedState == null) {
            processReceivedIntent(getIntent());
            mIsFirstIntentProcessed = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so that onQueueServiceReady, which runs later, can tell a fresh start from a
        // restore.
        mSavedState = savedInstanceState;
        setContentView(R.layout.activity_chat);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        ViewGroup mNotificationsContainer = (ViewGroup) findViewById(R.id.notifications_stripe_chat);
        // Must be created here because onResume, onQueueServiceReady and onDestroy all call it.
        notificationStripe = new ConnectionStripeHelper(this, mNotificationsContainer);
    }

    @Override
    protected void onResume() {
        super.onResume();

        notificationStripe.refresh();
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        notificationStripe.stop();

        super.onDestroy();
    }

    // -------------------- Logic

    private final String telScheme = "tel";

    // Phone links opened from inside the app ask for confirmation and call through the app.
    @Override
    public void startActivity(Intent intent) {
        boolean isSpecialAction = false;
        // Only ACTION_VIEW intents whose browser application id extra equals this app's package
        // are candidates; every other intent reaches super.startActivity unchanged.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            String origin = intent.getStringExtra("com.android.browser.application_id");
            if (TextUtils.equals(Indoona.getAppContext().getPackageName(), origin)) {
                if (intent.getScheme().compareTo(telScheme) == 0) {
                    isSpecialAction = true;
                    String uriString = intent.getDataString();
                    // The number is everything after the scheme plus one character for the colon:
                    // "tel:+15551234" gives "+15551234". A data string no longer than "tel:" shows
                    // no dialog, and because isSpecialAction is already true the intent is not
                    // started either.
                    if (uriString != null && uriString.length() > telScheme.length() + 1) {
                        final String number = uriString.substring(telScheme.length() + 1);
                        // When formatE164 returns null or empty, the dialog still shows the raw
                        // number and the raw number is dialed.
                        final String normalized = VoipConfig.formatE164(number);
                        showOkCancelDialog(null, getString(R.string.alert_do_you_really_want_to_call, number),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        if (!TextUtils.isEmpty(normalized)) {
                                            callNumber(normalized);
                                        } else {
                                            callNumber(number);
                                        }
                                    }
                                }, null);
                    }
                }
            }
        }

        if (!isSpecialAction) {
            super.startActivity(intent);
        }
    }

    /**
     * Reassigned on every processed intent, so a later intent without EXTRA_TARGET_HISTORY_JID
     * resets it to null.
     */
    private String historyJid;

    /**
     * For the number-chat MIME type, the id of the synced contact row is the last path segment of
     * the intent's data URI, and the row read from it is handed to handleSyncResult. Any other
     * intent shows a ChatFragment with its extras, but only while isActive() is true.
     */
    private void processReceivedIntent(Intent intent) {
        Logger.log(getLogTag(), "processReceivedIntent() called, intent=" + intent);
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            historyJid = extras != null ? extras.getString(EXTRA_TARGET_HISTORY_JID) : (null);

            final String intentType = intent.getType();
            if (intentType != null
                    && intentType.equals("vnd.android.cursor.item/vnd.com.indoona.number_chat")) {

                AnalyticsFacade.getInstance().sendEvent("External", "Contact", "Message");
                String lastSegment = intent.getData().getLastPathSegment();
                // With no last segment the row id stays 0; a segment such as "42" gives 42, while
                // a non-numeric segment makes Long.valueOf throw NumberFormatException.
                long identifier = 0;
                if (lastSegment != null) {
                    identifier = Long.valueOf(lastSegment).longValue();
                }
                SyncTarget target = ContactSyncHelper.readNameData(getContentResolver(), identifier, intentType);
                handleSyncResult(target);

            } else if (isActive()) {
                // Tagging with the class name lets the emoji and sticker relays find this
                // fragment. Because showFragment replaces, a second intent swaps in a new
                // ChatFragment instead of stacking one.
                showFragment(ChatFragment.class.getCanonicalName(), extras);
            }

        }
    }

    /**
     * Does nothing when the contacts service is not running. A number matching a known contact
     * calls that contact unless the contact is blocked. An unknown number is stored under
     * KEY_LAST_DIALED_NUMBER with expiry 0 and then called by number.
     */
    private void callNumber(String number) {
        ContactsService contactsService = ContactsService.getInstance();
        if (contactsService != null) {
            Person person = contactsService.getIndoonaContactByMsisdn(number);
            if (person != null) {
                // When the person's xid is blocked, only a message dialog is shown and
                // no call is placed.
                if (ContactsUtils.isBlocked(person.getIdentifier())) {
                    String message = getString(R.string.userinfo_unable_start_conversation_blocked_user,
                            person.getName());
                    showOkDialog(null, message, (android.content.DialogInterface.OnClickListener) null);
                } else {
                    CallService.callContact(ChatActivity.this, person);
                }
            } else {
                PrefsCache.putWithExpiry("KEY_LAST_DIALED_NUMBER", number, 0);
                CallService.callByName(ChatActivity.this, number, null);
            }
        }
    }

    /**
     * Acts only when the contacts service exists, the target is non-null and getCount() is 0. In
     * that case the target's account name is looked up as an MSISDN, and a matching contact opens
     * a ChatFragment with its JID, xid and name and a null avatar. Every other case leaves the
     * screen unchanged.
     */
    private void handleSyncResult(SyncTarget target) {
        if (getContactsService() != null && target != null) {
            if (target.getCount() == 0) {

                Person contactPerson = getContactsService().getIndoonaContactByMsisdn(target.getAccountName());
                if (contactPerson != null) {
                    final String domain = XmppUtils.getConfigDomain(true);
                    final String jid = XmppUtils.joinJid(contactPerson.getIdentifier(), domain);

                    Bundle parameters = new Bundle();
                    parameters.putString(ChatActivity.EXTRA_PEER_JID, jid);
                    parameters.putString(ChatActivity.EXTRA_PEER_XID, contactPerson.getIdentifier());
                    parameters.putString(ChatActivity.EXTRA_PEER_DISPLAY_NAME, contactPerson.getName());
                    parameters.putString(ChatActivity.EXTRA_PEER_AVATAR_URL, null);
                    if (isActive()) {
                        showFragment(ChatFragment.class.getCanonicalName(), parameters);
                    }
                }
            }
        }
    }

    /**
     * Replaces whatever is in content_frame and tags the new fragment with the given class name.
     * commit() runs asynchronously, and committing after onSaveInstanceState throws
     * IllegalStateException; the callers in this class check isActive() first.
     */
    private void showFragment(String fragment, Bundle extras) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.replace(R.id.content_frame, Fragment.instantiate(this, fragment, extras), fragment);
        fm.commit();
    }

    // ---------- Interface Implementations

    @Override
    public void onStickerSelected(String url) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getCanonicalName());
        if (f instanceof StickerPanelTabFragment.OnStickerSelectedListener) {
            ((StickerPanelTabFragment.OnStickerSelectedListener) f).onStickerSelected(url);
        }
    }

    /**
     * Up returns navigateToParent()'s result as the handled flag; every other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                handled = navigateToParent();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getCanonicalName());
        if (f instanceof EmojiconGridFragment.OnEmojiconClickedListener) {
            ((EmojiconGridFragment.OnEmojiconClickedListener) f).onEmojiconClicked(emojicon);
        }

    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getCanonicalName());
        if (f instanceof EmojiconsFragment.OnEmojiconBackspaceClickedListener) {
            ((EmojiconsFragment.OnEmojiconBackspaceClickedListener) f).onEmojiconBackspaceClicked(v);
        }
    }

    private ConnectionStripeHelper notificationStripe;
}
