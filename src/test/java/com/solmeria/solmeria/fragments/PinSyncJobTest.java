package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.sclaksdk.managers.PinSyncManager;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.PinManager.CipherType;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.stubs.lock.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * J13: the admin of a keypad lock, holding its PUK, turns its virtual keypad on from the lock
 * detail and syncs the keypad PIN the backend holds for it (PinSyncManager): the lock, which had
 * no PUK yet, takes the PUK and the PIN in its slot, and the backend counts the PIN as written.
 */
@RunWith(RobolectricTestRunner.class)
public class PinSyncJobTest {

    static final String BACK_GATE = "4CE2F10A1B2F";
    static final String SECRET = "03DAF2DC965F0E09088A977BA66D640F5A89EBBACD87BB4AE84867FA471637BB19F79D9076EDE95B039C1B4A641F8CCAA4ADEAC93F0EEDF175DB102E9733A5CB4DD1AE8EA1F75651";
    private static final String PUK = "2468";

    @Test
    public void pendingKeypadPinIsWrittenToTheLock() {
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), BACK_GATE, SECRET);
        MainActivity main = backGateWithAPinToSync(lock);
        View sync = main.findViewById(R.id.lockDetailPinSyncComponent);
        TextView syncText = sync.findViewById(R.id.settingsDescriptionTextView);

        sync.performClick();
        // a sync asked for another lock meanwhile is refused, and leaves the running one whole
        final BluetoothResponseException[] refused = new BluetoothResponseException[1];
        PinSyncManager.getInstance().executeSync(main, new Peripheral(), null, false, false, (done, error) -> refused[0] = error);
        assertEquals(999, refused[0].errorCode);
        AppFlow.waitUntil("the PIN in the lock", () -> "43210".equals(lock.pins.get(0)));
        assertEquals(PUK, lock.puk);
        AppFlow.waitUntil("all PINs synced", () -> main.getString(R.string.all_pin_synced).equals(syncText.getText().toString()));
        JsonObject count = KeysFlow.backendGet("/peripherals/" + BACK_GATE + "/pin_codes_count");
        assertEquals(0, count.get("pin_sync_needed").getAsInt());
    }

    /**
     * Back gate activated by demo, within the phone's reach, the phone holding its PUK and the backend
     * a PIN for its keypad; its lock detail open, with the virtual keypad turned on there, offers the
     * PIN to sync.
     */
    static MainActivity backGateWithAPinToSync(StandInLock lock) {
        LockGroupsJobTest.logIn();
        final Boolean[] activated = new Boolean[1];
        SCKFacade.getInstance().activatePeripheralCallback(BACK_GATE, "ACTBGATE", (ok, r) -> activated[0] = ok);
        AppFlow.waitUntil("Back gate activated", () -> activated[0] != null);
        assertTrue(activated[0]);
        lock.install();
        // the locks as a list, and proximity off: the app's scans take only its maker's addresses
        // (4CE2F1...), and the lock is reached at its address without a scan (as the settings' switches do)
        SettingsUtilities.getInstance().getAppSettings().setUseLockList(true);
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(false);
        SettingsUtilities.getInstance().writeAppSettingsPrefs();
        MainActivity main = KeysFlow.start("demo@example.com", "Demo1234");
        // the user's operative code and the lock's PUK, kept as their screens keep them (J6, InputPukJobTest)
        PinManager pins = PinManager.getInstance();
        assertTrue(pins.setOperativeCode("135790"));
        assertTrue(pins.setPUK(PUK, BACK_GATE, CipherType.CipherTypeNone));
        // a PIN for the lock's keypad on the backend, ciphered with the PUK as the app reads them
        final Boolean[] posted = new Boolean[1];
        SCKFacade.getInstance().postPinCodesCallback(SCKFacade.getInstance().getPeripheralWithBtcode(BACK_GATE).id,
                new ArrayList<>(Collections.singletonList(pins.cypherPINWithPUK("43210", PUK, CipherType.CipherTypeAES))),
                null, null, (ok, r) -> posted[0] = ok);
        AppFlow.waitUntil("the PIN posted", () -> posted[0] != null);
        assertTrue(posted[0]);

        ListView locks = main.findViewById(R.id.locksListView);
        AppFlow.waitUntil("Back gate in the list", () -> DirectionsJobTest.rowOf(locks, BACK_GATE) >= 0);
        ((LockListFragment) main.getCurrFragment()).selectItemAtIndex(DirectionsJobTest.rowOf(locks, BACK_GATE));
        AppFlow.waitUntil("the lock detail", () -> main.getCurrFragment() instanceof LockDetailFragment);
        AppFlow.settle(500);
        ((CompoundButton) main.findViewById(R.id.virtualKeyboardSectionItem).findViewById(R.id.settingsSwitch)).setChecked(true);
        ((SolmeriaDialog) ShadowDialog.getLatestDialog()).ok.performClick();
        View sync = main.findViewById(R.id.lockDetailPinSyncComponent);
        TextView syncText = sync.findViewById(R.id.settingsDescriptionTextView);
        String toSync = String.format(main.getString(R.string.tap_to_sync), "1");
        AppFlow.waitUntil("a PIN to sync", () -> sync.isShown() && syncText.getText().toString().startsWith(toSync));
        return main;
    }
}
