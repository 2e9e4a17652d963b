package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.CheckBox;
import android.widget.ListView;

import com.solmeria.sclaksdk.managers.PPLBeaconManager;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.stubs.lock.StandInLock;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * J24: the owner of Workshop turns its auto-open on; in the background the app monitors the locks'
 * beacon regions (SCKApplication as the beacon library's BootstrapNotifier). The lock whose region
 * the phone enters counts as discovered; set to open at "Immediate" range, it stays shut while its beacon
 * measures metres away (the library's distance model), opens when the beacon is ranged close by, and is no
 * longer discovered once the phone leaves its region.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconRegionJobTest {

    private static final String WORKSHOP = "4CE2F10A1B2E";

    @Test
    public void inTheBackgroundTheLockOpensAsThePhoneComesNear() {
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), WORKSHOP, "0F1E2D3C4B5A69788796A5B4C3D2E1F0");
        lock.install();
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(true);
        SettingsUtilities.getInstance().getAppSettings().setEnableAutoOpen(true);
        MainActivity main = KeysFlow.start("owner@example.com", "Owner1234");
        ListView locks = main.findViewById(R.id.locksListView);
        AppFlow.waitUntil("Workshop in the list", () -> DirectionsJobTest.rowOf(locks, WORKSHOP) >= 0);
        LockGroupsJobTest.current(main, LockListFragment.class).selectItemAtIndex(DirectionsJobTest.rowOf(locks, WORKSHOP));
        AppFlow.settle(1000);
        ((CheckBox) main.findViewById(R.id.lockInfoAutoOpen).findViewById(R.id.settingsSwitch)).setChecked(true);
        AppFlow.settle(300);
        main.findViewById(R.id.autoOpenSettingImmediate).performClick();

        SCKApplication app = (SCKApplication) RuntimeEnvironment.getApplication();
        // the beacon library's scanning service is not run: it takes the library's messages, and
        // the test reports the regions and beacons to the app as that service would
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        app.onAppBackgrounded();
        AppFlow.waitUntil("the beacon monitoring", () -> app.regionBootstrap != null);

        // the beacon library reports the region entry, then the lock's beacon ranged far off and close by
        Region region = new Region(WORKSHOP, lock.address);
        PPLBeaconManager beacons = PPLBeaconManager.getInstanceForApplication(app);
        app.didEnterRegion(region);
        assertTrue(beacons.isDiscovered(WORKSHOP));
        range(beacons, region, new Beacon.Builder().setBluetoothAddress(lock.address).setRssi(-80).setTxPower(-59).build());
        AppFlow.settle(1000);
        assertEquals(0, lock.openCount);
        range(beacons, region, new Beacon.Builder().setBluetoothAddress(lock.address).setRssi(-40).setTxPower(-59).build());
        AppFlow.waitUntil("the auto-open", () -> lock.openCount == 1);

        app.didExitRegion(region);
        assertFalse(beacons.isDiscovered(WORKSHOP));
    }

    private static void range(PPLBeaconManager beacons, Region region, Beacon beacon) {
        for (RangeNotifier notifier : beacons.iBeaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
    }
}
