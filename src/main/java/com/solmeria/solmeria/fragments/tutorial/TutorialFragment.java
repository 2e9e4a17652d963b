/*
 * Shows a swipeable tutorial. The list of TutorialItem entries is read from a JSON asset, chosen
 * by build flavor and by whether a user has logged in before. A FragmentStatePagerAdapter turns
 * each item into a page fragment picked by the item's type. Scroll callbacks keep the
 * PageIndicator, the skip link and a right-swipe shortcut in step with the current page. The
 * showLogin flag must be set through setShowLogin before the view appears: it decides whether the
 * last item is counted as a page, whether the skip link is updated and how the action bar looks.
 * The root view and adapter are kept for the life of the fragment, so the items load only once.
 */
package com.solmeria.solmeria.fragments.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.solmeria.solmeria.BuildConfig;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.VirtualKeyboardActivity;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.listeners.OnSwipeTouchListener;
import com.solmeria.solmeria.models.TutorialItems;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.LogHelperFacade;
import com.solmeria.solmeria.utilities.PageIndicator;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.viewmodels.TutorialItem;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TutorialFragment extends ActionbarFragment {
    private static final String TAG = "TutorialFragment";
    private ViewPager pager;
    /**
     * When true, every item is counted as a page and the action bar is hidden outside the one
     * flavor. When false, the last item is left out of the page count and the action bar shows the
     * tutorial title and menu icon.
     */
    public boolean showLogin = true;
    private FontTextView skipTextView;
    private View rootView;

    private PageIndicator pageIndicator;

    /**
     * Installed on the pager only while it sits on the last item index. Only a right swipe is
     * handled and returns true; the other directions return false, so the pager still receives
     * those touches.
     */
    OnSwipeTouchListener swipeListener = new OnSwipeTouchListener() {
        @Override
        public boolean onSwipeTop() {
            return false;
        }

        @Override
        public boolean onSwipeRight() {
            LogHelperApp.d(TAG, "swipe info RIGHT");

            Intent intent = new Intent(activity, VirtualKeyboardActivity.class);
            activity.startActivity(intent);
            // The slide-in-from-left animation matches the rightward swipe that started the new
            // activity.
            activity.overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
            return true;
        }

        @Override
        public boolean onSwipeLeft() {
            LogHelperApp.d(TAG, "swipe info LEFT");
            return false;
        }

        @Override
        public boolean onSwipeBottom() {
            LogHelperApp.d(TAG, "swipe info DOWN");
            return false;
        }
    };

    /**
     * With exactly one item, the indicator and skip link are both removed. Otherwise the skip link
     * is visible only on page 0; for example, pos 2 makes it INVISIBLE, which keeps its layout
     * space so the page does not shift.
     */
    private void updateSkipVisibility(int pos) {
        if (items.size() == 1) {
            pageIndicator.setVisibility(View.GONE);
            skipTextView.setVisibility(View.GONE);
        } else {
            skipTextView.setVisibility(pos > 0 ? View.INVISIBLE : View.VISIBLE);
        }


    }

    private void skipToLastPage() {
        // Both the indicator and the pager are moved to the last index; with 4 items that is index
        // 3.
        pageIndicator.setCurrPage(items.size() - 1);
        pager.setCurrentItem(items.size() - 1);
    }

    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // For example, 4 items give 4 pages when showLogin is true and 3 when it is false, so
            // the last item is then never shown.
            return showLogin ? items.size() : items.size() - 1;
        }

        @Override
        public Fragment getItem(int position) {
            TutorialPageFragment fragment;
            TutorialItem item = items.get(position);

            // The welcome and welcome-login types get their own subclasses, and any other type
            // falls back to the plain page. Every page receives the shared list and its own
            // position and reads its item from them.
            if (item.type == TutorialItem.TutorialItemTypeWelcome) {
                fragment = new TutorialWelcomeFragment(activity, position, items);
            } else if (item.type == TutorialItem.TutorialItemTypeWelcomeLogin) {
                fragment = new TutorialWelcomeLoginFragment(activity, position, items);
            } else {
                fragment = new TutorialPageFragment(activity, position, items);
            }
            // Records whichever fragment was created last, which the pager may have built ahead as
            // a neighbouring page, so it is not always the page on screen.
            setCurrFragment(fragment);
            return fragment;
        }
    }

    private TutorialPagerAdapter adapter;
    /**
     * loadTutorialItems replaces this reference with the parsed list instead of filling it.
     */
    private List<TutorialItem> items = new ArrayList<>();

    private void loadTutorialItems() {
        // Emptied first, so if opening or parsing the asset throws, the pager gets an empty list
        // rather than items from an earlier load.
        items.clear();
        try {
            String filename;

            // One flavor always uses tutorial_3.json. Other flavors use it only after a user has
            // logged in at least once, and tutorial_2.json before that.
            if (BuildConfig.FLAVOR.equals("givik")) {
                filename = "tutorial_3.json";
            } else {
                filename = sckFacade.getBoolFromPrefs("PREF_USER_ALREADY_LOGGED_IN_ONCE", false) ? "tutorial_3.json" : "tutorial_2.json";
            }
            // try-with-resources closes the reader and stream even if parsing throws; that
            // exception then reaches the outer catch and is logged as a missing file.
            try (InputStream is = activity.getResources().getAssets().open(filename);
                 InputStreamReader isr = new InputStreamReader(is)) {

                Gson gson = new Gson();
                // The result is assigned straight to the List field, so TutorialItems has to be a
                // List of TutorialItem.
                items = gson.fromJson(isr, TutorialItems.class);
            }
            if (items == null) {
                LogHelperFacade.e(TAG, "TutorialItems from json returned null result");
            }
        } catch (Exception e) {
            LogHelperFacade.e(TAG, "tutorial json not found");
        }
    }

    private void setupAdapter() {
        // The adapter is created at most once per fragment instance, so a later call on the cached
        // view neither reloads items nor rebuilds pages.
        if (adapter == null) {
            loadTutorialItems();
            LogHelperApp.d(TAG, "mAdapter is NULL");
            adapter = new TutorialPagerAdapter(getActivity().getSupportFragmentManager());
            // Uses the same count as getCount, so the indicator shows exactly as many dots as
            // there are pages.
            pageIndicator.setNumPages(showLogin ? items.size() : items.size() - 1);
            pager.setAdapter(adapter);

        }
        // Runs on every call, resetting the skip link to its page-0 state.
        updateSkipVisibility(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Gives back the cached root after removing it from its old parent, because a view that
        // still has a parent cannot be added to a new container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_tutorial_carousel, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // One flavor always shows the action bar. Other flavors show it only when showLogin is
        // false, and hide it otherwise.
        if (BuildConfig.FLAVOR.equals("givik")) {
            showActionbar();
        } else {
            if (!showLogin) {
                showActionbar();
                setActionbar(getString(R.string.tutorial), R.drawable.menu_black, -1, this);
            } else {
                hideActionbar();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (ViewPager) rootView.findViewById(R.id.pager_tutorial);
        // onViewCreated can run again on the same cached pager, so old listeners are cleared first
        // to keep them from stacking.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs repeatedly while a page is dragged, so the indicator and skip link follow
                // the page being scrolled, not just the page that settles.
                pageIndicator.setCurrPage(position);
                if (showLogin) {
                    updateSkipVisibility(position);
                }
                // With 4 items, the swipe listener is attached only at position 3 and removed on
                // every other position.
                pager.setOnTouchListener(position == items.size() - 1 ? swipeListener : null);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pageIndicator = (PageIndicator) rootView.findViewById(R.id.locksPager);
        skipTextView = (FontTextView) rootView.findViewById(R.id.skipTextView);
        skipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToLastPage();
            }
        });

        // On the first run the items have not been loaded yet, so the size is 0 and pos is -1:
        // that is not greater than 0, so the skip link stays visible. setupAdapter then applies
        // the page-0 state anyway.
        updateSkipVisibility(items.size() - 1);


        setupAdapter();
    }

    /**
     * Must be called before the fragment is shown, because onResume, setupAdapter and the
     * adapter's page count all read the flag.
     */
    public void setShowLogin(Boolean showLogin) {
        this.showLogin = showLogin;
    }
}
