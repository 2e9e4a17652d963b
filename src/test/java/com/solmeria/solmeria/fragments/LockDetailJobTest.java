package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.stubs.lock.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** J9: the lock detail and its settings. */
@RunWith(RobolectricTestRunner.class)
public class LockDetailJobTest {

    @Test
    public void renamingTheLockReachesTheBackendAndShows() {
        MainActivity activity = KeysFlow.start("demo@example.com", "demo1234");
        ((LockListFragment) activity.getCurrFragment()).selectItemAtIndex(1);
        AppFlow.waitUntil("the lock detail", () -> activity.getCurrFragment() instanceof LockDetailFragment);
        AppFlow.settle(500);
        EditText name = activity.findViewById(R.id.lockHeaderNameEditText);
        assertEquals("Front door", name.getText().toString());

        activity.findViewById(R.id.option_ImageView).performClick();
        name.setText("Back door");
        activity.findViewById(R.id.option_ImageView).performClick();
        AppFlow.waitUntil("the rename", () -> "Back door".equals(
                KeysFlow.backendGet("/peripherals/4CE2F10A1B2C").get("name").getAsString()));
        AppFlow.settle(500);
        assertEquals("Back door", name.getText().toString());
    }

    @Test
    public void turningTheSoundOffChangesTheLocksConfiguration() throws ReflectiveOperationException {
        // the SDK's central manager and scanner are static: those of this test's app and Bluetooth
        for (Field f : new Field[]{PPLCentralManager.class.getDeclaredField("client"),
                SCKBluetoothScannerManager.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), "4CE2F10A1B2C", "00112233445566778899AABBCCDDEEFF");
        lock.install();
        MainActivity activity = KeysFlow.start("demo@example.com", "demo1234");
        ((LockListFragment) activity.getCurrFragment()).selectItemAtIndex(1);
        AppFlow.waitUntil("the lock detail", () -> activity.getCurrFragment() instanceof LockDetailFragment);
        AppFlow.settle(500);
        lock.advertise(-60); // the app's scan finds the lock near the phone
        AppFlow.settle(300);
        activity.findViewById(R.id.lockDetailLockSettingsComponent).performClick();
        AppFlow.waitUntil("the settings", () -> activity.getCurrFragment() instanceof LockDetailSettingsFragment);
        AppFlow.settle(300);
        CheckBox sound = activity.findViewById(R.id.installerSettingsBuzzerSection).findViewById(R.id.settingsSwitch);
        AppFlow.waitUntil("the lock's configuration read", sound::isEnabled);
        assertTrue(sound.isChecked());

        sound.performClick();
        AppFlow.waitUntil("the configuration written", () -> (lock.configuration[1] & 1) == 0);
        AppFlow.waitUntil("the setting on the backend", () -> KeysFlow.backendGet("/peripherals/4CE2F10A1B2C")
                .get("peripheral_settings").toString().contains("{\"setting\":\"buzzer\",\"value\":\"0\"}"));
    }
}
