/*
 * Shows the sticker shop as tabbed pages in a ViewPager and keeps the tabs, the pager and the
 * title in step. Tapping a tab moves the pager, and swiping the pager moves the tab and changes
 * the title. A page-change listener tells cached pages, through StickerPage, when they are shown,
 * hidden or reported again. It tracks the current page in selectedPage, which survives recreation.
 * A local broadcast receiver, registered in onCreate and removed in onDestroy, shows an error
 * dialog when a sticker family download or purchase fails.
 */
package com.jalletec.indoona.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.adapter.StickerShopPagerAdapter;
import com.jalletec.indoona.core.analytics.StickerManager;

public class StickersShopActivity extends BaseActivity {
    private static final String TAG = StickersShopActivity.class.getCanonicalName();
    /**
     * The index of the page last reported current. It starts at 0 to match the first tab and is
     * saved in onSaveInstanceState.
     */
    private int selectedPage = 0;
    private TabLayout tabLayout;
    private BroadcastReceiver downloadReceiver;

    ViewPager viewPager;
    StickerShopPagerAdapter pagerAdapter;

    @Override
    protected String getLogTag() {
        return TAG;
    }


    public static void open(Activity activity){
        if(activity!=null){
            // The request code is fixed at 65000. New families are marked as seen right after the
            // launch, and only when an activity was given.
            activity.startActivityForResult(new Intent(activity, StickersShopActivity.class), 65000);
            StickerManager.getInstance().markNewFamiliesSeen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sticker_shop);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The action bar exists here because the toolbar was installed as the support action bar
        // just above.
        getSupportActionBar().setTitle(R.string.sticker_shop_families_list_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pagerAdapter = new StickerShopPagerAdapter(this, getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Example: selectedPage is 0 and the user swipes to 2. Page 2 gets onPageShown,
                // page 0 gets onPageHidden, and selectedPage becomes 2. If position 2 is reported
                // again, page 2 gets onPageRestored instead.
                setTitle(pagerAdapter.getPageTitle(position));
                if(selectedPage==position) {
                    // The cast requires every page fragment from the adapter to implement
                    // StickerPage. A page not yet cached returns null and gets no call.
                    StickerPage active = (StickerPage)pagerAdapter.getCachedFragment(position);
                    if(active!=null)
                        active.onPageRestored();
                } else {
                    StickerPage active = (StickerPage)pagerAdapter.getCachedFragment(position);
                    if(active!=null)
                        active.onPageShown();
                    active = (StickerPage)pagerAdapter.getCachedFragment(selectedPage);
                    if(active!=null)
                        active.onPageHidden();
                    selectedPage = position;
                }
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // tabSelectedListener is a field initializer, so it is already set before onCreate runs.
        tabLayout.setOnTabSelectedListener(tabSelectedListener);
        // This listener moves the tab indicator when the pager is swiped, which is the other half
        // of the tab-to-pager link.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // One tab is added per adapter page, and only the first is selected as it is added.
            boolean focus = i==0;
            TabLayout.Tab tab = tabLayout.newTab().setText(pagerAdapter.getPageTitle(i)).setContentDescription(pagerAdapter.getPageTitle(i));
            tabLayout.addTab(tab, focus);
        }

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter already limits delivery to these two actions. Both failures show the
                // same message.
                if(StickerManager.ACTION_FAMILY_DOWNLOAD_FAILED.equals(action) || StickerManager.ACTION_FAMILY_PURCHASE_FAILED.equals(action)){
                    showErrorDialog(getString(R.string.sticker_shop_no_sticker_downloaded_yet));
                }

            }
        };
        IntentFilter downloadReceiverFilter = new IntentFilter();
        downloadReceiverFilter.addAction(StickerManager.ACTION_FAMILY_DOWNLOAD_FAILED);
        downloadReceiverFilter.addAction(StickerManager.ACTION_FAMILY_PURCHASE_FAILED);
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, downloadReceiverFilter);

        // This is restored after the listeners are attached, so the next onPageSelected compares
        // against the restored page.
        if(savedInstanceState!=null)
            selectedPage = savedInstanceState.getInt("INSTANCE_STATE_PAGER_SELECTED_PAGE");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key must match the literal read back in onCreate.
        outState.putInt("INSTANCE_STATE_PAGER_SELECTED_PAGE", selectedPage);
        super.onSaveInstanceState(outState);
    }

    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // setCurrentItem fires onPageSelected, which updates the title and the StickerPage
            // callbacks. Unselect and reselect need nothing.
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate, so failures are no longer delivered after the
        // activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the shop and hands control back to the activity that opened it.
                StickersShopActivity.this.finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     *
     * Interface for all the pages in StickerShopActivity
     */
    public static interface StickerPage{
        /**
         * Called when the page becomes the selected one after a different page.
         */
        public void onPageShown();
        /**
         * Called when the pager reports the page that is already selected.
         */
        public void onPageRestored();
        /**
         * Called on the previously selected page when another page becomes current.
         */
        public void onPageHidden();
    }
}
