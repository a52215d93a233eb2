/*
 * Fragment pager adapter that keeps, for each page position, a weak reference to the fragment the
 * pager actually shows. Callers can then reach a live page fragment without keeping it from being
 * collected. Entries are added in instantiateItem and dropped in destroyItem.
 */
package com.jalletec.indoona.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public abstract class CachingPagerAdapter extends FragmentPagerAdapter {

    SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();

    public CachingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may reattach an existing fragment instead of calling getItem, so caching
        // here records the instance really displayed.
        Fragment currentFragment = (Fragment) super.instantiateItem(container, position);
        fragmentRefs.put(position, new WeakReference<>(currentFragment));
        return currentFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentRefs.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getCachedFragment(int position) {
        // Returns null when the page was never instantiated, was destroyed, or its fragment was
        // collected.
        return fragmentRefs.get(position) != null ? fragmentRefs.get(position).get() : null;
    }

}
