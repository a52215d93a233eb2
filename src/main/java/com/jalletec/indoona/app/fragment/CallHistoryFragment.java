/*
 * Shows the stored call history as a list and lets the user call back, delete, block, unblock or
 * save a number as a contact from its entries. Records are loaded from SQLite through
 * OperationQueue when onReady is called and are kept in callHistory. The inner CallHistoryAdapter
 * renders them, and its notifyDataSetChanged also refreshes the options menu and re-applies the
 * checked rows. Selection goes through one of two helpers, chosen by platform version, and
 * handleMenuAction from the host interface runs the chosen action on the selected records. A local
 * blacklist broadcast redraws the rows, and a contact picked from the contacts app relabels the
 * matching records and writes them back.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.dialog.ConditionAlertDialog;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.app.resultreceiver.AlertDialogResultReceiver;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.app.ui.CallHistorySelection;
import com.jalletec.indoona.app.ui.CallHistorySelectionHelper;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.call.CallRecord;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.operation.ContactSyncTask;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.parser.ContactParser;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.IntentUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that is its own list click and long-click listener, service-ready listener and
 * selection host, so the selection helpers can reach its ListView, activity and menu handling
 * through this one object.
 */
public class CallHistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, BaseActivity.ServiceReadyListener, CallHistorySelection.CallHistoryHost {

    /**
     * Bundle key for the positions that were checked when state was saved; used only on Honeycomb
     * and later.
     */
    private static final String KEY_CHECKED_ITEMS = "KEY_CHECKED_ITEMS";

    /**
     * Tag that routes the confirm dialog's result back to onResult, where it is compared before
     * deleting every record.
     */
    private static final String DIALOG_TAG_ALERT_DELETE_ALL_CONFIRM = "DIALOG_TAG_ALERT_DELETE_ALL_CONFIRM";

    /**
     * Request code for the add-contact intent, checked in handleActivityResult before the returned
     * contact is linked.
     */
    private static final int REQUEST_CODE_PICK_CONTACT = 1;

    /**
     * Adapter ids of the checked rows, which equal list positions because getItemId returns the
     * position; they survive adapter resets and deletions and are re-applied by
     * restoreCheckedItems.
     */
    private ArrayList<Integer> checkedItemIds;

    private ListView listView;
    private CallHistoryAdapter adapter;
    private LayoutInflater inflater;
    private View emptyView;
    private BaseActivity activity;

    private BroadcastReceiver receiver;

    /**
     * Stays null until the first query finishes; the adapter treats null as an empty list, and
     * onPrepareOptionsMenu hides delete-all for both null and empty.
     */
    private List<CallRecord> callHistory;

    // selection handling before Honeycomb
    private CallHistorySelection legacyChoiceHelper;
    /**
     * Only one of the two helpers is created in onCreate, so each use must take the same version
     * branch as its creation or it will hit a null helper.
     */
    private CallHistorySelectionHelper choiceHelper;

    @Override
    public android.support.v7.app.AppCompatActivity getHostActivity() {
        return super.getMainActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        activity = getMainActivity();
        // if there was a saved instance, get the checkedItemIds
        if (savedInstanceState != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            checkedItemIds = (ArrayList<Integer>) savedInstanceState.get(KEY_CHECKED_ITEMS);
        }

        // The helper must exist before onCreateView, which takes choiceHelper's callback for the
        // modal multi-choice listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            legacyChoiceHelper = new CallHistorySelection(this);
        } else {
            choiceHelper = new CallHistorySelectionHelper(this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The receiver is made here, rather than in onCreate, so that it is created in the same
        // callback that registers it; onDetach unregisters the same instance.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A blacklist change only needs a redraw, because getView checks each row's
                // blocked state again when it binds it.
                if (ContactsService.ACTION_BLACK_LIST_UPDATED.equals(action)) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ContactsService.ACTION_BLACK_LIST_UPDATED);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onDetach() {
        // Must run before super.onDetach while getActivity still returns the host; unregistering a
        // different instance would leave this one registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The checked positions are stored before saveCheckedItems ends the action mode,
            // because ending the mode may clear the list's checked state.
            outState.putIntegerArrayList(KEY_CHECKED_ITEMS, (ArrayList<Integer>) getCheckedItemIds());

            saveCheckedItems();
        }

        super.onSaveInstanceState(outState);
    }

    /** Returns the list of the currently checked items (by adapter id) */
    private List<Integer> getCheckedItemIds() {
        // Positions come from the ListView and ids from the adapter. For example, with three
        // records and rows 0 and 2 checked, the result is [0, 2]. With no adapter the list is
        // empty.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        List<Integer> checkedIds = new ArrayList<Integer>();

        if (adapter != null) {
            for (int i = 0, N = adapter.getCount(); i < N; i++) {
                if (checked.get(i)) {
                    checkedIds.add((int) adapter.getItemId(i));
                }
            }
        }

        return checkedIds;
    }

    /**
     * Despite the name, this only closes the active selection mode through whichever helper
     * belongs to this platform version.
     */
    private void saveCheckedItems() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            legacyChoiceHelper.finishActionMode();
        } else {
            choiceHelper.finishActionMode();
        }
    }

    /**
     * Captures the current checks before setAdapter resets the ListView's choices, then re-applies
     * them. On the first call the adapter is still unset, so any ids restored in onCreate are
     * kept.
     */
    private void refreshList() {
        if (listView.getAdapter() != null) {
            checkedItemIds = (ArrayList<Integer>) getCheckedItemIds();
        }

        listView.setAdapter(adapter);

        restoreCheckedItems();
    }

    private void restoreCheckedItems() {
        // Skipped until the view and an adapter exist. clearChoices first, so rows that were
        // unchecked or deleted since then do not stay checked.
        if (checkedItemIds != null && listView != null && listView.getAdapter() != null) {
            listView.clearChoices();
            for (Integer id : checkedItemIds) {
                // The stored ids are used directly as positions, which matches getItemId returning
                // the position.
                listView.setItemChecked(id, true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Detaches from the activity's service-ready callbacks so onReady is not called on a
        // destroyed fragment.
        if (activity != null) {
            activity.removeServiceReadyListener(this);
        }

        super.onDestroy();
    }

    /**
     * Runs the call-history query once the activity's services are available; the result arrives
     * later on the fragment's handler.
     */
    @Override
    public void onReady() {
        loadCallHistory();
    }

    @SuppressLint({
        "InlinedApi", "NewApi"
    })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the adapter can inflate row views without a context of its own.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_call_history, container, false);

        listView = (ListView) view.findViewById(R.id.call_history_lv);
        emptyView = view.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);

        // Older platforms have no modal multi-choice mode, so single choice is used and long
        // presses go to the legacy helper instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

            // set multi choice callback
            listView.setMultiChoiceModeListener(choiceHelper.getCallback());
        }

        // getSupportActionBar is used without a null check, so the host activity must provide a
        // support action bar.
        android.support.v7.app.ActionBar mActionbar = getMainActivity().getSupportActionBar();

        mActionbar.setDisplayHomeAsUpEnabled(true);

        mActionbar.setDisplayShowCustomEnabled(true);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // A new adapter is created on every view creation; refreshList then attaches it and
        // re-applies any checks saved earlier.
        adapter = new CallHistoryAdapter();

        // check for existent state
        refreshList();

        return view;
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);

        // Only a successful pick with returned data is handled; the data URI is resolved into
        // device contacts.
        if (requestCode == REQUEST_CODE_PICK_CONTACT && resultCode == Activity.RESULT_OK && data != null) {

            ArrayList<DeviceContact> contacts = ContactsUtils.loadDeviceContact(getActivity(), data.getData(), false,
                    true, true);
            if (contacts != null && contacts.size() > 0) {
                ((BaseActivity) getActivity()).getContactsService().setPendingDeviceContacts(contacts);
                final DeviceContact contact = contacts.get(0);
                linkContactToHistory(contact);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        final MenuInflater menuInflater = inflater;
        menuInflater.inflate(R.menu.callhistory_fragment_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every item is made visible again on each pass, so an item hidden earlier reappears once
        // the history becomes non-empty.
        final int N = menu.size();
        MenuItem item;
        for (int i = 0; i < N; i++) {
            item = menu.getItem(i);
            item.setVisible(true);
            switch (item.getItemId()) {
                case R.id.action_delete_all:
                    if (callHistory == null || callHistory.size() == 0) {
                        item.setVisible(false);
                    }

                    break;
            }

        }
    }

    /**
     * Deletes the given records in the database and then removes them from the in-memory list. The
     * list is changed only after the database work succeeds, so a failure leaves the displayed
     * rows unchanged.
     */
    private void deleteCalls(final List<CallRecord> calls) {
        final SqliteOperationHandler.DeleteCallRecordsOp op = new SqliteOperationHandler.DeleteCallRecordsOp(calls);

        OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, getHandler(), new Runnable() {

            @Override
            public void run() {
                // removeAll relies on CallRecord equality to find the same records that were
                // passed in.
                callHistory.removeAll(calls);
                // Checks are captured again so that notifyDataSetChanged, through
                // restoreCheckedItems, re-applies them after the list has shrunk.
                checkedItemIds = (ArrayList<Integer>) getCheckedItemIds();

                adapter.notifyDataSetChanged();
            }
        }, null, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_delete_all:
                // The receiver is registered under the confirm tag before the dialog is shown, so
                // the button press reaches onResult, which deletes everything on the positive
                // button.
                final AlertDialogResultReceiver receiver = new AlertDialogResultReceiver(getHandler());

                showDialogForResult(DIALOG_TAG_ALERT_DELETE_ALL_CONFIRM, CallHistoryFragment.this, receiver);
                getMainActivity().showOkCancelResultDialog(getString(R.string.alert_title_delete_item),
                        getString(R.string.alert_msg_delete_item),

                        receiver);

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Labels every history record whose number matches one of the contact's addresses with the
     * contact's name. It first looks up which of those addresses belong to known persons, and
     * marks a matching record acknowledged only when such a person's tags contain the address.
     */
    private void linkContactToHistory(final DeviceContact contact) {

        // Filled in by the lookup's success callback before onLinked runs; the list stays empty if
        // the lookup fails.
        final List<Person> persons = new ArrayList<Person>();
        final Runnable onLinked = new Runnable() {

            @Override
            public void run() {
                List<CallRecord> records;
                // Each address with matches gets its own insert operation, so a contact with two
                // numbers that both appear in the history queues two writes.
                for (DeviceContact.DeviceContactEntry entry : contact.getEntries()) {
                    records = findEntriesByNumber(entry.getAddress());
                    if (records.size() > 0) {
                        for (CallRecord record : records) {
                            record.setLabel(contact.getName());
                            for (Person p : persons) {
                                // A record can be acknowledged more than once here if several
                                // persons share the same tag; acknowledge is simply called again.
                                if (p.getTags().contains(entry.getAddress())) {
                                    record.acknowledge();
                                }
                            }
                        }

                        final SqliteOperationHandler.InsertCallRecordsOp op = new SqliteOperationHandler.InsertCallRecordsOp(
                                records);
                        OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), op, getHandler(), new Runnable() {

                            @Override
                            public void run() {
                                // The write can finish after the view is gone, so the redraw is
                                // skipped when there is no view.
                                if (getView() != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }, null, 0);
                    }

                }
            }
        };

        List<DeviceContact> contacts = new ArrayList<DeviceContact>();
        contacts.add(contact);
        final ContactSyncTask.LookupContactsTask op = new ContactSyncTask.LookupContactsTask(contacts, false);
        // onLinked is passed both as part of the success path and as the second callback, which
        // loadCallHistory uses for failure, so records are still relabeled when the lookup fails,
        // just without any acknowledgement.
        OperationQueue.enqueueOn(ContactSyncTask.trimCompleted(), op, getHandler(), new Runnable() {

            @Override
            public void run() {
                // The lookup result is read as a JSON object, and the persons parsed from its
                // contacts array are added before linking.
                JSONArray array = ContactParser.getContactsArray((JSONObject) op.getResult());
                persons.addAll(ContactParser.parseContacts(array));
                onLinked.run();
            }
        }, onLinked, 0);
    }

    /**
     * Compares the record name with the address exactly, so the same number written in a different
     * format does not match. Requires callHistory to be loaded.
     */
    private List<CallRecord> findEntriesByNumber(String number) {
        List<CallRecord> records = new ArrayList<CallRecord>();
        for (CallRecord record : callHistory) {
            if (record.getName().equals(number)) {
                records.add(record);
            }
        }

        return records;
    }

    /**
     * Queries the call records with the current time as the start. The arguments -1 and false are
     * passed as they stand. On success the list is replaced and shown; on failure only an error is
     * logged.
     */
    private void loadCallHistory() {
        final SqliteOperationHandler.QueryCallRecordsOp query = new SqliteOperationHandler.QueryCallRecordsOp(System
                .currentTimeMillis(), -1, false);

        OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), query, getHandler(), new Runnable() {

            @Override
            public void run() {
                callHistory = (List<CallRecord>) query.getResult();

                // The query can finish after the view is destroyed, so the adapter is notified
                // only while a view exists.
                if (getView() != null) {
                    adapter.notifyDataSetChanged();
                }
                Logger.d("CALL HISTORY", "CALL HISTORY SUCCESSFUL: " + callHistory);
            }
        }, new Runnable() {

            @Override
            public void run() {

                Logger.e("CALL HISTORY", "CALL HISTORY FAILED");

            }
        }, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // On Honeycomb and later a click always acts on the row. On older platforms the legacy
        // helper first gets the chance to take the click to end its selection, and only an
        // unhandled click goes on to start a call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                || !legacyChoiceHelper.dismissOnClick(parent, position)) {
            Object item = adapter.getItem(position);
            if (item instanceof CallRecord) {
                boolean isBlockedContact = false;
                final CallRecord record = (CallRecord) item;
                String msisdn = record.getName();
                String message = getString(R.string.alert_do_you_really_want_to_call, msisdn);

                ContactsService service = activity.getContactsService();
                if (service != null) {

                    // The blocked check uses the record's number when it has one; otherwise it
                    // finds a known contact by the record name and uses that contact's identifier.
                    // Without a contacts service the row is treated as not blocked.
                    if (record.getNumber() != null) {
                        isBlockedContact = ContactsUtils.isBlocked(record.getNumber());

                    } else {
                        Person p = service.getIndoonaContactByMsisdn(msisdn);

                        if (p != null) {
                            isBlockedContact = ContactsUtils.isBlocked(p.getIdentifier());
                        }
                    }
                }

                if (isBlockedContact) {
                    showBlockedUserMessage(record.getLabel());

                } else {

                    // The call starts only after the user confirms. Acknowledged records call by
                    // number with a lookup, and others call by the record name.
                    getMainActivity().showOkCancelDialog(null, message, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getMainActivity();
                            AnalyticsFacade.getInstance().sendEvent("Calls", "Call", "History");
                            if (record.isAcknowledged()) {
                                CallService.callNumberWithLookup(CallHistoryFragment.this, record.getName(),
                                        record.getLabel(), record.getNumber());
                            } else {
                                CallService.callByName(CallHistoryFragment.this, record.getName(), record.getLabel());
                            }
                        }
                    }, null);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The long press is passed to whichever selection helper matches the platform, and its
        // return value reports whether the event was consumed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? choiceHelper.toggleItemSelection(parent, position)
                : legacyChoiceHelper.toggleItemSelection(parent, position);
    }

    /**
     * Shown only while the host activity exists; the message is built from the record's label.
     */
    private void showBlockedUserMessage(String contact) {
        if (getMainActivity() != null) {
            getMainActivity().showOkDialog(null,
                    getString(R.string.userinfo_unable_start_conversation_blocked_user, contact),
                    (DialogInterface.OnClickListener) null);
        }
    }

    @Override
    public ListView getListView() {
        return listView;
    }

    /**
     * Runs the action chosen in the selection menu on the selected records. Delete uses all of
     * them, while block, unblock and add-contact use only the first one.
     */
    @Override
    public void handleMenuAction(final List<CallRecord> checkedItemPositions, final MenuItem item) {
        // One-element arrays let the runnable below read values that the switch assigns after the
        // runnable is created.
        final String[] jids = new String[1];
        final String[] numbers = new String[1];
        final Runnable unblockBlockAction = new Runnable() {

            @Override
            public void run() {
                // Blocking first asks the server for the peer's status for the jid, then stores
                // the name part of the reply together with the number. Unblocking asks for the
                // peer name and removes that name from the blocked set.
                if (item.getItemId() == R.id.action_block) {
                    AnalyticsFacade.getInstance().sendEvent("Calls", "Block", "User");
                    final XmppGeneralManager.PeerStatusOperation op = new XmppGeneralManager.PeerStatusOperation(jids[0]);
                    OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), op, getHandler(),
                            new Runnable() {

                                @Override
                                public void run() {
                                    String peerStatus = org.jivesoftware.smack.util.StringUtils.parseName(op.getPeerStatus());
                                    ContactsService contactsService = ContactsService.getInstance();

                                    if (contactsService != null) {
                                        contactsService.addBlockedContact(peerStatus, numbers[0]);
                                    }

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }, new Runnable() {

                                @Override
                                public void run() {
                                    if (getMainActivity() != null) {
                                        getMainActivity().showErrorDialog(getString(R.string.alert_operation_failed));
                                    }
                                }
                            }, 0);
                } else {
                    // jids[0] can still be null here if there was no contacts service or no
                    // matching person, and it is passed on unchanged.
                    final XmppGeneralManager.PeerNameOperation op = new XmppGeneralManager.PeerNameOperation(jids[0]);
                    OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), op, getHandler(),
                            new Runnable() {

                                @Override
                                public void run() {
                                    String peerStatus = org.jivesoftware.smack.util.StringUtils.parseName(op.getPeerName());
                                    ContactsService contactsService = ContactsService.getInstance();

                                    if (contactsService != null) {
                                        contactsService.removeBlockedUser(peerStatus);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            }, new Runnable() {

                                @Override
                                public void run() {
                                    if (getMainActivity() != null) {
                                        getMainActivity().showErrorDialog(getString(R.string.alert_operation_failed));
                                    }
                                }
                            }, 0);
                }
            }
        };

        switch (item.getItemId()) {

            case R.id.action_delete:
                deleteCalls(checkedItemPositions);
                break;
            case R.id.action_unblock:
            case R.id.action_block:
                // Only the first selected record is used for blocking and unblocking.
                CallRecord record = checkedItemPositions.get(0);
                String msisdn = record.getName();
                numbers[0] = msisdn;
                ContactsService service = activity.getContactsService();
                if (service != null) {
                    if (record.getNumber() != null) {
                        // A jid is built from the record's number, or from the matched person's
                        // identifier, joined with the configured domain.
                        jids[0] = XmppUtils.joinJid(record.getNumber(), XmppUtils.getConfigDomain(true));

                    } else {
                        Person p = service.getIndoonaContactByMsisdn(msisdn);

                        if (p != null) {
                            jids[0] = XmppUtils.joinJid(p.getIdentifier(), XmppUtils.getConfigDomain(true));
                        }
                    }
                }

                // Run at once in this thread; the server calls it queues are asynchronous and
                // report back on the fragment's handler.
                unblockBlockAction.run();
                break;
            case R.id.action_add_contact:
                // Opens a new-contact screen pre-filled with the record's number; the result comes
                // back to handleActivityResult under REQUEST_CODE_PICK_CONTACT.
                Intent intent = IntentUtils.newContactIntent("", checkedItemPositions.get(0).getName(), "");
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Handles the result of dialogs that were shown for a result. Only the delete-all confirmation
     * is acted on, and the receiver is registered again afterwards.
     */
    @Override
    public void onResult(DialogsResultReceiver receiver, int resultCode, Bundle resultData) {
        if (receiver instanceof AlertDialogResultReceiver) {
            AlertDialogResultReceiver res = (AlertDialogResultReceiver) receiver;

            int which = ConditionAlertDialog.getResultButton(resultData);
            if (DIALOG_TAG_ALERT_DELETE_ALL_CONFIRM.equals(receiver.getTag())) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // A copy is deleted rather than callHistory itself, because deleteCalls
                        // later calls removeAll on callHistory with this same list.
                        List<CallRecord> list = new ArrayList<CallRecord>();
                        list.addAll(callHistory);
                        deleteCalls(list);
                        break;
                    default:
                        break;
                }

            }

            registerResultReceiver(res);
        }
    }

    class CallHistoryAdapter extends BaseAdapter {

        CallHistoryAdapter() {

        }

        /**
         * Each data change also rebuilds the options menu, so delete-all follows whether the list
         * is empty, and re-applies the stored checked positions.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (getMainActivity() != null) {
                getMainActivity().supportInvalidateOptionsMenu();
                restoreCheckedItems();
            }

        }

        @Override
        public int getCount() {
            return callHistory != null ? callHistory.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position < getCount() ? callHistory.get(position) : null;
        }

        /**
         * The id is the position itself, or -1 past the end, which is why stored ids can be used
         * as positions.
         */
        @Override
        public long getItemId(int position) {
            return position < getCount() ? position : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            // A position past the end of the list returns no view rather than throwing.
            if (item == null) {
                return null;
            }

            ImageView callTypeIcon;
            TextView displayNameTextView;
            TextView msisdnTextView;

            View view;
            CallRecord record = (CallRecord) item;

            // Recycled rows are reused, so every child that can change is set or hidden again
            // below.
            view = (convertView != null) ? convertView : inflater.inflate(R.layout.view_call_history_item, parent,
                    false);
            // The row background follows the ListView's checked state, so selection shows even
            // when a row view is recycled.
            UiUtils.setListItemBackground(view, listView.isItemChecked(position));

            callTypeIcon = (ImageView) view.findViewById(R.id.call_type_iv);
            switch (record.getDirection()) {
                case Outgoing:
                    callTypeIcon.setImageResource(R.drawable.ic_history_outgoing);
                    break;
                case Incoming:
                    callTypeIcon.setImageResource(R.drawable.ic_history_received);
                    break;
                case Missed:
                    callTypeIcon.setImageResource(R.drawable.ic_history_missed);
                    break;
            }

            displayNameTextView = (TextView) view.findViewById(R.id.display_name_tv);
            msisdnTextView = (TextView) view.findViewById(R.id.msisdn_tv);

            String displayName = record.getLabel();
            String msisdn = record.getName();

            displayNameTextView.setText(displayName);

            // The number is shown under the label only when it differs; with no contact name the
            // label equals the number, and the second line is hidden.
            if (!displayName.equals(msisdn)) {
                msisdnTextView.setVisibility(View.VISIBLE);
                msisdnTextView.setText(msisdn);
            } else {
                msisdnTextView.setVisibility(View.GONE);
            }

            boolean isBlockedContact = false;

            ImageView blockedIcon = (ImageView) view.findViewById(R.id.block_user_iv);
            blockedIcon.setVisibility(View.GONE);
            if (activity != null) {
                ContactsService service = activity.getContactsService();
                Person p;
                if (service != null) {
                    // The row's check goes the other way round from onItemClick: it tries a known
                    // contact first and falls back to the record's number.
                    p = service.getIndoonaContactByMsisdn(record.getName());

                    if (p != null) {
                        isBlockedContact = ContactsUtils.isBlocked(p.getIdentifier());

                    } else {
                        isBlockedContact = ContactsUtils.isBlocked(record.getNumber());
                    }
                }

            }
            blockedIcon.setVisibility(isBlockedContact ? View.VISIBLE : View.GONE);

            // For example, a start of 1,000 ms and an end of 3,725,000 ms give a duration of
            // 3,724,000 ms. That is at least one hour, so the clock format is used; 90,000 ms
            // would use the minute-second format.
            long startTime = record.getStartTime();
            long duration = record.getEndTime() - startTime;
            TextView startTimeTextView = (TextView) view.findViewById(R.id.start_time_tv);
            TextView durationTextView = (TextView) view.findViewById(R.id.duration_tv);

            startTimeTextView.setText(DateUtils.formatDefault(new Date(startTime)));
            // Calls with no positive duration, such as missed calls where end equals start, show
            // no duration.
            if (duration > 0) {
                durationTextView.setText((duration >= 3600000L)
                    ? DateUtils.formatElapsedClock(duration) : DateUtils.formatMinuteSecond(duration));
                durationTextView.setVisibility(View.VISIBLE);
            } else {
                durationTextView.setVisibility(View.GONE);
            }

            return view;
        }
    }

}
