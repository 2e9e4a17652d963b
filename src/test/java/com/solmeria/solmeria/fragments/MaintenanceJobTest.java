package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.maintenance.LockMaintenanceFragment;
import com.solmeria.solmeria.utilities.SettingsUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J17: the admin of Front door asks for its replacement from the lock's maintenance screen; the
 * backend holds the request and the screen then offers to cancel it.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobTest {

    @Test
    public void adminRequestsReplacementFromMaintenance() {
        LockGroupsJobTest.logIn();
        // maintenance is offered with proximity on, as the settings screen turns it on
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(true);
        MainActivity main = LockGroupsJobTest.openMain();
        ListView locks = main.findViewById(R.id.locksListView);
        AppFlow.waitUntil("Front door in the list", () -> DirectionsJobTest.rowOf(locks, "4CE2F10A1B2C") >= 0);
        LockGroupsJobTest.current(main, LockListFragment.class).selectItemAtIndex(DirectionsJobTest.rowOf(locks, "4CE2F10A1B2C"));
        AppFlow.settle(1000);
        main.findViewById(R.id.lockMaintenanceComponent).performClick();
        AppFlow.settle(500);
        assertNotNull(LockGroupsJobTest.current(main, LockMaintenanceFragment.class));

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
}
