/*
 * Lists the roster contacts and own entries whose notification count is nonzero, and asks the base
 * list to reload on roster updates. loadItems rebuilds that list from
 * XmppGeneralManager.trimCompleted() and sums the counts into totalCount, which updateClearButton
 * reads to show or hide the clear-all button. The clear-all button enqueues a PeerInfoOperation
 * for each listed entry's user and then opens the end drawer. Tapping a row starts a chat with
 * that entry and opens the same drawer.
 */
package com.jalletec.indoona.app.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.DrawerActivity;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.roster.RosterContact;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends RosterListFragment {
    private View clearAllButton;
    /**
     * Sum of the notification counts found by the last loadItems; zero keeps the clear-all button
     * hidden.
     */
    private int totalCount = 0;

    @Override
    protected String getLoaderName() {
        return NotificationFragment.class.getCanonicalName();
    }

    @Override
    protected int getLoaderId() {
        return 382637862;
    }

    @Override
    protected boolean shouldReloadOnRosterUpdate() {
        return true;
    }

    @Override
    protected List<RosterContact> loadItems() {
        // Reset first, so a load that finds no manager leaves zero rather than the previous sum.
        totalCount = 0;
        List<RosterContact> rosterContactList = new ArrayList<>();
        // When the manager is null the list comes back empty and the button visibility is left as
        // it was.
        if(XmppGeneralManager.trimCompleted()!=null) {
            List<RosterContact> contacts = new ArrayList<>();
            // Iterates over a copy made here with addAll, not over the manager's list itself.
            contacts.addAll(XmppGeneralManager.trimCompleted().getContacts());
            for (RosterContact contact : contacts) {
                if (contact != null && contact.getRosterEntry() != null) {
                    int count = contact.getRosterEntry().getNotificationCount();
                    // Any nonzero count qualifies; for example, counts 3 and 2 on two contacts add
                    // up to a totalCount of 5.
                    if (count != 0) {
                        totalCount = count + totalCount;
                        rosterContactList.add(contact);
                    }
                }
            }
            List<RosterContact> ownContacts = new ArrayList<>();
            ownContacts.addAll(XmppGeneralManager.trimCompleted().getOwnEntries());
            for (RosterContact ownContact : ownContacts) {
                if (ownContact != null && ownContact.getRosterEntry() != null) {
                    int count = ownContact.getRosterEntry().getNotificationCount();
                    if (count != 0) {
                        totalCount = count + totalCount;
                        rosterContactList.add(ownContact);
                    }
                }
            }
            // Refreshes the clear-all button from the totalCount just computed.
            reloadRoster();
        }
        return rosterContactList;
    }

    private void reloadRoster(){
        updateClearButton();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_notifications;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.setEmptyView(view.findViewById(R.id.empty));
        // Until this runs the button is null and updateClearButton does nothing.
        clearAllButton = view.findViewById(R.id.action_clear_all);
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsFacade.getInstance().sendEvent("Notifications", "Reset", "Panel");
                for(int i=0; i<adapter.getItemCount(); i++){
                    Object item = adapter.getItem(i);
                    if(item!=null && item instanceof RosterContact) {
                        // Items come from loadItems, which keeps only contacts whose roster entry
                        // is non-null.
                        String contactJid = ((RosterContact) item).getRosterEntry().getUser();
                        removeNotification(contactJid);
                    }
                }
                openEndDrawer();
            }
        });
        // loadItems may already have run before the button existed, so its visibility is set here
        // from the current total.
        updateClearButton();
        return view;
    }

    private void updateClearButton(){
        if(clearAllButton!=null){
            if(totalCount==0){
                // INVISIBLE rather than GONE, so the button keeps its place in the layout.
                clearAllButton.setVisibility(View.INVISIBLE);
            } else {
                clearAllButton.setVisibility(View.VISIBLE);
            }
        }
    }
    private void removeNotification(String jid){
        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), new XmppGeneralManager.PeerInfoOperation(jid), null, null, null, 0L);
    }

    private void openEndDrawer(){
        // The drawer opens only when the hosting activity is a DrawerActivity.
        if(getMainActivity()!=null && getMainActivity() instanceof DrawerActivity) {
            ((DrawerActivity) getMainActivity()).openDrawer(Gravity.END);
        }
    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, View view, int position, long id) {
        AnalyticsFacade.getInstance().sendEvent("Notifications", "Tap", "Panel");
        // Reads from the fragment's own adapter, not from the adapter parameter.
        Object item = this.adapter.getItem(position);
        if(item !=null && item instanceof RosterContact) {
            if (getMainActivity() != null) {
                // The chat starts only with a main activity present, while the drawer is still
                // attempted either way.
                ChatActivity.startChatFromFragment(this, ((RosterContact) item).getRosterEntry());
            }
            openEndDrawer();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, View view, int position, long id) {
        // Consumes the long press without any action.
        return true;
    }
}
