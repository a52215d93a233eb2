/*
 * Shows the blocked users and lets the user unblock a multi-selection of them. Two paths fill the
 * same users list. loadBlockedUsers runs on attach and on every black-list-updated local
 * broadcast; it queues a SelfInfoOperation and on success stores the users in ContactsService,
 * resolves names, sorts and rebinds. The loader started from onReady reads ContactsService's
 * cached blocked users, but its result is only applied while the loaded flag is still false.
 * Selection uses ChoiceModeHelper from Honeycomb on and MultiSelectController below it. Checked
 * positions are saved and reapplied on rebind. Unblocking queues one PeerNameOperation per
 * selected row, and only the last one reloads.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.ChoiceModeHelper;
import com.jalletec.indoona.app.ui.MultiSelectController;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.app.helpers.ViewUtils;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.DisplayContactDataHolder;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.operation.XmppGeneralManager.FetchUsersOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager.PeerNameOperation;
import com.jalletec.indoona.core.operation.XmppGeneralManager.SelfInfoOperation;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BlockedUsersFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<XmppUser>>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MultiSelectController.MultiSelectHost {

    /**
     * Self reference handed to each adapter, which uses it for contact lookups through
     * getContactData.
     */
    BaseFragment baseFragment;
    private BlockedUsersAdapter adapter;
    private ListView listView;
    private View rootView;
    private MultiSelectController legacyChoiceHelper;
    private ChoiceModeHelper choiceModeHelper;
    /**
     * Positions restored from saved state; updateListView reapplies them after every rebind, and a
     * successful reloading unblock clears them.
     */
    private ArrayList<Integer> checkedItems;
    private BroadcastReceiver contactsReceiver;

    /**
     * Shared list that both loading paths clear and refill in place; each adapter is built on this
     * same instance.
     */
    List<XmppUser> users = new ArrayList<>();



    /**
     * True when the saved state contained at least one checked position.
     */
    boolean hasRestoredSelection = false;
    /**
     * Set once SelfInfoOperation succeeds; from then on onUsersLoaded ignores loader results, so
     * the cached list cannot replace the fetched one.
     */
    private Boolean loaded = false;

    public BlockedUsersFragment() {
    }

    /**
     * MultiSelectHost hook; it is null when the host is not a BaseActivity.
     */
    @Override
    public android.support.v7.app.AppCompatActivity getHostActivity() {
        return super.getMainActivity();
    }

    @Override
    public void onLoadFinished(Loader<List<XmppUser>> loader, List<XmppUser> data) {
        onUsersLoaded(loader, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseFragment = this;
        this.setHasOptionsMenu(true);
        // Only restored from Honeycomb on, which matches the only case in which
        // onSaveInstanceState writes the key.
        if (savedInstanceState != null) {
            // restore state if possible
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                checkedItems = (ArrayList<Integer>) savedInstanceState.get("KEY_CHECKED_ITEMS");
                if (checkedItems != null) hasRestoredSelection = checkedItems.size() > 0;
            }
        }

        // Exactly one helper is created for the running API level; updateChoiceMode and the click
        // handlers branch on the same test, so the other field stays null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            legacyChoiceHelper = new MultiSelectController(this);
        } else {
            choiceModeHelper = new ChoiceModeHelper(this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before onCreate, so the fetch starts before the choice helpers exist; the
        // success callback only builds the adapter while an activity is attached.
        loadBlockedUsers();


        // receiver to know when we should reload the list
        contactsReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                String action = intent.getAction();

                // Every black-list change, including those this fragment broadcasts after
                // unblocking, triggers a fresh fetch.
                if (ContactsService.ACTION_BLACK_LIST_UPDATED.equals(action)) {
                    loadBlockedUsers();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ContactsService.ACTION_BLACK_LIST_UPDATED);
        // Registered on attach and unregistered in onDetach, so the receiver lives exactly as long
        // as the attachment.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactsReceiver, filter);
    }

    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactsReceiver);

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Before Honeycomb the selection is not saved at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && listView != null) {
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            List<Integer> currentlyChecked = new ArrayList<Integer>();
            if ((adapter != null) && (checked != null)) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (checked.get(i)) {
                        // getItemId returns the position, so positions are stored; for example,
                        // rows 0 and 2 checked save [0, 2].
                        currentlyChecked.add((int) adapter.getItemId(i));
                    }
                }
                outState.putIntegerArrayList("KEY_CHECKED_ITEMS", (ArrayList<Integer>) currentlyChecked);
            }
            // Any open selection mode is closed once its positions have been saved.
            this.updateChoiceMode();
        }
    }

    /**
     * Finishes the current selection mode.
     */
    private void updateChoiceMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            legacyChoiceHelper.finishActionMode();
        } else {
            choiceModeHelper.finishActionMode();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_blocked_users, container, false);

        listView = (ListView) rootView.findViewById(R.id.blockedUsers);
        // shown when there is no data
        listView.setEmptyView(rootView.findViewById(R.id.empty));

        // Below Honeycomb the list uses single choice, and MultiSelectController tracks the
        // selection; otherwise modal multi-choice runs its action mode through choiceModeHelper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(choiceModeHelper.getMultiChoiceModeListener());

        }

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // A retained instance keeps its adapter across view recreation; it is rebuilt for the new
        // ListView, reusing the earlier display names and the shared users list.
        if (adapter != null) {
            adapter = new BlockedUsersAdapter(getMainActivity(), adapter.displayNames, users, baseFragment, listView);
            updateListView();
        }

        // The host must be a BaseActivity with a support action bar; the title and Up button are
        // set every time the view is created.
        android.support.v7.app.ActionBar actionBar = getMainActivity().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(getMainActivity().getResources().getString(R.string.xmpp_blocked_user_title));

        return rootView;

    }


    public void loadBlockedUsers() {
        setLoading(true);
        final SelfInfoOperation op = new SelfInfoOperation();
        // Runs on the trimCompleted queue, with both callbacks posted to the fragment's handler.
        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), op, getHandler(), new Runnable() {
            @Override
            public void run() {
                // Set first so that any loader delivery arriving afterwards leaves this result
                // alone.
                loaded = true;
                // Refilled in place because existing adapters hold this same list.
                users.clear();
                users.addAll(op.getUsers());

                ContactsService service = ContactsService.getInstance();
                if (service != null) {
                    // Pushes the fetched list into ContactsService, whose blocked-user cache the
                    // loader reads.
                    service.replaceBlockedUsers(users, false);
                }

                List<String> displayNames=new LinkedList<String>();


                // When detached, the users list and the service are still updated, but no adapter
                // is built and loading is not cleared.
                if (getActivity() != null) {

                    // fill display names
                    for (int i = 0; i < users.size(); i++) {
                        // Each name comes from the host's contact data and falls back to the
                        // user's own display name.
                        displayNames.add( getMainActivity().loadContactData(users.get(i).getDisplayId(), users.get(i).getDisplayName()).getDisplayName());
                    }


                    // Sorting happens after the names are collected, so it reorders users but not
                    // displayNames.
                    Collections.sort(users, new XmppUser.UserNameComparator());

                    adapter = new BlockedUsersAdapter(getMainActivity(), displayNames, users, baseFragment, listView);
                    updateListView();
                    setLoading(false);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Logger.log("INDOONA3","TEST list: error");
                // On failure, the UI is touched only while the fragment is still added.
                if (isAdded()) {
                    setLoading(false);
                    getMainActivity().showErrorDialog(BlockedUsersFragment.this.getString(R.string.alert_operation_failed));
                }
            }
        }, 0);

    }

    /**
     * Unblock selected user (by index).
     */
    public void unblockUser(int pos, final boolean reload) {
        // Builds a full address from the display id and the configured domain; pos is read now,
        // before any reload changes the list.
        String rawAddress = XmppUtils.joinJid(users.get(pos).getDisplayId(), XmppUtils.getConfigDomain(true));

        final PeerNameOperation op = new PeerNameOperation(rawAddress);

        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), op, getHandler(), new Runnable() {
            @Override
            public void run() {
                // Smack's parseName keeps only the name part of the resolved peer address, and
                // that name is the key removed from the service.
                String xmppAddress = org.jivesoftware.smack.util.StringUtils.parseName(op.getPeerName());

                ContactsService service = ContactsService.getInstance();
                if (service != null) {
                    service.removeBlockedUser(xmppAddress);
                }

                // Only the call with reload true clears the selection, broadcasts and reloads; the
                // broadcast also reaches this fragment's own receiver, which calls
                // loadBlockedUsers again.
                if (isAdded() && reload) {
                    if (checkedItems != null) {
                        checkedItems.clear();
                    }

                    listView.clearChoices();
                    updateChoiceMode();

                    // notify that the black list changed
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(ContactsService.ACTION_BLACK_LIST_UPDATED));

                    loadBlockedUsers();
                }



            }
        }, new Runnable() {
            @Override
            public void run() {
                // On failure, selection mode is closed and the list is left as it was.
                if (isAdded()) {
                    updateChoiceMode();

                    getMainActivity().showErrorDialog(BlockedUsersFragment.this.getString(R.string.alert_operation_failed));
                }
            }
        }, 0);



    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Below Honeycomb, a click may be taken by the controller to dismiss its selection; a
            // plain click has no other effect.
            if (legacyChoiceHelper.dismissOnClick(parent, position)) return;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long click toggles the row through whichever helper matches the API level, and that
        // helper's return value is passed on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return choiceModeHelper.toggleItemSelection(parent, position);

        return this.legacyChoiceHelper.toggleItemSelection(parent, position);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.log("INDOONA3","CLICK ITEM: "+item.getItemId());

        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the host activity instead of popping a back stack.
                getMainActivity().finish();
                result = true;
                break;


            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onReady() {
        initLoader();
    }

    private void initLoader() {
        // The loader starts only when the host exposes a contacts service; the cast assumes a
        // BaseActivity host.
        if (getActivity() == null || ((BaseActivity) getActivity()).getContactsService() == null)
            return;

        LoaderManager lm = getActivity().getSupportLoaderManager();
        // Uses id 0 in the activity's loader manager; initLoader reuses an existing loader with
        // that id instead of creating a new one.
        lm.initLoader(0, null, this);
    }


    @Override
    public void handleMenuAction(List<Integer> items, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // For example, items [1, 3] lead to unblockUser(1, false) and then unblockUser(3,
                // true); both positions are read before any reload.
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    unblockUser(items.get(i), i == size - 1);
                }
                break;
        }
    }

    @Override
    public ListView getListView() {
        return listView;
    }


    private void updateListView() {
        if (listView != null) {
            listView.setAdapter(adapter);

            // A rebind resets the list's checks, so the stored positions are set again on each new
            // adapter.
            if (checkedItems != null) {
                listView.clearChoices();
                for (Integer integer : checkedItems) {
                    listView.setItemChecked(integer, true);
                }
            }
        }
    }

    // List Loader

    @Override
    public Loader<List<XmppUser>> onCreateLoader(int i, Bundle bundle) {
        return new BlockedUsersLoader(getActivity(), getMainActivity().getContactsService());
    }

    public void onUsersLoaded(Loader<List<XmppUser>> arg0, List<XmppUser> arg1) {
        // Used only until loadBlockedUsers succeeds; here the names are the users' own display
        // names, with no lookup through the host.
        if(!loaded) {
            users.clear();
            users.addAll(arg1);
            List<String> displayNames = new ArrayList<>();

            for (XmppUser u : users) {
                displayNames.add(u.getDisplayName());
            }


            adapter = new BlockedUsersAdapter(getMainActivity(), displayNames, users, baseFragment, listView);

            updateListView();
            setLoading(false);
        }

    }

    @Override
    public void onLoaderReset(Loader<List<XmppUser>> arg0) {

    }

    /**
     * Reads blocked users from ContactsService's cache on a background thread for the loader
     * manager.
     */
    private static class BlockedUsersLoader extends AsyncTaskLoader<List<XmppUser>> {

        private List<XmppUser> users = new ArrayList<>();
        private ContactsService contactsService;



        public BlockedUsersLoader(Context context, ContactsService cs) {
            super(context);
            this.contactsService = cs;
        }


        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Loads again on every start; no earlier result is kept for redelivery.
            forceLoad();
        }

        /**
         * Collects the blocked users of the contacts service, sorted by name.
         */
        public List<XmppUser> loadUsers() {


            // Without a service, the result is null instead of a list.
            if (contactsService == null)
                return null;

            // Map order is lost, so the values are copied and then sorted by UserNameComparator.
            HashMap<String, XmppUser> contacts = contactsService.getBlockedUsers();

            // The loader reuses its own list, so each load returns the same instance, refilled.
            users.clear();

            // fill all
            for (Map.Entry<String, XmppUser> entry : contacts.entrySet()) {

                users.add(entry.getValue());
            }

            Collections.sort(users, new XmppUser.UserNameComparator());

            return users;
        }

        @Override
        public List<XmppUser> loadInBackground() {
            return loadUsers();
        }
    }


    /**
     * Row count comes from displayNames, while each row draws its data from users at the same
     * position.
     */
    public class BlockedUsersAdapter extends ArrayAdapter<String> {
        private final Activity activity;
        private final List<String> displayNames;
        private final List<XmppUser> users;
        private final BaseFragment fragment;
        private final ListView listView;

        public BlockedUsersAdapter(Activity activity, List<String> displayNames, List<XmppUser> users, BaseFragment fragment, ListView listView) {
            super(activity, R.layout.view_blocked_user_item, displayNames);
            this.activity = activity;
            this.displayNames = displayNames;
            this.users = users;
            this.fragment = fragment;
            this.listView = listView;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // A new row is inflated on every call and convertView is ignored, so the asynchronous
            // bind below always lands on a row no other position uses.
            final View rowView = inflater.inflate(R.layout.view_blocked_user_item, null, true);

            // set the solid highlight color if selection is checked
            UiUtils.setListItemBackground(rowView, listView.isItemChecked(position));

            // A user without a JID is fetched by identifier and bound when the operation finishes,
            // and the row is returned unbound until then. An empty result leaves it unbound; a
            // failure binds the local user instead.
            if (LinkUtils.isEmpty(users.get(position).getJid())) {
                // Callbacks are posted to the main looper because they update views.
                Handler handler =  new Handler(Looper.getMainLooper());
                List<String> identifiers = new ArrayList<>();

                identifiers.add(users.get(position).getIdentifier());

                final FetchUsersOperation op = new FetchUsersOperation(identifiers);

                OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), op, handler, new Runnable() {
                    @Override
                    public void run() {
                        // This local list shadows the adapter's users field; the failure callback
                        // uses BlockedUsersAdapter.this.users to get the field.
                        List<XmppUser> users = op.getUsers();

                        if(users.size() > 0){
                            XmppUser user = users.get(0);
                            bindUserView(user, rowView);
                        }


                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        bindUserView(BlockedUsersAdapter.this.users.get(position), rowView);
                    }
                }, 0);


            } else {
                bindUserView(users.get(position), rowView);
            }
            return rowView;
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, which is what onSaveInstanceState stores.
            return position;
        }

        protected void bindUserView(XmppUser user, View rowView) {
            String jid = user.getDisplayId();
            TextView tv = (TextView) rowView.findViewById(R.id.message_preview_tv);
            tv.setVisibility(View.VISIBLE);

            // Contact data is looked up by display id, with the user's display name as the
            // fallback name.
            DisplayContactDataHolder contactData = fragment.getContactData(jid, user.getDisplayName());

            String label = contactData.getDisplayName();
            Logger.log("INDOONA3","User namet: "+label);
            String avatarUrl = null;

            if (contactData.getAvatarUrl() != null) {
                avatarUrl = contactData.getAvatarUrl();
            }

            ImageView avatar = (ImageView) rowView.findViewById(R.id.avatar_iv);
            ImageView avatarOverlay = (ImageView) rowView.findViewById(R.id.ivBadge);

            // X-prefixed ids get an avatar with a third-party overlay, no initials and an empty
            // fallback URL, plus a badge taken from the matching contact.
            if (XmppUtils.isXPrefixed(jid)) {
                Drawable overlay = ResourcesCompat.getDrawable(getResources(), R.drawable.defaultavatar_thirdparty_contact, null);

                new AvatarBuilder(getActivity()).setFullName(jid, label)
                        .setImageUrl(avatarUrl)
                        .setFallbackUrl("")
                        .setShowInitials(false)
                        .setShowOverlay(true)
                        .setOverlay(overlay)
                        .setSizeResource(R.dimen.user_avatar_listing)
                        .loadInto(avatar);


                ContactsService service = ContactsService.getInstance();
                UserAddress contact = null;
                if (service != null) {
                    contact = service.findContact(jid);
                }

                String avatarUrl100 = "";

                if ((contact != null) && (contact instanceof ContactProfile)) {
                    // The profile status string of a ContactProfile serves as the badge image URL.
                    avatarUrl100 = ((ContactProfile) contact).getProfileStatus();
                }

                // A "unique" tag hides both the badge and the status text. An empty status shows
                // the default third-party badge; otherwise Picasso loads the URL as a circle, with
                // that default as placeholder.
                if ((contact instanceof ContactProfile) && ((ContactProfile) contact).hasTag("unique")) {
                    avatarOverlay.setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);
                } else if (TextUtils.isEmpty(avatarUrl100)) {
                    avatarOverlay.setImageResource(R.drawable.defaultavatar_thirdparty);
                    avatarOverlay.setVisibility(View.VISIBLE);
                } else {
                    com.squareup.picasso.Picasso.with(getActivity())
                            .load(avatarUrl100)
                            .placeholder(R.drawable.defaultavatar_thirdparty)
                            .transform(new ViewUtils.CircleTransformation())
                            .into(avatarOverlay);
                    avatarOverlay.setVisibility(View.VISIBLE);
                }



            } else {
                // Other ids get a plain avatar and no badge.
                new AvatarBuilder(Indoona.getAppContext()).setFullName(jid, label)
                        .setImageUrl(avatarUrl).setSizeResource(R.dimen.user_avatar_listing)
                        .loadInto(avatar);

                avatarOverlay.setVisibility(View.GONE);
            }

            TextView nameTextView = (TextView) rowView.findViewById(R.id.name_tv);
            // The label comes from contact data, while the status line below shows the user's own
            // display name.
            nameTextView.setText(label);

            // display name as status
            tv.setText(user.getDisplayName());


        }


    }
}
