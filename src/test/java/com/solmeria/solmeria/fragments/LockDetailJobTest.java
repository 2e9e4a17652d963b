/*
 * Each test starts the app for a user through KeysFlow and opens a lock's detail from the list.
 * The first renames Front door from the detail's header and checks the backend and the field. The
 * second, for the owner's Workshop, switches on immediate auto-open, shake and open and the olive
 * colour tag, goes back to the list to send them, reloads the user's data and checks both the
 * backend and the facade's peripheral. The third lets a StandInLock with Front door's btcode be
 * found, turns the sound off in the lock's settings and checks the lock's configuration and the
 * backend.
 */
package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.controllers.IApplicationControllerListener;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.stubs.lock.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J9: the lock detail, its colour tag and its settings; J23: a user's auto-open and gestures on it. */
@RunWith(RobolectricTestRunner.class)
public class LockDetailJobTest {

    @Test
    public void renamingTheLockReachesTheBackendAndShows() {
        MainActivity activity = KeysFlow.start("demo@example.com", "Demo1234");
        ((LockListFragment) activity.getCurrFragment()).selectItemAtIndex(1);
        AppFlow.waitUntil("the lock detail", () -> activity.getCurrFragment() instanceof LockDetailFragment);
        AppFlow.settle(500);
        EditText name = activity.findViewById(R.id.lockHeaderNameEditText);
        assertEquals("Front door", name.getText().toString());

        // The option icon is tapped twice: the first tap starts the edit, and the second sends the
        // new name.
        activity.findViewById(R.id.option_ImageView).performClick();
        name.setText("Back door");
        activity.findViewById(R.id.option_ImageView).performClick();
        // The backend is polled until it holds the new name; the field must still show it once the
        // screen has updated.
        AppFlow.waitUntil("the rename", () -> "Back door".equals(
                KeysFlow.backendGet("/peripherals/4CE2F10A1B2C").get("name").getAsString()));
        AppFlow.settle(500);
        assertEquals("Back door", name.getText().toString());
    }

    @Test
    public void theOwnersAutoOpenShakeAndColourAreKeptAcrossADataRefresh() {
        String workshop = "4CE2F10A1B2E";
        // Set before the app starts, so the screens are built with the proximity setting on.
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(true);
        MainActivity main = KeysFlow.start("owner@example.com", "Owner1234");
        ListView locks = main.findViewById(R.id.locksListView);
        // Workshop's row is found by its btcode, as its place in the owner's list is not fixed
        // here.
        AppFlow.waitUntil("Workshop in the list", () -> DirectionsJobTest.rowOf(locks, workshop) >= 0);
        LockGroupsJobTest.current(main, LockListFragment.class).selectItemAtIndex(DirectionsJobTest.rowOf(locks, workshop));
        AppFlow.settle(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lockInfoTockTock).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lockInfoShakeAndOpen).getVisibility());

        main.findViewById(R.id.lockInfoAutoOpen).findViewById(R.id.settingsSwitch).performClick();
        AppFlow.settle(300);
        // The immediate option is tapped only after the settle that follows switching auto-open
        // on.
        main.findViewById(R.id.autoOpenSettingImmediate).performClick();
        main.findViewById(R.id.lockInfoShakeAndOpen).findViewById(R.id.settingsSwitch).performClick();
        View colours = main.findViewById(R.id.lockInfoColor); // Workshop has no colour tag yet
        colours.findViewById(R.id.settingsSwitch).performClick();
        colours.findViewById(R.id.colorSelection3).findViewById(R.id.circleColorFontButton).performClick(); // olive
        main.findViewById(R.id.icon_ImageView).performClick(); // back to the list sends the changes
        // The backend's auto_open turning 1 shows that the changes sent on going back have
        // arrived.
        AppFlow.waitUntil("the settings saved", () -> KeysFlow.backendGet("/peripherals/" + workshop).get("auto_open").getAsInt() == 1);
        final boolean[] refreshed = new boolean[1];
        // The reload, done as KeysFlow does it, replaces the facade's peripherals, so the checks
        // below show the settings survive fresh data and do not live only in the screen.
        GetDataManager.getInstance().getDataCallback(RuntimeEnvironment.getApplication(), false, new IApplicationControllerListener() {
            @Override
            public void gotData(boolean started, boolean result, ResponseObject response) {
                refreshed[0] = started && result;
            }
        });
        AppFlow.waitUntil("the data refresh", () -> refreshed[0]);

        JsonObject held = KeysFlow.backendGet("/peripherals/" + workshop);
        assertEquals(1, held.get("auto_open_proximity").getAsInt());
        assertEquals(1, held.get("shake_and_open").getAsInt());
        assertEquals("olive", held.get("color_tag").getAsString());
        Peripheral shown = SCKFacade.getInstance().getPeripheralWithBtcode(workshop);
        // The peripheral's fields are Integer objects, so the expected values are boxed for an
        // object comparison.
        assertEquals(Integer.valueOf(1), shown.auto_open);
        assertEquals(Integer.valueOf(1), shown.auto_open_proximity);
        assertEquals(Integer.valueOf(1), shown.shake_and_open);
        assertEquals("olive", shown.color_tag);
    }

    @Test
    public void turningTheSoundOffChangesTheLocksConfiguration() throws ReflectiveOperationException {
        AccessoryPairingJobTest.freshScanner();
        // The lock takes Front door's btcode, so the app's list entry and this lock match.
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), "4CE2F10A1B2C", "00112233445566778899AABBCCDDEEFF");
        lock.install();
        MainActivity activity = KeysFlow.start("demo@example.com", "Demo1234");
        ((LockListFragment) activity.getCurrFragment()).selectItemAtIndex(1);
        AppFlow.waitUntil("the lock detail", () -> activity.getCurrFragment() instanceof LockDetailFragment);
        AppFlow.settle(500);
        lock.advertise(-60); // the app's scan finds the lock near the phone
        AppFlow.settle(300);
        activity.findViewById(R.id.lockDetailLockSettingsComponent).performClick();
        AppFlow.waitUntil("the settings", () -> activity.getCurrFragment() instanceof LockDetailSettingsFragment);
        AppFlow.settle(300);
        CheckBox sound = activity.findViewById(R.id.installerSettingsBuzzerSection).findViewById(R.id.settingsSwitch);
        // The wait may tap connect anyway on several polls; it ends once the sound switch is
        // enabled, which marks the lock's configuration as read.
        AppFlow.waitUntil("the lock's configuration read", () -> {
            // the screen offers to connect anyway when its scan has not found the lock: the user taps it
            View connect = activity.findViewById(R.id.connectAnywaySection);
            if (connect.getVisibility() == View.VISIBLE) {
                connect.findViewById(R.id.sectionButton).performClick();
            }
            return sound.isEnabled();
        });
        assertTrue(sound.isChecked());

        sound.performClick();
        // Turning the sound off must clear bit 0 of the lock's userConfiguration[1]: for example
        // 0x03 & 1 is 1 before, and 0x02 & 1 is 0 after.
        AppFlow.waitUntil("the configuration written", () -> (lock.userConfiguration[1] & 1) == 0);
        // The setting is matched as exact JSON text, so the backend must hold the value as the
        // string "0", with this key order and no spaces.
        AppFlow.waitUntil("the setting on the backend", () -> KeysFlow.backendGet("/peripherals/4CE2F10A1B2C")
                .get("peripheral_settings").toString().contains("{\"setting\":\"buzzer\",\"value\":\"0\"}"));
    }
}
