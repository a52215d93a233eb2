/*
 * Shows a paged, searchable directory of third-party apps. Unfiltered loads via loadPage first
 * read a cached list from storage and show it, then always request the same page from the server.
 * Filtered loads go straight to loadRemotePage. Each server response replaces the list on page "1"
 * and appends on later pages. It also updates the total match count, which decides whether search
 * is offered and whether EndlessScrollListener may fetch more. Unfiltered results are also handed
 * to ThirdPartyAppsManager. thirdPartyApps is the single list shared by the adapter, every load
 * callback and the saved instance state.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.makeramen.roundedimageview.RoundedImageView;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.ThirdPartyAppDetailActivity;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.analytics.ThirdPartyAppsManager;
import com.jalletec.indoona.core.model.Profile;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.operation.StorageManager.SerializableReadOperation;
import com.jalletec.indoona.core.operation.ThirdPartyOperation;
import com.jalletec.indoona.core.operation.ThirdPartyOperation.PagedApplicationListRequest;
import com.jalletec.indoona.core.parser.AppDirectoryParser;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.MediaUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdPartyAppDirectoryFragment extends BaseFragment implements android.widget.AdapterView.OnItemClickListener {

    private View rootView;
    private ListView listView;
    private DirectoryAdapter adapter;
    private TextView emptyText;
    private View emptyView;
    private EndlessScrollListener scrollListener;

    /**
     * Backing list for DirectoryAdapter; it is mutated only from the main-thread load callbacks
     * and the search listeners, each followed by notifyDataSetChanged.
     */
    List<Profile> thirdPartyApps = new ArrayList<Profile>();
    boolean loading = false;
    SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Text of the last submitted search; a non-empty value tells the collapse/close handlers that
     * a filtered list is showing and the unfiltered one must be reloaded.
     */
    public String query = "";
    /**
     * Comma-joined filter sent with each request; null means the unfiltered directory.
     */
    public String tags = null;
    /**
     * Total matches reported by the last response; starting at 1 lets the first scroll-triggered
     * load pass the size < count guard while the list is empty.
     */
    public int count = 1;
    BaseFragment host;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        host = this;
        setHasOptionsMenu(true);

        // Restores the list, filter and total so a recreated fragment shows the same results
        // without waiting for a reload; query is not restored.
        if (savedInstanceState != null) {
            thirdPartyApps = (List) savedInstanceState.getSerializable("EXTRA_THIRD_PARTY_APPS");
            tags = savedInstanceState.getString("EXTRA_THIRD_PARTY_TAGS");
            count = savedInstanceState.getInt("EXTRA_THIRD_PARTY_COUNT");
        } 
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("EXTRA_THIRD_PARTY_APPS", (Serializable) thirdPartyApps);
        outState.putString("EXTRA_THIRD_PARTY_TAGS", tags);
        outState.putInt("EXTRA_THIRD_PARTY_COUNT", count);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //init root view.
        rootView = inflater.inflate(R.layout.fragment_third_party_app_directory, container, false);

        listView = (ListView) rootView.findViewById(R.id.applicationsList);
        adapter = new DirectoryAdapter(getMainActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        emptyView = rootView.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        emptyText = (TextView) rootView.findViewById(R.id.emptyText);
        emptyText.setText("");

        ActionBar actionBar = getMainActivity().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(getResources().getString(R.string.third_party_directory));

        // Scroll-triggered loads go to the server directly, without the cache, and only while
        // fewer apps are held than the reported total. For example, with count 120 and 40 loaded,
        // page 3 is requested; with 120 loaded nothing happens.
        scrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                if (thirdPartyApps.size() < count){
                    setLoading(true);
                    String filterString = tags;
                    loadRemotePage(filterString, String.valueOf(page));
                }

            }

        };
        listView.setOnScrollListener(scrollListener);
        // Shows any list restored in onCreate immediately.
        adapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
        // The row position indexes thirdPartyApps directly because DirectoryAdapter.getItem reads
        // the same list.
        openAppDetail(thirdPartyApps.get(i));
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.application_directory_fragment_menu, menu);

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(Indoona.getAppContext().getString(R.string.word_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Clears the visible results before the new search so stale rows never show under
                // the new query. Space-separated words are joined with commas, so "maps travel"
                // becomes tags "maps,travel", while a single word is used as is.
                query = s;
                thirdPartyApps.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                tags = null;
                searchView.clearFocus();

                if (!LinkUtils.isEmpty(s) && s.contains(" ")){
                    String[] aTags = s.split(" ");
                    for (int i= 0; i<aTags.length; i++){
                        if (tags == null){
                            tags = aTags[i];
                        } else {
                            tags = tags + "," + aTags[i];
                        }
                    }
                } else {
                    tags = s;
                }

                AnalyticsFacade.getInstance().sendEvent("ThirdParty", "Search", "Directory");

                // The scroll listener must restart its page counting for the new result set before
                // page 1 is requested.
                scrollListener.resetScrollState();
                loadPage(tags, "1");
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone never triggers a search; only submit does.
                return true;
            }

        });

        searchMenuItem = menu.findItem(R.id.action_search);

        // Search is offered only when the directory has more than 50 apps in total. count may come
        // from saved state here, and loadRemotePage applies the same rule again when a response
        // arrives.
        if (count > 50) {
            searchView.setVisibility(View.VISIBLE);
            searchMenuItem.setVisible(true);
        } else {
            searchView.setVisibility(View.GONE);
            searchMenuItem.setVisible(false);
        }

        // From ICS on, search lives in an expandable action view and its collapse resets the
        // filter; older devices get the same reset through the SearchView close listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {

                    searchView.clearFocus();
                    tags = null;
                    emptyText.setText("");

                    // Reloads only if a search had been submitted; collapsing without searching
                    // keeps the current list.
                    if (!TextUtils.isEmpty(query)) {
                        query = "";

                        thirdPartyApps.clear();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        scrollListener.resetScrollState();
                        loadPage(tags, "1");
                    }

                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Clearing query on expand means a collapse without a submit triggers no
                    // reload.
                    query = "";
                    return true;
                }

            });
        } else {
            // used for pre-ICS devices
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {

                    searchView.clearFocus();
                    tags = null;
                    emptyText.setText("");

                    if (!TextUtils.isEmpty(query)) {
                        query = "";

                        thirdPartyApps.clear();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        scrollListener.resetScrollState();
                        loadPage(tags, "1");
                    }

                    // Returning false leaves the SearchView's default close behaviour in place.
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean done = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                // Home closes the hosting activity rather than navigating within it.
                getMainActivity().finish();
                done = true;
                break;

            case R.id.action_search:
                // done stays false, so the search item is reported as unhandled.
                searchView.setVisibility(View.VISIBLE);
                query = "";
                break;
            default:
                done = super.onOptionsItemSelected(item);
                break;
        }

        return done;
    }

    @Override
    public void onReady() {
        // Each readiness signal reloads unfiltered page 1, cache first, then server.
        reloadFirstPage();
    }

    private void reloadFirstPage() {
        loadPage(null,"1"); //load first page
    }

    /**
     * Two-stage load for unfiltered requests: a storage read of the saved "third_party_apps" list
     * runs on the storage queue, and both its callbacks run on the main looper. Both the success
     * and the failure callback end in loadRemotePage, so the server is always asked. A filtered
     * request skips the cache, since cached data holds only unfiltered results.
     */
    public void loadPage(final String tags, final String page) {

        Logger.d("ThirdPartyDirectoryApplications", "tags = " + tags + " page = " + page);

        if (LinkUtils.isEmpty(tags)){

            final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
            final SerializableReadOperation operation = new SerializableReadOperation(513, "third_party_apps");
            OperationQueue.enqueueOn(StorageManager.trimCompleted(),operation, MAIN_THREAD, new Runnable() {
                @Override
                public void run() {

                    Serializable value = (Serializable) operation.getResult();

                    // A missing or non-list cached value is ignored, but the server request below
                    // still runs.
                    if (value != null && value instanceof ArrayList<?>) {
                        ArrayList<Profile> apps = (ArrayList<Profile>) value;

                        // Page "1" replaces the current list; every caller of loadPage in this
                        // class passes "1".
                        if ("1".equals(page))
                            thirdPartyApps.clear();

                        thirdPartyApps.addAll(apps);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    // Cached entries serve only as a preview; the remote page-1 response clears
                    // and replaces them.
                    setLoading(true);
                    loadRemotePage(tags, page);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    setLoading(true);
                    loadRemotePage(tags, page);
                }
            }, 0);
        } else {
            setLoading(true);
            loadRemotePage(tags, page);
        }
    }


    /**
     * Requests one page for the device language and the given tags. On success it recalculates
     * count, adjusts search visibility and the empty message, merges the apps and updates
     * ThirdPartyAppsManager for unfiltered results; both outcomes end with setLoading(false).
     */
    public void loadRemotePage(final String tags, final String page) {

        Logger.d("ThirdPartyRemoteDirectoryApplications", "tags = " + tags + " page = " + page);

        final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

        String locale = Locale.getDefault().getLanguage();
        final PagedApplicationListRequest request = new PagedApplicationListRequest(locale, tags, page, -1);
        OperationQueue.enqueueOn(ThirdPartyOperation.trimCompleted(), request, MAIN_THREAD, new Runnable() {
            @Override
            public void run() {
                JSONObject result = (JSONObject) request.getResult();

                JSONArray jApps = AppDirectoryParser.getApplicationsArray(result);
                String match = AppDirectoryParser.getTotalMatch(result);

                // An empty match value leaves count at 0, which stops further scroll loads; a
                // non-numeric value makes Integer.parseInt throw NumberFormatException.
                count = 0;
                if (!LinkUtils.isEmpty(match)) {
                    count = Integer.parseInt(match);
                }

                // The menu may not exist yet when the first response arrives, hence the null
                // checks; onCreateOptionsMenu applies the same threshold later.
                if (count > 50) {

                    if (searchView != null && searchMenuItem != null) {
                        searchView.setVisibility(View.VISIBLE);
                        searchMenuItem.setVisible(true);
                    }

                } else {

                    if (searchView != null && searchMenuItem != null) {
                        searchView.setVisibility(View.GONE);
                        searchMenuItem.setVisible(false);
                    }
                }

                if ("1".equals(page))
                    thirdPartyApps.clear();

                ArrayList<Profile> apps = AppDirectoryParser.parseApps(jApps);
                thirdPartyApps.addAll(apps);

                Logger.d("ThirdPartyDirectoryApplications", "size =" + thirdPartyApps.size());

                // getMainActivity() is checked first because getString needs the fragment to be
                // attached.
                if (thirdPartyApps.size() == 0 && getMainActivity() != null) {
                    if (emptyText != null)
                        emptyText.setText(getString(R.string.third_party_directory_empty));
                } else {
                    if (emptyText != null)
                        emptyText.setText("");
                }

                // Only unfiltered, non-empty results reach ThirdPartyAppsManager: page 1 replaces
                // its list and later pages extend it, so search results never overwrite it.
                if (TextUtils.isEmpty(tags) && !apps.isEmpty()) {
                    if ("1".equals(page))
                        ThirdPartyAppsManager.getInstance().setThirdPartyApps(apps);
                    else
                        ThirdPartyAppsManager.getInstance().addThirdPartyApps(apps);

                }

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                setLoading(false);
            }
        }, new Runnable() {
            @Override
            public void run() {

                // Mirrors the setLoading(true) made before every remote request, so a failed
                // request still ends the loading state.
                setLoading(false);

            }
        }, 0);

    }

    private void openAppDetail(Profile third) {

        Intent i;

        // Request code 100 reaches handleActivityResult, which here only delegates to the
        // superclass.
        i = new Intent(getMainActivity(), ThirdPartyAppDetailActivity.class);
        i.putExtra("EXTRA_THIRD_PARTY_APP", third);
        startActivityForResult(i, 100);

    }

    /**
     * Detects the list bottom and infers the page number from how many times the item count has
     * grown. threshold is the number of rows left below the view when the next page is requested.
     */
    public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
        // The minimum amount of items to have below your current scroll position
        // before loading more.
        private int threshold = 10;
        private int pageCount = 0;
        private int maxVisibleIndex = 0;
        private boolean scrollingDown = true;

        /**
         * Called before every fresh page-1 load so the next growth counts as page 1 again.
         */
        public void resetScrollState() {
            pageCount = 0;
            maxVisibleIndex = 0;
            scrollingDown = true;
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        /**
         * Trace: 20 items arrive, 20 > maxVisibleIndex 0, so pageCount becomes 1 and loading is
         * armed. With firstVisible 5 and visibleCount 8, 20 > 15 and 20 - 8 = 12 <= 15, so
         * onLoadMore(2, 20) fires once. Nothing more fires until the count grows past 20. If the
         * guard in onLoadMore declines, the count never grows and no further load fires.
         */
        public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
            // A shrunken list, such as after clear(), lowers the high-water mark; an empty list
            // also re-arms growth detection.
            if (totalCount < maxVisibleIndex) {
                maxVisibleIndex = totalCount;
                if (totalCount == 0)
                    scrollingDown = true;
            }
            if (scrollingDown && totalCount > maxVisibleIndex) {
                scrollingDown = false;
                maxVisibleIndex = totalCount;
                pageCount++;
            }

            if (!scrollingDown && totalCount > (firstVisible + threshold) &&
                (totalCount - visibleCount) <= (firstVisible + threshold)) {
                onLoadMore(pageCount + 1, totalCount);
                scrollingDown = true; // Trigger only once
            }
        }

        public abstract void onLoadMore(int page, int totalItemsCount);
    }

    /**
     * Presents thirdPartyApps live, reusing recycled rows; any change to the list needs
     * notifyDataSetChanged.
     */
    public class DirectoryAdapter extends BaseAdapter {

        private final Activity activity;

        public DirectoryAdapter(Activity activity) {
            this.activity = activity;
        }

        public View getView(int position, View contentView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View item = contentView;
            if (item == null) {
                item = inflater.inflate(R.layout.view_third_party_app_directory_item, parent, false);
            }

            Profile data = (Profile) getItem(position);
            bindView(data, item);

            return item;
        }

        public long getItemId(int position) {
            return position;
        }

        protected void bindView(Profile profile, View item) {

            final RoundedImageView avatarView = (RoundedImageView) item.findViewById(R.id.avatar_iv);
            // A recycled row may still have an icon download aimed at it; cancelling its stored
            // Target stops an old icon from landing on the new app's row.
            Object previousTarget = avatarView.getTag();
            if (previousTarget instanceof Target)
                Picasso.with(activity).cancelRequest((Target) previousTarget);

            // Shows a locally drawn placeholder first; the downloaded icon replaces it when it
            // arrives.
            Drawable ph = ResourcesCompat.getDrawable(getResources(), R.drawable.defaultavatar_thirdparty_app, null);
            AvatarBuilder iconBuilder = new AvatarBuilder(getActivity());
            Drawable iconDrawable = iconBuilder
                .setShape(AvatarBuilder.AvatarShape.NONE, 0)
                .setFullName("", profile.getFirstName())
                .setShowInitials(false)
                .setShowOverlay(true).setOverlay(ph)
                .setSizeResource(R.dimen.user_avatar_listing).getDrawable();
            if (iconDrawable != null) {
                Bitmap b = MediaUtils.drawableToBitmap(iconDrawable);
                if (b != null) {
                    avatarView.setImageBitmap(b);
                }
            }

            final Target targetAvatarView = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    if (bitmap != null) {
                        avatarView.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }
            };

            // The tag keeps a strong reference to the Target, which Picasso holds only weakly, and
            // lets the next bind cancel it.
            avatarView.setTag(targetAvatarView);
            // The icon is loaded from the URL held in getStatus(); getFirstName() is shown as the
            // name and getNickname() as the description.
            Picasso.with(activity).load(profile.getStatus()).into(targetAvatarView);

            TextView textView = (TextView) item.findViewById(R.id.name_tv);
            textView.setText(profile.getFirstName());

            TextView descriptionTextView = (TextView) item.findViewById(R.id.description_tv);
            descriptionTextView.setText(profile.getNickname());

        }

        public int getCount() {
            return thirdPartyApps.size();
        }

        public Object getItem(int item) {
            return thirdPartyApps.get(item);
        }

    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        super.handleActivityResult(requestCode, resultCode, intent);
    }

}
