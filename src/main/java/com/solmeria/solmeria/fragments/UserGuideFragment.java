/*
 * Shows the user manual as a swipeable carousel of GuidePageFragment pages, with a dot indicator
 * and arrow images kept in step with the selected page. onCreateView finds the pager, indicator
 * and arrows and installs a page listener that records the previous and current positions. onStart
 * fetches the guide items from SCKFacade, creates the adapter once with the page count, then
 * resets the dots to page 0. The adapter reads the shared guideItems field for both its count and
 * its pages.
 */
package com.solmeria.solmeria.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PageIndicator;
import com.solmeria.solmeria.viewmodels.GuideItem;

import java.util.List;

public class UserGuideFragment extends ActionbarFragment {
    private static final String TAG = "UserGuideFragment";

    private ViewPager pager;
    private GuidePagerAdapter pagerAdapter;
    private PageIndicator pageIndicator;
    private ImageView pagerLeftArrow, pagerRightArrow;
    private List<GuideItem> guideItems;

    /**
     * Hold the last two selected pages, and comparing them gives the scroll direction passed to
     * the indicator.
     */
    public int currPosition = 0;
    public int prevPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_guide_carousel, container, false);

        pager = (ViewPager) view.findViewById(R.id.pager_user_guide);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                //set page dots

                //1- populate history
                prevPosition = currPosition;
                // The direction is forward when the new page comes after the previous one. For
                // example, moving from 2 to 3 is forward, and moving from 3 to 1 is not.
                currPosition = position;
                //2- get direction
                boolean scrolledForward = currPosition > prevPosition;

                //3- set dots
                pageIndicator.managePagerDots(position, scrolledForward, pagerLeftArrow, pagerRightArrow);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        pageIndicator = (PageIndicator) view.findViewById(R.id.userGuidePager);
        pagerLeftArrow = (ImageView) view.findViewById(R.id.pagerLeft);
        pagerRightArrow = (ImageView) view.findViewById(R.id.pagerRight);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Inside MainActivity the left icon is the menu; in any other activity it is a back arrow.
        // -1 is passed for the right icon.
        int actionbarIcon = activity instanceof MainActivity ? R.drawable.menu_black : R.drawable.left_arrow_black;
        setActionbar(getString(R.string.title_user_guide), actionbarIcon, -1, UserGuideFragment.this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        setupPager();

        // The dots and arrows are reset to page 0, with the direction false, each time the
        // fragment starts.
        pageIndicator.managePagerDots(0, false, pagerLeftArrow, pagerRightArrow);

    }

    private void setupPager() {
        // Fetched again on every start. The adapter reads this field, so the list fetched last is
        // the one used for the count and the pages.
        guideItems = SCKFacade.getInstance().getUserManualItems();
        // With no items the adapter is never set and the pager stays empty.
        if (guideItems == null) {
            LogHelperApp.d(TAG, "user guide null");
            return;
        }
        // The adapter and page count are set only once per instance, so later starts keep the
        // first page count even if the list size changes.
        if (pagerAdapter == null) {
            // Built with the activity's support fragment manager rather than this fragment's child
            // fragment manager.
            pagerAdapter = new GuidePagerAdapter(getActivity().getSupportFragmentManager());
            pageIndicator.setNumPages(guideItems.size());
            pager.setAdapter(pagerAdapter);
        }
    }

    /**
     * ADAPTER
     */

    private class GuidePagerAdapter extends FragmentStatePagerAdapter {

        GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is the current size of guideItems.
            return guideItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A new page fragment is created for each position requested.
            // FragmentStatePagerAdapter may destroy pages that leave the view, save their state
            // and call this again for them.
            return new GuidePageFragment(activity, position, guideItems);
        }
    }
}
