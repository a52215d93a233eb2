/*
 * Pager adapter for the main screen's tabs, mapping each position to a fragment class, a tab
 * title, an action button icon and a pinned flag. Fragments are built from their class names and
 * must implement the base activity's contacts fragment listener interface, otherwise creation
 * throws. Caching of the live page fragments comes from the parent pager adapter.
 */
package com.jalletec.indoona.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity2;
import com.jalletec.indoona.app.fragment.AddressBookFragment;
import com.jalletec.indoona.app.fragment.MainSettingsFragment;
import com.jalletec.indoona.app.fragment.ChatListFragment;
import com.jalletec.indoona.app.fragment.ThirdPartyListFragment;
import com.jalletec.indoona.core.util.Logger;

public class MainPagerAdapter extends CachingPagerAdapter {

    private Context context;

    public MainPagerAdapter(Context ctx, FragmentManager fm) {
        super(fm);
        this.context = ctx;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 3 map to the address book, chat list, third-party list and settings
        // fragments; any other position logs an error and returns null.
        Fragment mFragment = null;
        switch (position) {
            case 0:
                mFragment = createFragment(AddressBookFragment.class.getCanonicalName(), null);
                break;

            case 1:
                mFragment = createFragment(ChatListFragment.class.getCanonicalName(), null);
                break;

            case 2:
                mFragment = createFragment(ThirdPartyListFragment.class.getCanonicalName(), null);
                break;

            case 3:
                mFragment = createFragment(MainSettingsFragment.class.getCanonicalName(), null);
                break;
            default:
                Logger.error("main", "main activity content adapter error, returned mFragment is null, requested index: " + position);
                break;
        }
        return mFragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence label;
        switch (position) {
            case 0:
                label = context.getString(R.string.tab_title_contacts);
                break;

            case 1:
                label = context.getString(R.string.tab_title_single_chat);
                break;

            case 2:
                label = context.getString(R.string.tab_title_apps_chat);
                break;

            case 3:
                label = context.getString(R.string.tab_title_settings);
                break;

            default:
                // Unknown positions fall back to the app name as title.
                label = context.getString(R.string.app_name);

        }
        return label;
    }

    public int getFabIcon(int position) {
        // Example: position 0 gives the dial pad icon, position 1 the new-item icon, and any other
        // position gives 0.
        int icon = 0;
        switch (position) {
            case 0:
                icon = R.drawable.ic_action_dial_pad;
                break;

            case 1:
                icon = R.drawable.ic_action_new;
                break;
        }
        return icon;
    }

    public boolean isPinnedTab(int position) {
        // Only position 0 is pinned.
        boolean pinned = false;
        switch (position) {
            case 0:
                pinned = true;
                break;
        }
        return pinned;
    }

    private Fragment createFragment(final String fragmentClass, final Bundle args) {
        Fragment mFragment;
        String clazz = fragmentClass;
        // Fragment.instantiate builds the fragment by reflection from its class name, so each
        // listed fragment needs a public no-argument constructor.
        mFragment = Fragment.instantiate(context, clazz);
        // The interface is checked at creation, so a fragment without it fails as soon as its page
        // is built, with a ClassCastException naming the required interface.
        if (!(mFragment instanceof BaseActivity2.ContactsFragmentListener)) {
            throw new ClassCastException(mFragment.toString() + " must implement " +
                    BaseActivity2.ContactsFragmentListener.class.getCanonicalName());
        }
        // Every call in this class passes null, so no arguments are attached.
        if (args != null) {
            mFragment.setArguments(args);
        }
        return mFragment;
    }
}
