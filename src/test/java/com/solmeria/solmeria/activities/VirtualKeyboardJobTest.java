package com.solmeria.solmeria.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral.SolmeriaCommandStatus;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.stubs.lock.StandInLock;

import com.solmeria.sclaksdk.managers.PPLBeaconManager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import java.util.Collections;

/**
 * J26: the virtual keypad. With the keypad screen open, the lock near the phone is found by the
 * scan; a PIN typed on the keys and sent with the asterisk opens it if the lock holds it.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualKeyboardJobTest {

    private ActivityController<VirtualKeyboardActivity> controller;

    /** Opens the keypad as the tutorial does; ButterKnife's click debouncing starts afresh (a static). */
    private VirtualKeyboardActivity openKeypad() throws Exception {
        Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
        controller = Robolectric.buildActivity(VirtualKeyboardActivity.class).setup();
        return controller.get();
    }

    private Object previousClient;

    @After
    public void closeKeypad() throws Exception {
        controller.pause().stop().destroy();
        if (previousClient != null) { // the tests after this one find the SDK as it was
            Field client = PPLCentralManager.class.getDeclaredField("client");
            client.setAccessible(true);
            client.set(null, previousClient);
        }
    }

    /** A lock of the maker's address block (the scans report no other), whose secret the phone holds. */
    private static final String BTCODE = "4CE2F10A1B2C";
    private static final String SECRET = "00112233445566778899AABBCCDDEEFF";

    @Test
    public void aPinTypedOnTheKeypadOpensTheNearLockThatHoldsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field client = PPLCentralManager.class.getDeclaredField("client");
        client.setAccessible(true);
        previousClient = client.get(null);
        client.set(null, null); // the SDK keeps its client in a static: a fresh one for this app,
        PPLCentralManager.getInstanceForApplication(app); // made at its start as the app does
        StandInLock lock = new StandInLock(app, BTCODE, SECRET);
        lock.install();
        lock.pins.put(0, "1234"); // a PIN the lock holds in its slot 0, as a PIN sync writes it (J13)
        SecretManager.getInstance().setSecretForBtcode(app, BTCODE, SECRET);

        VirtualKeyboardActivity activity = openKeypad();
        AppFlow.settle(500);
        // the beacon library's range notifier hands the lock's beacon to the app (its scan service is
        // no part of the JVM)
        Beacon beacon = new Beacon.Builder().setBluetoothAddress(lock.address).setRssi(-60).setTxPower(-59)
                .setId1("00000000-0000-0000-0000-000000000000").setId2("1").setId3("2").build();
        PPLBeaconManager.getInstanceForApplication(app).manageRangeBeaconsInRegion(Collections.singletonList(beacon), new Region(BTCODE, lock.address));
        AppFlow.settle(500);
        // a PIN the lock does not hold: the lock refuses it and stays shut
        activity.findViewById(R.id.keyboardBtn_1).performClick();
        AppFlow.settle(100);
        activity.findViewById(R.id.keyboardBtn_asterisk).performClick();
        SolmeriaPeripheral peripheral = PPLCentralManager.getInstanceForApplication(app).getOrRestorePeripheralWithBtcode(BTCODE);
        AppFlow.waitUntil("the lock's refusal", () -> peripheral.commandStatus == SolmeriaCommandStatus.SolmeriaCommand_KO_PIN_OR_PUK_NOT_FOUND);
        assertEquals(0, lock.openCount);

        activity.findViewById(R.id.keyboardBtn_hash).performClick();
        AppFlow.settle(100);
        for (int key : new int[]{R.id.keyboardBtn_1, R.id.keyboardBtn_2, R.id.keyboardBtn_3, R.id.keyboardBtn_4}) {
            activity.findViewById(key).performClick();
            AppFlow.settle(100); // one key at a time, as a finger types
        }
        assertEquals("1234", ((TextView) activity.findViewById(R.id.keyboardPinTextView)).getText().toString());
        activity.findViewById(R.id.keyboardBtn_asterisk).performClick();
        AppFlow.waitUntil("the lock to open", () -> lock.openCount == 1);
    }

    @Test
    public void theKeypadKeepsTheLastSixDigitsAndTheHashClearsThem() throws Exception {
        VirtualKeyboardActivity activity = openKeypad();
        TextView pin = activity.findViewById(R.id.keyboardPinTextView);
        for (int key : new int[]{R.id.keyboardBtn_1, R.id.keyboardBtn_2, R.id.keyboardBtn_3, R.id.keyboardBtn_4,
                R.id.keyboardBtn_5, R.id.keyboardBtn_6, R.id.keyboardBtn_7}) {
            activity.findViewById(key).performClick();
            AppFlow.settle(100);
        }
        assertEquals("234567", pin.getText().toString());

        activity.findViewById(R.id.keyboardBtn_hash).performClick();
        assertEquals("", pin.getText().toString());
    }
}
