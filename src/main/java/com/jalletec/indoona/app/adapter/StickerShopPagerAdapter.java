/*
 * Pager adapter for the sticker shop's three tabs. Each tab shows the same list fragment class,
 * set up by a different EXTRA_LISTING argument. A private enum sits between page positions and
 * behaviour, so fragment creation and tab titles switch on the same mapping. Created fragments
 * must implement the shop activity's page interface, otherwise creation throws.
 */
package com.jalletec.indoona.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.StickersShopActivity;
import com.jalletec.indoona.app.fragment.StickerShopListFragment;
import com.jalletec.indoona.core.util.Logger;

public class StickerShopPagerAdapter extends CachingPagerAdapter {

    private enum StickerTab {
        TOP,
        ALL,
        OWNED
    }

    private Context context;

    public StickerShopPagerAdapter(Context ctx, FragmentManager fm) {
        super(fm);
        this.context = ctx;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment mFragment = null;
        // Each call builds a fresh argument bundle, so pages never share one.
        Bundle mArgs = new Bundle();
        switch (getTabForPosition(position)) {
            case TOP:
                // The listing codes passed are 1 for TOP, 0 for ALL and 2 for OWNED.
                mArgs.putInt("EXTRA_LISTING", 1);
                mFragment = createFragment(StickerShopListFragment.class.getCanonicalName(), mArgs);
                break;

            case ALL:
                mArgs.putInt("EXTRA_LISTING", 0);
                mFragment = createFragment(StickerShopListFragment.class.getCanonicalName(), mArgs);
                break;

            case OWNED:
                mArgs.putInt("EXTRA_LISTING", 2);
                mFragment = createFragment(StickerShopListFragment.class.getCanonicalName(), mArgs);
                break;
            default:
                Logger.error("main", "sticker shop activity content adapter error, returned mFragment is null, requested index: " + position);
                break;
        }
        return mFragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    private StickerTab getTabForPosition(int position) {
        StickerTab st = null;
        switch (position) {
            case 0:
                st = StickerTab.TOP;
                break;

            case 1:
                st = StickerTab.ALL;
                break;

            case 2:
                st = StickerTab.OWNED;
                break;

            default:
                // Positions outside 0 to 2 fall back to TOP, so this never returns null.
                st = StickerTab.TOP;
        }
        return st;
    }

    @Override
    public long getItemId(int position) {
        // The parent's id is used unchanged; by default FragmentPagerAdapter returns the position
        // here and builds each page fragment's tag from it.
        return super.getItemId(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence label;
        switch (getTabForPosition(position)) {
            case TOP:
                label = context.getString(R.string.sticker_shop_tab_top);
                break;

            case ALL:
                label = context.getString(R.string.sticker_shop_tab_all);
                break;

            case OWNED:
                // The OWNED tab is titled with the downloaded string.
                label = context.getString(R.string.sticker_shop_tab_downloaded);
                break;

            default:
                label = context.getString(R.string.app_name);
        }
        return label;
    }

    private Fragment createFragment(final String fragment, final Bundle args) {
        Fragment mFragment;
        String clazz = fragment;
        // Built by reflection from the class name, which needs a public no-argument constructor.
        mFragment = Fragment.instantiate(context, clazz);
        // A fragment that does not implement the page interface fails here with a
        // ClassCastException naming that interface.
        if(! (mFragment instanceof StickersShopActivity.StickerPage)) {
            throw new ClassCastException(mFragment.toString() + " must implement " +
                    StickersShopActivity.StickerPage.class.getCanonicalName());
        }
        if(args != null) {
            mFragment.setArguments(args);
        }
        return mFragment;
    }
}
