/*
 * Shows a menu of four role buttons: installer, admin, owner and guest. Each opens
 * TutorialUserCategoryFragment with its own category key. The target container depends on the host
 * activity: the tutorial frame inside TutorialActivity, the main content frame anywhere else. The
 * root view is cached and the button handlers are wired only on the first inflate. The action bar
 * title and icon are set again on every resume.
 */
package com.solmeria.solmeria.fragments.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.TutorialActivity;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.view.FontButton;

public class TutorialUserCategoriesFragment extends ActionbarFragment {

    private static final String TAG = "TutorialUserCategoriesFragment";

    private FontButton installerButton;
    private FontButton adminButton;
    private FontButton  ownerButton;
    private FontButton  guestButton;


    /**
     * Kept for the life of the fragment so that returning from a category page reuses the same
     * view and its handlers.
     */
    private View rootView;

    @Override
    public void onActionBarBackPressed() {
        super.onActionBarBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Detaches the cached root from its old parent before returning it, because a view cannot
        // be added to a second parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_tutorial_user_categories, container, false);

        installerButton = (FontButton) rootView.findViewById(R.id.installerTutorialBtn);
        installerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside TutorialActivity the page goes into content_tutorial_frame, and anywhere
                // else into content_frame. The key "tutorial_installer" selects the category, and
                // the page is added to the back stack.
                replaceFragment(activity instanceof TutorialActivity ? R.id.content_tutorial_frame : R.id.content_frame, TutorialUserCategoryFragment.newInstance("tutorial_installer"), TutorialUserCategoryFragment.class.getName(), true, true);
            }
        });

        adminButton = (FontButton) rootView.findViewById(R.id.adminTutorialBtn);
        adminButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same routing as the installer button, with the key "tutorial_admin".
                replaceFragment(activity instanceof TutorialActivity ? R.id.content_tutorial_frame : R.id.content_frame, TutorialUserCategoryFragment.newInstance("tutorial_admin"), TutorialUserCategoryFragment.class.getName(), true, true);
            }
        });

        ownerButton = (FontButton) rootView.findViewById(R.id.ownerTutorialBtn);
        ownerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same routing, with the key "tutorial_owner".
                replaceFragment(activity instanceof TutorialActivity ? R.id.content_tutorial_frame : R.id.content_frame, TutorialUserCategoryFragment.newInstance("tutorial_owner"), TutorialUserCategoryFragment.class.getName(), true, true);
            }
        });

        guestButton = (FontButton) rootView.findViewById(R.id.guestTutorialBtn);
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same routing, with the key "tutorial_guest".
                replaceFragment(activity instanceof TutorialActivity ? R.id.content_tutorial_frame : R.id.content_frame, TutorialUserCategoryFragment.newInstance("tutorial_guest"), TutorialUserCategoryFragment.class.getName(), true, true);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Inside MainActivity the action bar shows the menu icon, and in any other host a back
        // arrow. Running this on every resume restores the title after returning from a category
        // page.
        setActionbar(getString(R.string.tutorial), activity instanceof MainActivity ? R.drawable.menu_black : R.drawable.left_arrow_black, -1, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
