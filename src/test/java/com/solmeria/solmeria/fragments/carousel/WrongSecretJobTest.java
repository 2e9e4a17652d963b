package com.solmeria.solmeria.fragments.carousel;

import static org.junit.Assert.assertEquals;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.activities.StartJobTest;
import com.solmeria.stubs.lock.StandInLock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J8's failure: a lock that holds another secret than the backend's refuses the authentication.
 * In a class of its own, as a new process: the SDK's singletons keep the last open's state.
 */
@RunWith(RobolectricTestRunner.class)
public class WrongSecretJobTest {

    @Rule
    public final OpenLockJobTest.LocksAtTheirAddress locks = new OpenLockJobTest.LocksAtTheirAddress();

    @Test
    public void aLockWithAnotherSecretStaysShutAndTheAppShowsTheFailure() {
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), "4CE2F10A1B2C", "FFEEDDCCBBAA99887766554433221100");
        lock.install();
        MainActivity main = OpenLockJobTest.startLoggedIn();

        main.findViewById(R.id.solmeriaImageButton).performClick();
        String failure = main.getString(R.string.solmeria_failed_authentication_error_message);
        AppFlow.waitUntil("the failure", () -> ShadowDialog.getLatestDialog() != null
                && StartJobTest.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failure));
        assertEquals(0, lock.openCount);
        // the failed action lets the user try again
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.dialog_ok).performClick();
        AppFlow.settle(2000);
        main.findViewById(R.id.solmeriaImageButton).performClick();
        AppFlow.waitUntil("the second failure", () -> ShadowDialog.getLatestDialog() != first
                && StartJobTest.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failure));
    }
}
