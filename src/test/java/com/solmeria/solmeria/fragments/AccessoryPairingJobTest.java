package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.fragments.accessories.AccessoryPairingFragment;
import com.solmeria.solmeria.fragments.accessories.reader.SolmeriaReaderSettingsFragment;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.stubs.lock.StandInLock;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * J16: the admin of Workshop adds a reader from the lock detail's accessories: the pairing screen finds the
 * reader that advertises, the backend registers it to the admin, and the reader's settings screen opens; a reader
 * that another user registered is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solmeria.solmeria.fragments.accessories") // a sandbox of its own: see KeysFlow
public class AccessoryPairingJobTest {

    private static final String READER = "4CE2F1140C3D";
    private static final String READER_SECRET = "DF03F9F2443CB0314B13E3A0AD5F4BF2F5F0BA1A3F1171B4DF430C1D8B108A96D1AAF125"
            + "490867949364AAA3B6AB9C4D1A5047799AEE58B10BE1B1278DC299EE1CAF7C96C547EF69";

    @Test
    public void aReaderFoundByTheScanIsRegisteredAndItsSettingsOpen() throws ReflectiveOperationException {
        AccessoriesActivity accessories = openReaderPairing();
        advertiseReader();
        AppFlow.waitUntil("the reader's settings", () -> shown(accessories) instanceof SolmeriaReaderSettingsFragment);
        // the settings screen connects to the reader with the secret that the backend gave for it, and no alert follows
        AppFlow.waitUntil("the reader connected", () -> !ShadowDialog.getLatestDialog().isShowing());
        FontButton pair = accessories.findViewById(R.id.confirmButton);
        assertEquals(accessories.getString(R.string.pair), pair.getText().toString());

        JsonArray registered = KeysFlow.backendGet("/accessories?btcode=" + READER).getAsJsonArray("list");
        assertEquals(1, registered.size());
        JsonObject accessory = registered.get(0).getAsJsonObject();
        assertEquals(KeysFlow.backendGet("/users/0").get("id").getAsString(), accessory.get("owner_id").getAsString());
    }

    @Test
    public void aReaderRegisteredByAnotherUserIsRefused() throws ReflectiveOperationException {
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "demo1234"));
        HashMap<String, String> params = new HashMap<>();
        params.put("btcode", READER);
        final Accessory[] theirs = new Accessory[1];
        SCKFacade.getInstance().gsonCallback("/accessories", 1, params, Accessory.class, (ok, a) -> theirs[0] = a);
        AppFlow.waitUntil("demo's reader", () -> theirs[0] != null);

        AccessoriesActivity accessories = openReaderPairing();
        advertiseReader();
        AppFlow.waitUntil("the alert", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("This accessory is owned by another user.",
                ((SolmeriaDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        assertTrue(shown(accessories) instanceof AccessoryPairingFragment);
        JsonArray registered = KeysFlow.backendGet("/accessories?btcode=" + READER).getAsJsonArray("list");
        assertEquals(1, registered.size());
        assertEquals(theirs[0].owner_id, registered.get(0).getAsJsonObject().get("owner_id").getAsString());
    }

    /** The admin of Workshop: lock detail, its accessories, the plus button, the reader's category. */
    private static AccessoriesActivity openReaderPairing() throws ReflectiveOperationException {
        freshScanner();
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(true);
        MainActivity main = KeysFlow.start("fitter@example.com", "fitter1234");
        ListView locks = main.findViewById(R.id.locksListView);
        ((LockListFragment) main.getCurrFragment()).selectItemAtIndex(DirectionsJobTest.rowOf(locks, "4CE2F10A1B2E"));
        AppFlow.waitUntil("the lock detail", () -> main.getCurrFragment() instanceof LockDetailFragment);
        AppFlow.settle(500);
        main.findViewById(R.id.accessoriesBodySection).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        AccessoriesActivity accessories = Robolectric.buildActivity(AccessoriesActivity.class, open).setup().get();
        AppFlow.settle(500);

        accessories.findViewById(R.id.option_ImageView).performClick();
        AppFlow.settle(300);
        accessories.findViewById(R.id.accessoriesSolmeriaTagButton).performClick();
        AppFlow.settle(300);
        assertEquals(AccessoryPairingFragment.class, shown(accessories).getClass());
        return accessories;
    }

    /** The SDK's central manager and scanner are static: those of this test's app and Bluetooth. */
    static void freshScanner() throws ReflectiveOperationException {
        for (Field f : new Field[]{PPLCentralManager.class.getDeclaredField("client"),
                SCKBluetoothScannerManager.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private static void advertiseReader() {
        StandInLock reader = new StandInLock(RuntimeEnvironment.getApplication(), READER, READER_SECRET);
        reader.install();
        reader.advertise(-60);
    }

    private static Fragment shown(AccessoriesActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.pairingLayout);
    }
}
