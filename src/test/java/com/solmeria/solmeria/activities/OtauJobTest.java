/*
 * Checks the over-the-air firmware update against a StandInLock that is installed and advertising.
 * setUp logs in as a fitter and waits for the lock's peripheral. openFirmwareCheck then shows the
 * firmware check fragment for that peripheral inside a new MainActivity. The test follows the
 * update offer into OTAUActivity, which is started for a result, and waits for the download. It
 * then confirms the don't-move warning, waits for the screen to finish and compares the bytes the
 * lock received with the new firmware image. The second test closes the update screen after a
 * download and then runs the first test again without a new setUp.
 */
package com.solmeria.solmeria.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.fragments.AccessoryPairingJobTest;
import com.solmeria.solmeria.fragments.otau.OTAUCheckFragment;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.stubs.lock.StandInLock;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

/**
 * J22: from the firmware check an admin sees the seeded newer firmware, downloads it,
 * sends it to the lock and the backend records the lock's new version.
 */
@RunWith(RobolectricTestRunner.class)
public class OtauJobTest {

    /**
     * The lock's btcode, shared by the StandInLock and by the facade's peripheral lookups.
     */
    private static final String LOCK = "4CE2F10A1B2E";

    /**
     * The lock made in setUp; its firmware field holds the bytes the update wrote.
     */
    private StandInLock lock;

    @Before
    public void setUp() throws Exception {
        AccessoryPairingJobTest.freshScanner(); // a fresh app each test
        lock = new StandInLock(RuntimeEnvironment.getApplication(), LOCK, "0F1E2D3C4B5A69788796A5B4C3D2E1F0");
        lock.install();
        lock.advertise(-60);
        // the facade is a singleton that outlives the test before: it follows this test's backend
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("fitter@example.com", "Fitter1234"));
        // The fetch's answer is asynchronous, so the next line polls until the lock appears among
        // the peripherals.
        SCKFacade.getInstance().getPeripheralsCallback(null);
        AppFlow.waitUntil("the peripherals", () -> SCKFacade.getInstance().getPeripheralWithBtcode(LOCK) != null);
    }

    /**
     * Opens the firmware check as LockDetailFragment.openOtau does (the lock detail's layout has no
     * firmware button yet).
     */
    private MainActivity openFirmwareCheck() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppFlow.settle(300);
        // The peripheral is non-null here because setUp waited for it.
        main.replaceFragment(OTAUCheckFragment.newInstance(SCKFacade.getInstance().getPeripheralWithBtcode(LOCK)));
        AppFlow.settle(300);
        return main;
    }

    @Test
    public void updatesTheLockFirmwareFromTheLockDetail() {
        MainActivity main = openFirmwareCheck();
        AppFlow.waitUntil("the update offer", () -> main.findViewById(R.id.otauButton).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.otauButton).performClick();

        // The check starts the update screen for a result, and that result is asserted at the end.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(OTAUActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<OTAUActivity> controller = Robolectric.buildActivity(OTAUActivity.class, intent).setup();
        OTAUActivity otau = controller.get();
        View start = otau.findViewById(R.id.otauStartStartButton);
        // The start button turns enabled only once the firmware download has finished.
        AppFlow.waitUntil("the firmware download", start::isEnabled);
        // The lock advertises again just before the update starts, so a scan made at that point
        // sees it.
        lock.advertise(-60);
        AppFlow.settle(200);
        start.performClick();
        AppFlow.settle(200);
        // The cast to SolmeriaDialog gives access to the warning's message and its ok button.
        SolmeriaDialog warning = (SolmeriaDialog) ShadowDialog.getLatestDialog();
        assertEquals(otau.getString(R.string.alert_otau_dont_move), warning.getMessage());
        warning.ok.performClick();

        AppFlow.waitUntil("the update's end", otau::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(otau).getResultCode());
        assertArrayEquals("SOLMERIA-FIRMWARE-IMAGE-1.1.0".getBytes(StandardCharsets.UTF_8), lock.firmware);
    }

    /** The update screen, closed once the firmware is downloaded and opened again, still ends the update. */
    @Test
    public void updatesTheLockFirmwareOnTheUpdateScreenOpenedAgain() {
        MainActivity main = openFirmwareCheck();
        AppFlow.waitUntil("the update offer", () -> main.findViewById(R.id.otauButton).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.otauButton).performClick();
        OTAUActivity otau = Robolectric.buildActivity(OTAUActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        AppFlow.waitUntil("the firmware download", otau.findViewById(R.id.otauStartStartButton)::isEnabled);
        otau.findViewById(R.id.otauCloseImageView).performClick();
        assertTrue(otau.isFinishing());

        // This call reuses the same lock and login but opens a new MainActivity and update screen,
        // so it proves that closing the first screen after its download does not block a second
        // update.
        updatesTheLockFirmwareFromTheLockDetail();
    }
}
