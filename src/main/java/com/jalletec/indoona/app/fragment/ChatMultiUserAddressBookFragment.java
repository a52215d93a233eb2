/*
 * Shows a filterable contact list split into letter sections, lets the user choose contacts, and
 * either hands their identifiers back to the host activity or uses them to create a group chat
 * room. Mode flags come from the arguments or from saved state. In pick and share mode a tap on a
 * row returns at once; otherwise Done and Back buttons appear and taps toggle checkboxes. A loader
 * started from onReady fills items through loadItems. The inner adapter then rebuilds its rows
 * with section headers whenever setFilter runs. The shared selectedItems set is read and written
 * by click handling, checkbox listeners, row binding and identifier collection.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChatMultiUserInitializerActivity;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.contacts.ContactListLoader;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.app.helpers.ViewUtils.CircleTransformation;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.Person;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.ContactsUtils;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.XmppGeneralManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This fragment is used to allow user to create a group from scratch, e.g., choose some contacts and create a group.
 */

public class ChatMultiUserAddressBookFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Object>>, AdapterView.OnItemClickListener
{
    /**
     * These views are bound in onCreateView and stay null until it runs.
     */
    protected ListView listView;
    protected EditText filterEditText;
    protected View rootView;

    /**
     * Created in onAttach and registered with LocalBroadcastManager there; onDetach must
     * unregister this same instance.
     */
    private BroadcastReceiver contactsReceiver;

    /**
     * Set only by loadContacts, so the loader is initialised once per instance and later refreshes
     * go through restartLoader.
     */
    private boolean loaderStarted = false;
    /**
     * Filter text that is reapplied to the adapter after each load and after each blacklist
     * update.
     */
    protected String filterText = "";

    /**
     * In pick mode a tap returns the selection at once and the Done and Back buttons are hidden.
     */
    private boolean pickMode = false;
    /**
     * Forward mode lifts the blocked-user and "group_add" checks in setItemSelected, isEnabled and
     * collectSelectedJids.
     */
    private boolean forwardMode = false; //stiamo facendo forward messaggio
    private boolean shareMode = false;  //stiamo facendo share messaggio
    private boolean chatAddMode = false;
    private boolean selectPaymentRecipient = false;
    /**
     * When non-null, shown in the dialog title view in onCreateView.
     */
    private String title = null;

    /**
     * The unfiltered source rows. The adapter holds this same list, so clearing it here also
     * empties what the adapter rebuilds from.
     */
    protected List<Object> items = new ArrayList<>();
    protected ContactsAdapter adapter = new ContactsAdapter();
    /**
     * A HashSet, so membership depends on the row objects' equals and hashCode, and the order of
     * selection is lost.
     */
    private Set<Object> selectedItems;


    /**
     * When true, Done creates a room from subject, avatarUrl and policy instead of returning
     * identifiers, and loadItems preselects xmppUsersArg.
     */
    private boolean chatClone; //this is a clone of an existing chat -> I read the xmppUsers and the title and we recreate the same room
    /**
     * Existing participants. loadItems keeps them out of the loaded contacts and, when cloning,
     * adds and preselects them itself.
     */
    private ArrayList<UserAddress> xmppUsersArg;
    /**
     * Room settings that are used only when chatClone is set and are passed to createChatRoom.
     */
    private String subject;
    private String avatarUrl;
    private String policy;

    /**
     * Map of blocked users taken from ContactsService in loadContacts and again on each blacklist
     * broadcast.
     */
    private HashMap<String, XmppUser> xmppUsers; //utenti blacklist xmpp bloccati

    /**
     * Links the adapter to the shared items list before any view exists, so that later loads need
     * only refill items.
     */
    public ChatMultiUserAddressBookFragment() {
        adapter.setItems(items);
        adapter.setFilter(filterText);

        selectedItems = new HashSet<>();
    }

    /**
     * Saved state wins over arguments, and both must use the same keys as onSaveInstanceState. On
     * first creation getArguments must be non-null, or the reads below throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (savedInstanceState != null) { //changed orientation / recreate activity
            pickMode = savedInstanceState.getBoolean("CHAT_MULTI_PICK");
            shareMode = savedInstanceState.getBoolean("CHAT_MULTI_SHARE");
            forwardMode = savedInstanceState.getBoolean("CHAT_MULTI_FORWARD");
            chatAddMode = savedInstanceState.getBoolean("CHAT_MULTI_CHAT_ADD");
            selectPaymentRecipient = savedInstanceState.getBoolean("CHAT_MULTI_SELECT_PAYMENT_RECIPIENT");
            chatClone = savedInstanceState.getBoolean("CHAT_MULTI_CHAT_CLONE");
            xmppUsersArg = (ArrayList<UserAddress>) savedInstanceState.getSerializable("CHAT_MULTI_XMPP_USERS");
            subject = savedInstanceState.getString("CHAT_MULTI_SUBJECT");
            policy = savedInstanceState.getString("CHAT_MULTI_POLICY");
            avatarUrl = savedInstanceState.getString("CHAT_MULTI_URL_AVATAR");
            title = savedInstanceState.getString("CHAT_MULTI_TITLE");

        } else {
            pickMode = this.getArguments().getBoolean("CHAT_MULTI_PICK");
            forwardMode = this.getArguments().getBoolean("CHAT_MULTI_FORWARD");
            shareMode = this.getArguments().getBoolean("CHAT_MULTI_SHARE");
            chatAddMode = this.getArguments().getBoolean("CHAT_MULTI_CHAT_ADD");
            selectPaymentRecipient = this.getArguments().getBoolean("CHAT_MULTI_SELECT_PAYMENT_RECIPIENT");
            chatClone = this.getArguments().getBoolean("CHAT_MULTI_CHAT_CLONE");
            xmppUsersArg = (ArrayList<UserAddress>) this.getArguments().getSerializable("CHAT_MULTI_XMPP_USERS");
            subject = this.getArguments().getString("CHAT_MULTI_SUBJECT");
            policy = this.getArguments().getString("CHAT_MULTI_POLICY");
            avatarUrl = this.getArguments().getString("CHAT_MULTI_URL_AVATAR");
            title = this.getArguments().getString("CHAT_MULTI_TITLE");
        }

        // True only when this instance already ran loadContacts, so here the existing loader is
        // restarted instead of being initialised again.
        if (loaderStarted) {
            restartLoader();
        }

    }

    /**
     * Only the mode flags and the room settings are saved. The selection and filter text are not,
     * so they start empty after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Save the fragment's state here

        super.onSaveInstanceState(outState);
        outState.putBoolean("CHAT_MULTI_PICK", pickMode);
        outState.putBoolean("CHAT_MULTI_SHARE", shareMode);
        outState.putBoolean("CHAT_MULTI_FORWARD", forwardMode);
        outState.putBoolean("CHAT_MULTI_CHAT_ADD", chatAddMode);
        outState.putBoolean("CHAT_MULTI_SELECT_PAYMENT_RECIPIENT", selectPaymentRecipient);
        outState.putBoolean("CHAT_MULTI_CHAT_CLONE", chatClone);
        outState.putSerializable("CHAT_MULTI_XMPP_USERS", xmppUsersArg);
        outState.putString("CHAT_MULTI_SUBJECT", subject);
        outState.putString("CHAT_MULTI_POLICY", policy);
        outState.putString("CHAT_MULTI_URL_AVATAR", avatarUrl);
        outState.putString("CHAT_MULTI_TITLE", title);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The list view, title, filter field and buttons below are looked up inside this layout.
        rootView = inflater.inflate(R.layout.fragment_chat_multi_user_addressbook, container, false);

        listView = (ListView) rootView.findViewById(R.id.list);
        // The adapter inflates rows with this inflater, so it must be set before the list asks for
        // any view.
        adapter.setInflater(LayoutInflater.from(getActivity()));

        final TextView titleTv = (TextView) rootView.findViewById(R.id.dialogTitle);
        if (title != null) {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Fast scroll reads the adapter's SectionIndexer methods to jump between letter sections.
        listView.setFastScrollEnabled(true);

      filterEditText = (EditText) rootView.findViewById(R.id.etFilter);
        // On each change the adapter rebuilds its rows from the full items list using the current
        // text.
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                adapter.setFilter(filterEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        UiUtils.hideKeyboard(getActivity(), filterEditText);

        final Button back_btn = (Button) rootView.findViewById(R.id.action_back);
        final Button done_btn = (Button) rootView.findViewById(R.id.action_done);
        // Only group creation shows Done and Back. Pick and share finish from a single tap in
        // onItemClick.
        if (!pickMode && !shareMode) {
            done_btn.setVisibility(View.VISIBLE);
            back_btn.setVisibility(View.VISIBLE);
            back_btn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClicked();
                }
            });
            done_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDoneClicked();
                }
            });

        } else {
            done_btn.setVisibility(View.GONE);
            back_btn.setVisibility(View.GONE);
        }

        return rootView;
    }


    /**
     * Sends RESULT_CANCELED with an empty intent and closes the host activity; it does nothing
     * once the fragment is detached.
     */
    private void onCancelClicked()
    {
        if (getActivity() != null) {
            UiUtils.hideKeyboard(getActivity(), filterEditText);

            Intent i = new Intent();
            getActivity().setResult(Activity.RESULT_CANCELED, i);
            getActivity().finish();
        }

    }

    /**
     * Needs at least one selected row. When cloning it creates the room; otherwise it returns the
     * identifiers to the host. An empty selection shows a warning dialog instead.
     */
    private void onDoneClicked() {

        if (getMainActivity() != null) {
            UiUtils.hideKeyboard(getActivity(), filterEditText);

            if (selectedItems.size()>0) {
                if (chatClone) { //riinvia invitation a tutti
                    List<String> jids = collectSelectedJids();
                    createChatRoom(subject, avatarUrl, policy, jids);

                } else { //riportiamo indietro l'elenco
                    returnSelectedJids();
                }

            } else {
                getMainActivity().showOkDialog(null, getString(R.string.group_creation_no_participants_warning),
                        (DialogInterface.OnClickListener) null);

            }

        }

    }


    /**
     * Turns selectedItems into a list of identifiers. Done and the taps that return at once both
     * use it.
     */
    private List<String> collectSelectedJids() {

        List<String> jids = new ArrayList<>();
        for (Object o : selectedItems) {


            // Every selected object is cast to UserAddress, and only UserAddress rows are ever put
            // into selectedItems here. Rows of blocked users are never returned.
            // Outside forward mode a ContactProfile also needs the "group_add" tag. The order
            // follows the HashSet, not the order of selection.
            if (!ContactsUtils.isBlocked(((UserAddress) o).getIdentifier())) {
                // Outside forward mode a third-party profile without "group_add" is dropped
                // silently, and each one that is added sends one analytics event.
                if (o instanceof ContactProfile && !forwardMode) { //gestione third party
                    if (((ContactProfile) o).hasTag("group_add")) {
                        jids.add(((ContactProfile) o).getIdentifier());
                        AnalyticsFacade.getInstance().sendEvent("ThirdParty", "Add", "Participant");
                    }

                } else if (o instanceof UserAddress) {
                    jids.add(((UserAddress) o).getIdentifier());
                } else if (o instanceof XmppUser) {
                    jids.add(((XmppUser) o).getDisplayId());
                }
            }
        }
        return jids;
    }

    /**
     * The host must be a ChatMultiUserInitializerActivity, or the cast throws ClassCastException.
     */
    private void returnSelectedJids() {

        List<String> jids = collectSelectedJids();

        ((ChatMultiUserInitializerActivity) getActivity()).returnResult(jids);

    }

    /**
     * Creates the room, sets its avatar, invites the given users and opens the chat.
     */
    private void createChatRoom(final String subjectF, final String avatarUrlF, final String policyF, final List<String> jidsF)
    {

        // These locals shadow the fields of the same names, so the callbacks below use the values
        // passed in and not the fields.
        final String subject = subjectF;
        final String avatarUrl = avatarUrlF;
        final String policy = policyF;
        final List<String> jids = jidsF;

        // The room must exist before anything else can happen, because every later step needs its
        // remote id. The avatar, the invitations and the chat screen all run inside the success
        // callback, and the second runnable handles failure.
        final XmppGeneralManager.SessionOperation session = new XmppGeneralManager.SessionOperation(subject, policy);
        OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), session, getHandler(), new Runnable() {

            @Override
            public void run() {

                // Room address set by the completed session operation and used for the avatar, the
                // invitations and the roster lookup.
                final String roomJid = session.getRemoteId();


                Logger.info("create", "room jid: " + roomJid);

                // A Handler bound to the Looper of the thread that runs this callback, used only
                // for the avatar operation.
                final Handler handler = new Handler();

                // The avatar step runs only when an avatar URL was given. Its result is only
                // logged and does not hold back the invitations.
                if (avatarUrl != null) {// Add avatar
                    final XmppGeneralManager.ContactCreateOperation co = new XmppGeneralManager.ContactCreateOperation(roomJid, avatarUrl);
                    OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), co, handler, new Runnable() { // Fine

                        @Override
                        public void run() {
                            Logger.info("XMPP", "Chat group avatar ok");
                        }
                    }, new Runnable() { // Errore

                        @Override
                        public void run() {
                            Logger.info("XMPP", "Chat group avatar no");
                        }
                    }, 0L);
                }

                //invitation

                final String domain = XmppUtils.getConfigDomain(true);
                List<String> jids2 = new ArrayList<>();
                for (String jid : jids) {
                    jids2.add(jid + "@" + domain);
                }

                // Invites the built addresses. On success the admin list that the operation
                // returns is checked against the selected contacts.
                final XmppGeneralManager.GroupMembersOperation io = new XmppGeneralManager.GroupMembersOperation(roomJid, jids2);
                OperationQueue.enqueueOn(XmppGeneralManager.trimCompleted(), io, getHandler(), new Runnable() { // Fine

                    @Override
                    public void run() {
                        ContactsService contactsService = ContactsService.getInstance();
                        // A selected contact whose joined jid appears in this list is reported by
                        // name. With jids [a, b] and only a's joined jid in the list, omitted
                        // holds a's contact name.
                        List<String> affiliations = io.getAdminJids();
                        List<String> omitted = new ArrayList<>();
                        if (contactsService != null) {
                            for (String jid : jids) {
                                UserAddress contact = contactsService.findContact(jid);
                                if (contact != null) { //esiste contatto
                                    for (String afilliation : affiliations) {
                                        if (afilliation.equals(XmppUtils.joinJid(jid, domain))) {
                                            omitted.add(contact.getName());
                                        }
                                    }
                                }

                            }
                        }

                        // Two or more names give one message listing them joined by ", ", for
                        // example "Ann, Bob". Exactly one name gives the generic single-contact
                        // message.
                        if (omitted.size() > 1) {
                            if (getMainActivity() != null)
                                getMainActivity().showErrorDialog(getString(R.string.contacts_error_adding_contacts, TextUtils.join(", ", omitted)));
                        } else if (!omitted.isEmpty()) {
                            if (getMainActivity() != null)
                                getMainActivity().showErrorDialog(getString(R.string.contacts_error_adding_contact));
                        }

                    }
                }, new Runnable() { // Errore

                    @Override
                    public void run() {
                        if (getMainActivity() != null)
                            getMainActivity().showErrorDialog(getString(R.string.contacts_error_adding_contact));
                    }
                }, 0L);

                // The chat opens right after the avatar and invitation operations are queued and
                // does not wait for them to finish. It uses the roster entry for the new room.
                ChatActivity.startChatWithXmppUser(getMainActivity(), 
                        XmppGeneralManager.trimCompleted().getRoster().getEntry(roomJid), null, null);

            }
        }, new Runnable() { // Errore

            @Override
            public void run() {
                // The dialog is shown only while the fragment is attached, but the XMPP error is
                // logged either way.
                if (isAdded())
                    getMainActivity().showOkDialog(null, getString(R.string.group_creation_failed),
                            (DialogInterface.OnClickListener) null);

                // The session error is cast to Smack's XMPPError, and its message is logged only
                // when both the error and the message are non-null.
                org.jivesoftware.smack.packet.XMPPError error = (org.jivesoftware.smack.packet.XMPPError) session.getError();
                if (error != null && error.getMessage() != null) {
                    Logger.error("create", error.getMessage());
                }
            }
        }, 0L);
    }


    /**
     * Uses loader id 0 on the activity's support LoaderManager, with this fragment as the
     * callbacks. The blocked-user map is a snapshot that is refreshed only by the blacklist
     * broadcast.
     */
    private void loadContacts() {

        if (!loaderStarted) {
            loaderStarted = true;

            getActivity().getSupportLoaderManager().initLoader(0, null, this);
        }

        if (ContactsService.getInstance() != null) {
            xmppUsers = ContactsService.getInstance().getBlockedUsers();
        }
    }

    /**
     * Runs the contact query again, and onLoadFinished then replaces items. It is skipped while
     * detached.
     */
    private void restartLoader() {
        if (getActivity() != null && getActivity().getSupportLoaderManager() != null) {
            getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * The host activity must be a BaseActivity, because the loader gets its contacts service from
     * it.
     */
    @Override
    public Loader<List<Object>> onCreateLoader(int i, Bundle bundle) {

        return new ContactListLoader(getActivity(), ((BaseActivity) getActivity()).getContactsService());
    }

    @Override
    public void onLoadFinished(Loader<List<Object>> listLoader, List<Object> objects) {
        loadItems(listLoader, objects);
    }

    /**
     * Each load clears items and selectedItems, so a reload caused by a contacts broadcast drops
     * the current selection. A null result leaves both lists untouched.
     */
    public void loadItems(Loader<List<Object>> listLoader, List<Object> objects) {

        if (objects != null) {
            items.clear();
            selectedItems.clear();

            // When cloning, the existing participants come first and are preselected, so Done can
            // invite them again.
            if (chatClone) {
                if (xmppUsersArg!=null) {
                    for (UserAddress user : xmppUsersArg) {
                        items.add(user);
                        selectedItems.add(user);
                    }
                }
            }

            boolean started = false;
            // only the leading UserAddress entries are taken
            for (int i = 0; i < objects.size() && !started; i++) {
                if (objects.get(i) instanceof UserAddress) { //deve non essere stato aggiunto gia' come partecipante
                    UserAddress addto = (UserAddress)objects.get(i);
                    // Adds a loaded contact unless it is already in xmppUsersArg. For example,
                    // with xmppUsersArg [A] and a result of [A, B], cloning gives items [A, B],
                    // where A is the argument object, while other modes give [B].
                    if (xmppUsersArg==null || addto.getIdentifier()==null || !containsJid(xmppUsersArg, addto.getIdentifier())) {
                        items.add((UserAddress) objects.get(i));
                    } else if (chatClone && !containsJid(xmppUsersArg, addto.getIdentifier())) {
                        items.add((UserAddress) objects.get(i));
                    }

                }

                if (!(objects.get(i) instanceof UserAddress)) {
                    started = true;
                }
            }

            List<Object> rows = new ArrayList<>();
            // The same list object is handed over again. setFilter then rebuilds the rows and
            // notifies the list.
            adapter.setItems(items);
            adapter.setFilter(filterText);
        }

    }

    /**
     * Verifica se la lista di UserAddress contiene l'elemento con identificativo id.
     */
    public boolean containsJid(List<UserAddress> xmppUsersArg, String id) {
        // Linear scan that stops at the first match. Every entry must have a non-null identifier,
        // or equals is called on null.
        boolean ret = false;
        for (int i = 0; i < xmppUsersArg.size() && !ret; i++) {
            if (xmppUsersArg.get(i).getIdentifier().equals(id)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Nothing is released here, so items keep the last loaded rows.
     */
    @Override
    public void onLoaderReset(Loader<List<Object>> listLoader) {
    }

    /**
     * Loading starts from this BaseFragment callback and not from onCreate.
     */
    @Override
    public void onReady() {
        loadContacts();
    }

    /**
     * Contact-list broadcasts restart the loader, which also clears the selection through
     * loadItems. Blacklist broadcasts only refresh the blocked map and re-render the rows.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        contactsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (ContactsService.ACTION_DEVICE_CONTACTS_UPDATED.equals(intent.getAction()) ||
                        ContactsService.ACTION_INDOONA_CONTACTS_UPDATED.equals(intent.getAction()) ||
                        ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED.equals(intent.getAction()) ||
                        ContactsService.ACTION_THIRD_PARTY_CONTACTS_UPDATED.equals(intent.getAction())) {
                    restartLoader();
                } else

                //aggiornamento elenco utenti bloccati xmpp
                if (ContactsService.ACTION_BLACK_LIST_UPDATED.equals(intent.getAction())) {
                    // The host must be a BaseActivity with a non-null contacts service at this
                    // point.
                    xmppUsers = ((BaseActivity)getActivity()).getContactsService().getBlockedUsers();
                    // Reapplying the filter rebuilds the rows and notifies the list, so the
                    // checkboxes are bound again with the new blocked state.
                    adapter.setFilter(filterText);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ContactsService.ACTION_DEVICE_CONTACTS_UPDATED);
        intentFilter.addAction(ContactsService.ACTION_INDOONA_CONTACTS_UPDATED);
        intentFilter.addAction(ContactsService.ACTION_THIRD_PARTY_CONTACTS_UPDATED);
        intentFilter.addAction(ContactsService.ACTION_DISCOVERED_CONTACTS_UPDATED);
        intentFilter.addAction(ContactsService.ACTION_BLACK_LIST_UPDATED);

        // Registered against the host activity; the matching unregister is in onDetach.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactsReceiver, intentFilter);


    }

    @Override
    public void onDetach() {
        // Unregistered before super.onDetach, while getActivity still returns the host.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactsReceiver);
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The position indexes the adapter's rows, which include header strings. Headers are not
        // UserAddress, so a tap on one does nothing.
        Object obj = adapter.getItem(position);
        if (obj instanceof UserAddress) {
            boolean pressed_selected = selectedItems.contains(obj);
            // The toggle comes before the mode checks so that an immediate return includes the
            // tapped row; the checks below can undo it. For example, in pick mode a tap on an
            // unselected contact that is not blocked adds it, and it is then returned.
            setItemSelected(position, !pressed_selected); //click eseguito

            // In pick mode, rows of blocked users are deselected with a toast. While
            // forwarding, a non-interactive ContactProfile is also deselected with a toast. Any
            // other tap returns right away.
            if (pickMode) {
                if (!ContactsUtils.isBlocked(((UserAddress) obj).getIdentifier())) {
                    if (forwardMode && obj instanceof ContactProfile) { //gestione third party
                        if (!((ContactProfile) obj).hasTag("interactive")) { //non interactive
                            if (selectedItems.contains(obj)) {
                                selectedItems.remove(obj);
                            }
                            Toast.makeText(Indoona.getAppContext(), getString(R.string.userinfo_not_interactive_user), Toast.LENGTH_SHORT).show();
                        } else { //interactive
                            returnSelectedJids();
                        }
                    } else {
                        returnSelectedJids();
                    }

                } else {
                    if (selectedItems.contains(obj)) {
                        selectedItems.remove(obj);
                    }
                    Toast.makeText(Indoona.getAppContext(), getString(R.string.userinfo_blocked_user), Toast.LENGTH_SHORT).show();
                }
            } else {
                // In share mode an interactive ContactProfile or any other UserAddress returns at
                // once. Non-interactive profiles and rows of blocked users are
                // deselected with a toast.
                if (shareMode) { //stiamo facendo SHARE di un messaggio
                    if (!ContactsUtils.isBlocked(((UserAddress) obj).getIdentifier())) {
                        if (obj instanceof ContactProfile && ((ContactProfile) obj).hasTag("interactive")) {
                            returnSelectedJids();
                        } else if (obj instanceof ContactProfile) { //e' 3P ma non interactive
                            if (selectedItems.contains(obj)) {
                                selectedItems.remove(obj);
                            }
                            Toast.makeText(Indoona.getAppContext(), getString(R.string.userinfo_not_interactive_user), Toast.LENGTH_SHORT).show();

                        } else if (!(obj instanceof ContactProfile)) {
                            returnSelectedJids();
                        }
                    } else {
                        if (selectedItems.contains(obj)) {
                            selectedItems.remove(obj);
                        }
                        Toast.makeText(Indoona.getAppContext(), getString(R.string.userinfo_blocked_user), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Group creation: a third-party profile needs "group_add" and any other row
                    // must not be blocked to toggle its checkbox. The rest are deselected with
                    // a toast.
                    if (obj instanceof ContactProfile && !ContactsUtils.isBlocked(((UserAddress) obj).getIdentifier())) { //gestione third party+checkbox
                        if (((ContactProfile) obj).hasTag("group_add")) { //selezionabile
                            // Sets the checkbox stored as the row's tag so that it shows the new
                            // selection state.
                            adapter.setCheckedView(view, !pressed_selected);

                        } else { //disabilitato quindi no clickabile
                            if (selectedItems.contains(obj)) {
                                selectedItems.remove(obj);
                            }
                            Toast.makeText(Indoona.getAppContext(), getString(R.string.userinfo_not_add_user), Toast.LENGTH_SHORT).show();
                        }

                    } else {  //gestione contatto + checkbox [CREATE]
                        if (ContactsUtils.isBlocked(((UserAddress) obj).getIdentifier())) {
                            if (selectedItems.contains(obj)) {
                                selectedItems.remove(obj);
                            }
                            Toast.makeText(Indoona.getAppContext(), getString(R.string.userinfo_blocked_user), Toast.LENGTH_SHORT).show();
                        } else {
                            adapter.setCheckedView(view, !pressed_selected);


                        }
                    }
                }


            }
        }
    }


    /**
     * Shared by row taps and checkbox clicks. The row at the position is cast to UserAddress, so
     * it must not be called for a header position.
     */
    private void setItemSelected(int position, boolean selected) {
        UserAddress item = (UserAddress) adapter.getItem(position);
        if (item != null) {

            // A row can be selected only while forwarding or when ContactsUtils.isBlocked is
            // false for it. A ContactProfile also needs the "group_add" tag unless forwarding.
            // Rows that fail this are left unchanged in either direction.
            if ((forwardMode || !ContactsUtils.isBlocked(item.getIdentifier())) &&
                    (!(item instanceof ContactProfile) || forwardMode || ((ContactProfile) item).hasTag("group_add"))) {
                if (selected) {
                    selectedItems.add(item);
                } else {
                    if (selectedItems.contains(item))
                        selectedItems.remove(item);
                }
            }

        }
    }

    /**
     * Flattens items into rows, putting a String header before each new letter section. It picks a
     * view type by row class and serves the section index for fast scroll.
     */
    public class ContactsAdapter extends BaseAdapter implements SectionIndexer {

        /**
         * Sorted keys of sectionIndexes, rebuilt together with it in rebuildSections.
         */
        private String[] sectionTitles;

        /**
         * The filtered rows the list shows, in which header rows are plain Strings.
         */
        protected List<Object> rows = new ArrayList<>();
        /**
         * Maps each section name to the row position of its header; the "" key points to row 0.
         */
        private Map<String, Integer> sectionIndexes = new HashMap<>();
        /**
         * Same list object as the fragment's items field.
         */
        private List<Object> items;

        protected LayoutInflater inflater;

        public void setItems(List<Object> items) {
            this.items = items;
        }

        protected List<Object> getItems() {
            return items;
        }

        /**
         * Only a DeviceContact gets a section: its upper-cased first character, or "#" when that
         * is not alphabetic, so "zoe" gives "Z" and "3d" gives "#". Its name must be non-empty.
         * All other rows get the fixed label that rebuildSections treats as having no header.
         */
        @SuppressLint("DefaultLocale")
        protected String getSectionName(Object object) {
            String section = "Indoona contacts";
            if (object instanceof DeviceContact) {
                section = ((DeviceContact) object).getName().substring(0, 1).toUpperCase();

                if (!LinkUtils.isAlphabetic(section)) {
                    section = "#";
                }
            }

            return section;
        }

        /**
         * Rebuilds the rows and then notifies the list; a null filter keeps every item.
         */
        public void setFilter(String s) {
            rebuildSections(s);
            notifyDataSetChanged();
        }

        /**
         * Case-insensitive substring test. A Person matches on its name plus its tags, so "Anna"
         * with tag "work" gives "anna work", which matches "WOR". A ContactProfile matches on its
         * name followed by its profile name.
         */
        @SuppressLint("DefaultLocale")
        protected boolean matchesFilter(Object object, String filter) {
            String text = "";
            String secondField = "";
            if (object instanceof DeviceContact) {
                text = ((DeviceContact) object).getName();
            } else if (object instanceof Person) {
                Person p = (Person) object;
                text = p.getName();
                if (p.getTags() != null) {
                    for (String user : p.getTags()) {
                        text = text + " " + user;
                    }

                }
            } else if (object instanceof ContactProfile) {
                text = " "+((ContactProfile) object).getName();
                secondField = " "+((ContactProfile) object).getProfileName();
                text = text + secondField;
            } else if (object instanceof XmppUser) {
                text = ((XmppUser) object).getDisplayName();
            }

            // A null name or a null filter never matches.
            return text != null && filter != null && text.toLowerCase().contains(filter.toLowerCase());
        }

        /**
         * Chooses the row view by type: 0 for a contact, 1 for a header and 2 for an XMPP user.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    return getContactView(position, convertView, parent);
                case 1:
                    return getHeaderView(position, convertView, parent);
                case 2:
                    return getXmppUserView(position, convertView, parent);
                default:
                    return getContactView(position, convertView, parent);
            }
        }

        /**
         * ListView recycles views per view type, so a convertView passed for type 1 is a header
         * view made here.
         */
        private View getHeaderView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) (convertView != null ? convertView
                    : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
            view.setText(String.valueOf(getItem(position)));
            return view;
        }

        /**
         * Binds a row for an XmppUser, using the same layout and checkbox wiring as contact rows
         * but without a badge or second line.
         */
        public View getXmppUserView(final int position, View convertView, ViewGroup parent) {

            XmppUser item = (XmppUser) getItem(position);

            if (item == null) {
                return null;
            }
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.view_address_book_list_item, parent, false);
            }
            View divider = view.findViewById(R.id.divider);
            divider.setVisibility(View.GONE);

            final ImageView call = (ImageView) view.findViewById(R.id.call_iv);
            call.setVisibility(View.GONE);

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbIndoonaContact);


            // Pick and share mode hide the call area; otherwise the checkbox is made visible.
            if (pickMode || shareMode) {
                view.findViewById(R.id.action_call_fl).setVisibility(View.GONE);
            } else {

                checkBox.setVisibility(View.VISIBLE);
            }

            // The checked state is read from selectedItems on each bind, because recycled views
            // keep the last row's state.
            if (selectedItems.contains(item)) {
                checkBox.setChecked(true);

            } else {
                checkBox.setChecked(false);
            }

            // A new listener is set on each bind so that it holds this row's position and not the
            // one from a recycled view.
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setItemSelected(position, ((CheckBox) v).isChecked());
                }
            });
            // The checkbox is tagged "CHECKBOX", and the row view's own tag is the checkbox
            // itself.
            checkBox.setTag("CHECKBOX");

            final ImageView avatarIv = (ImageView) view.findViewById(R.id.avatar_iv);
            (new AvatarBuilder(getActivity())).setFullName(item.getDisplayId(), item.getDisplayName())
                    .setSizeResource(R.dimen.user_avatar_listing).loadInto(avatarIv);

            ((TextView) view.findViewById(R.id.display_name_tv)).setText(item.getDisplayName());
            ((TextView) view.findViewById(R.id.msisdn_tv)).setVisibility(View.GONE);

            // the checkbox is kept as tag to update it on row clicks
            view.setTag(checkBox);

            return view;
        }

        /**
         * Binds a UserAddress row: its checkbox state and visibility, avatar, third-party badge
         * and optional second line.
         */
        public View getContactView(final int position, View convertView, ViewGroup parent) {

            UserAddress item = (UserAddress) getItem(position);
            if (item == null) {
                return null;
            }

            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.view_address_book_list_item, parent, false);
            }
            View divider = view.findViewById(R.id.divider);
            divider.setVisibility(View.GONE);


            // The second line shows the first name for a Person and the profile name for a
            // ContactProfile, and is empty otherwise.
            String primaryField = item.getName();
            String secondField = "";

            if (item instanceof Person) {
                secondField = ((Person)item).getFirstName();
            } else if (item instanceof ContactProfile) {
                secondField = ((ContactProfile)item).getProfileName();
            }

            // Despite its name, this holds the avatar URL that the avatar builder loads below.
            String statusField = ((UserAddress)item).getAvatarUrl();

            final ImageView call = (ImageView) view.findViewById(R.id.call_iv);
            call.setVisibility(View.GONE);

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbIndoonaContact);

            //nascondo bottone
            if (pickMode || shareMode) {
                view.findViewById(R.id.action_call_fl).setVisibility(View.GONE);
            } else {

                checkBox.setVisibility(View.VISIBLE);
            }

            // The checked state comes from selectedItems on each bind, because rows are recycled.
            if (selectedItems.contains(item)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            // INVISIBLE rather than GONE keeps the row layout aligned. Rows of blocked users
            // and ContactProfiles without "group_add" get no checkbox.
            if (ContactsUtils.isBlocked(item.getIdentifier())) {
                checkBox.setVisibility(View.INVISIBLE);
            } else {
                //controllo gestione third party -> se non cliccabile non lo posso aggiungere all elenco
                if (item instanceof ContactProfile) {
                    if (!((ContactProfile) item).hasTag("group_add")) { //non cliccabile
                        checkBox.setVisibility(View.INVISIBLE);
                    }
                    //online-available list
                    Map<String, ContactProfile> thirdPartyContacts = ((BaseActivity)getActivity()).getContactsService().getThirdPartyContacts();
                    if (thirdPartyContacts != null && !thirdPartyContacts.containsKey(item.getIdentifier())) {
                        checkBox.setChecked(false);
                        checkBox.setVisibility(View.INVISIBLE);
                    }

                }
            }

            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setItemSelected(position, ((CheckBox) v).isChecked());
                }
            });
            checkBox.setTag("CHECKBOX");


            final ImageView avatarIv = (ImageView) view.findViewById(R.id.avatar_iv);
            final ImageView badgeIv = (ImageView) view.findViewById(R.id.ivBadge);

            // Third-party avatars get an overlay mask and no initials; all other contacts use the
            // default avatar style.
            if (item instanceof ContactProfile) { //third party
                Drawable mask = ResourcesCompat.getDrawable(
                        getResources(), R.drawable.defaultavatar_thirdparty_contact, null);
                (new AvatarBuilder(getActivity())).setFullName(item.getIdentifier(), primaryField).setImageUrl(statusField).setFallbackUrl("").setShowInitials(false)
                         .setShowOverlay(true).setOverlay(mask).setSizeResource(R.dimen.user_avatar_listing).loadInto(avatarIv);
            } else { //Indoona
                (new AvatarBuilder(getActivity())).setFullName(item.getIdentifier(), primaryField).setImageUrl(statusField).setFallbackUrl("")
                        .setSizeResource(R.dimen.user_avatar_listing).loadInto(avatarIv);

            }

            //il bollino a fianco del avatar
            if (item instanceof ContactProfile) { //ha third party
                // The profile status field holds the badge image URL. The "unique" tag hides the
                // badge, an empty URL shows the default icon, and any other URL is loaded
                // circle-cropped with that icon as placeholder.
                String profile_image = ((ContactProfile) item).getProfileStatus();
                if (((ContactProfile) item).hasTag("unique")) {
                    badgeIv.setVisibility(View.GONE);
                } else if (TextUtils.isEmpty(profile_image)) {
                    badgeIv.setImageResource(R.drawable.defaultavatar_thirdparty);
                    badgeIv.setVisibility(View.VISIBLE);
                } else {
                    com.squareup.picasso.Picasso.with(getActivity()).load(profile_image).placeholder(R.drawable.defaultavatar_thirdparty)
                            .transform(new CircleTransformation()).into(badgeIv);

                    badgeIv.setVisibility(View.VISIBLE);
                }
            } else {
                badgeIv.setVisibility(View.GONE);
            }


            ((TextView) view.findViewById(R.id.display_name_tv)).setText(primaryField);
            final TextView msnTV = ((TextView) view.findViewById(R.id.msisdn_tv));

            // The second line shows only when it is non-empty and is always hidden for profiles
            // tagged "unique".
            if (!TextUtils.isEmpty(secondField)) {
                msnTV.setText(secondField);
                msnTV.setVisibility(View.VISIBLE);
            } else {
                msnTV.setVisibility(View.GONE);
            }

            if (item instanceof ContactProfile) {
                if (((ContactProfile) item).hasTag("unique")) {
                    msnTV.setVisibility(View.GONE);
                }

            }

            // the checkbox is kept as tag to update it on row clicks
            view.setTag(checkBox);

            return view;
        }

        /**
         * Only a ContactProfile without "group_add" is disabled, and only outside forward mode.
         * Headers and all other contacts stay enabled.
         */
        @Override
        public boolean isEnabled(int position) { //ritorna disabilitato solo gestione 3P
            Object item = getItem(position);
            return (!(item instanceof UserAddress) ||
                    !(item instanceof ContactProfile) ||
                    forwardMode ||
                    (((ContactProfile) item).hasTag("group_add")));

        }

        /**
         * This count must be greater than the largest value getItemViewType returns, which is 2.
         */
        @Override
        public int getViewTypeCount() {
            return 4;
        }

        /**
         * UserAddress rows are type 0, XmppUser rows are type 2, and anything else, meaning the
         * String headers, is type 1.
         */
        @Override
        public int getItemViewType(int position) {
            int type = 1;

            Object obj = getItem(position);
            if (obj instanceof UserAddress) {
                type = 0;

            } else if (obj instanceof XmppUser) {
                type = 2;

            }
            return type;
        }

        /**
         * Indexes the filtered rows including headers, not the items list.
         */
        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        /**
         * Walks items in order and starts a header only when a section differs from the previous
         * one. DeviceContacts Anna, Alex and Bob followed by one profile give rows ["A", Anna,
         * Alex, "B", Bob, profile] and indexes {"":0, "A":0, "B":3}.
         */
        protected void rebuildSections(String filter) {
            rows.clear();
            sectionIndexes.clear();

            // No section name from getSectionName can equal this value, so the first lettered item
            // always gets a header.
            String lastSection = "$$$";

            if (getItems() != null && !getItems().isEmpty()) {
                // The "" key sorts first and maps to row 0, so section 0 scrolls to the top.
                sectionIndexes.put("", 0);
                for (int i = 0; i < getItems().size(); i++) {
                    Object item = getItems().get(i);
                    if (filter == null || matchesFilter(item, filter)) {
                        String sectionName = getSectionName(item); //Nome della riga raggruppamento
                        if (!(sectionName.equalsIgnoreCase("Indoona contacts"))) {
                            if (!sectionName.equalsIgnoreCase(lastSection)) {
                                rows.add(sectionName);
                                rows.add(item);


                                // The header was added just before the item, so its position is
                                // the size minus 2.
                                sectionIndexes.put(sectionName, rows.size() - 2);
                                lastSection = sectionName;
                            } else {
                                rows.add(item);
                            }
                        } else
                            rows.add(item);

                    }

                }
            }

            // String order puts "" first, then "#", then letters; {"", "B", "#", "A"} becomes ["",
            // "#", "A", "B"].
            Set<String> keys = sectionIndexes.keySet();
            ArrayList<String> sectionKeys = new ArrayList<String>(keys);
            Collections.sort(sectionKeys);
            sectionTitles = new String[sectionKeys.size()];
            sectionKeys.toArray(sectionTitles);

        }

        @Override
        public int getCount() {
            return rows.size();
        }

        public void setInflater(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Reads the CheckBox that getContactView or getXmppUserView stored as the row's tag, and
         * does nothing when there is no tag.
         */
        public void setCheckedView(View view, boolean checked) {
            CheckBox chkBox = (CheckBox) view.getTag();
            if (chkBox != null) {
                chkBox.setChecked(checked);
            }
        }

        @Override
        public Object[] getSections() {
            return sectionTitles;
        }

        /**
         * An index past the end maps to the last row. With titles ["", "A", "B"] and the rows
         * above, index 2 gives row 3.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            return sectionIndex >= sectionTitles.length ? getCount() - 1 : sectionIndexes.get(sectionTitles[sectionIndex]);
        }

        /**
         * Every position maps to section 0, the "" entry.
         */
        @Override
        public int getSectionForPosition(int pos) {
            return 0;
        }
    }

}
