/*
 * Shows the entry screen for installing a lock: a header image, a description and two buttons, all
 * set by two boolean arguments. PRESENTED_FROM_ADD_LOCK chooses between a visible actionbar and a
 * swipe-down-to-close screen. "isENTR" chooses between the ENTR branch and the default branch. The
 * primary button starts an activity for result through the host activity, and onActivityResult
 * handles the Installer result by putting InstallerStepsFragment into R.id.installerLayout with
 * the returned "EXTRA_BTCODE". The secondary button replaces this fragment with pairing
 * instructions or the user guide, while back press and a downward swipe both finish the host
 * activity.
 */
package com.solmeria.solmeria.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.ActionbarActivity;
import com.solmeria.solmeria.activities.ActivateLockActivity;
import com.solmeria.solmeria.activities.ENTRInstallationActivity;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.fragments.entr.ENTRPairingInstructionsFragment;
import com.solmeria.solmeria.fragments.installer.InstallerStepsFragment;
import com.solmeria.solmeria.listeners.OnSwipeTouchListener;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

public class StartInstallFragment extends ActionbarFragment {
    private static final String TAG = "StartInstallFragment";

    public static final String PRESENTED_FROM_ADD_LOCK = "PRESENTED_FROM_ADD_LOCK";

    /**
     * Attached to the main layout only when the screen is not opened from add-lock. A downward
     * swipe closes the screen the same way as the actionbar back button, and the other directions
     * only log.
     */
    OnSwipeTouchListener swipeListener = new OnSwipeTouchListener() {


        @Override
        public boolean onSwipeTop(){
            LogHelperApp.d(StartInstallFragment.TAG, "swipe info UP");
            return true;
        }

        @Override
        public boolean onSwipeBottom() {
            LogHelperApp.d(StartInstallFragment.TAG, "swipe info DOWN");

            // Delegates to onActionBarBackPressed so that swipe-down and back share the same
            // finish behaviour.
            StartInstallFragment.this.onActionBarBackPressed();
            return false;

        }

        @Override
        public boolean onSwipeLeft() {
            LogHelperApp.d(StartInstallFragment.TAG, "swipe info LEFT");
            return false;
        }

        @Override
        public boolean onSwipeRight() {
            LogHelperApp.d(StartInstallFragment.TAG, "swipe info RIGHT");
            return false;
        }
    };

    @Override
    public void onActionBarBackPressed() {
        // Finishes the whole host activity instead of popping one fragment, so every fragment
        // shown in that activity closes with it.
        activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogHelperApp.d(TAG, "************* onActivityResult, request code: " + requestCode + ", result code: " + resultCode);

        // Only the Installer request with RESULT_OK moves on. The LockCode request used by the
        // ENTR branch, and any non-OK result, are only logged. An OK result must carry an Intent,
        // since data is read directly.
        if (requestCode == RequestCode.Installer.ordinal() && resultCode == Activity.RESULT_OK) {
            InstallerStepsFragment installerStepsFragment = InstallerStepsFragment.newInstance(false, data.getStringExtra("EXTRA_BTCODE"), false);
            // Replaces whatever fragment sits in R.id.installerLayout with the installer steps,
            // seeded with the BT code returned in the result.
            replaceFragment(R.id.installerLayout, installerStepsFragment, InstallerStepsFragment.class.getName(), false, false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_lock_install, container, false);
        LinearLayout swipeLayout = (LinearLayout) view.findViewById(R.id.swipeDownActivationLayout);
        FontTextView swipeTextView = (FontTextView) view.findViewById(R.id.swipeDownActivationText);

        // var that tells if we come from add lock activity
        Bundle args = getArguments();
        // Missing arguments count as false, so an instance created without a Bundle behaves as the
        // standalone swipe-to-close screen.
        boolean fromAddLock = args != null && args.getBoolean(PRESENTED_FROM_ADD_LOCK);
        if (fromAddLock) {
            showActionbar();
            //hide
            ViewGroup.LayoutParams params = swipeLayout.getLayoutParams();
            // Setting the height to zero collapses the swipe hint in the layout without touching
            // its visibility, because the actionbar back button takes the place of the swipe here.
            params.height = 0;
            swipeLayout.setLayoutParams(params);
        } else {
            hideActionbar();
            //swipe instruction
            swipeTextView.setText(Html.fromHtml(getString(R.string.tutorial_swipe_down)));


            //add swipe listener
            RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.installerContainerLayout);
            // Swipe handling is wired only in this branch, so when the screen is opened from
            // add-lock a downward swipe does nothing.
            mainLayout.setOnTouchListener(swipeListener);

        }

        boolean isENTR = false;
        // Read the same way as the add-lock flag: absent arguments or an absent key select the
        // default branch.
        if (args != null && args.getBoolean("isENTR")) {
            isENTR = true;
        }

        ImageView headerImageView = (ImageView) view.findViewById(R.id.installHeaderImageView);
        headerImageView.setImageResource(isENTR ? R.drawable.entr : R.drawable.logo_violet);
        if (isENTR) {
            // MULTIPLY with opaque black sets every colour channel to zero and keeps each pixel's
            // alpha, so the ENTR logo is drawn as a black silhouette.
            headerImageView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY));
        }

        FontTextView installDescriptionTextView = (FontTextView) view.findViewById(R.id.installDescriptionTextView);
        installDescriptionTextView.setText(getString(isENTR ? R.string.entr_welcome_install_description : R.string.install_description_1));

        FontButton activate = (FontButton) view.findViewById(R.id.startInstallLockSettingsButton);
        // The ENTR label is upper-cased with the device's default locale, while the default branch
        // uses its string unchanged.
        activate.setText(isENTR ? getString(R.string.begin).toUpperCase() : getString(R.string.btn_lock_settings));

        // Copied into a final local so that both anonymous click listeners below can capture it.
        final boolean entrFlow = isENTR;
        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToActivateLock;
                ActionbarActivity currentActivity;
                RequestCode requestCode;
                if (entrFlow) {
                    goToActivateLock = new Intent(activity, ENTRInstallationActivity.class);
                    currentActivity = activity;
                    requestCode = RequestCode.LockCode;
                } else {
                    goToActivateLock = new Intent(activity, ActivateLockActivity.class);
                    goToActivateLock.putExtra("isInstaller", true);
                    // Sets an installer flag on the application controller as well as the
                    // isInstaller extra, so code reading either one sees installer mode before
                    // ActivateLockActivity starts.
                    SCKApplicationController.getInstance().activateAsInstaller = true;
                    currentActivity = activity;
                    requestCode = RequestCode.Installer;
                }
                // Started from the host activity with the ordinal of the chosen RequestCode:
                // LockCode for ENTR and Installer otherwise. That ordinal is the request code
                // onActivityResult compares against.
                currentActivity.startActivityForResult(goToActivateLock, requestCode.ordinal());
            }
        });

        FontButton userGuide = (FontButton) view.findViewById(R.id.startInstallHardwareButton);
        userGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionbarFragment fragment;
                StartInstallFragment currentFragment;

                if (entrFlow) {
                    Bundle args = new Bundle();
                    // Tells the pairing instructions fragment that it was opened from this start
                    // screen.
                    args.putBoolean("PRESENTED_FROM_START_INSTALL", true);
                    fragment = new ENTRPairingInstructionsFragment();
                    fragment.setArguments(args);
                    currentFragment = StartInstallFragment.this;
                } else {
                    currentFragment = StartInstallFragment.this;
                    fragment = new UserGuideFragment();
                }
                // Uses the one-argument replaceFragment from ActionbarFragment, unlike
                // onActivityResult, which names installerLayout as the container.
                currentFragment.replaceFragment(fragment);
            }
        });

        return view;
    }

}
