/*
 * Lists the roster conversations kept by XmppGeneralManager.trimCompleted(), lets the user narrow
 * them from a search action, open one, act on one with a long press, or start a new single or
 * group chat from the floating button. A long press builds a SelectorDialogResultReceiver whose
 * payload is the jid followed by a display name; onResult routes the choice by tag to an OK/Cancel
 * alert, and a positive answer runs archiveConversation, deleteConversation or leaveGroup. Archive
 * and delete drop the row at once and put it back if the queued roster operation fails. Results
 * from a chat screen or the contact picker arrive in handleActivityResult. The inherited items,
 * adapter and searchQuery are shared, and each adapter refresh here reapplies searchQuery.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity2;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChatMultiUserInitializerActivity;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.app.resultreceiver.AlertDialogResultReceiver;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.model.DisplayContactDataHolder;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.CollectionUtils;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the roster list of the base class and answers the page and floating-button callbacks of
 * BaseActivity2.ContactsFragmentListener. Dialog answers come back through onResult, matched on
 * the tag strings declared below.
 */
public class ChatListFragment extends RosterListFragment implements BaseActivity2.ContactsFragmentListener {

    /**
     * Request code given to startActivityForResult in onFabClick and checked in
     * handleActivityResult to tell a picker result apart from a chat result.
     */
    private static final int REQUEST_CONTACT_PICKER = 10201;
    /**
     * handleActivityResult only syncs a row's name, avatar and flag for results that carry this
     * request code.
     */
    private static final int REQUEST_CHAT = 10221;
    /**
     * onResult compares receiver.getTag() against these tags, so each tag must be unique among the
     * dialogs this fragment shows.
     */
    private static final String DIALOG_TAG_SELECTOR_ROSTER_ITEM_ACTIONS = "DIALOG_TAG_SELECTOR_ROSTER_ITEM_ACTIONS";
    private static final String DIALOG_TAG_SELECTOR_GROUP_ROSTER_ITEM_ACTIONS = "DIALOG_TAG_SELECTOR_GROUP_ROSTER_ITEM_ACTIONS";
    private static final String DIALOG_TAG_ALERT_ARCHIVE_CHAT_CONFIRM = "DIALOG_TAG_ALERT_ARCHIVE_CHAT_CONFIRM";
    private static final String DIALOG_TAG_ALERT_DELETE_CHAT_CONFIRM = "DIALOG_TAG_ALERT_DELETE_CHAT_CONFIRM";
    private static final String DIALOG_TAG_ALERT_LEAVE_GROUP_CALL_ACTIVE = "DIALOG_TAG_ALERT_LEAVE_GROUP_CALL_ACTIVE";
    private static final String DIALOG_TAG_ALERT_LEAVE_GROUP_CONFIRM = "DIALOG_TAG_ALERT_LEAVE_GROUP_CONFIRM";
    private static String TAG = ChatListFragment.class.getCanonicalName();
    /**
     * Both search fields stay null until onCreateOptionsMenu runs; collapseSearchIfHidden checks
     * searchMenuItem for that reason.
     */
    private MenuItem searchMenuItem;
    private SearchView searchView;

    @Override
    protected String getLoaderName() {
        return TAG;
    }

    @Override
    protected int getLoaderId() {
        return 30;
    }

    @Override
    protected List<RosterContact> loadItems() {
        // Starts as an empty list so the loader gets no rows, not null, when the manager is not
        // available yet.
        List<RosterContact> contactList;
        contactList = new ArrayList<>();
        // The manager is fetched twice; the null check guards only the first call.
        if (XmppGeneralManager.trimCompleted() != null) {
            List<RosterContact> allGeneralContacts = XmppGeneralManager.trimCompleted().getAllEntries();
            // Only entries accepted by RosterContact.NonGroupContactFilter reach the adapter.
            contactList = CollectionUtils.filter(allGeneralContacts, new RosterContact.NonGroupContactFilter());
        }
        return contactList;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing false collapses the search and clears its text on every resume, as long as the
        // menu has been created.
        collapseSearchIfHidden(false);
    }

    @SuppressLint("NewApi")
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A true hint leaves the search as it is; a false hint, sent when the page is swiped away,
        // closes it so a stale filter is not kept.
        collapseSearchIfHidden(isVisibleToUser);
    }

    private void collapseSearchIfHidden(boolean isVisibleToUser) {
        // searchMenuItem is null before the options menu exists, and the call is then skipped.
        if (searchMenuItem != null && !isVisibleToUser) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            // Emptying the text, if it held any, reaches onQueryTextChange and so clears the
            // roster filter as well.
            searchView.setQuery("", true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Depends on onCreateOptionsMenu having set searchView first; clearing focus keeps the
        // soft keyboard from popping up whenever the menu is rebuilt.
        searchView.clearFocus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat_list_fragment, menu);

        // The support SearchView is the action view of the action_search item inflated just above.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(Indoona.getAppContext().getString(R.string.word_search));

        // Submitting and typing both filter the list at once; returning true marks each event as
        // handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterRoster(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterRoster(newText);
                return true;
            }
        });
        // Kept so collapseSearchIfHidden can collapse the action view later.
        searchMenuItem = menu.findItem(R.id.action_search);
        Logger.debug(TAG, "onCreateOptionsMenu() called");
    }

    private void filterRoster(String query) {
        // The query is stored in the inherited field so later refreshes, such as after a chat
        // result or a group avatar change, apply the same filter again.
        searchQuery = query;
        adapter.applyFilter(searchQuery);
    }

    @Override
    protected String getDisplayName(RosterContact rosterContact) {
        // External entries, which this class treats as groups, show the roster name; other entries
        // prefer the address-book name.
        String displayName = null;
        // Display name choice logic
        if (rosterContact.isExternal()) {
            // Group, use Roster name
            displayName = rosterContact.getRosterEntry().getName();
        } else {
            // Single
            String user = org.jivesoftware.smack.util.StringUtils.parseName(rosterContact.getRosterEntry().getUser());
            // The user part of the jid, as returned by Smack's StringUtils.parseName, is the key
            // for the ContactsService lookup; if that service is not running, the lookup is
            // skipped.
            UserAddress userAddress = null;
            ContactsService cService = ContactsService.getInstance();
            if (cService != null) {
                userAddress = cService.findContact(user);
            }
            // Address-book name first, then the roster entry's own name.
            if (userAddress != null) {
                displayName = userAddress.getName();
            } else if (rosterContact != null && rosterContact.getRosterEntry() != null) {
                displayName = rosterContact.getRosterEntry().getName();
            } else {
                super.getDisplayName(rosterContact);
            }
        }
        return displayName;
    }

    @Override
    public void onItemClick(android.support.v7.widget.RecyclerView.Adapter<?> adapter, View v, int position, long id) {
        // Reads the row from this fragment's adapter field, not the adapter parameter.
        Object o = this.adapter.getItem(position);

        if (searchView != null) {
            searchView.clearFocus();
        }

        // Empty positions are ignored; a chat opens only for RosterContact rows while the main
        // activity is attached.
        if (o == null) {
            return;
        } else if (o instanceof RosterContact) {
            RosterContact rosterContact = (RosterContact) o;
            if (getMainActivity() != null) {
                // tracking
                AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "FromRoster");
                ChatActivity.startChatFromFragment(this, rosterContact.getRosterEntry());
            }
        }
    }

    @Override
    public boolean onItemLongClick(android.support.v7.widget.RecyclerView.Adapter<?> adapter, View view, int position, long id) {
        // Returns true only when a RosterContact row was pressed and the action selector was
        // shown.
        boolean done = false;
        Object o = this.adapter.getItem(position);
        if (o instanceof RosterContact) {
            RosterContact item = (RosterContact) o;
            SelectorDialogResultReceiver receiver = new SelectorDialogResultReceiver(getHandler());
            // add candidates
            receiver.selectedIds = new ArrayList<Integer>();
            // The order added sets the positions onResult reads: for a group, 0 is leave; for a
            // single chat, 0 is archive and 1 is delete.
            if (item.isExternal()) {
                receiver.selectedIds.add(R.string.roster_action_leave_group);
            } else {
                receiver.selectedIds.add(R.string.roster_action_archive_chat);
                receiver.selectedIds.add(R.string.roster_action_delete_chat);
            }
            // Candidates and selected ids refer to the same list, so SelectorDialog.findPosition
            // in onResult gets identical lists for both.
            receiver.candidateIds = receiver.selectedIds;
            // also put a payload (first the jid)
            ArrayList<String> payload = new ArrayList<String>();
            // Payload slot 0 is always the full jid and slot 1 a display name; onResult reads both
            // by these fixed positions.
            payload.add(item.getRosterEntry().getUser());
            // The tag picks which switch in onResult handles the choice: the group tag offers
            // leave, the default tag offers archive and delete.
            String dialogTag = DIALOG_TAG_SELECTOR_ROSTER_ITEM_ACTIONS;
            if (item.isExternal()) {
                // for group roster item name comes from roster name
                dialogTag = DIALOG_TAG_SELECTOR_GROUP_ROSTER_ITEM_ACTIONS;
                payload.add(item.getRosterEntry().getName());
            } else {
                // for single put AddressbookEntry name
                String user = org.jivesoftware.smack.util.StringUtils.parseName(item.getRosterEntry().getUser());
                UserAddress userAddress = null;
                ContactsService cService = ContactsService.getInstance();
                if (cService != null) {
                    userAddress = cService.findContact(user);
                }
                if (userAddress != null) {
                    payload.add(userAddress.getName());
                } else {
                    payload.add(item.getRosterEntry().getName());
                }
            }
            // put the payload
            receiver.setPayload(payload);
            // Registers the receiver under its tag before the dialog is shown, so the answer can
            // be routed back to onResult.
            showDialogForResult(dialogTag, this, receiver);
            // Labels come from resolving the candidate string ids against the activity.
            Bundle selectorArguments = SelectorDialog.createArguments(0, "", SelectorDialog.resolveStrings(getActivity(), receiver.candidateIds), receiver);

            // The dialog is shown by the class name of SelectorDialog with the arguments built
            // above.
            BaseAlertDialog.showFragment(getFragmentManager(), SelectorDialog.class.getCanonicalName(), selectorArguments);
            done = true;
        }
        return done;
    }

    private void deleteConversation(final String rosterEntryJid) {
        // The row is removed before the server call so the list updates at once; removedItem is
        // kept to undo this if the call fails.
        final RosterContact removedItem = removeItem(rosterEntryJid);
        // The success callback only asks the manager for a fresh list entry for the jid; it is
        // queued with no handler and no callbacks.
        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), new XmppGeneralManager.RosterRemoveOperation(rosterEntryJid), getHandler(), new Runnable() {

            @Override
            public void run() {
                // Queued from inside the success callback, so it always runs after the removal has
                // succeeded.
                OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), XmppGeneralManager.ListOperation
                                .newSingleRequest(rosterEntryJid), null, null,
                        null, 0L);
            }
        }, new Runnable() {

            @Override
            public void run() {
                Toast.makeText(Indoona.getAppContext(), R.string.conversation_aborted_delete_alert_message,
                        Toast.LENGTH_LONG).show();
                // restore the removed item
                addItem(removedItem);
            }
        }, 0L);
    }

    private void archiveConversation(final String rosterEntryJid) {
        // Same removal as deleteConversation, but with no success callback; only a failure needs
        // handling, which brings the row back.
        final RosterContact removedItem = removeItem(rosterEntryJid);
        // On failure a generic error toast is shown and the saved row is added again.
        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), new XmppGeneralManager.RosterRemoveOperation(rosterEntryJid), getHandler(), null, new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(Indoona.getAppContext(), R.string.word_error, Toast.LENGTH_LONG).show();
                        // restore it
                        addItem(removedItem);
                    }
                }, 0L);
    }

    private void leaveGroup(final String jid) {
        // The operation is built from the jid alone; success also hangs up any SIP call with that
        // jid, while failure only shows a toast and logs.
        final XmppGeneralManager.ContactInfoOperation op = new XmppGeneralManager.ContactInfoOperation(jid);
        // No row is removed here, so failure needs no restore.
        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), op, getHandler(), new Runnable() {

                    @Override
                    public void run() {
                        Logger.debug("XMPP", "XmppMUCLeaveRoomOperation OK");
                        // end any call running on the group
                        SipController.getInstance().hangUpPeer(jid);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Indoona.getAppContext(), R.string.word_error, Toast.LENGTH_LONG).show();
                        Logger.debug("XMPP", "XmppMUCLeaveRoomOperation KO");
                    }
                }, 0L);
    }

    @Override
    public void onResult(DialogsResultReceiver receiver, int result, Bundle data) {
        if (receiver instanceof SelectorDialogResultReceiver) {
            // The selection is turned into a list position using the candidate and selected id
            // lists set in onItemLongClick.
            SelectorDialogResultReceiver selectorReceiver = (SelectorDialogResultReceiver) receiver;
            // which one?
            int selectedPosition = SelectorDialog.findPosition(SelectorDialog.getSelection(data), selectorReceiver.candidateIds, selectorReceiver.selectedIds);
            // act on result
            ArrayList<String> payload = (ArrayList<String>) selectorReceiver.getPayload();
            // Slot 0 is the jid and slot 1 the display name, as set in onItemLongClick; the name
            // fills the confirmation text.
            String rosterEntryJid = payload.get(0);
            String selectedText = payload.get(1);
            // Example: a long press on a single chat, then picking the second option, gives
            // position 1, which shows the delete confirmation carrying that jid.
            if (DIALOG_TAG_SELECTOR_ROSTER_ITEM_ACTIONS.equals(receiver.getTag())) {
                switch (selectedPosition) {
                    case 0:
                        AlertDialogResultReceiver archiveConversationReceiver = new AlertDialogResultReceiver(getHandler());
                        archiveConversationReceiver.setPayload(rosterEntryJid);
                        showDialogForResult(DIALOG_TAG_ALERT_ARCHIVE_CHAT_CONFIRM, this, archiveConversationReceiver);
                        getMainActivity().showOkCancelResultDialog(getMainActivity().getString(R.string.alert_title_store_item), getMainActivity().getString(R.string.roster_store_conversations, selectedText), archiveConversationReceiver);
                        break;
                    case 1:
                        AlertDialogResultReceiver deleteConversationReceiver = new AlertDialogResultReceiver(getHandler());
                        deleteConversationReceiver.setPayload(rosterEntryJid);
                        showDialogForResult(DIALOG_TAG_ALERT_DELETE_CHAT_CONFIRM, this, deleteConversationReceiver);
                        getMainActivity().showOkCancelResultDialog(getMainActivity().getString(R.string.alert_title_delete_item), getMainActivity().getString(R.string.roster_delete_conversations, selectedText), deleteConversationReceiver);
                        break;
                }
            } else if (DIALOG_TAG_SELECTOR_GROUP_ROSTER_ITEM_ACTIONS.equals(receiver.getTag())) {
                switch (selectedPosition) {
                    case 0:
                        // If the group is the current SIP peer, a separate warning about the
                        // active call is shown in place of the usual leave confirmation; both lead
                        // to leaveGroup.
                        if (SipController.getInstance().isCurrentPeer(rosterEntryJid)) {
                            AlertDialogResultReceiver receiverCallActive = new AlertDialogResultReceiver(getHandler());
                            receiverCallActive.setPayload(rosterEntryJid);
                            showDialogForResult(DIALOG_TAG_ALERT_LEAVE_GROUP_CALL_ACTIVE, this, receiverCallActive);
                            getMainActivity().showOkCancelResultDialog(null, getMainActivity().getString(R.string.leaving_group_call_alert), receiverCallActive);
                        } else {
                            AlertDialogResultReceiver leaveGroupReceiver = new AlertDialogResultReceiver(getHandler());
                            leaveGroupReceiver.setPayload(rosterEntryJid);
                            showDialogForResult(DIALOG_TAG_ALERT_LEAVE_GROUP_CONFIRM, this, leaveGroupReceiver);
                            getMainActivity().showOkCancelResultDialog(getMainActivity().getString(R.string.group_leave_room_title), getMainActivity().getString(R.string.group_leave_room_message, selectedText), leaveGroupReceiver);
                        }
                        break;
                }
            }
            // Runs after every selector result, including tags or positions that match no case.
            registerResultReceiver(selectorReceiver);
        } else if (receiver instanceof AlertDialogResultReceiver) {
            AlertDialogResultReceiver alertReceiver = (AlertDialogResultReceiver) receiver;
            // Only the positive button acts; any other button, including cancel, falls through and
            // just re-registers the receiver.
            int whichButton = ConditionAlertDialog.getResultButton(data);
            String rosterEntryJid = (String) alertReceiver.getPayload();
            if (DIALOG_TAG_ALERT_ARCHIVE_CHAT_CONFIRM.equals(receiver.getTag())) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // tracking
                        AnalyticsFacade.getInstance().sendEvent("Chat", "Archive", "Conversation");
                        archiveConversation(rosterEntryJid);
                        break;
                }
            } else if (DIALOG_TAG_ALERT_DELETE_CHAT_CONFIRM.equals(receiver.getTag())) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteConversation(rosterEntryJid);
                        break;
                }
            } else if (DIALOG_TAG_ALERT_LEAVE_GROUP_CALL_ACTIVE.equals(receiver.getTag())) {
                // Confirming the call warning leaves the group without the analytics event sent
                // for an ordinary leave.
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        leaveGroup(rosterEntryJid);
                        break;
                }
            } else if (DIALOG_TAG_ALERT_LEAVE_GROUP_CONFIRM.equals(receiver.getTag())) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // tracking
                        AnalyticsFacade.getInstance().sendEvent("GroupChat", "Leave", "Group");
                        leaveGroup(rosterEntryJid);
                        break;
                }
            }
            registerResultReceiver(alertReceiver);
        }
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Needs both an OK result and an intent; a cancelled or empty chat result leaves the list
        // as it is.
        if (requestCode == REQUEST_CHAT && resultCode == Activity.RESULT_OK && data != null) {
            String peerDisplayName = data.getStringExtra(ChatActivity.EXTRA_PEER_DISPLAY_NAME);
            String peerAvatarUrl = data.getStringExtra(ChatActivity.EXTRA_PEER_AVATAR_URL);
            String peerJid = data.getStringExtra(ChatActivity.EXTRA_PEER_JID);
            // The parseName result for the peer is checked with ContactsUtils.isBlocked, and that
            // result becomes the row's flag.
            boolean exists = ContactsUtils.isBlocked(org.jivesoftware.smack.util.StringUtils.parseName(peerJid));
            boolean changed = false;
            // Each row whose jid equals the peer is updated field by field: avatar and name only
            // when the extra is present and differs, and the flag whenever isFlagged() differs
            // from the blocked result.
            for (RosterContact item : items) {
                if (item.getRosterEntry().getUser().equals(peerJid)) {
                    // check if there is a changed
                    if (peerAvatarUrl != null && !item.getRosterEntry().getAvatarUrl().equals(peerAvatarUrl)) {
                        item.getRosterEntry().setAvatarUrl(peerAvatarUrl);
                        changed = true;
                    }
                    // same logic for name
                    if (peerDisplayName != null && !item.getRosterEntry().getName().equals(peerDisplayName)) {
                        item.getRosterEntry().setName(peerDisplayName);
                        changed = true;
                    }
                    // same logic for exists -> isBlocked
                    if (!item.getRosterEntry().isFlagged() == exists) {
                        item.getRosterEntry().setFlagged(exists);
                        changed = true;
                    }
                }
            }
            // The adapter is reset and refiltered only when a field actually changed, which avoids
            // needless redraws.
            if (changed) {
                adapter.setItems(items);
                adapter.applyFilter(searchQuery, true);
            }

        }
        if (requestCode == REQUEST_CONTACT_PICKER && resultCode == Activity.RESULT_OK && data != null) {
            // then single or group
            ArrayList<String> buddies = data.getStringArrayListExtra("RESULT_JIDS");
            // An empty or missing jid list does nothing.
            if (buddies != null && buddies.size() > 0) {
                // A missing policy means a single chat with the first returned login; any further
                // logins are ignored.
                String chatMultiPolicy = data.getStringExtra("CHAT_MULTI_POLICY");
                // single
                if (chatMultiPolicy == null) {
                    // put the buddy into the list to switch to new chat
                    String peer = buddies.get(0);
                    // The empty second argument is passed unchanged to loadContactData.
                    DisplayContactDataHolder holder = getMainActivity().loadContactData(peer, "");
                    AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "FromNewChat");
                    ChatActivity.startChatWithHolder(getMainActivity(), holder, null, null);
                } else {
                    createMultiUserChat(data);
                }
            }
        }
    }

    private void createMultiUserChat(final Intent data) {
        // These extras come from the picker started in onFabClick.
        final String subject = data.getStringExtra("CHAT_MULTI_SUBJECT");
        final String avatarUrl = data.getStringExtra("CHAT_MULTI_URL_AVATAR");
        final String chatMultiPolicy = data.getStringExtra("CHAT_MULTI_POLICY");
        final ArrayList<String> ucLogins = data.getStringArrayListExtra("RESULT_JIDS");

        // The subject and policy define the new room; everything after this waits for the session
        // operation to succeed.
        final XmppGeneralManager.SessionOperation sessionOperation = new XmppGeneralManager.SessionOperation(subject, chatMultiPolicy);

        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), sessionOperation, getHandler(), new Runnable() {

            @Override
            public void run() {
                // The room jid is known only after the session operation succeeds; storing it in
                // highlightedJid marks the new room in the list.
                final String roomJid = sessionOperation.getRemoteId();
                highlightedJid = roomJid;
                Logger.info("create", "room jid: " + roomJid);

                // set avatar
                Handler handler = new Handler();
                // The avatar is set only when the picker returned a URL; its callbacks post to a
                // Handler on the looper of the thread running this callback.
                if (avatarUrl != null) {
                    XmppGeneralManager.ContactCreateOperation contactCreateOperation = new XmppGeneralManager.ContactCreateOperation(roomJid, avatarUrl);
                    OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), contactCreateOperation, handler, new Runnable() {

                        @Override
                        public void run() {
                            // no error just return put the value on view
                            Logger.info("XMPP", "Chat group avatar ok");
                            // The avatar is applied to the matching row, and the adapter is
                            // refreshed and refiltered for each match.
                            for (RosterContact item : items) {
                                if (item.getRosterEntry().getUser().equals(roomJid)) {
                                    item.getRosterEntry().setAvatarUrl(avatarUrl);
                                    adapter.setItems(items);
                                    adapter.applyFilter(searchQuery, true);
                                }
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            Logger.info("XMPP", "Chat group avatar no");
                        }
                    }, 0L);
                }
                // then add users
                // loop on users and add to room
                final String domain = XmppUtils.getConfigDomain(true);
                // Each picked login gets "@" plus the configured domain, so a login "bob" becomes
                // bob@ followed by that domain.
                List<String> fullLogins = new ArrayList<String>();
                for (String buddy : ucLogins) {
                    fullLogins.add(buddy + "@" + domain);
                }
                final XmppGeneralManager.GroupMembersOperation membersOperation = new XmppGeneralManager.GroupMembersOperation(roomJid, fullLogins);
                // Members are queued right after the avatar request without waiting for it, so the
                // two can finish in either order.
                OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), membersOperation, getHandler(),
                        new Runnable() {
                            @Override
                            public void run() {
                                ContactsService cServices = ContactsService.getInstance();
                                // Jids returned by getAdminJids that match a picked login count as
                                // failed additions.
                                List<String> noAdminLogins = membersOperation.getAdminJids();
                                List<String> failedNames = new ArrayList<String>();
                                if (cServices != null) {
                                    // A failed login is named only if ContactsService is running
                                    // and knows the login; unknown logins are never reported.
                                    for (String uc : ucLogins) {
                                        UserAddress userAddress = cServices.findContact(uc);
                                        if (userAddress != null) {
                                            // is this user in the noAdmin list?
                                            for (String buddy : noAdminLogins) {
                                                if (buddy.equals(XmppUtils.joinJid(uc, domain))) {
                                                    failedNames.add(userAddress.getName());
                                                }
                                            }
                                        }
                                    }
                                }
                                // Example: three failed names show one dialog listing them joined
                                // by ", "; exactly one failed name shows the single-contact
                                // message instead.
                                if (failedNames.size() > 1) {
                                    if (getMainActivity() != null) {
                                        getMainActivity().showErrorDialog(getString(R.string.contacts_error_adding_contacts, TextUtils.join(", ", failedNames)));
                                    }
                                } else if (failedNames.size() > 0) {
                                    if (getMainActivity() != null) {
                                        getMainActivity().showErrorDialog(getString(R.string.contacts_error_adding_contact));
                                    }
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                if (getMainActivity() != null) {
                                    getMainActivity().showErrorDialog(getString(R.string.contacts_error_adding_contact));
                                }
                            }
                        }, 0L);
            }
        }, new Runnable() {

            @Override
            public void run() {
                // The dialog is skipped once the fragment is detached, so getMainActivity() is not
                // called without an activity.
                if (isAdded()) {
                    getMainActivity().showOkDialog(null, getString(R.string.group_creation_failed), (DialogInterface.OnClickListener) null);
                }
                // log
                org.jivesoftware.smack.packet.XMPPError error = (org.jivesoftware.smack.packet.XMPPError) sessionOperation.getError();
                // The error is cast to Smack's XMPPError and logged only when it carries a
                // message.
                if (error != null && error.getMessage() != null) {
                    Logger.error("create", error.getMessage());
                }
            }
        }, 0L);
    }

    /**
     * The page reselect, hide and show callbacks have no effect for this list.
     */
    @Override
    public void onPageReselect() {
    }

    @Override
    public void onPageHide() {
    }

    @Override
    public void onPageShow() {
    }

    @Override
    public void onFabClick(FloatingActionButton fabButton) {
        // The picker's result, a jid list plus an optional group policy, subject and avatar URL,
        // returns to handleActivityResult under REQUEST_CONTACT_PICKER.
        Intent intent = new Intent(getActivity(), ChatMultiUserInitializerActivity.class);
        intent.putExtra("CHAT_MULTI_FRAGMENT", ContactPickerFragment.class.getCanonicalName());
        intent.putExtra("CHAT_MULTI_PICK", true);
        intent.putExtra("CHAT_MULTI_TITLE", Indoona.getAppContext().getString(R.string.chat_new_chat_title));
        // Started from the fragment, so the result is delivered back to this fragment's
        // activity-result handling.
        startActivityForResult(intent, REQUEST_CONTACT_PICKER);
    }
}
