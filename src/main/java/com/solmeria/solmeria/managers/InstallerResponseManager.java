/*
 * Turns activity results from lock activation and the installer screen into navigation on behalf
 * of the BaseActivity given at construction. After activation, an installer result reopens
 * InstallerActivity with the code marked as verified, and any other result goes back to the main
 * screen. A successful installer result opens MainActivity with a forced lock view, sets the
 * Installer filter and refreshes peripherals.
 */
package com.solmeria.solmeria.managers;

import android.content.Intent;

import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.sclaksdk.managers.GetDataManager;

public class InstallerResponseManager {

    private static final String logTag = InstallerResponseManager.class.getName();

    private BaseActivity activity;

    public InstallerResponseManager(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Finishes the current screen only when it is not MainActivity, so the main screen is not
     * closed right after being started again.
     */
    private void returnToMain() {
        activity.applicationController.startMain(activity);
        if (!(activity instanceof MainActivity))
            activity.finish();
    }

    public void activateLockActivityResponseOK(Intent data) {
        // A missing extra counts as false, so the flow falls back to the main screen.
        boolean isInstaller = data.getBooleanExtra("isInstaller", false);

        if (isInstaller) {
            Intent installerActivity = new Intent(activity, InstallerActivity.class);
            installerActivity.putExtra("codeVerified", true);
            installerActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivityForResult(installerActivity, RequestCode.Installer.ordinal());
        } else {
            returnToMain();
        }
    }

    public void installerActivityResponseCancel() {
        LogHelperApp.d(logTag, "InstallerActivity response Cancel");
        returnToMain();
    }

    public void installerActivityResponseOK() {
        Intent mainActivity = new Intent(activity, MainActivity.class);
        mainActivity.putExtra("force_lock_view_type", true);
        activity.startActivity(mainActivity);
        if (!(activity instanceof MainActivity))
            activity.finish();

        activity.applicationController.filterType = GroupTags.Installer;

        GetDataManager.getInstance().getPeripheralsSinceLastSavedTime(true, null);
    }
}
