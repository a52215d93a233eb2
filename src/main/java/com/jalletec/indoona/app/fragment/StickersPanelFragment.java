/*
 * Builds a sticker panel made of a ViewPager, a scrollable row of tab views kept in step with its
 * pages, and a separate shop tab. Page 0 shows recent stickers, and each later page shows one
 * sticker family. A local broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, calls refreshTabs when a family is downloaded or uninstalled, the catalog is updated
 * or the ordering changes. refreshTabs then filters and orders the families, resets the adapter,
 * rebuilds every tab and chooses the current page. Scrolling the pager moves the tab row, and
 * selecting a page moves the selector mark and clears that family's muted flag, which the tab
 * badge mirrors.
 */
package com.jalletec.indoona.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.StickersShopActivity;
import com.jalletec.indoona.app.ui.analytics.AnalyticsFacade;
import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.model.Conversation;
import com.jalletec.indoona.core.model.RecentsConversation;
import com.jalletec.indoona.core.util.CollectionUtils;

import java.util.List;

public class StickersPanelFragment extends Fragment {

    private final String fragmentTag = StickersPanelFragment.class.getCanonicalName();

    ViewPager viewPager;
    HorizontalScrollView tabsScroll;
    LinearLayout tabsLayout;
    ProgressBar progressBar;
    StickersPagerAdapter pagerAdapter;
    TextView shopBadge;
    /**
     * Kept from onCreateView so refreshTabs, which broadcasts can trigger later, can inflate tab
     * views; while it is null, createTabView returns null.
     */
    LayoutInflater inflater;
    private BroadcastReceiver stickerReceiver;

    /**
     * Index of the tab showing its selector; -1 means none has been selected yet.
     */
    private int selectedTabIndex = -1;
    /**
     * Pixels left of the current tab kept in view when scrolling; set in onCreate to 60dp, so a
     * density of 2.0 gives 120.
     */
    int tabScrollOffset = 0;
    private StickerManager stickerManager = StickerManager.getInstance();

    /**
     * Page positions are shifted by one against stickerPacks because page 0 is the recents
     * conversation.
     */
    private class StickersPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        List<Conversation> stickerPacks = null;

        public StickersPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setStickerPacks(List<Conversation> stickerPacks) {
            this.stickerPacks = stickerPacks;
        }

        public List<Conversation> getStickerPacks() {
            return stickerPacks;
        }

        private String getPackIdAt(int position) {
            // For example, position 0 gives RECENTS_KEY and position 3 gives the key of
            // stickerPacks.get(2).
            String id = RecentsConversation.RECENTS_KEY;
            if (position != 0) {
                // While stickerPacks is null, getCount is 1, so the pager only asks for position 0
                // and this line is not reached.
                id = stickerPacks.get(position - 1).getKey();
            }
            return id;
        }

        private Conversation getPackAt(int position) {
            if (position == 0) {
                return stickerManager.getRecentStickers();
            }

            return stickerPacks.get(position - 1);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            String tabId = getPackIdAt(position);

            if(stickerManager==null || stickerManager.getFamilies()==null){
                fragment = null;
            } else {
                // Each page is a StickerPanelTabFragment that is told which pack to show through
                // the FAMILY_ID_EXTRA argument.
                fragment = Fragment.instantiate(getActivity(), StickerPanelTabFragment.class.getCanonicalName());
                Bundle args = new Bundle();
                args.putString(StickerPanelTabFragment.FAMILY_ID_EXTRA, tabId);
                fragment.setArguments(args);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Packs plus the recents page; for example, 4 packs give 5 pages.
            return (stickerPacks != null ? stickerPacks.size() + 1 : 1);
        }

        // -2 is the pager's "position none": pages are recreated on every data change
        @Override
        public int getItemPosition(Object object) {
            return -2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabScrollOffset = (int)(60 * getResources().getDisplayMetrics().density);
        // The child fragment manager makes the page fragments belong to this fragment.
        pagerAdapter = new StickersPagerAdapter(getChildFragmentManager());

        stickerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if(StickerManager.ACTION_FAMILY_DOWNLOADED.equals(action) ||
                        StickerManager.ACTION_FAMILY_UNINSTALLED.equals(action) ||
                        StickerManager.ACTION_CATALOG_UPDATED.equals(action) ||
                        StickerManager.ACTION_MINE_LIST_ORDERING_CHANGED.equals(action)) {
                    refreshTabs();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(StickerManager.ACTION_FAMILY_DOWNLOADED);
        intentFilter.addAction(StickerManager.ACTION_FAMILY_UNINSTALLED);
        intentFilter.addAction(StickerManager.ACTION_CATALOG_UPDATED);
        intentFilter.addAction(StickerManager.ACTION_MINE_LIST_ORDERING_CHANGED);

        // Registered on the activity's local broadcast manager; onDestroy unregisters the same
        // receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stickerReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stickers_panel, container, false);
        this.inflater = inflater;

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        tabsLayout = (LinearLayout) view.findViewById(R.id.tabs);
        tabsScroll = (HorizontalScrollView) view.findViewById(R.id.tabs_scrollview);
        // With no manager the progress bar stands in for the pager; refreshTabs later makes the
        // pager visible.
        if(stickerManager==null){
            viewPager.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }else {
            viewPager.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                View tabView = tabsLayout.getChildAt(position);
                // positionOffset is the fraction scrolled toward the next page; for example, a
                // 100px tab at 0.4 gives an offset of 40.
                int tabOffset = tabView != null ? (int) (tabView.getWidth() * positionOffset) : 0;
                scrollTabToOffset(position, tabOffset);
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                AnalyticsFacade.getInstance().sendEvent("Chat", "Browse", "Stickers");

                // At position 0 this is the recents conversation from the manager.
                Conversation conversation = pagerAdapter.getPackAt(position);
                // The muted flag drives the tab badge in createTabView; opening the page clears
                // the flag and hides that badge.
                if(conversation.isMuted()) {
                    conversation.setMuted(false);
                    setTabBadgeVisible(position, false);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Runs before refreshTabs so shopBadge exists when updateShopBadge reads it.
        initShopTab(view);
        refreshTabs();

        return view;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stickerReceiver);
        super.onDestroy();
    }

    private void refreshTabs() {
        // Broadcasts can arrive while the fragment is not added; the refresh is skipped then.
        if(isAdded()) {

            List<Conversation> stickerPacks = CollectionUtils.filter(stickerManager.getFamilies(), new Conversation.HiddenOrArchivedFilter());
            stickerManager.applyOrdering(stickerPacks);

            pagerAdapter.setStickerPacks(stickerPacks);
            // Because getItemPosition returns position-none, this rebuilds every page.
            pagerAdapter.notifyDataSetChanged();

            if (tabsLayout != null && stickerManager!=null) {
                // Tabs are rebuilt from scratch, and tab index i matches page index i because
                // recents is added first and the packs follow in adapter order.
                tabsLayout.removeAllViews();

                // tab zero is the recents
                View recentsView = createTabView(inflater, stickerManager.getRecentStickers());
                recentsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewPager != null) {
                            viewPager.setCurrentItem(0);
                        }
                    }
                });

                tabsLayout.addView(recentsView);

                int i = 1;

                for (Conversation pack : pagerAdapter.getStickerPacks()) {
                    View tabView = createTabView(inflater, pack);

                    View.OnClickListener listener = new View.OnClickListener() {
                        // Each listener holds its own position, set through set(i), because i
                        // keeps changing in the loop.
                        int position;

                        @Override
                        public void onClick(View v) {
                            if (viewPager != null) {
                                viewPager.setCurrentItem(position);
                            }
                        }

                        View.OnClickListener set(int position) {
                            this.position = position;
                            return this;
                        }
                    }.set(i);

                    tabView.setOnClickListener(listener);
                    tabsLayout.addView(tabView);
                    i++;
                }

                // select the current tab

                if (viewPager.getCurrentItem() != 0) {
                    selectTab(viewPager.getCurrentItem());
                } else if (stickerManager.getRecentStickers().getParticipants().isEmpty() && pagerAdapter.getCount() > 2) {
                    viewPager.setCurrentItem(1);
                    selectTab(1);
                } else {
                    viewPager.setCurrentItem(0);
                    selectTab(0);
                }
            }
            // Runs even when the tab row was not rebuilt.
            updateShopBadge();
            if (viewPager != null && progressBar != null) {
                viewPager.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private View createTabView(LayoutInflater inflater, Conversation family) {
        View view = null;

        // Returns null when either the inflater or the family is null.
        if (inflater != null && family != null) {
            view = inflater.inflate(R.layout.view_stickers_panel_tab, null, false);
            TextView badgeView = (TextView) view.findViewById(R.id.badge);

            if (tabsLayout != null && stickerManager!=null) {
                com.squareup.picasso.RequestCreator req = null;
                com.squareup.picasso.Picasso imageLoader = com.squareup.picasso.Picasso.with(getActivity());
                if(family instanceof RecentsConversation){
                    req = imageLoader.load(R.drawable.ic_tab_sticker_recents);
                    badgeView.setVisibility(View.GONE);
                } else {
                    // Family icons load from the local avatar path and are resized to the tab icon
                    // dimensions and centered inside.
                    req = imageLoader.load(family.getAvatarLocalPath()).resizeDimen(R.dimen.chat_stickers_panel_tab_icon_width, R.dimen.chat_stickers_panel_tab_icon_height).centerInside();
                    badgeView.setVisibility(family.isMuted() ? View.VISIBLE:View.GONE);
                }

                if(req!=null)
                    req.into((ImageView) view.findViewById(R.id.icon));
            }

            // Every tab gets the same fixed width and height from dimension resources.
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.chat_stickers_panel_tab_width),
                    getResources().getDimensionPixelSize(R.dimen.chat_stickers_panel_tab_height)));
        }
        return view;
    }

    private View initShopTab(View view) {
        View shopTab = view.findViewById(R.id.shop);
        ImageView tabIcon = (ImageView)view.findViewById(R.id.icon);
        shopBadge = (TextView) view.findViewById(R.id.badge);
        shopTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsFacade.getInstance().sendEvent("Chat", "Enter", "StickerShop");
                // Hides the badge on tap; a later updateShopBadge shows it again if new families
                // remain.
                shopBadge.setVisibility(View.GONE);
                StickersShopActivity.open(getActivity());
            }
        });

        tabIcon.setImageResource(R.drawable.ic_tab_sticker_shop_active);

        shopTab.setLayoutParams(new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.chat_stickers_panel_tab_width),
                getResources().getDimensionPixelSize(R.dimen.chat_stickers_panel_tab_height)));

        return view;
    }

    private void scrollTabToOffset(int position, int offset) {
        int childCount = tabsLayout.getChildCount();

        // Returns early when there are no tabs or the position has no tab view.
        if (childCount == 0 || position < 0 || position >= childCount || tabsLayout == null || tabsScroll == null) {
            return;
        }

        View view = tabsLayout.getChildAt(position);
        if (view == null) {
            return;
        }

        // For example, a tab left of 300, an offset of 40 and a tabScrollOffset of 120 scroll to
        // 220; tab 0 at rest scrolls to its own left edge with no margin taken off.
        int x = view.getLeft() + offset;
        if (position > 0 || offset > 0) {
            x -= tabScrollOffset;
        }

        tabsScroll.scrollTo(x, 0);
    }

    private void updateShopBadge(){
        if(shopBadge!=null){
            int newFamiliesCount = StickerManager.getInstance().getNewFamiliesCount();
            // A count of zero hides the badge, and any other value is shown as text.
            if(newFamiliesCount!=0){
                shopBadge.setText(String.valueOf(newFamiliesCount));
                shopBadge.setVisibility(View.VISIBLE);
            } else {
                shopBadge.setVisibility(View.GONE);
            }
        }
    }

    private void selectTab(int position) {
        if (tabsLayout != null) {

            // unselect previous
            if (selectedTabIndex != -1 && selectedTabIndex < tabsLayout.getChildCount()) {
                tabsLayout.getChildAt(selectedTabIndex).findViewById(R.id.selector).setVisibility(View.INVISIBLE);
            }

            // select current
            if (position < tabsLayout.getChildCount()) {
                tabsLayout.getChildAt(position).findViewById(R.id.selector).setVisibility(View.VISIBLE);
                selectedTabIndex = position;
            }
        }
    }

    private void setTabBadgeVisible(int position, boolean visible){
        if (tabsLayout != null) {
            if (position < tabsLayout.getChildCount()) {
                tabsLayout.getChildAt(position).findViewById(R.id.badge).setVisibility(visible ? View.VISIBLE : View.GONE);
                // Also records the position as selected; its only caller passes the position that
                // selectTab has just recorded.
                selectedTabIndex = position;
            }
        }
    }
}
