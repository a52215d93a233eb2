/*
 * Manages multi-selection of chat messages through a support-library action mode, with the host
 * supplying the activity, list view and action handling. startSelection opens or refreshes the
 * action mode. Its callback reads the list's checked positions, maps them to BaseStanza items and
 * shows only the menu items that canApplyToAll of them. toggleItem and selectFailedItem change the
 * checked rows and reopen the mode. endSelection and the callback's destroy hook reset the shared
 * actionMode, so the next start creates a new mode.
 */
package com.jalletec.indoona.app.ui;

import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.ConferenceLifecycleEvent;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.message.MucNotifyEvent;
import com.jalletec.indoona.core.message.PaymentMessage;
import com.jalletec.indoona.core.message.UserEventMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for message list selection management
 *
 * Class MessageSelectionHelper.java
 */
public class MessageSelectionHelper  {

    /**
     * Protected so that MessageActionModeHelper can reach the same host.
     */
    protected SelectionHost host;

    private android.support.v7.view.ActionMode.Callback actionModeCallback;
    /**
     * Non-null while the support action mode is open. startSelection reuses and invalidates it
     * instead of creating another.
     */
    private android.support.v7.view.ActionMode actionMode;

    public MessageSelectionHelper(SelectionHost host) {
        this.host = host;
    }

    public void startSelection() {
        if (actionMode == null) {
            actionModeCallback = new ChatActionModeCallback();
            actionMode = host.getSupportActivity().startSupportActionMode(actionModeCallback);
        }
        // Invalidating triggers onPrepareActionMode, so menu visibility follows the current checks
        // for both a new mode and an existing one.
        actionMode.invalidate();
    }

    public void endSelection() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        if (host != null) {
            host.onSelectionEnded();
        }
    }

    /**
     * Replaces any selection with just the tapped row when that row is a Message2 whose status is
     * FAILED. For any other item, the selection ends and the choices are cleared with nothing
     * checked.
     */
    public void selectFailedItem(AdapterView<?> parent, int position) {
        endSelection();
        host.getListView().clearChoices();
        BaseStanza item = (BaseStanza) parent.getItemAtPosition(position);
        if (item != null && item instanceof Message2) {
            Message2 message = (Message2) item;
            if(Message2.MessageStatus.FAILED.equals(message.getStatus())) {
                host.getListView().setItemChecked(position, true);
                startSelection();
            }
        }
    }

    /**
     * Ends the current mode, flips the tapped row's checked state and reopens the mode. For a
     * non-Message2 row it returns false, leaves the row untoggled and keeps the selection closed.
     */
    public boolean toggleItem(AdapterView<?> parent, int position) {
        endSelection();
        boolean isValid = true;
        BaseStanza item = (BaseStanza) parent.getItemAtPosition(position);
        if (item != null && item instanceof Message2) {
            host.getListView().setItemChecked(position, !host.getListView().isItemChecked(position));
            startSelection();
        } else {
            isValid = false;
        }

        return isValid;
    }


    protected boolean canApplyToAll(MenuItem item, List<BaseStanza> selectedItems) {
        // With no selection, no action applies.
        if (null == selectedItems || selectedItems.isEmpty()) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.action_copy:
            case R.id.action_forward:
                // Copy is limited to a single message. Forward shares this case but has no count
                // limit, so it goes on to the per-item check.
                if (R.id.action_copy == item.getItemId()) {
                    if (selectedItems.size() > 1) {
                        return false;
                    }
                }
                break;
        }

        boolean allapply = true;
        // Every selected stanza must allow the action. For example, forward with one sent text
        // message and one FAILED message gets false from the second canApply, so the result is
        // false.
        for (int i = 0; i < selectedItems.size(); i++) {
            BaseStanza stanza = selectedItems.get(i);
            boolean valid = canApply(item, stanza);
            allapply = allapply && valid;
        }
        return allapply;
    }


    /**
     * For a Message2, delete and delete older are always allowed and copy only for TEXT. Send is
     * only for FAILED messages, and forward only when neither FAILED nor PENDING and not a
     * sticker. Event-type stanzas allow only delete. Anything else, including null, returns false.
     */
    protected boolean canApply(MenuItem item, BaseStanza stanza) {
        if (stanza instanceof Message2) {
            Message2 message = (Message2) stanza;
            switch (item.getItemId()) {
                case R.id.action_delete:
                case R.id.action_delete_older_than:
                    return true;
                case R.id.action_copy:
                    if (Message2.MessageType.TEXT.equals(message.getType())) {
                        return true;
                    }
                    break;
                case R.id.action_send:
                    if (Message2.MessageStatus.FAILED.equals(message.getStatus())) {
                        return true;
                    }
                    break;
                case R.id.action_forward:
                    if (!Message2.MessageStatus.FAILED.equals(message.getStatus()) &&
                            !Message2.MessageStatus.PENDING.equals(message.getStatus()) ) {
                        return (Message2.MessageType.STICKER != ((Message2) stanza).getType());
                    }
                    break;
                default:
                    break;
            }
        } else if(stanza instanceof UserEventMessage || stanza instanceof MucNotifyEvent
                || stanza instanceof PaymentMessage || stanza instanceof ConferenceLifecycleEvent){
            switch (item.getItemId()) {
                case R.id.action_delete:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }


    /**
     * Walks the checked-position array in ascending key order and keeps only entries whose value
     * is true, since the array may hold false entries for rows that were unchecked. Each kept
     * position is mapped to its adapter item.
     */
    protected List<BaseStanza> getSelectedItems(SparseBooleanArray checked) {
        List<BaseStanza> contacts = new ArrayList<BaseStanza>();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                int checkedPosition = checked.keyAt(i);
                BaseStanza contact = (BaseStanza) host.getListView().getItemAtPosition(checkedPosition);
                contacts.add(contact);
            }
        }
        return contacts;
    }


    /**
     * The private support-library callback created by startSelection. It shares actionMode with
     * the outer helper.
     */
    private class ChatActionModeCallback implements
            android.support.v7.view.ActionMode.Callback {
        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            SparseBooleanArray checked = host.getListView().getCheckedItemPositions();
            host.onItemsAction(getSelectedItems(checked), item);
            mode.finish();
            return true;
        }


        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // The same Chat/Tap/Edit analytics event is sent here when this mode opens.
            AnalyticsFacade.getInstance().sendEvent("Chat", "Tap", "Edit");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.chat_fragment_cab, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Destroying the mode clears all choices and unchecks each position from 0 up to the
            // child count. It then drops actionMode so the next startSelection creates a fresh
            // mode. Unlike endSelection, it does not call host.onSelectionEnded.
            host.getListView().clearChoices();
            for (int i = 0; i <host.getListView().getChildCount(); i++) {
                host.getListView().setItemChecked(i, false);
            }
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            SparseBooleanArray checked = host.getListView().getCheckedItemPositions();
            List<BaseStanza> contacts = getSelectedItems(checked);
            for (int i = 0; i < menu.size(); i++) {
                boolean visible = canApplyToAll(menu.getItem(i), contacts);

                menu.getItem(i).setVisible(visible);
            }
            return true;
        }
    }

    /**
     * The contract the owning screen implements. It supplies the activity that hosts the action
     * mode and the list view whose checked rows are read, receives the chosen action with its
     * items, and is told when the selection ends.
     */
    public interface SelectionHost {

        android.support.v7.app.AppCompatActivity getSupportActivity();

        ListView getListView();

        void onItemsAction(List<BaseStanza> items, MenuItem menuItem);

        void onSelectionEnded();

    }
}
