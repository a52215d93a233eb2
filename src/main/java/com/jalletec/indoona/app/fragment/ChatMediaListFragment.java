/*
 * Shows the media files exchanged in one chat as a grid that four tabs filter, loading entries
 * first from local storage and then page by page from the messaging server. loadItems reads the
 * gallery cache, then fetchPage asks for 100 entries at a time using since as a cursor and appends
 * them to items. applyFilter derives filteredItems from items and hands it to GalleryAdapter, and
 * onItemClick opens entries by their position in that list. EndlessScrollListener calls fetchPage
 * again near the grid's end, a broadcast receiver drops deleted entries, and syncListener holds
 * back the first fetch until XMPP reports a chat update. Items, filter, cursor, end flag and
 * scroll position are carried across recreation in the saved-instance bundle.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.adapter.GalleryAdapter;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.activity.ChatGalleryActivity;
import com.jalletec.indoona.app.helpers.ViewUtils;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.app.widget.RecyclerAutofitView;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.e.iq.RetrieveHistoryIq;
import com.jalletec.indoona.core.message.Message2.TransferInfo;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.parser.MediaParser;
import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatMediaListFragment extends BaseFragment {

    private static final String TAG = ChatFragment.class.getCanonicalName();

    /**
     * Bundle keys for the whole item list and the selected filter; the other saved fields use
     * literal string keys in onSaveInstanceState and onCreate.
     */
    public static final String EXTRA_GALLERY_FILES = TAG + "EXTRA_GALLERY_FILES";
    public static final String EXTRA_GALLERY_SELECTED_TAB = TAG + "EXTRA_GALLERY_SELECTED_TAB";

    /**
     * items holds every entry loaded so far, in arrival order; filteredItems is the subset for
     * currentFilter, rebuilt by applyFilter and indexed by onItemClick.
     */
    List<TransferInfo> items = new ArrayList<TransferInfo>();
    List<TransferInfo> filteredItems = new ArrayList<TransferInfo>();

    GalleryAdapter mediaAdapter;
    private MediaFilter currentFilter = MediaFilter.ALL; //which filter is applied
    /**
     * The constant order matches the tab positions 0 to 3, so ordinal() picks the tab to select
     * and onTabSelected maps a position back to a constant.
     */
    public enum MediaFilter{ ALL, PIC_OR_VIDEO, AUDIO, OTHERS};
    /**
     * since is the cursor passed to fetchPage as lastMessageID: null before any server page, then
     * the mimeType of the last entry received.
     */
    private String xid, peerName, jid, since;
    private String actionBarSubtitle;
    private RecyclerAutofitView galleryView;
    private ImageView actionBarIcon;
    private LayoutInflater inflater;
    private BroadcastReceiver receiver;
    private View rootView;
    private GridLayoutManager layoutManager;
    /**
     * First visible grid position, saved in onSaveInstanceState; onCreateView scrolls to it only
     * when it is above 0.
     */
    private int gridPosition = 0;

    private boolean isGroupChat;

    /**
     * Set when the server returns an empty page; once true, loadMore stops requesting. It is saved
     * under the key EXTRA_GALLERY_DOWNLOAD.
     */
    private boolean reachedEnd = false;

    /**
     * Stays false until onReady, and showAvatar draws nothing while it is false.
     */
    private boolean contactsLoaded = false;
    /**
     * True until a non-null server page arrives. While true, fetchPage drops the cached items and
     * attaches a scroll listener, and syncListener asks for the page to be stored.
     */
    private boolean firstPage = true;
    private TabLayout tabLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        inflater = LayoutInflater.from(activity);
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (MessageSender.ACTION_DELETE_XMPP_MESSAGE.equals(intent.getAction())) {
                    String selectedId = intent.getStringExtra(MessageSender.EXTRA_MESSAGE_FROM);
                    // Only deletions in this chat count: Smack's parseName reduces the sender
                    // address to its name part before it is compared with xid, so "abc@host/res"
                    // becomes "abc".
                    if (xid != null && xid.equals(org.jivesoftware.smack.util.StringUtils.parseName(selectedId))) {
                        String deletedId = intent.getStringExtra(MessageRouter.EXTRA_MESSAGE_ID);
                        // Rebuilds items without the entries whose mimeType equals the deleted
                        // message id, then reapplies the current filter so the grid updates.
                        List<TransferInfo> result = new ArrayList<TransferInfo>();
                        for (int i = 0; i < items.size(); i++) {
                            if (!items.get(i).mimeType.equals(deletedId))
                                result.add(items.get(i));
                        }
                        items.clear();
                        items.addAll(result);
                        applyFilter(currentFilter);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MessageSender.ACTION_DELETE_XMPP_MESSAGE);
        // Registered here and unregistered in onDetach, so the receiver lives only while the
        // fragment is attached.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.receiver, intentFilter);
    }

    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.receiver);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // syncListener is still registered if loadItems found no connection and no chat update
        // came; removing it stops later fetchPage calls into this destroyed fragment.
        XmppGeneralManager.removeListener(syncListener);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A saved bundle wins over the arguments; the restored items are re-filtered in
        // onCreateView without reading storage again.
        if (savedInstanceState != null) {
            List<TransferInfo> result = (List<TransferInfo>) savedInstanceState.getSerializable(EXTRA_GALLERY_FILES);
            if (result != null){
                items.clear();
                items.addAll(result);
            }
            jid = savedInstanceState.getString("EXTRA_GALLERY_JID");
            xid = savedInstanceState.getString("EXTRA_GALLERY_XID");
            peerName = savedInstanceState.getString("EXTRA_GALLERY_PEER_NAME");
            currentFilter = (MediaFilter)savedInstanceState.getSerializable(EXTRA_GALLERY_SELECTED_TAB);
            since = savedInstanceState.getString("EXTRA_GALLERY_SINCE");
            reachedEnd = savedInstanceState.getBoolean("EXTRA_GALLERY_DOWNLOAD");
            actionBarSubtitle = savedInstanceState.getString("EXTRA_ACTION_BAR_SUBTITLE");
            gridPosition = savedInstanceState.getInt("EXTRA_GALLERY_POSITION");

        }else {
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey(ChatActivity.EXTRA_PEER_XID))
                    xid = args.getString(ChatActivity.EXTRA_PEER_XID);

                if (args.containsKey(ChatActivity.EXTRA_PEER_JID))
                    jid = args.getString(ChatActivity.EXTRA_PEER_JID);

                if (args.containsKey(ChatActivity.EXTRA_PEER_DISPLAY_NAME))
                    peerName = args.getString(ChatActivity.EXTRA_PEER_DISPLAY_NAME);

            }
        }
        // Decides in resolveAvatar whether the avatar comes from the group display name or from
        // contact data.
        isGroupChat = XmppUtils.isLocalDomain(jid);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getMainActivity() != null && getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // items is always the ArrayList created at its declaration, which is Serializable, so the
        // cast holds.
        if (items != null)
            outState.putSerializable(EXTRA_GALLERY_FILES, (Serializable) items);
        if (jid != null)
            outState.putString("EXTRA_GALLERY_JID", jid);
        if (xid != null)
            outState.putString("EXTRA_GALLERY_XID", xid);
        if (peerName != null)
            outState.putString("EXTRA_GALLERY_PEER_NAME", peerName);
        if (currentFilter != null)
            outState.putSerializable(EXTRA_GALLERY_SELECTED_TAB, currentFilter);
        if (since != null)
            outState.putString("EXTRA_GALLERY_SINCE", since);
        if (actionBarSubtitle != null)
            outState.putString("EXTRA_ACTION_BAR_SUBTITLE", actionBarSubtitle);
        if (layoutManager != null) {
            // findFirstVisibleItemPosition returns -1 when no item is visible, and onCreateView's
            // gridPosition > 0 check ignores it, as it ignores 0.
            gridPosition = layoutManager.findFirstVisibleItemPosition();
            outState.putInt("EXTRA_GALLERY_POSITION", gridPosition);
        }
        outState.putBoolean("EXTRA_GALLERY_DOWNLOAD", reachedEnd);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_media_list, container, false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The toolbar must become the support action bar before setupActionBar, which reads
        // getSupportActionBar.
        getMainActivity().setSupportActionBar(toolbar);
        setupActionBar();

        View emptyView =  rootView.findViewById(R.id.empty);

        galleryView = (RecyclerAutofitView)rootView.findViewById(R.id.gallery);
        galleryView.setEmptyView(emptyView);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.chat_gallery_item_space);
        galleryView.addItemDecoration(new GridSpacingItemDecoration(spacingInPixels));

        mediaAdapter = new GalleryAdapter(this, getMainActivity());
        this.inflater = LayoutInflater.from(getActivity());
        mediaAdapter.setInflater(this.inflater);

        galleryView.setAdapter(mediaAdapter);

        if (galleryView != null) {
            Logger.debug("tag", "chat media list fragment mGridViewPosition: " + gridPosition);
            // The cast requires the layout manager of RecyclerAutofitView to be a
            // GridLayoutManager; the scroll listener reads counts and positions from it.
            layoutManager = (GridLayoutManager) galleryView.getLayoutManager();
            if (gridPosition > 0) {
                layoutManager.scrollToPosition(gridPosition);
            }
        }

        // One tab per MediaFilter in ordinal order; each gets the badge layout, keeps its badge
        // view as the tab tag, and only the first is added selected.
        for (int i=0; i<4; i++) {
            View customView = this.inflater.inflate(R.layout.view_main_tab_with_badge, null);
            boolean setSelected = i==0;
            TabLayout.Tab tab = tabLayout.newTab().setCustomView(customView).setTag(customView.findViewById(R.id.badge)).
                    setText(getTabTitle(i)).setContentDescription(getTabTitle(i));
            tabLayout.addTab(tab, setSelected);
        }

        // The restored filter's tab is selected before the listener is set, so restoring sends no
        // analytics event and does not call applyFilter; restored items are filtered further down.
        if (tabLayout != null) {
            TabLayout.Tab selectedTab = tabLayout.getTabAt(currentFilter.ordinal());
            if (selectedTab != null)
                selectedTab.select();
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Every position sends the same analytics event and then sets the matching filter;
                // positions above 3 change nothing.
                switch (tab.getPosition()) {
                    case 0:
                        AnalyticsFacade.getInstance().sendEvent("Chat", "Filter", "Gallery");
                        currentFilter = MediaFilter.ALL;
                        applyFilter(currentFilter);
                        break;
                    case 1:
                        AnalyticsFacade.getInstance().sendEvent("Chat", "Filter", "Gallery");
                        currentFilter = MediaFilter.PIC_OR_VIDEO;
                        applyFilter(currentFilter);
                        break;
                    case 2:
                        AnalyticsFacade.getInstance().sendEvent("Chat", "Filter", "Gallery");
                        currentFilter = MediaFilter.AUDIO;
                        applyFilter(currentFilter);
                        break;
                    case 3:
                        AnalyticsFacade.getInstance().sendEvent("Chat", "Filter", "Gallery");
                        currentFilter = MediaFilter.OTHERS;
                        applyFilter(currentFilter);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Restored items are re-filtered and paging resumes from them. Otherwise the cache is read
        // first and the server queried after.
        if (!items.isEmpty()) {
            // With firstPage false, a later server page is appended to the restored items instead
            // of replacing them, so the scroll listener is attached here rather than in fetchPage.
            firstPage = false;
            galleryView.addOnScrollListener(new EndlessScrollListener());
            applyFilter(currentFilter);
        } else
            loadItems(xid);
        return rootView;
    }

    /**
     * Titles follow the tab order and therefore the MediaFilter order; a position outside 0 to 3
     * yields null.
     */
    private String getTabTitle(int position) {
        String title = null;
        switch (position) {
            case 0:
                title = getString(R.string.chat_media_all);
                break;
            case 1:
                title = getString(R.string.chat_send_picture_local);
                break;
            case 2:
                title = getString(R.string.settings_incoming_messages_section_title_android);
                break;
            case 3:
                title = getString(R.string.chat_send_file);
                break;
        }
        return title;
    }

    /**
     * The storage read and the later server request both use the xid field. Cached entries are
     * filtered and shown before the server answers.
     */
    public void loadItems(final String xid) {
        //Check if local storage has the requested data
        final StorageManager.GalleryReadOperation readOperation = new StorageManager.GalleryReadOperation(this.xid);
        OperationQueue.enqueueOn(StorageManager.getOrCreate(), readOperation, getHandler(),
                new Runnable() {
                    @Override
                    public void run() {
                        // A null result leaves items as they were, and the filter still runs so
                        // the adapter gets a list.
                        List<TransferInfo> result = (List<TransferInfo>) readOperation.getResult();
                        if (result != null) {
                            items.clear();
                            items.addAll(result);
                        }
                        applyFilter(currentFilter);
                        // Marks loading before the server request; fetchPage's callbacks clear it
                        // when the request ends.
                        setLoading(true);

                        // Without a connection, the first page waits for
                        // syncListener.onChatUpdated instead of being requested now.
                        if (!XmppGeneralManager.getOrCreate().isConnected()) {
                            XmppGeneralManager.addListener(syncListener);
                        } else {
                            fetchPage(ChatMediaListFragment.this.xid, "100", since, true);
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        setLoading(true);
                        if (!XmppGeneralManager.getOrCreate().isConnected()) {
                            XmppGeneralManager.addListener(syncListener);
                        } else {
                            fetchPage(ChatMediaListFragment.this.xid, "100", since, true);
                        }
                    }
                },
                0L);

    }

    /**
     * Requests itemsPerPage entries from the cursor lastMessageID, parses the JSON reply with
     * MediaParser, appends the entries and advances since. storeResults is true for the first
     * load, false for scroll paging, and firstPage for the deferred fetch.
     */
    public void fetchPage(final String xid, final String itemsPerPage, final String lastMessageID, final boolean storeResults) {

        final MessagingService.ChatMessagesRequest request = new MessagingService.ChatMessagesRequest(xid, itemsPerPage,
                lastMessageID, null);
        OperationQueue.enqueueOn(MessagingService.getInstance(), request, getHandler(),
                new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        JSONObject result = (org.json.JSONObject) request.getResult();
                        Logger.info("INDOONA3", "Result on GetChatGallery: " + result);
                        // data may be null, in which case items, since and the stored gallery are
                        // left untouched.
                        List<TransferInfo> data = MediaParser.parseFileList(result);

                        // The first server response replaces whatever loadItems read from storage.
                        // It also attaches the scroll listener, which otherwise only onCreateView
                        // attaches for restored items, so paging starts after one online page. A
                        // null page leaves firstPage true after items
                        // were cleared, so the next response clears and attaches again.
                        if (ChatMediaListFragment.this.firstPage) { // reset results
                            items.clear();
                            EndlessScrollListener listener = new EndlessScrollListener();
                            galleryView.addOnScrollListener(listener);
                        }

                        if (data != null)
                        {
                            firstPage = false;
                            if (!data.isEmpty()) {
                                // The next request continues from this entry: if a page of 100
                                // ends with an entry whose mimeType is "m100", the next fetchPage
                                // sends "m100" as lastMessageID.
                                since = data.get(data.size() - 1).mimeType; //cursor to start the rolling motion.
                                items.addAll(data);
                            }
                            else //no more pages
                                reachedEnd = true;

                            applyFilter(currentFilter);
                            //Save result in local storage for future consultation
                            if (storeResults) {
                                // Only this page's entries are written, not the whole items list.
                                final StorageManager.GalleryWriteOperation writeOperation = new StorageManager.GalleryWriteOperation( data, xid);
                                OperationQueue.enqueueOn(StorageManager.getOrCreate(), writeOperation, getHandler(),
                                        null, null, 0L);
                            }
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // On failure only the loading state is cleared; items, since and firstPage
                        // stay as they were, so a later call asks for the same cursor.
                        setLoading(false);
                    }
                },
                0L);
    }

    /**
     * With no items, filteredItems is emptied and currentFilter is not updated,
     * but the adapter is still handed the list.
     */
    private void applyFilter(MediaFilter filter) {
        // The adapter always receives this same filteredItems instance, and onItemClick resolves
        // positions against it, so grid positions must follow its order.
        filteredItems.clear();
        if(!items.isEmpty()) {
            this.currentFilter = filter;

            filteredItems.clear();
            //Filter the results
            switch (filter) {
                case ALL:
                {
                    filteredItems.addAll(items);
                    break;
                }
                case PIC_OR_VIDEO: {
                    for (TransferInfo item : items) {
                        // String.matches needs the whole url field to match the regex, so only a
                        // url of exactly "movie" or "picture" qualifies; "movie/x" would not.
                        if (item.url.matches("movie") || item.url.matches("picture"))
                            filteredItems.add(item);
                    }
                    break;
                }
                case AUDIO:
                {
                    for (TransferInfo item : items) {
                        // As above, only a url equal to "sound" counts as audio.
                        if (item.url.matches("sound"))
                            filteredItems.add(item);
                    }
                    break;

                }
                case OTHERS:
                {
                    for (TransferInfo item : items) {
                        // OTHERS is the complement of the two tabs above, and those two are
                        // disjoint, so each item shows in ALL and in exactly one of the other
                        // three tabs.
                        if (!item.url.matches("sound") && !item.url.matches("picture") && !item.url.matches("movie"))
                            filteredItems.add(item);
                    }
                    break;

                }
            }
        }
        mediaAdapter.setItems(filteredItems);
    }

    private void setupActionBar() {
        ActionBar ab = getMainActivity().getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(false);

            // The custom view replaces the title: it is not clickable, shows peerName, and its
            // icon is filled in by resolveAvatar.
            final View customView = View.inflate(getMainActivity(), R.layout.view_chat_ab_custom_view, null);
            customView.setClickable(false);
            ab.setCustomView(customView);

            TextView txtTitle = (TextView) customView.findViewById(R.id.action_bar_title);
            txtTitle.setText(peerName);

            actionBarIcon = (ImageView) customView.findViewById(R.id.action_bar_icon);
            // Draws something only if onReady has already set contactsLoaded; otherwise onReady
            // calls resolveAvatar again later.
            resolveAvatar();
        }
    }

    private void resolveAvatar() {
        String avatarUrl = null;

        // For a group, the manager's display name for xid is used as the avatar URL; otherwise the
        // entry name serves as the msisdn for the contact-data lookup.
        if (isGroupChat && XmppGeneralManager.getOrCreate() != null) {
            avatarUrl = XmppGeneralManager.getOrCreate().getDisplayName(xid);
        }
        else if  (XmppGeneralManager.getOrCreate() != null) {
            String msisdn = XmppGeneralManager.getOrCreate().getEntryName(xid);

            // loadContactData is called twice, once for the null check and once to read the avatar
            // URL.
            if (getMainActivity().loadContactData(xid, msisdn) != null)
                avatarUrl = getMainActivity().loadContactData(xid, msisdn).getAvatarUrl();
        }
        showAvatar(avatarUrl);
    }

    private void showAvatar(String avatarUrl) {
        // Nothing is drawn until onReady has set contactsLoaded and an activity is present.
        if (contactsLoaded && getMainActivity() != null) {
            ContactsService contactsService = getMainActivity().getContactsService();
            UserAddress contact = contactsService != null ? contactsService.findContact(xid) : null;

            // Three cases: a non-empty URL is loaded remotely, a ContactProfile contact gets an
            // overlay avatar, and anything else gets the generated avatar.
            if (!TextUtils.isEmpty(avatarUrl))
            {
                com.squareup.picasso.Target target = new com.squareup.picasso.Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                        if (actionBarIcon != null)
                            actionBarIcon.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        // A failed download falls back to the generated avatar from xid and
                        // peerName, drawn only while the fragment still has an activity.
                        if (getMainActivity() != null)
                        {
                            Drawable contactDrawable;
                            contactDrawable = new AvatarBuilder(getActivity())
                                    .setFullName(xid, peerName)
                                    .setSizeResource(R.dimen.user_avatar_action_bar)
                                    .getDrawable();
                            if (actionBarIcon != null)
                                actionBarIcon.setImageDrawable(contactDrawable);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {

                    }
                };

                // Picasso loads through the application context and crops the bitmap to a circle
                // before the target sets it.
                com.squareup.picasso.Picasso.with(Indoona.getAppContext()).load(avatarUrl)
                        .transform(new ViewUtils.CircleTransformation()).into(target);

            }
            else if (contact instanceof  ContactProfile)
            {
                // Contacts that ContactsService returns as ContactProfile get the third-party
                // overlay instead of initials.
                Drawable overlay = ResourcesCompat.getDrawable(getResources(), R.drawable.defaultavatar_thirdparty_contact, null);
                Drawable contactDrawable = new AvatarBuilder(getActivity()).setFullName(xid, peerName)
                        .setShowInitials(false)
                        .setShowOverlay(true)
                        .setOverlay(overlay)
                        .setSizeResource(R.dimen.user_avatar_action_bar)
                        .getDrawable();
                if (actionBarIcon != null)
                    actionBarIcon.setImageDrawable(contactDrawable);
            }
            else {
                Drawable contactDrawable = new AvatarBuilder(getActivity()).setFullName(xid, peerName)
                        .setSizeResource(R.dimen.user_avatar_action_bar)
                        .getDrawable();
                if (actionBarIcon != null)
                    actionBarIcon.setImageDrawable(contactDrawable);
            }
        }
    }



    @Override
    public void onReady() {
        // Without an activity the flag stays false and the avatar is not retried.
        if (getMainActivity() != null) {
            contactsLoaded = true;
            resolveAvatar();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including home-as-up, acts as Back, and returning true consumes it.
        if (getActivity()!=null)
            getActivity().onBackPressed();
        return true;
    }


    /**
     * position indexes filteredItems, so it counts within the current tab. The entry's name is
     * sent as the media id and its url as the media type.
     */
    public void onItemClick(RecyclerView.Adapter<?> adapter, View itemView, int position, long id) {

        Bundle extras = new Bundle();
        extras.putString(ChatActivity.EXTRA_PEER_XID, xid);
        extras.putString(ChatActivity.EXTRA_PEER_JID, jid);
        extras.putString(ChatActivity.EXTRA_PEER_DISPLAY_NAME, peerName);

        extras.putString("EXTRA_CHAT_MEDIA_ID", filteredItems.get(position).name);
        extras.putString("EXTRA_CHAT_MEDIA_TYPE", filteredItems.get(position).url);

        Intent toChatMediaContent = new Intent(getMainActivity(), ChatGalleryActivity.class);
        if (extras != null)
            toChatMediaContent.putExtras(extras);
        // The request code 65000 stays within the lower 16 bits that support-library fragments
        // accept for startActivityForResult.
        startActivityForResult(toChatMediaContent, 65000);
    }

    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, View itemView, int position, long id) {
        // Returning false leaves the long click unconsumed.
        return false; // perform by default action
    }

    private XmppGeneralManager.Listener syncListener = new XmppGeneralManager.Listener() {
        @Override
        public void onChatUpdated(String xid, RetrieveHistoryIq result) {
            // The listener removes itself first, so one chat update leads to one deferred fetch,
            // always for this fragment's own xid whatever chat updated.
            XmppGeneralManager.removeListener(syncListener);
            // The page is stored only while no server page has arrived yet.
            boolean clearItems = firstPage;
            fetchPage(ChatMediaListFragment.this.xid, "100", since, clearItems);
        }
        @Override
        public void onReconnecting(int attemptNumber) {}
        @Override
        public void onReconnectFailed() {}
        @Override
        public void onConnectionClosed(Exception e) {
        }

    };

    /**
     * Each instance keeps its own paging state and asks for the next page when the last visible
     * item comes within threshold items of the end.
     */
    public class EndlessScrollListener extends RecyclerView.OnScrollListener {

        /**
         * How many items may remain past the visible ones before the next page is requested.
         */
        private int threshold = 5;
        private int loadedPages = 0, lastItemCount = 0;
        /**
         * Starts true so the first scroll event only records the current item count.
         */
        private boolean loading = true;

        @Override
        public void onScrolled(RecyclerView view,  int dx, int dy) {

            int visibleItemCount = galleryView.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // A page counts as arrived once the adapter holds more items than were recorded: going
            // from 100 to 200 items clears loading and records 200.
            if (loading && (totalItemCount > lastItemCount)) {
                loading = false;
                lastItemCount = totalItemCount;
            }

            // With 100 items, 12 visible and the first visible at 83, 100 - 12 = 88 is not above
            // 83 + 5 = 88, so the next page is requested.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + threshold)) {
                // End of list is reached, add more items
                loadMore(loadedPages + 1, totalItemCount);
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState) {}

        /**
         * Asks for the next 100 entries from since without storing them. After reachedEnd the
         * count no longer grows, so loading stays true and no more calls follow.
         */
        private void loadMore(int page, int totalItemsCount) {
            // Download more data
            if (!reachedEnd)
                fetchPage(xid, "100", since, false);
        }

    }

    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public GridSpacingItemDecoration(int itemSpacing) {
            this.spacing = itemSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Only left and bottom spacing is applied: with a spacing of 8 px each cell gets 8 px
            // on its left and 8 px below, none above or to the right.
            outRect.left = spacing;
            outRect.right = 0;
            outRect.bottom = spacing;
            outRect.top = 0;
        }
    }

}
