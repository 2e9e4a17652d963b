/*
 * Shows the tutorial pages for one user category as a swipeable carousel with a dot indicator and
 * left and right arrows. newInstance stores the category's file name in the arguments.
 * onCreateView finds the pager, indicator and arrows, and onViewCreated then calls initPager,
 * which loads the item list through SCKFacade and attaches an adapter that builds one page
 * fragment per item. The page-change listener keeps the current and previous positions so the
 * indicator knows the swipe direction. onResume picks the action bar title from the same file
 * name.
 */
package com.solmeria.solmeria.fragments.tutorial;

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
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PageIndicator;
import com.solmeria.solmeria.viewmodels.TutorialUserCategoryItem;

import java.util.List;

public class TutorialUserCategoryFragment extends ActionbarFragment {

    private static final String logTag = TutorialUserCategoryFragment.class.getSimpleName();

    private CategoryPagerAdapter adapter;
    private ViewPager pager;
    private PageIndicator pageIndicator;
    private ImageView leftArrow, rightArrow;

    public static final String FILE_NAME_ADMIN = "tutorial_admin";
    public static final String FILE_NAME_GUEST = "tutorial_guest";
    public static final String FILE_NAME_INSTALLER = "tutorial_installer";
    public static final String FILE_NAME_OWNER = "tutorial_owner";
    private List<TutorialUserCategoryItem> items;
    /**
     * Both positions start at 0, the page shown first, and only onPageSelected updates them.
     */
    public int currPosition = 0, prevPosition = 0;
    private String fileName;

    /**
     * Needs pager and pageIndicator from onCreateView, so it can only run from onViewCreated or
     * later. It also sets fileName, which onResume switches on.
     */
    private void initPager() {
        fileName = getArguments().getString("file_name");
        items = SCKFacade.getInstance().getTutorialUserCategoryArrayItems(fileName);
        // With no items, no adapter is attached and the indicator's page count is never set, so
        // the pager stays empty.
        if (items == null) {
            LogHelperApp.d(logTag, fileName + " null");
            return;
        }

        // The adapter is created only once per fragment instance, and handed to each new pager.
        // The indicator's page count is set from the same items list the adapter reads.
        if (adapter == null) {
            adapter = new CategoryPagerAdapter(getChildFragmentManager());
        }
        pageIndicator.setNumPages(items.size());
        pager.setAdapter(adapter);
    }

    public static TutorialUserCategoryFragment newInstance(String fileName) {
        Bundle arguments = new Bundle();
        arguments.putString("file_name", fileName);
        TutorialUserCategoryFragment fragment = new TutorialUserCategoryFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_user_guide_carousel, container, false);
        pager = (ViewPager) rootview.findViewById(R.id.pager_user_guide);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the index of the first page on screen, so the indicator follows the
                // scroll as well as the final selection.
                pageIndicator.setCurrPage(position);
            }

            @Override
            public void onPageSelected(int position) {
                // Example: going from page 2 to page 1 sets prevPosition to 2 and currPosition to
                // 1, so isForward is false.
                prevPosition = currPosition;
                currPosition = position;
                boolean isForward = currPosition > prevPosition;
                pageIndicator.managePagerDots(position, isForward, leftArrow, rightArrow);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pageIndicator = (PageIndicator) rootview.findViewById(R.id.userGuidePager);
        leftArrow = (ImageView) rootview.findViewById(R.id.pagerLeft);
        rightArrow = (ImageView) rootview.findViewById(R.id.pagerRight);
        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
        int id = -1;
        String title = getString(R.string.tutorial);
        // fileName must already be set by initPager; the four constants are the only names given
        // their own title.
        switch (fileName) {
            case TutorialUserCategoryFragment.FILE_NAME_ADMIN:
                id = R.string.admin;
                break;
            case TutorialUserCategoryFragment.FILE_NAME_GUEST:
                id = R.string.guest;
                break;
            case TutorialUserCategoryFragment.FILE_NAME_INSTALLER:
                id = R.string.installer;
                break;
            case TutorialUserCategoryFragment.FILE_NAME_OWNER:
                id = R.string.owner;
                break;
        }
        // Resource ids are positive, so an id still at -1 means an unlisted file name, and the
        // generic tutorial title stays.
        if (id > 0) {
            title = getString(id);
        }
        setActionbar(title, R.drawable.left_arrow_black, -1, this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initPager();
        // Sets the dots and arrows for page 0, because onPageSelected does not fire for the page
        // shown first.
        pageIndicator.managePagerDots(0, false, leftArrow, rightArrow);
    }

    private class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads items when called. The adapter is only attached once initPager has found a
            // non-null list.
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the whole list and its own index rather than a single item, so it can
            // store both in its arguments.
            return new TutorialUserCategoryPageFragment(activity, position, items);
        }
    }

}
