/*
 * Wraps another PagerAdapter so a pager seems endless: it reports Integer.MAX_VALUE pages, maps
 * each requested position onto the wrapped adapter's range with a modulo, and forwards the
 * remaining calls unchanged.
 */
package com.solmeria.solmeria.utilities.calendar;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class InfinitePagerAdapter extends PagerAdapter {


    private PagerAdapter wrappedAdapter;


    public InfinitePagerAdapter(PagerAdapter pagerAdapter) {
        wrappedAdapter = pagerAdapter;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    /**
     * Number of pages the wrapped adapter really has, used as the modulo divisor below.
     */
    public int getRealCount() {
        return wrappedAdapter.getCount();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        wrappedAdapter.startUpdate(container);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With 7 real pages, position 15 maps to 1; a real count of zero makes this throw
        // ArithmeticException.
        position = position % getRealCount();
        return wrappedAdapter.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Same mapping as instantiateItem, so the wrapped adapter destroys the item it created.
        position = position % getRealCount();
        wrappedAdapter.destroyItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        wrappedAdapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return wrappedAdapter.isViewFromObject(view, object);
    }

    @Override
    public void restoreState(Parcelable bundle, ClassLoader classLoader) {
        wrappedAdapter.restoreState(bundle, classLoader);
    }

    @Override
    public Parcelable saveState() {
        return wrappedAdapter.saveState();
    }
}
