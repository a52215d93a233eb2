/*
 * Runs a generic contextual action bar for multi-selecting list rows. The checked positions are
 * handed to the host as Integers, along with the chosen menu item. The menu is inflated from the
 * blocked-users resource and every entry is shown. toggleItemSelection flips a row and restarts
 * the mode, so the menu is refreshed after each change.
 */
package com.jalletec.indoona.app.ui;

import android.support.v7.app.AppCompatActivity;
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

public class MultiSelectController {
    protected MultiSelectHost activeHost;
    private ActionMode actionMode;
    private ActionMode.Callback callback;
    
    /**
     * The host supplies the list, the activity for the support action mode, and the handler that
     * receives the selected positions.
     */
    public interface MultiSelectHost {
        ListView getListView();
        void handleMenuAction (List<Integer> selectedPositions, MenuItem item);
        AppCompatActivity getHostActivity();
    }
    
    public MultiSelectController (MultiSelectHost host) {
        activeHost = host;
    }
    
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Passes the checked positions to the host, then calls finish() on the mode, as
            // finishActionMode does.
            SparseBooleanArray checkedItems = activeHost.getListView().getCheckedItemPositions();
            List<Integer> positions = getSelectedPositions(checkedItems);
            activeHost.handleMenuAction(positions, item);
            mode.finish();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.blockedusers_fragment_cab, menu);
            return true;
        }

        /**
         * Clears the choices, unlike the call-history variant, which also unchecks each child
         * index.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            activeHost.getListView().clearChoices();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Every item is made visible on each prepare, whatever is selected.
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(true);
            }
            return true;
        }
    }

    /**
     * Keeps only positions whose value is true: {2:true, 5:false, 7:true} gives [2, 7].
     */
    protected List<Integer> getSelectedPositions(SparseBooleanArray checkedItems) {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0 ; i < checkedItems.size(); i++) {
           if (checkedItems.valueAt(i)) {
              result.add(new Integer(checkedItems.keyAt(i)));
           }
        }
        return result;
    }
    
    /**
     * An existing mode is reused; invalidate() runs on it either way.
     */
    public void startActionMode() {
        if (actionMode == null) {
            callback = new ActionModeCallback();
            actionMode = activeHost.getHostActivity().startSupportActionMode(callback);
        }
        actionMode.invalidate();
    }
    
    public boolean isActionModeActive() {
        return actionMode != null;
    }
    
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }
    
    /**
     * Returns true when the click closed an open mode and cleared its choices.
     */
    public boolean dismissOnClick(AdapterView<?> parent, int position) {
        boolean result;
        if (isActionModeActive()) {
            finishActionMode();
            activeHost.getListView().clearChoices();
            result = true;
        } else {
            result = false;
        }
        return result;
    }
    
    /**
     * Adapter rows must be Strings, or the cast throws ClassCastException. A null row returns
     * false and leaves the mode finished.
     */
    public boolean toggleItemSelection(AdapterView<?> parent, int position) {
        boolean result = true;
        finishActionMode();
        String msisdn = (String)parent.getItemAtPosition(position);
        if (msisdn != null) {
            activeHost.getListView().setItemChecked(position, !activeHost.getListView().isItemChecked(position));
            startActionMode();
        } else {
            result = false;
        }
        return result;
    }
}
