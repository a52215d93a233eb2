/*
 * A framework-action-mode variant of MessageSelectionHelper for API 11 and later, in which the
 * list view's multi-choice mode checks rows itself. ChatMultiChoiceListener inflates the chat menu
 * and shows only the actions that canApplyToAll of the checked messages. It passes the chosen
 * action and items to host.onItemsAction. endSelection finishes the ActionMode captured when the
 * mode is created.
 */
package com.jalletec.indoona.app.ui;

import android.annotation.TargetApi;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.message.BaseStanza;

import java.util.List;

/**
 * Multi selection helper for API 11 and higher
 *
 * Class MessageActionModeHelper.java
 */
@TargetApi(11)
public class MessageActionModeHelper extends MessageSelectionHelper{

    private ChatMultiChoiceListener callback;
    /**
     * Set in onCreateActionMode and cleared only by endSelection.
     */
    private ActionMode actionMode;

    public MessageActionModeHelper(SelectionHost host) {
        super(host);
        callback = new ChatMultiChoiceListener();
    }

    public ChatMultiChoiceListener getCallback() {
        return callback;
    }

    /**
     * Overrides the base method to finish the framework mode instead of the support-library one,
     * then notifies the host.
     */
    @Override
    public void endSelection() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        if (host != null) {
            host.onSelectionEnded();
        }
    }

    @Override
    public void selectFailedItem(AdapterView<?> parent, int position) {
        //NOTE: selection toggle is performed automatically by the OS
    }

    public class ChatMultiChoiceListener implements
            AbsListView.MultiChoiceModeListener {

        private ChatMultiChoiceListener() {
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            SparseBooleanArray checked = host.getListView().getCheckedItemPositions();
            host.onItemsAction(getSelectedItems(checked), item);
            mode.finish(); // Action picked, so close the CAB
            return true;
        }


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // An analytics event Chat/Tap/Edit is sent each time the mode opens.
            AnalyticsFacade.getInstance().sendEvent("Chat", "Tap", "Edit");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.chat_fragment_cab, menu);
            actionMode = mode;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Only notifies the host. Unlike the base callback, it does not clear the checked
            // rows.
            if (host != null) {
                host.onSelectionEnded();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Here you can perform updates to the CAB due to
            // an invalidate() request

            SparseBooleanArray checked = host.getListView().getCheckedItemPositions();
            host.getListView().getCheckedItemCount();

            List<BaseStanza> contacts = getSelectedItems(checked);
            // Follows the same rule as the base class: an item is shown only when it applies to
            // every checked message, so an empty selection hides all items.
            for (int i = 0; i < menu.size(); i++) {
                boolean visible = canApplyToAll(menu.getItem(i), contacts);

                menu.getItem(i).setVisible(visible);
            }

            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // invalidate re-runs onPrepareActionMode so menu visibility follows each check change.
            // The title is the checked count.
            mode.invalidate();
            mode.setTitle(String.valueOf(host.getListView().getCheckedItemCount()));
        }
    }
}
