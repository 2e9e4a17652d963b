/*
 * Renders one tutorial page from a shared list of TutorialItem entries at a given position. The
 * title and description are string resource names looked up at run time, and the item's type picks
 * the header logo, whether the top image is shown and whether the login controls appear. On login
 * pages, three buttons lead to login, to the installer activity (only when proximity is enabled in
 * the app settings) or to the user-category tutorial menu. Subclasses for welcome pages reuse the
 * protected fields filled by the argument constructor.
 */
package com.solmeria.solmeria.fragments.tutorial;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.LoginFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.viewmodels.TutorialItem;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.List;

public class TutorialPageFragment extends ActionbarFragment {
    private static final String TAG = "TutorialPageFragment";
    /**
     * Filled only by the argument constructor; after the no-argument constructor they stay null, a
     * case onCreateView checks for through mItems.
     */
    protected BaseActivity context;
    protected int pos;
    protected List<TutorialItem> mItems;
    protected Resources resources;

    public TutorialPageFragment() {
    }

    /**
     * The lint check is suppressed because the page data goes into fields instead of an arguments
     * Bundle, so a fragment rebuilt by the system through the empty constructor has no items.
     */
    @SuppressLint("ValidFragment")
    public TutorialPageFragment(BaseActivity context, int pos, List<TutorialItem> items) {
        this.pos = pos;
        this.mItems = items;
        this.context = context;
        this.resources = context.getResources();
    }

    private void openLogin() {
        // Clears the controller's installer flag and marks the new login fragment as opened from
        // the tutorial before it replaces this one and is added to the back stack.
        SCKApplicationController.getInstance().activateAsInstaller = false;
        LoginFragment fragment = new LoginFragment();
        fragment.presentedFromTutorial = true;
        replaceFragment(fragment, LoginFragment.class.getName(), true, true);
    }

    private void startInstaller() {
        // When proximity use is off in the app settings, an alert is shown and the installer
        // activity is not started.
        if (!SettingsUtilities.getInstance().getAppSettings().isUseProximity()) {
            AlertUtils.sendAlert(getString(R.string.install), getString(R.string.install_disabled), activity);
            return;
        }
        Intent intent = new Intent(getContext(), InstallerActivity.class);
        intent.putExtra("PRESENTED_FROM_ADD_LOCK", true);
        // The request code is the enum's ordinal, so the result handler must compare against that
        // same ordinal.
        startActivityForResult(intent, RequestCode.LockCode.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial_page, container, false);

        // Without a list there is nothing to show, so the bare layout is returned with its default
        // texts.
        if (mItems == null) {
            LogHelperApp.e(TAG, "tutorial pages are NULL");
            return rootView;
        }


        TutorialItem item = mItems.get(pos);

        FontTextView title = (FontTextView) rootView.findViewById(R.id.tutorialTitleTextView);
        FontTextView description = (FontTextView) rootView.findViewById(R.id.tutorialDescriptionTextView);
        ImageView headerImage = (ImageView) rootView.findViewById(R.id.tutorialHeaderImageView);
        ImageView topImage = (ImageView) rootView.findViewById(R.id.tutorialImageView);
        ViewGroup activateLayout = (ViewGroup) rootView.findViewById(R.id.loginActivateLayout);
        FontTextView swipeUpActivationText = (FontTextView) rootView.findViewById(R.id.swipeUpActivationText);
        swipeUpActivationText.setText(Html.fromHtml(getString(R.string.tutorial_swipe_up)));
        RelativeLayout firstTimeUserLayout = (RelativeLayout) rootView.findViewById(R.id.firstTimeUserRelativelayout);

        // item.title holds a resource name such as "tutorial_title_0". getIdentifier returns 0
        // when no string of that name exists, and the layout's own text is then kept.
        int titleId = resources.getIdentifier(item.title, "string", context.getPackageName());

        if (titleId != 0) {
            title.setText(rootView.getResources().getText(titleId));
            // Every title except "tutorial_title_0" gets the larger font, and only on devices
            // where the isMDPI resource flag is true.
            if (!item.title.equals("tutorial_title_0")) {
                if (getResources().getBoolean(R.bool.isMDPI)) {
                    title.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_very_big));
                }
            }
        }

        int descriptionId = resources.getIdentifier(item.description, "string", context.getPackageName());

        if (descriptionId != 0) {
            description.setText(rootView.getResources().getText(descriptionId));
        }

        // The top image is set only when the item names one and is not a login page, so login
        // pages keep the layout's own image.
        if (item.image != null && item.type != TutorialItem.TutorialItemTypeLogin) {
            topImage.setImageDrawable(CommonUtilities.getImage(context, mItems.get(pos).image));
        }

        // Description pages get one logo and every other type gets the other.
        headerImage.setImageResource(item.type == TutorialItem.TutorialItemTypeDescPage ? R.drawable.solmeria_logo : R.drawable.logo_violet);

        // The login area and the first-time-user area are shown only on login-type items;
        // INVISIBLE keeps their space in the layout.
        activateLayout.setVisibility(item.type == TutorialItem.TutorialItemTypeLogin ? View.VISIBLE : View.INVISIBLE);
        firstTimeUserLayout.setVisibility(item.type == TutorialItem.TutorialItemTypeLogin ? View.VISIBLE : View.INVISIBLE);

        // The button handlers are wired only on login pages, which are the only pages where this
        // layout is visible.
        if (activateLayout.getVisibility() == View.VISIBLE) {
            FontButton login = (FontButton) activateLayout.findViewById(R.id.loginButton);
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogin();
                }
            });
            FontButton activate = (FontButton) activateLayout.findViewById(R.id.activateButton);
            activate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startInstaller();
                }
            });
            FontTextView goToNewTutorialTextView = (FontTextView) rootView.findViewById(R.id.goToNewTutorialFontTextView);
            goToNewTutorialTextView.setVisibility(View.VISIBLE);
            goToNewTutorialTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The category menu is placed in the tutorial content frame and added to the
                    // back stack, so Back returns to this page.
                    replaceFragment(R.id.content_tutorial_frame, new TutorialUserCategoriesFragment(), TutorialUserCategoriesFragment.class.getName(), true, true);
                }
            });

        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
