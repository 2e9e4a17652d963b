/*
 * A fragment state pager adapter with no pages (getItem gives null, getCount gives 0) whose
 * finishUpdate logs any exception raised by the base class instead of throwing it.
 */
package com.solmeria.solmeria.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.solmeria.solmeria.utilities.LogHelperApp;

public class CustomFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private final static String TAG = "CustomFragmentStatePagerAdapter";

    public CustomFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int pos) {
        return null;
        }

    @Override
    public int getCount() {
        return 0;
    }

        @Override
        public void finishUpdate(ViewGroup container) {
            // swallow exceptions thrown while finishing the update
            try{
                // The base call commits the pending fragment transaction; if that throws, the
                // error goes to the log and the pager carries on.
                super.finishUpdate(container);
            }
            catch (Exception e){
                LogHelperApp.e(TAG, "Catch the Exception in FragmentPagerAdapter.finishUpdate: "+e);
            }
        }
    }
