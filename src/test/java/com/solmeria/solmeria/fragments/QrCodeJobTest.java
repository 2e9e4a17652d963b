package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.vision.barcode.Barcode;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.fragments.carousel.OpenLockJobTest;
import com.solmeria.solmeria.fragments.carousel.QrCodeSummaryFragment;
import com.solmeria.sclaksdk.enums.QrCodeScanMode;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.solmeria.stubs.lock.StandInLock;
import com.solmeria.stubs.start.HostApplication;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J25: scan-to-open. A guest scans the scan-to-open code of a lock (the camera has no device here,
 * so the detected barcode is handed to the scanner as its barcode tracker hands it on); the summary
 * shows the lock, and getting the key makes the backend grant it, and the app opens the lock with it.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeJobTest {

    @Rule
    public final OpenLockJobTest.LocksAtTheirAddress locks = new OpenLockJobTest.LocksAtTheirAddress();

    /** The main screen, as the system holds it. */
    private ActivityController<MainActivity> mainScreen;

    private MainActivity mainAsGuest() {
        // the facade is a singleton that outlives the test before: it follows this test's backend
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("guest@example.com", "Guest1234"));
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mainScreen.get();
        AppFlow.settle(2000);
        return activity;
    }

    /** The fragment of that class that the activity shows, if any. */
    static <T> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static Barcode barcode(String value) {
        Barcode barcode = new Barcode();
        barcode.displayValue = value;
        return barcode;
    }

    @Test
    public void aScannedScanToOpenCodeShowsTheLockAndGetsItsKeyThatOpensIt() {
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), "4CE2F10A1B2C", "00112233445566778899AABBCCDDEEFF");
        lock.install();
        MainActivity activity = mainAsGuest();
        ActionbarFragment screen = activity.getCurrFragment();
        screen.showQrCodeScan(QrCodeScanMode.SCAN_TO_OPEN);
        AppFlow.settle(500);
        QrCodeScannerFragment scanner = screen.getQrCodeScannerFragment();
        assertTrue(scanner.isResumed());

        scanner.onDetectedQrCode(barcode("https://solmeria.example/S2OFRONT"));
        AppFlow.waitUntil("the summary", () -> shown(activity, QrCodeSummaryFragment.class) != null);

        QrCodeSummaryFragment summary = shown(activity, QrCodeSummaryFragment.class);
        assertEquals("Front door", ((TextView) summary.getView().findViewById(R.id.qrCodeTitleTextView)).getText().toString());
        TextView getKey = summary.getView().findViewById(R.id.qrCodeGetKeyButton);
        assertEquals(activity.getString(R.string.btn_get_key), getKey.getText().toString());
        getKey.performClick();
        AppFlow.waitUntil("the granted key", () -> SCKFacade.getInstance().getPeripheralWithBtcode("4CE2F10A1B2C") != null
                && SCKFacade.getInstance().getPeripheralWithBtcode("4CE2F10A1B2C").getPrivilegeForGroupTag("guest") != null);
        // the key is the guest's at once: the app opens the lock with it
        AppFlow.waitUntil("the lock to open", () -> lock.openCount == 1);
    }

    @Test
    public void aSummaryThatTheSystemMakesAgainReadsItsCodeBack() {
        MainActivity activity = mainAsGuest();
        ActionbarFragment screen = activity.getCurrFragment();
        screen.showQrCodeScan(QrCodeScanMode.SCAN_TO_OPEN);
        AppFlow.settle(500);
        screen.getQrCodeScannerFragment().onDetectedQrCode(barcode("https://solmeria.example/S2OFRONT"));
        AppFlow.waitUntil("the summary", () -> shown(activity, QrCodeSummaryFragment.class) != null);

        // turned, the system makes the screen again with the summary, then the lock list shows
        MainActivity again = mainScreen.recreate().get();
        AppFlow.settle(300);
        assertTrue(shown(again, LockListFragment.class) != null);
    }

    @Test
    public void anUnknownCodeIsRefusedWithAnAlertAndShowsNoSummary() {
        MainActivity activity = mainAsGuest();
        ActionbarFragment screen = activity.getCurrFragment();
        screen.showQrCodeScan(QrCodeScanMode.SCAN_TO_OPEN);
        AppFlow.settle(500);
        QrCodeScannerFragment scanner = screen.getQrCodeScannerFragment();

        scanner.onDetectedQrCode(barcode("https://solmeria.example/NOSUCHCODE"));
        AppFlow.waitUntil("the alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        assertNull(shown(activity, QrCodeSummaryFragment.class));
        assertTrue(scanner.isResumed());
    }
}
