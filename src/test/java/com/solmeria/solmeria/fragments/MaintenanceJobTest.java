package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.maintenance.LockMaintenanceFragment;
import com.solmeria.solmeria.fragments.maintenance.LockReplacementFragment;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.stubs.lock.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * J17: the admin of Front door asks for its replacement from the lock's maintenance screen; the
 * backend holds the request and the screen then offers to cancel it. The admin also starts a
 * replacement there: the list of nearby locks shows Garage, the lock chosen takes Front door's
 * place at the backend and is set up as installed. A started replacement that the admin cancels
 * leaves no note of a replacement in progress.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobTest {

    private static final String GARAGE = "4CE2F10A1B2D";

    @Test
    public void adminRequestsReplacementFromMaintenance() {
        LockGroupsJobTest.logIn();
        MainActivity main = openMaintenance();

        View request = main.findViewById(R.id.requestReplacementSection);
        View cancel = main.findViewById(R.id.cancelReplacementSection);
        assertEquals(View.VISIBLE, request.getVisibility());
        assertEquals(View.GONE, cancel.getVisibility());
        request.findViewById(R.id.replacementButton).performClick();
        AppFlow.waitUntil("the cancel offer", () -> cancel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, request.getVisibility());

        final Peripheral[] held = new Peripheral[1];
        SCKFacade.getInstance().getPeripheralCallback("4CE2F10A1B2C", (ok, p) -> held[0] = p);
        AppFlow.waitUntil("the backend's lock", () -> held[0] != null);
        assertTrue(held[0].peripheral_replacement.isRequested());
    }

    @Test
    public void cancellingAStartedReplacementHidesItsProgressNote() throws ReflectiveOperationException {
        AccessoryPairingJobTest.freshScanner();
        LockGroupsJobTest.logIn();
        MainActivity main = openMaintenance();
        main.findViewById(R.id.startReplacementSection).findViewById(R.id.replacementButton).performClick();
        AppFlow.waitUntil("the nearby locks", () -> LockGroupsJobTest.current(main, LockReplacementFragment.class) != null);
        main.onBackPressed();
        AppFlow.settle(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.replacementInProgressTextView).getVisibility());

        main.findViewById(R.id.cancelReplacementSection).findViewById(R.id.replacementButton).performClick();
        AppFlow.waitUntil("the request offer", () -> main.findViewById(R.id.requestReplacementSection).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.replacementInProgressTextView).getVisibility());
    }

    @Test
    public void adminReplacesFrontDoorWithANearbyLock() throws ReflectiveOperationException {
        AccessoryPairingJobTest.freshScanner();
        LockGroupsJobTest.logIn();
        // the new lock, not yet installed, is near the phone
        StandInLock garage = new StandInLock(RuntimeEnvironment.getApplication(), GARAGE, "FFEEDDCCBBAA99887766554433221100");
        garage.install();
        garage.advertise(-60);
        MainActivity main = openMaintenance();

        Callable<Boolean> listed = () -> LockGroupsJobTest.current(main, LockReplacementFragment.class) != null
                && LockGroupsJobTest.shows(main.findViewById(R.id.recyclerView), GARAGE);
        main.findViewById(R.id.startReplacementSection).findViewById(R.id.replacementButton).performClick();
        AppFlow.waitUntil("the nearby locks", listed);
        // back and in again: the list still shows the lock that the scan has reported already
        main.onBackPressed();
        AppFlow.settle(500);
        main.findViewById(R.id.startReplacementSection).findViewById(R.id.replacementButton).performClick();
        AppFlow.waitUntil("the nearby locks again", listed);
        RecyclerView nearby = main.findViewById(R.id.recyclerView);
        View row = (View) SentPrivilegesJobTest.find(nearby, TextView.class, GARAGE).getParent();
        nearby.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.getX() + 1, row.getY() + 1, 0));
        nearby.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, row.getX() + 1, row.getY() + 1, 0));
        SentPrivilegesJobTest.choose(main, main.getString(R.string.start_replacement));

        AppFlow.waitUntil("the result", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.replacement_success_alert_message),
                ((SolmeriaDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        // the new lock is set up as installed, and holds Front door's keys at the backend
        assertEquals(1, garage.userConfiguration[2]);
        assertEquals(9, KeysFlow.backendGet("/peripherals/" + GARAGE).get("status").getAsInt());
    }

    /** Front door's maintenance screen, from the lock list (maintenance is offered with proximity on, as the settings screen turns it on). */
    private static MainActivity openMaintenance() {
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(true);
        MainActivity main = LockGroupsJobTest.openMain();
        ListView locks = main.findViewById(R.id.locksListView);
        AppFlow.waitUntil("Front door in the list", () -> DirectionsJobTest.rowOf(locks, "4CE2F10A1B2C") >= 0);
        LockGroupsJobTest.current(main, LockListFragment.class).selectItemAtIndex(DirectionsJobTest.rowOf(locks, "4CE2F10A1B2C"));
        AppFlow.settle(1000);
        main.findViewById(R.id.lockMaintenanceComponent).performClick();
        AppFlow.settle(500);
        assertNotNull(LockGroupsJobTest.current(main, LockMaintenanceFragment.class));
        return main;
    }
}
