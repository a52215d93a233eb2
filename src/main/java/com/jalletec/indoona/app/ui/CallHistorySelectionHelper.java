/*
 * Drives the framework contextual action bar for multi-selection in the call history list on API
 * 11 and later. The host supplies the list view and activity. Each callback reads the list's
 * checked positions and turns them into CallRecord objects with getSelectedContacts, then either
 * refreshes which menu items are visible or passes the selection and chosen item to
 * host.handleMenuAction. Checking or unchecking a row invalidates the mode, which re-runs
 * onPrepareActionMode so the menu keeps matching the current selection.
 */
package com.jalletec.indoona.app.ui;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.core.call.CallRecord;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;

import java.util.List;

/**
 * Multi selection helper for API 11 and higher
 *
 * Class CallHistorySelectionHelper.java
 */
@TargetApi(11)
public class CallHistorySelectionHelper extends CallHistorySelection {


    /**
     * The single listener, created in the constructor and returned by getCallback for use as the
     * list's multi-choice listener.
     */
    private CallHistoryActionCallback callback2;

    public CallHistorySelectionHelper(CallHistoryHost host) {
        super(host);
        callback2 = new CallHistoryActionCallback();
    }

    public CallHistoryActionCallback getCallback() {
        return callback2;
    }

    public class CallHistoryActionCallback implements AbsListView.MultiChoiceModeListener {

        /**
         * The constructor is private, so instances come only from the enclosing helper and share
         * its host.
         */
        private CallHistoryActionCallback() {
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The action receives every record checked at the moment of the click, and finishing
            // the mode afterwards closes the bar and triggers onDestroyActionMode.
            SparseBooleanArray checked = host.getListView().getCheckedItemPositions();
            host.handleMenuAction(getSelectedContacts(checked), item);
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
            // Cleanup is delegated to finishActionMode, so closing the bar by any route runs the
            // same teardown.
            finishActionMode();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // In the first pass, isMenuItemVisible shows or hides each item for the whole
            // selection. The items at positions 0, 1 and 3 are then overridden below.
            SparseBooleanArray checked = host.getListView().getCheckedItemPositions();
            List<CallRecord> contacts = getSelectedContacts(checked);
            for (int i = 0; i < menu.size(); i++) {
                boolean visible = isMenuItemVisible(menu.getItem(i), contacts);
                menu.getItem(i).setVisible(visible);
            }

            // The three flags stay false unless exactly one record is selected, so with several
            // rows checked the items at positions 0, 1 and 3 are always hidden.
            boolean canAddContact = false;
            boolean hasContact = false;
            boolean showInfo = false;

            if (contacts.size() == 1) {
                CallRecord hist = contacts.get(0);
                if (hist != null) {
                    String number = hist.getName();
                    String msisdn = hist.getNumber();
                    android.support.v7.app.AppCompatActivity activity = host.getHostActivity();
                    // The lookup needs a non-empty getName value and a BaseActivity host, because
                    // the contacts service comes from BaseActivity. Otherwise both contact flags
                    // stay false.
                    if (!TextUtils.isEmpty(number) && activity instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        ContactsService cService = baseActivity.getContactsService();
                        if (cService != null) {
                            // Incoming and missed calls are looked up by getNumber. Other calls
                            // count only when acknowledged, and are matched to an indoona contact
                            // by getName and then checked by that contact's identifier.
                            if (hist.getDirection() == CallRecord.CallDirection.Incoming || hist.getDirection() == CallRecord.CallDirection.Missed) {
                                hasContact = ContactsUtils.isBlocked(msisdn);
                                // Once a lookup runs, canAddContact and hasContact are opposites:
                                // a blocked entry shows item 1 and an unblocked one shows item 0.
                                canAddContact = !hasContact;
                            } else {
                                if (hist.isAcknowledged()) {
                                    Person contact = cService.getIndoonaContactByMsisdn(number);
                                    if (contact != null) {
                                        hasContact = ContactsUtils.isBlocked(contact.getIdentifier());
                                        canAddContact = !hasContact;
                                    }
                                }
                            }
                        }
                    }
                    // Item 3 is shown only when the record's label equals its name. This is
                    // computed even when the contact lookup was skipped.
                    showInfo = hist.getLabel().equals(hist.getName());
                }
            }
            // Positions refer to the item order in callhistory_fragment_cab, so reordering that
            // menu changes which items these flags control.
            menu.getItem(0).setVisible(canAddContact);
            menu.getItem(1).setVisible(hasContact);
            menu.getItem(3).setVisible(showInfo);


            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Invalidating makes the framework call onPrepareActionMode again. The title shows the
            // checked count, for example 3 after three rows are ticked.
            mode.invalidate();
            mode.setTitle(String.valueOf(host.getListView().getCheckedItemCount()));
        }
    }
}
