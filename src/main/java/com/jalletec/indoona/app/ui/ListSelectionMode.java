/*
 * Runs a contextual action mode for picking rows in the host's ListView. A row click toggles that
 * row's checked state and starts or refreshes the mode. Choosing a menu action hands the checked
 * positions and the menu item to the host, then ends the mode. The actionMode field is shared
 * state: it is set when the mode starts and cleared by finishActionMode or by the destroy
 * callback, which also clears the list's choices.
 */
package com.jalletec.indoona.app.ui;

import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalletec.indoona.R;

import java.util.ArrayList;
import java.util.List;

public class ListSelectionMode {

    private ActionMode.Callback callback;
    private ActionMode actionMode;
    protected ListSelectionHost host;

    public ListSelectionMode(ListSelectionHost host) {
        this.host = host;
    }

    public void startActionMode() {
        if (this.actionMode == null) {
            callback = new ActionModeCallback();
            this.actionMode = host.getHostActivity().startSupportActionMode(this.callback);
        }

        // Invalidating makes the mode call onPrepareActionMode again, so the menu is refreshed on
        // every call, even when the mode was already running.
        actionMode.invalidate();
    }

    public boolean isActionModeActive() {
        return this.actionMode != null;
    }

    public void finishActionMode() {
        if (this.actionMode != null) {
            this.actionMode.finish();
            this.actionMode = null;
        }
    }

    /**
     * Returns true only when an active mode was ended and its choices cleared, so the caller can
     * treat the click as consumed.
     */
    public boolean clearSelectionIfActive(AdapterView<?> parent, int position) {
        if (isActionModeActive()) {
            finishActionMode();
            host.getListView().clearChoices();
            return true;
        }
        return false;
    }

    public boolean toggleItemSelection(AdapterView<?> parent, int position) {
        finishActionMode();
        // The adapter's items must be Strings, or the cast throws; a null item leaves the
        // selection unchanged and returns false.
        String selectedMessage = (String) parent.getItemAtPosition(position);
        if (selectedMessage != null) {
            host.getListView().setItemChecked(position,
                    !host.getListView().isItemChecked(position));
            startActionMode();
            return true;
        } else {
            return false;
        }
    }

    // Supplies the list and the activity used by the selection mode
    public interface ListSelectionHost {
        void onSelectionAction(List<Integer> toInteger, MenuItem item);

        android.support.v7.app.AppCompatActivity getHostActivity();

        ListView getListView();
    }

    // Handles the contextual action mode of the list selection
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            SparseBooleanArray checked = host.getListView().getCheckedItemPositions();
            host.onSelectionAction(getCheckedPositionList(checked), item);
            // Finishing runs onDestroyActionMode, which nulls the mode reference and clears the
            // list's checked rows after each action.
            mode.finish();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.other_contacts_fragment_cab, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field here keeps isActionModeActive correct when the mode ends by any
            // route other than finishActionMode.
            actionMode = null;
            host.getListView().clearChoices();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            for (int index = 0; index < menu.size(); index++) {
                MenuItem item = menu.getItem(index);
                item.setVisible(true);
            }
            return true;
        }
    }

    /**
     * Unchecked rows can stay in the array with a false value, so only true entries are kept. For
     * example, {2:true, 5:false, 7:true} gives [2, 7], in ascending key order.
     */
    protected List<Integer> getCheckedPositionList(SparseBooleanArray checked) {
        List<Integer> checkedPosition = new ArrayList<>();
        for (int index = 0; index < checked.size(); index++) {
            if (checked.valueAt(index) == true) {
                checkedPosition.add(new Integer(checked.keyAt(index)));
            }
        }
        return checkedPosition;
    }
}
