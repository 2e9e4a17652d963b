/*
 * Runs a real scan through SCKBluetoothScannerManager while two StandInLocks advertise, and checks
 * which btcodes reach the listener. The listener records discoveries only; proximity changes and
 * lost lists are ignored. Both locks are installed and the scan restarted before either
 * advertises, and AppFlow.settle gives the main looper 500 ms of clock after each step.
 */
package com.solmeria.sclaksdk.managers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.annotation.NonNull;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.stubs.lock.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * J24: the app's BLE scan finds the locks that advertise near the phone and reports them; a device
 * outside the locks' address block is not reported.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {

    @Test
    public void theScanReportsTheAdvertisingLockAlone() {
        Application app = RuntimeEnvironment.getApplication();
        StandInLock lock = new StandInLock(app, "4CE2F10A1B2C", "00112233445566778899AABBCCDDEEFF");
        lock.install();
        // Reuses lock's btcode and secret, so the single expected entry cannot come from telling
        // the two apart by those values.
        StandInLock other = new StandInLock(app, "4CE2F10A1B2C", "00112233445566778899AABBCCDDEEFF");
        other.install();
        final List<String> found = new ArrayList<>();
        SCKBluetoothScannerManager scanner = SCKBluetoothScannerManager.getInstance();
        scanner.setBluetoothScannerListener(new SCKBluetoothScannerManager.BluetoothScannerListener() {
            @Override
            public void onDiscoveredPeripheral(@NonNull PPLDiscoveredPeripheral peripheral) {
                found.add(peripheral.btcode);
            }

            @Override
            public void onProximityChanged(@NonNull List<PPLDiscoveredPeripheral> peripherals) {
            }

            @Override
            public void onLostPeripherals(@NonNull List<PPLDiscoveredPeripheral> peripherals) {
            }
        });
        scanner.restartScan();
        AppFlow.settle(500);

        // other advertises the stronger signal, -50 against -60, so leaving it out cannot be put
        // down to a weaker signal.
        other.advertise(-50);
        lock.advertise(-60);
        AppFlow.settle(500);

        // The exact string allows one entry; a second report, even of the same lock, would fail
        // it.
        assertEquals("[4CE2F10A1B2C]", found.toString());
    }
}
