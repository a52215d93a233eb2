/*
 * Shows the roster contacts as a searchable list of conversations. Tapping a row opens a chat, and
 * a long press offers archive or delete. Contacts come from XmppGeneralManager.trimCompleted() in
 * loadItems, and each search keystroke is sent through applySearchQuery to the adapter filter. A
 * long press opens a selector dialog whose choice comes back to onResult, which then shows a
 * confirmation dialog; that answer returns to onResult again and enqueues a roster removal.
 * handleActivityResult syncs a contact's flagged mark after a chat returns, and opens a chat with
 * the contact chosen in the picker that the floating button starts.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChatMultiUserInitializerActivity;
import com.jalletec.indoona.app.activity.BaseActivity2.ContactsFragmentListener;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.app.resultreceiver.AlertDialogResultReceiver;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.model.DisplayContactDataHolder;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ConversationListFragment extends RosterListFragment implements ContactsFragmentListener {
    /**
     * Used both as the loader name and as the log tag.
     */
    @SuppressWarnings("unused")
    private static String TAG2 = ConversationListFragment.class
            .getCanonicalName();
    /**
     * Both are set in onCreateOptionsMenu and cleared in onDestroyOptionsMenu, so they are null
     * whenever no options menu exists.
     */
    private SearchView searchView;
    private MenuItem searchMenuItem;

    private View emptyView2;

    @Override
    protected String getLoaderName() {
        return TAG2;
    }

    @Override
    protected int getLoaderId() {
        return 10;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tab_conversations;
    }

    @Override
    protected List<RosterContact> loadItems() {

        // Starting from an empty list means the caller gets an empty list, not null, when
        // trimCompleted() returns null.
        List<RosterContact> result = new ArrayList<>();
        if(XmppGeneralManager.trimCompleted() != null) {
            result = XmppGeneralManager.trimCompleted().getContacts();
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container,
                savedInstanceState);
        // super.onCreateView must already have inflated the layout and set recyclerView, because
        // both are used here.
        emptyView2 = view.findViewById(R.id.empty);

        recyclerView.setEmptyView(emptyView2);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing false forces the search to collapse on resume, so a search left open earlier is
        // closed and its query is cleared.
        collapseSearch(false);
    }

    @Override
    @SuppressLint("NewApi")
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only hiding the page collapses the search; becoming visible leaves it as it is.
        collapseSearch(isVisibleToUser);
    }

    /**
     * setQuery("", true) goes through the query listener, so the adapter filter is reset to an
     * empty query as well as the view being collapsed.
     */
    private void collapseSearch(boolean visibleToUser) {
        if (searchMenuItem != null && !visibleToUser) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            searchView.setQuery("", true);

        }
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        searchView.clearFocus();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat_list_fragment, menu);
        // The SearchView is the action view of the search menu item, so it only exists after the
        // menu is inflated.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(Indoona.getAppContext().getString(
                R.string.word_search));
        // Both submitting and each text change refilter the list; returning true marks the event
        // as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                applySearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applySearchQuery(newText);
                return true;
            }
        });

        // collapseSearch checks this field, so the search can only be collapsed once the menu has
        // been built.
        searchMenuItem = menu.findItem(R.id.action_search);
        Logger.log(TAG2, "onCreateOptionsMenu() called");
    }

    @Override
    public void onDestroyOptionsMenu() {
        // Clearing these lets collapseSearch skip its work once the menu is gone.
        searchView = null;
        searchMenuItem = null;
        super.onDestroyOptionsMenu();
    }

    private void applySearchQuery(String query) {
        // The inherited searchQuery field keeps the last query so later refreshes can reapply it,
        // as handleActivityResult does.
        searchQuery = query;

        adapter.applyFilter(searchQuery);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void handleActivityResult( int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // A successful return carries the peer jid; the matching entry's flagged mark is
        // brought in line with the blocked check.
        if (requestCode == 10221
                && resultCode == Activity.RESULT_OK) {
            // The blocked check uses only the local part of the jid, for example "alice" from
            // "alice@host/res".
            String jidString = data.getStringExtra(ChatActivity.EXTRA_PEER_JID);
            boolean blocked = ContactsUtils.isBlocked(org.jivesoftware.smack.util.StringUtils.parseName(jidString));
            // found becomes true only when a flag is actually changed. When the flag already
            // matches, the loop breaks with found still false and the adapter is not refreshed.
            boolean found = false;
            for (RosterContact rosterEntry: items) {
                if (! rosterEntry.getRosterEntry().getUser().equals(jidString)) {
                    continue;
                }

                // Precedence makes this (!isFlagged()) != blocked, which holds when the
                // stored flag already equals blocked, so nothing changes.
                if (! rosterEntry.getRosterEntry().isFlagged() != blocked) {
                    // no changes in this roster entry
                    break;
                }

                // Only the first entry whose user equals the jid is updated, because the loop
                // stops here.
                rosterEntry.getRosterEntry().setFlagged(blocked);
                found = true;
                break;

            }
            if (found) {
                // need to update adapter data
                adapter.setItems(items);
                // The current query is reapplied so the filtered rows show the new flagged mark.
                adapter.applyFilter(searchQuery, true);
            }


        }
        else if (requestCode == 10201              && resultCode == Activity.RESULT_OK
                && data != null) {
            // Request 10201 is the picker started in onFabClick, which returns the chosen jids
            // under RESULT_JIDS.
            ArrayList<String> jids = data
                    .getStringArrayListExtra("RESULT_JIDS");
            // A null or empty list does nothing. When several jids are returned, only the first
            // one opens a chat.
            if (jids != null && jids.size() > 0) {
                String jidString = jids.get(0);
                // The contact data is loaded with an empty nickname.
                DisplayContactDataHolder holder = getMainActivity().loadContactData(jidString, "");

                AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "FromNewChat");
                ChatActivity.startChatWithHolder(getMainActivity(), holder, null, null);
            }
        }
    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> o, View view, int i, long l) {
        // The search field loses focus even when the tapped row is ignored below.
        Object objectEntry = adapter.getItem(i);

        if(searchView != null) {
            searchView.clearFocus();
        }


        if(objectEntry == null || !(objectEntry instanceof RosterContact)) {
            return;
        }

        RosterContact entry = (RosterContact)objectEntry;

        // The analytics event and the chat start both depend on being attached to the main
        // activity.
        if(getMainActivity() != null) {
            AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "FromRoster");

            ChatActivity.startChatFromFragment(this, ((RosterContact)objectEntry).getRosterEntry());
        }

    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, View view, int position, long id) {
        // Reads from the fragment's own adapter field, not from the adapter parameter that shadows
        // it.
        Object o = this.adapter.getItem(position);
        boolean handled = false;
        if( o instanceof RosterContact) {
            SelectorDialogResultReceiver receiver = new SelectorDialogResultReceiver( getHandler());
            // Archive is added first and delete second, and these positions must match the cases 0
            // and 1 in onResult. candidateIds is the same list object, so findPosition maps each
            // selection onto an identical list.
            receiver.selectedIds = new ArrayList<>();

            receiver.selectedIds.add( R.string.roster_action_archive_chat );

            receiver.selectedIds.add( R.string.roster_action_delete_chat );
            receiver.candidateIds = receiver.selectedIds;
            String jid = ((RosterContact) o).getRosterEntry().getUser();
            String nikName = ((RosterContact) o).getRosterEntry().getName();
            // The display name is taken from the jid's local part and the roster nickname, and is
            // used only in the confirmation text.
            String displayName = getContactData(org.jivesoftware.smack.util.StringUtils.parseName(jid),nikName).getDisplayName();
            ArrayList<String> params = new ArrayList<String>();
            params.add(jid);
            params.add(displayName);
            // onResult reads the payload back by position, with index 0 as the jid and index 1 as
            // the display name.
            receiver.setPayload(params);

            // The receiver is registered under this tag before the dialog appears, so onResult can
            // route the answer by getTag().
            showDialogForResult( "DIALOG_TAG_SELECTOR_ROSTER_ITEM_ACTIONS", this, receiver);

            Bundle arguments = SelectorDialog.createArguments( 0, "", SelectorDialog.resolveStrings( getActivity(), receiver.candidateIds), receiver );
            BaseAlertDialog.showFragment( getFragmentManager(), SelectorDialog.class.getCanonicalName(), arguments);

            handled = true;
        }
        // Returns false for rows that are not contacts, so the long press is not consumed.
        return handled;
    }


    private void deleteConversation(String jid) {
        // The entry is captured before removal so the failure callback can put it back in the
        // list.
        final RosterContact entry = findEntry(jid);
        // A final copy of the jid is needed because the anonymous Runnable below uses it.
        final String _jid = jid;
        // The first Runnable handles a successful removal and the second a failed one, as their
        // bodies show. Each is posted through the fragment's handler with no delay.
        OperationQueue.enqueueOn(
                XmppGeneralManager.trimCompleted(),
                new XmppGeneralManager.RosterRemoveOperation(jid),
                getHandler(),
                new Runnable() {
                    @Override
                    public void run() {
                        // enforce roster update on this contact
                        OperationQueue.enqueueOn(
                                XmppGeneralManager.trimCompleted(),
                                XmppGeneralManager.ListOperation.newSingleRequest(_jid),
                                null,
                                null,
                                null,
                                0L);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                Indoona.getAppContext(),
                                R.string.conversation_aborted_delete_alert_message,
                                Toast.LENGTH_LONG).show();
                        // since operation has been not successful reload RosterEntry
                        addItem( entry );
                    }
                },
                0L);
    }

    /**
     * Uses the same removal operation as deleteConversation, but without the follow-up roster
     * request and with a generic error message.
     */
    private void archiveConversation(String jid) {
        final RosterContact entry = findEntry(jid);
        OperationQueue.enqueueOn(
                XmppGeneralManager.trimCompleted(),
                new XmppGeneralManager.RosterRemoveOperation(jid),
                getHandler(),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                Indoona.getAppContext(),
                                R.string.word_error,
                                Toast.LENGTH_LONG).show();
                        // since operation has been not successful reload RosterEntry
                        addItem( entry );
                    }
                },
                0L);
    }

    @Override
    public void onResult( DialogsResultReceiver resultReceiver, int resultCode, Bundle resultData ) {
        if( resultReceiver instanceof SelectorDialogResultReceiver ) {
            SelectorDialogResultReceiver receiver = (SelectorDialogResultReceiver)resultReceiver;

            // The raw selection index is mapped through findPosition to a position in selectedIds,
            // where 0 means archive and 1 means delete.
            int index = SelectorDialog.getSelection( resultData );
            index = SelectorDialog.findPosition( index, receiver.candidateIds, receiver.selectedIds );

            if( "DIALOG_TAG_SELECTOR_ROSTER_ITEM_ACTIONS".equals( resultReceiver.getTag() )) {
                // The payload is the two-element list built in onItemLongClick.
                ArrayList<String> params = ( (ArrayList<String>) receiver.getPayload() );
                String jid = params.get(0);
                String displayName = params.get(1);
                // Any index other than 0 or 1 does nothing.
                switch( index ) {
                    case 0:
                    {
                        // archive chat
                        AlertDialogResultReceiver alertReceiver = new AlertDialogResultReceiver( getHandler());
                        alertReceiver.setPayload( jid );
                        showDialogForResult( "DIALOG_TAG_ALERT_ARCHIVE_CHAT_CONFIRM", this, alertReceiver);
                        // The jid travels as the payload, and the tag brings the answer back to
                        // the AlertDialogResultReceiver branch below.
                        getMainActivity().showOkCancelResultDialog( getMainActivity().getString( R.string.alert_title_store_item ), getMainActivity().getString( R.string.roster_store_conversations, displayName ), alertReceiver);

                    }
                    break;
                    case 1:
                    {
                        // delete chat
                        AlertDialogResultReceiver alertReceiver = new AlertDialogResultReceiver( getHandler());
                        alertReceiver.setPayload( jid );
                        showDialogForResult( "DIALOG_TAG_ALERT_DELETE_CHAT_CONFIRM", this, alertReceiver);
                        getMainActivity().showOkCancelResultDialog( getMainActivity().getString( R.string.alert_title_delete_item ), getMainActivity().getString( R.string.roster_delete_conversations, displayName ), alertReceiver);
                    }
                    break;
                }
            }
        } else if( resultReceiver instanceof AlertDialogResultReceiver ) {
            AlertDialogResultReceiver receiver = (AlertDialogResultReceiver)resultReceiver;

            // Only BUTTON_POSITIVE leads to an action; any other button leaves the conversation
            // untouched.
            int index = ConditionAlertDialog.getResultButton( resultData );

            if( "DIALOG_TAG_ALERT_ARCHIVE_CHAT_CONFIRM".equals( resultReceiver.getTag() )) {
                switch( index ) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The analytics event is sent for archiving only, not for deleting.
                        AnalyticsFacade.getInstance().sendEvent("Chat", "Archive", "Conversation");
                        archiveConversation((String)receiver.getPayload());
                    }
                    break;
                }
            } else if( "DIALOG_TAG_ALERT_DELETE_CHAT_CONFIRM".equals( resultReceiver.getTag() )) {
                switch( index ) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        deleteConversation( (String)receiver.getPayload());
                    }
                    break;
                }
            }


        }
        // This runs for every result, whatever the receiver type or tag.
        registerResultReceiver( resultReceiver );
    }

    /**
     * The page callbacks from ContactsFragmentListener need no action in this list.
     */
    @Override
    public void onPageReselect() {
    }

    @Override
    public void onPageShow() {
    }

    @Override
    public void onPageHide() {
    }

    @Override
    public void onFabClick(FloatingActionButton fab) {

        // Opens the multi-user picker in pick mode, and handleActivityResult handles its result
        // under request code 10201.
        Intent intent  = new Intent(this.getActivity(), ChatMultiUserInitializerActivity.class);
        intent.putExtra("CHAT_MULTI_FRAGMENT", ChatMultiUserAddressBookFragment.class.getCanonicalName());
        intent.putExtra("CHAT_MULTI_PICK", true);

        startActivityForResult(intent, 10201);
    }
}
