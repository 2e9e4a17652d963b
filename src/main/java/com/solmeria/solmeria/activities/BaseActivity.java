/*
 * Shared base for the app's screens: it locks the screen to portrait, tracks the current
 * ActionbarFragment and its container, and keeps the application controller and privilege
 * controller pointed at whichever activity is in the foreground. onCreate fetches the controller
 * and sets isInitialized for every subclass except SplashActivity. onResume and onPause use that
 * flag to update the controller's activity and display state, and onDestroy clears it. Back
 * navigation can be blocked per instance through canGoBack, and it is always blocked for
 * PasscodeActivity.
 */
package com.solmeria.solmeria.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.PrivilegeActivationController;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;

public abstract class BaseActivity extends AppCompatActivity {

    protected static final String TAG = BaseActivity.class.getCanonicalName();

    public static final String EXTRA_PERIPHERAL_GROUP_ID = "EXTRA_PERIPHERAL_GROUP_ID";
    public static final String EXTRA_BTCODE = "EXTRA_BTCODE";
    public static final String EXTRA_FILEPATH = "EXTRA_FILEPATH";

    /**
     * True only between onCreate and onDestroy of a non-splash activity; it guards every use of
     * applicationController, which stays null for SplashActivity.
     */
    protected boolean isInitialized = false;
    /**
     * When false, onBackPressed does nothing, so subclasses can pin the user on the current
     * screen.
     */
    public boolean canGoBack = true;
    private ActionbarFragment currFragment;
    private int currFrameToReplace;
    public SCKApplicationController applicationController;

    public ActionbarFragment getCurrFragment() {
        return currFragment;
    }

    public void setCurrFragment(ActionbarFragment currFragment) {
        this.currFragment = currFragment;
    }

    public int getCurrFrameToReplace() {
        return currFrameToReplace;
    }

    public void setCurrFrameToReplace(int currFrameToReplace) {
        this.currFrameToReplace = currFrameToReplace;
    }

    /**
     * Returns the container view id that fragments are swapped into for the concrete subclass. The
     * first matching instanceof test wins, so order matters if one listed class extends another.
     * An unlisted subclass gets 0 and an error log.
     */
    public int getFrameToReplace() {

        int frameId = 0;

        if (this instanceof ActivateLockActivity) {
            frameId = R.id.content_lock_code_frame;
        } else if (this instanceof TutorialActivity) {
            frameId = R.id.content_tutorial_frame;
        } else if (this instanceof CheckUserRegisteredActivity) {
            frameId = R.id.emptyLayout;
        } else if (this instanceof MainActivity) {
            frameId = R.id.content_frame;
        } else if (this instanceof ENTRInstallationActivity) {
            frameId = R.id.entr_installation_frame;
        } else if (this instanceof InstallerActivity) {
            frameId = R.id.installerLayout;
        } else if (this instanceof AccessoriesActivity) {
            frameId = R.id.pairingLayout;
        } else {
            LogHelperApp.e(TAG, "cannot find frame to replace");
        }

        return frameId;
    }

    public void onBackPressed() {
        // Back is ignored entirely for PasscodeActivity. Otherwise the current fragment is
        // notified before the default back handling pops or finishes anything.
        if (!(this instanceof PasscodeActivity) && canGoBack) {

            LogHelperApp.d(TAG, "onBackPressed " + getLocalClassName());
            if (canGoBack && currFragment != null)
                currFragment.onActivityBackPressedEvent();

            super.onBackPressed();
        } else {
            LogHelperApp.d(TAG, "skip GO BACK form " + TAG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to force portrait is only logged, so onCreate always goes on to initialize.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            LogHelperApp.e(TAG, "Set PORTRAIT orientation error ignored: skipped. (" + e.getMessage() + ")");
        }
        // SplashActivity is excluded, so its onResume and onPause leave the controller untouched.
        if (!(this instanceof SplashActivity)) {
            applicationController = SCKApplicationController.getInstance();
            isInitialized = true;
        }
    }

    protected void onStart() {
        super.onStart();


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    protected void onStop() {
        super.onStop();

        // Keeps the soft keyboard hidden when the window is shown again after a stop.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


    }

    protected void onResume() {
        super.onResume();

        // The privilege controller is updated for every activity, including the splash screen.
        PrivilegeActivationController.getInstance().setActivity(this);

        if (isInitialized) {
            applicationController.setActivity(this);

            // Marks the app as visible; onPause clears it, so the flag follows the foreground
            // state.
            applicationController.isDisplayON = true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isInitialized) {
            applicationController.isDisplayON = false;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Recorded on every destroy, including ordinary finishes, not only when the process is
        // killed.
        SettingsUtilities.getInstance().saveKilledStatus(true);
        isInitialized = false;

    }
}
