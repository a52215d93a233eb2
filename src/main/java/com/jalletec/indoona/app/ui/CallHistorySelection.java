/*
 * Runs a contextual action bar for selecting call-history rows. toggleItemSelection flips a row's
 * checked state and restarts the action mode. The callback maps the list's checked positions to
 * CallRecords, decides which menu entries to show, and hands the selection with the chosen item to
 * the host. The host interface supplies the list, the activity and the action handling, and
 * isMenuItemVisible is a per-item hook.
 */
package com.jalletec.indoona.app.ui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.core.call.CallRecord;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;

import java.util.ArrayList;
import java.util.List;

public class CallHistorySelection {
    protected CallHistoryHost host;
    private ActionMode actionMode;
    private ActionMode.Callback callback;

    public CallHistorySelection(CallHistoryHost host) {
        this.host = host;
    }

    /**
     * A running mode is reused; invalidate makes onPrepareActionMode recompute menu visibility for
     * the current selection.
     */
    public void startActionMode() {
        if (actionMode == null) {
            callback = new CallHistoryActionCallback();
            actionMode = host.getHostActivity().startSupportActionMode(callback);
        }
        actionMode.invalidate();
    }

    /**
     * Returns true when the click was used to close an open mode and clear the choices, so the
     * caller can skip its normal click handling.
     */
    public boolean dismissOnClick(AdapterView<?> parent, int position) {
        boolean result;
        if (isActionModeActive()) {
            finishActionMode();
            host.getListView().clearChoices();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The checked-positions array can hold false entries for rows that were unchecked, so only
     * true values are kept. Each row is cast to CallRecord.
     */
    protected List<CallRecord> getSelectedContacts(SparseBooleanArray checkedItems) {
        List<CallRecord> result = new ArrayList<CallRecord>();
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                int unfilteredPosition = checkedItems.keyAt(i);
                CallRecord contact = (CallRecord) host.getListView().getItemAtPosition(unfilteredPosition);
                result.add(contact);
            }
        }
        return result;
    }

    private class CallHistoryActionCallback implements ActionMode.Callback {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The selection is read before finish, because onDestroyActionMode clears the choices.
            SparseBooleanArray checkedItems = host.getListView().getCheckedItemPositions();
            host.handleMenuAction(getSelectedContacts(checkedItems), item);
            mode.finish();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.callhistory_fragment_cab, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears choices, unchecks indices 0 to childCount - 1, and nulls actionMode so the
            // next start creates a new mode.
            host.getListView().clearChoices();
            for (int i = 0; i < host.getListView().getChildCount(); i++) {
                host.getListView().setItemChecked(i, false);
            }
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The hook sets every item first, then items 0, 1 and 3 are overridden, so this relies
            // on the order of the inflated menu. Add and remove appear only for exactly one record
            // with a non-empty name, hosted in a BaseActivity that has a contacts service. With
            // two rows selected, items 0, 1 and 3 are hidden.
            SparseBooleanArray checkedItems = host.getListView().getCheckedItemPositions();
            List<CallRecord> selectedContacts = getSelectedContacts(checkedItems);
            for (int i = 0; i < menu.size(); i++) {
                boolean visible = isMenuItemVisible(menu.getItem(i), selectedContacts);
                menu.getItem(i).setVisible(visible);
            }
            boolean canAddContact = false;
            boolean canUpdateContact = false;
            boolean canRemoveContact = false;
            if (selectedContacts.size() == 1) {
                CallRecord callRecord = selectedContacts.get(0);
                if (callRecord != null) {
                    String callRecordName = callRecord.getName();
                    String identifier = callRecord.getNumber();
                    ContactsService contactsService = null;
                    AppCompatActivity hostActivity = host.getHostActivity();
                    if (!TextUtils.isEmpty(callRecordName) && (hostActivity instanceof BaseActivity)) {
                        contactsService = ((BaseActivity)hostActivity).getContactsService();
                        if (contactsService != null) {
                            // For incoming and missed calls, the blocked state of the number picks
                            // remove or add. For other acknowledged calls, the name is looked up
                            // as a phone number and that contact's blocked state is used.
                            if (callRecord.getDirection() == CallRecord.CallDirection.Incoming ||
                                    callRecord.getDirection() == CallRecord.CallDirection.Missed) {
                                boolean contactExists = ContactsUtils.isBlocked(identifier);
                                canRemoveContact = contactExists;
                                canAddContact = !contactExists;
                            } else if (callRecord.isAcknowledged()) {
                                Person person = contactsService.getIndoonaContactByMsisdn(callRecordName);
                                if (person != null) {
                                    canRemoveContact = ContactsUtils.isBlocked(person.getIdentifier());
                                    canAddContact = !canRemoveContact;
                                }
                            }
                        }
                    }
                    // Update shows whenever the label equals the name, whatever the contacts
                    // service returned.
                    canUpdateContact = callRecord.getLabel().equals(callRecord.getName());
                }
            }
            menu.getItem(0).setVisible(canAddContact);
            menu.getItem(1).setVisible(canRemoveContact);
            menu.getItem(3).setVisible(canUpdateContact);

            return true;
        }

    }

    protected boolean isMenuItemVisible(MenuItem menuItem, List<CallRecord> selectedContacts) {
        return true;
    }

    public boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * The current mode is finished before the toggle and restarted after it, so the menu is
     * prepared again for the new selection. A null row returns false and leaves the mode finished.
     */
    public boolean toggleItemSelection(AdapterView<?> list, int position) {
        boolean result = true;
        finishActionMode();
        CallRecord callRecord = (CallRecord) list.getItemAtPosition(position);
        if (callRecord != null) {
            host.getListView().setItemChecked(position, !host.getListView().isItemChecked(position));
            startActionMode();
        } else {
            result = false;
        }
        return result;
    }
    /**
     * Nulls the field itself as well, so isActionModeActive is false right after this call.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Supplies the list whose checked positions form the selection, the activity that hosts the
     * action mode, and the handler for chosen menu items.
     */
    public interface CallHistoryHost {
        ListView getListView();
        void handleMenuAction(List<CallRecord> selectedCallRecords, MenuItem item);
        AppCompatActivity getHostActivity();
    }

}
