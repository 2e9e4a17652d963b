package com.solmeria.solmeria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.fragments.entr.ENTRInstallationScanFragment;

import com.solmeria.stubs.start.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J21 and J33: the ENTR category opens the installer's ENTR start screen, whose button starts the ENTR
 * installation; it scans through the device SDK (a stand-in that answers nothing) and waits on its
 * scan screen without crashing on the SDK's null answers.
 */
@RunWith(RobolectricTestRunner.class)
public class EntrJobTest {

    @Test
    public void theEntrCategoryStartsAnEntrInstallationThatScansThroughTheSdk() {
        // the facade is a singleton that outlives the test before: it follows this test's backend
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        InstallationCategoriesActivity categories = Robolectric.buildActivity(InstallationCategoriesActivity.class).setup().get();
        categories.findViewById(R.id.installationCategoryEntr).performClick();
        Intent toInstaller = shadowOf(categories).getNextStartedActivityForResult().intent;
        assertTrue(toInstaller.getBooleanExtra("isENTR", false));

        InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class, toInstaller).setup().get();
        AppFlow.settle(300);
        assertEquals(installer.getString(R.string.entr_welcome_install_description),
                ((TextView) installer.findViewById(R.id.installDescriptionTextView)).getText().toString());
        installer.findViewById(R.id.startInstallLockSettingsButton).performClick();
        Intent toEntr = shadowOf(installer).getNextStartedActivityForResult().intent;
        assertEquals(ENTRInstallationActivity.class.getName(), toEntr.getComponent().getClassName());

        ENTRInstallationActivity entr = Robolectric.buildActivity(ENTRInstallationActivity.class, toEntr).setup().get();
        AppFlow.settle(4000); // past the scan's timeout
        assertTrue(entr.getSupportFragmentManager().findFragmentById(R.id.entr_installation_frame) instanceof ENTRInstallationScanFragment);
        assertFalse(entr.isFinishing());
    }
}
