package com.solmeria.solmeria.fragments.carousel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solmeria.passepartout.managers.EntrematicSyncManager;
import com.solmeria.passepartout.peripherals.EntrematicPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.SplashActivity;
import com.solmeria.solmeria.activities.StartJobTest;
import com.solmeria.solmeria.adapters.CarouselPagerAdapter;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.LogUsages;
import com.solmeria.solmeria.fragments.AccessoryPairingJobTest;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.stubs.lock.StandInLock;
import com.solmeria.stubs.start.HostApplication;

import java.lang.reflect.Field;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J7 (the carousel of locks filled from the backend) and J8 (opening the lock from its carousel
 * page through the SDK, over Robolectric's Bluetooth, to a stand-in lock holding the secret that
 * the app fetched from the backend; with proximity on, a page becomes openable once the carousel's scan finds its
 * lock); J21 (an Entrematic lock opened from its carousel page is synced
 * with the backend: its telegram to the operator and the operator's answer).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenLockJobTest {

    private static final String FRONT_DOOR = "4CE2F10A1B2C";
    private static final String SECRET = "00112233445566778899AABBCCDDEEFF";
    private static final String CAR_PARK = "4CE2F1110A20";
    private static final String CAR_PARK_SECRET = "F7AFF4D370E7FF010244443A43C1E7557865446DDF6C3FB11F8AD38531711E441FC848DE1"
            + "5BB48AA743E08A0F55C71C32D5E48F1E293165481CB49A319C0A21C4B0293EDD7577EED";

    @Rule
    public final LocksAtTheirAddress locks = new LocksAtTheirAddress();

    /** What each lock-opening test starts from (its rule), and turns back after it. */
    public static class LocksAtTheirAddress extends ExternalResource {

        @Override
        protected void before() throws ReflectiveOperationException {
            // the SDK's central manager is static and keeps the peripherals of the last test's
            // Bluetooth, as does its usage manager's: fresh ones each test, as the SDK's own tests do
            for (Field f : new Field[]{PPLCentralManager.class.getDeclaredField("client"),
                    PeripheralUsageManager.class.getDeclaredField("instance")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
            StartJobTest.useThisTestsBackend();
            // Proximity is turned off, as the settings' switch does: the lock is reached at its address
            // without a scan.
            SettingsUtilities.getInstance().getAppSettings().setUseProximity(false);
            SettingsUtilities.getInstance().writeAppSettingsPrefs();
        }

        @Override
        protected void after() {
            SettingsUtilities.getInstance().getAppSettings().setUseProximity(true);
            SettingsUtilities.getInstance().writeAppSettingsPrefs();
        }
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

    @Test
    public void theCarParkOpensFromItsEntrematicPageAndIsSyncedWithTheBackend() {
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), CAR_PARK, CAR_PARK_SECRET);
        lock.install();
        Fragment page = carParkPage();
        AppFlow.settle(500);
        page.getView().findViewById(R.id.solmeriaInnerMask).performClick();
        AppFlow.waitUntil("the lock to open", () -> lock.openCount == 1);

        // the sync after the opening: the backend's telegram goes to the operator, and its answer to the backend
        AppFlow.waitUntil("the operator's answer", () -> HostApplication.backend.entrematicReply(CAR_PARK) != null);
        byte[] telegram = Base64.getDecoder().decode("AQIDBAUGBwgJCgsMDQ4PEBES");
        assertArrayEquals(telegram, lock.telegrams.get(0));
        byte[] answer = Base64.getMimeDecoder().decode(HostApplication.backend.entrematicReply(CAR_PARK));
        // the operator's answer is the telegram itself, not the receive buffer it was collected in
        assertArrayEquals(telegram, answer);

        // a sync after that finds no telegram left on the backend, and says so
        EntrematicPeripheral operator = PPLCentralManager.getInstanceForApplication(RuntimeEnvironment.getApplication())
                .getOrRestorePeripheralWithBtcode(EntrematicPeripheral.class, CAR_PARK);
        Boolean[] synced = new Boolean[1];
        new EntrematicSyncManager().syncPeripheralCallback(operator, (ok, nothing) -> synced[0] = ok);
        AppFlow.waitUntil("the sync", () -> synced[0] != null);
        assertFalse(synced[0]);
    }

    @Test
    public void withProximityTheCarParksPageBecomesOpenableOnceItsLockIsFound() throws ReflectiveOperationException {
        AccessoryPairingJobTest.freshScanner();
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(true);
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), CAR_PARK, CAR_PARK_SECRET);
        lock.install();
        Fragment page = carParkPage();
        // not found yet: once the carousel has drawn it (nothing left pending), the page is in the not-near style, its
        // button hidden
        AppFlow.waitUntil("the not-near page", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()
                && page.getView() != null && page.getView().findViewById(R.id.solmeriaInnerMask).getVisibility() == View.GONE);

        lock.advertise(-60); // the carousel's scan finds the lock near the phone
        View button = page.getView().findViewById(R.id.solmeriaInnerMask);
        AppFlow.waitUntil("the near page", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        AppFlow.waitUntil("the lock to open", () -> lock.openCount == 1);
    }

    /**
     * The demo user activates Car park with its code and swipes to its page in the carousel (which takes the lock's
     * colour tag from the backend).
     */
    private static Fragment carParkPage() {
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        final Boolean[] activated = new Boolean[1];
        SCKFacade.getInstance().activatePeripheralCallback(CAR_PARK, "ACTCPARK", (ok, r) -> activated[0] = ok);
        AppFlow.waitUntil("Car park activated", () -> activated[0] != null);
        MainActivity main = startLoggedIn();

        ViewPager pager = main.findViewById(R.id.lockCarouselView);
        AppFlow.waitUntil("Car park's page", () -> pager.getAdapter().getCount() > 1);
        int page = 0;
        while (!(((CarouselPagerAdapter) pager.getAdapter()).getItem(page) instanceof EntrematicCarouselPageFragment)) {
            page++;
        }
        pager.setCurrentItem(page);
        return ((CarouselPagerAdapter) pager.getAdapter()).getItem(page);
    }

    /** The launcher with the demo user logged in: the carousel, filled from the backend. */
    static MainActivity startLoggedIn() {
        return startLoggedIn("demo@example.com", "Demo1234");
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
