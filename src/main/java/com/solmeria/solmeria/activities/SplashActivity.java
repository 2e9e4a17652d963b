package com.solmeria.solmeria.activities;

import android.os.Bundle;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.managers.ExternalDataManager;
import com.solmeria.solmeria.models.ExternalLinkData;
import com.solmeria.solmeria.utilities.LogHelperApp;

/**
 * Launcher. Reads the deep link forwarded by BrowsableActivity into the application controller and
 * hands it to ExternalDataManager, which finishes this screen itself. Without a link it opens
 * MainActivity when an account is stored, else the tutorial, which leads to log in or register.
 * BaseActivity leaves applicationController unset here, so the controller is fetched directly.
 */
public class SplashActivity extends BaseActivity {

    private static final String logTag = SplashActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SCKApplicationController controller = SCKApplicationController.getInstance();
        controller.linkData = ExternalLinkData.manageExternalUrl(this);

        ExternalDataManager externalDataManager = new ExternalDataManager();
        if (externalDataManager.checkExternalData(controller.linkData)) {
            LogHelperApp.i(logTag, "external data: " + controller.linkData.action);
            externalDataManager.manageExternalData(this);
            return;
        }

        // The tutorial is started directly: startMain would relaunch this class first when no
        // account is stored (closeAllActivities).
        if (SCKFacade.getInstance().hasAccount()) {
            controller.startMain(this);
        } else {
            controller.startTutorial(this);
        }
        finish();
    }
}
