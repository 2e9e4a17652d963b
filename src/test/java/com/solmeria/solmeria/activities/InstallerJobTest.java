package com.solmeria.solmeria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.PeripheralActivationResponse;
import com.solmeria.solmeria.fragments.PeripheralsListFragment;
import com.solmeria.solmeria.fragments.installer.InstallerSetAdminFragment;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * J20, the part that runs here: the add-lock installer opens its start screen, whose button asks for
 * the activation code; once the Garage lock is activated the installer's steps lead to the admin
 * step, and leaving the admin for later ends the installation.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerJobTest {

    private static final String GARAGE = "4CE2F10A1B2D";

    @Test
    public void theInstallerLeadsFromTheActivationToTheAdminStep() {
        // the facade is a singleton that outlives the test before: it follows this test's backend
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "demo1234"));
        Intent addLock = new Intent().putExtra(InstallerActivity.PRESENTED_FROM_ADD_LOCK, true);
        InstallerActivity start = Robolectric.buildActivity(InstallerActivity.class, addLock).setup().get();
        AppFlow.settle(300);
        assertEquals(start.getString(R.string.install_description_1),
                ((TextView) start.findViewById(R.id.installDescriptionTextView)).getText().toString());
        start.findViewById(R.id.startInstallLockSettingsButton).performClick();
        Intent toActivation = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(ActivateLockActivity.class.getName(), toActivation.getComponent().getClassName());
        assertTrue(toActivation.getBooleanExtra("isInstaller", false));

        // the activation screen (J12) redeems the lock's code
        final Boolean[] activated = new Boolean[1];
        SCKFacade.getInstance().activatePeripheralCallback(GARAGE, "ACTGARAG", new ResponseCallback<PeripheralActivationResponse>() {
            @Override
            public void requestCallback(boolean success, PeripheralActivationResponse response) {
                activated[0] = success;
            }
        });
        AppFlow.waitUntil("the activation", () -> activated[0] != null);
        assertTrue(activated[0]);

        Intent toSteps = new Intent().putExtra(InstallerActivity.KEY_CODE_VERIFIED, true).putExtra("EXTRA_BTCODE", GARAGE);
        InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class, toSteps).setup().get();
        AppFlow.settle(300);
        installer.findViewById(R.id.installerStepSetAdminButton).performClick();
        AppFlow.settle(300);
        assertTrue(installer.getCurrFragment() instanceof InstallerSetAdminFragment);
        installer.findViewById(R.id.installerSetAdminLaterButton).performClick();

        AppFlow.waitUntil("the installation's end", installer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
        assertTrue(shadowOf(installer).getResultIntent().getBooleanExtra(InstallerActivity.KEY_INSTALL_COMPLETED, false));
    }

    @Test
    public void anActivationWithoutALockOpensTheListOfNearbyLocks() {
        Intent addLock = new Intent().putExtra(InstallerActivity.PRESENTED_FROM_ADD_LOCK, true);
        ActivityController<InstallerActivity> controller = Robolectric.buildActivity(InstallerActivity.class, addLock).setup();
        InstallerActivity installer = controller.get();
        AppFlow.settle(300);
        // the activation screen's answer on the installer path (SCKApplicationController.finishInstallerActivation)
        installer.findViewById(R.id.startInstallLockSettingsButton).performClick();
        shadowOf(installer).receiveResult(shadowOf(installer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("isInstaller", true));
        AppFlow.settle(300);

        assertTrue(installer.getCurrFragment() instanceof PeripheralsListFragment);
        assertFalse(installer.isFinishing());
        controller.pause().stop().destroy();
    }
}
