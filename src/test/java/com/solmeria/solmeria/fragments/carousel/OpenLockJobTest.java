package com.solmeria.solmeria.fragments.carousel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.SplashActivity;
import com.solmeria.solmeria.activities.StartJobTest;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.LogUsages;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.stubs.lock.StandInLock;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J7 (the carousel of locks filled from the backend) and J8 (opening the lock from its carousel
 * page through the SDK, over Robolectric's Bluetooth, to a stand-in lock holding the secret that
 * the app fetched from the backend).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenLockJobTest {

    private static final String FRONT_DOOR = "4CE2F10A1B2C";
    private static final String SECRET = "00112233445566778899AABBCCDDEEFF";

    @Before
    public void setUp() throws ReflectiveOperationException {
        // the SDK's central manager is static and keeps the peripherals of the last test's
        // Bluetooth: a fresh one each test, as the SDK's own tests do
        Field client = PPLCentralManager.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        StartJobTest.useThisTestsBackend();
        // The app's scans take only its maker's addresses (4CE2F1...), which the seeded lock has
        // not: proximity is turned off, as the settings' switch does, and the lock is reached at
        // its address without a scan.
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(false);
        SettingsUtilities.getInstance().writeAppSettingsPrefs();
    }

    @After
    public void tearDown() {
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(true);
        SettingsUtilities.getInstance().writeAppSettingsPrefs();
    }

    @Test
    public void theFrontDoorOpensFromItsCarouselPageWithTheSecretFromTheBackend() {
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), FRONT_DOOR, SECRET);
        lock.install();
        MainActivity main = startLoggedIn();

        View button = main.findViewById(R.id.solmeriaImageButton);
        button.performClick();
        AppFlow.waitUntil("the lock to open", () -> lock.openCount == 1);
        // the page holds its button while the action runs, and gives it back when it has finished
        AppFlow.waitUntil("the finished action", button::isEnabled);

        // the access is logged and synced: the backend lists it among the lock's usages
        AppFlow.waitUntil("the synced access", () -> {
            final LogUsages[] usages = new LogUsages[1];
            SCKFacade.getInstance().getPeripheralUsagesCallback(FRONT_DOOR, 1, (success, result) -> usages[0] = result);
            AppFlow.waitUntil("the usages", () -> usages[0] != null);
            return usages[0].list != null && usages[0].list.size() == 1;
        });
    }

    /** The launcher with the demo user logged in: the carousel, filled from the backend. */
    static MainActivity startLoggedIn() {
        return startLoggedIn("demo@example.com", "demo1234");
    }

    /** The launcher with the user logged in, who holds a key on Front door. */
    static MainActivity startLoggedIn(String email, String password) {
        StartJobTest.logInWithData(email, password);
        Robolectric.buildActivity(SplashActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = (MainActivity) StartJobTest.start(next);
        AppFlow.waitUntil("the carousel", () -> StartJobTest.hasText(main.getWindow().getDecorView(), "Front door"));
        assertTrue(main.getCurrFragment() instanceof LockCarouselFragment);
        return main;
    }
}
