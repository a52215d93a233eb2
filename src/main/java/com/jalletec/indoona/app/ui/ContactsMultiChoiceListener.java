/*
 * Drives a list's contextual action bar for multiple selection. The list is given the one listener
 * this class creates, and getModeListener returns that same instance each time. The listener
 * inflates the other-contacts action menu, keeps the count of checked rows as the bar's title, and
 * passes the checked positions with a tapped action to the host.
 */
package com.jalletec.indoona.app.ui;

import android.annotation.TargetApi;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.jalletec.indoona.R;

/**
 * Multi selection helper for API 11 and higher
 *
 * Class ContactsMultiChoiceListener.java
 */
@TargetApi(11)
public class ContactsMultiChoiceListener extends ListSelectionMode {

    private OtherContactsModeListener listener;

    public ContactsMultiChoiceListener(ListSelectionHost host) {
        super(host);
        listener = new OtherContactsModeListener();
    }

    public OtherContactsModeListener getModeListener() {
        return listener;
    }

    /**
     * Listener for the list's multi-choice action mode; the list tracks checked rows itself.
     */
    public class OtherContactsModeListener implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The positions come from the list's own checked array at the moment of the tap;
            // finishing the mode afterwards makes the framework call onDestroyActionMode, which
            // ends selection through finishActionMode.
            host.onSelectionAction(getCheckedPositionList(host.getListView().getCheckedItemPositions()), item);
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
            finishActionMode();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The title is the total checked, not this row's change: unchecking one of two rows
            // shows "1".
            mode.setTitle(String.valueOf(host.getListView().getCheckedItemCount()));
        }
    }
}
