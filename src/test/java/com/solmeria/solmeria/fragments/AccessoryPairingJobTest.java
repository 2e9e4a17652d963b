package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.HexStringUtils;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.enums.PrivilegeStatus;
import com.solmeria.solmeria.facade.models.PairedPeripheralBtCodes;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.fragments.accessories.AccessoriesListFragment;
import com.solmeria.solmeria.fragments.accessories.AccessoryPairingFragment;
import com.solmeria.solmeria.fragments.accessories.fob.FobSettingsFragment;
import com.solmeria.solmeria.fragments.accessories.fob.FobUserFragment;
import com.solmeria.solmeria.fragments.accessories.keypad.KeypadMainFragment;
import com.solmeria.solmeria.fragments.accessories.keypad.KeypadSettingsFragment;
import com.solmeria.solmeria.fragments.accessories.reader.SolmeriaReaderSettingsFragment;
import com.solmeria.solmeria.fragments.peripherals.PeripheralPinSettingsFragment;
import com.solmeria.solmeria.managers.OverpanelManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * J16: the admin of Office adds a reader from the lock detail's accessories: the pairing screen finds the
 * reader that advertises, the backend registers it to the admin, the reader's settings screen opens and pairs it
 * to the lock; a reader that another user registered is refused. A keypad, after the lock's PIN settings, pairs
 * the same way, and so does a key fob, after which the lock list still starts and the lock lists its three accessories.
 * On a paired keypad's screen, the lock owner's PIN switch goes back off when the lock has no keypad PIN left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solmeria.solmeria.fragments.accessories") // a sandbox of its own: see KeysFlow
public class AccessoryPairingJobTest {

    private static final String OFFICE = "4CE2F10A1B30";
    private static final String OFFICE_SECRET = "3943D988C8C046F834642C4FED6267A76797EE077F4EDD65AAA80F7A92627F6A4A7022D41E6"
            + "6E191B97C427898D288DB71E0180B64FB4372AA9389741E002061E040ED9CE1778424";
    private static final String READER = "4CE2F1140C3D";
    private static final String READER_SECRET = "DF03F9F2443CB0314B13E3A0AD5F4BF2F5F0BA1A3F1171B4DF430C1D8B108A96D1AAF125"
            + "490867949364AAA3B6AB9C4D1A5047799AEE58B10BE1B1278DC299EE1CAF7C96C547EF69";
    private static final String KEYPAD = "4CE2F1070C3E";
    private static final String KEYPAD_SECRET = "0346CB0FA2B19627B03D50E2415A5DB8A1D0E51BC292C795859A63D170AA5380F9F646CD"
            + "537273F0C9A67685CBE171ADA9ABD5E8802C2F193C32900266A0B3D0BAF5133F67E36826";
    private static final String FOB = "4CE2F1080C3F";
    private static final String FOB_SECRET = "3D1141FA15CDDA6700F7C3A5F42CCB7CE6962A391DD52379CDAF1AFFCCC893E92939334606E7845AB83D"
            + "49557AFF60B50F87C405049D9041FF3FC2FBEB3E9C57CAACAB17361935FC";

    @Test
    public void aReaderFoundByTheScanIsRegisteredAndPairedFromItsSettings() throws ReflectiveOperationException {
        AccessoriesActivity accessories = openReaderPairing();
        StandInLock reader = advertise(READER, READER_SECRET);
        AppFlow.waitUntil("the reader's settings", () -> shown(accessories) instanceof SolmeriaReaderSettingsFragment);
        // the settings screen connects to the reader with the secret that the backend gave for it, and no alert follows
        AppFlow.waitUntil("the reader connected", () -> !ShadowDialog.getLatestDialog().isShowing());
        FontButton pair = accessories.findViewById(R.id.confirmButton);
        assertEquals(accessories.getString(R.string.pair), pair.getText().toString());
        assertTrue(((TextView) accessories.findViewById(R.id.versionSection).findViewById(R.id.descriptionTextView)).getText()
                .toString().startsWith("SOLMERIA Badge Reader s.n."));

        JsonArray registered = KeysFlow.backendGet("/accessories?btcode=" + READER).getAsJsonArray("list");
        assertEquals(1, registered.size());
        JsonObject accessory = registered.get(0).getAsJsonObject();
        assertEquals(KeysFlow.backendGet("/users/0").get("id").getAsString(), accessory.get("owner_id").getAsString());

        pairAndCheck(accessories, reader);

        // turned, the system makes the screen again: the settings find their lock again, then the list shows
        AccessoriesActivity again = accessoriesScreen.recreate().get();
        AppFlow.settle(300);
        assertTrue(shown(again) instanceof AccessoriesListFragment);
    }

    @Test
    public void aKeypadIsPairedAfterTheLocksPinSettings() throws ReflectiveOperationException {
        AccessoriesActivity accessories = openCategory("fitter@example.com", "Fitter1234", OFFICE, R.id.accessoriesKeyboardButton);
        assertTrue(shown(accessories) instanceof PeripheralPinSettingsFragment);
        accessories.findViewById(R.id.digit_6_option).performClick();
        accessories.findViewById(R.id.confirmButton).performClick();
        AppFlow.waitUntil("the saved alert", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((SolmeriaDialog) ShadowDialog.getLatestDialog()).ok.performClick();
        AppFlow.settle(500);
        assertTrue(shown(accessories) instanceof AccessoryPairingFragment);

        StandInLock keypad = advertise(KEYPAD, KEYPAD_SECRET);
        AppFlow.waitUntil("the keypad's settings", () -> shown(accessories) instanceof KeypadSettingsFragment);
        // the screen connects to the keypad and reads its paired lock and its configuration
        AppFlow.waitUntil("the keypad read", () -> AccessoriesActivity.keypadToConfigure.isAuthenticated
                && !ShadowDialog.getLatestDialog().isShowing());
        // the buzzer switch turns the buzzer off (bit 0) and leaves the wrong-PIN feedback (bit 2) on
        CheckBox buzzer = accessories.findViewById(R.id.keyboardSettingsBuzzerSection).findViewById(R.id.settingsSwitch);
        AppFlow.waitUntil("the keypad's configuration", () -> buzzer.isEnabled() && buzzer.isChecked());
        buzzer.performClick();
        AppFlow.waitUntil("the configuration written", () -> keypad.userConfiguration[1] != 0x07 && buzzer.isEnabled());
        assertEquals(0x06, keypad.userConfiguration[1]);
        pairAndCheck(accessories, keypad);
    }

    @Test
    public void aFobIsPairedBesideAReaderAndAKeypadAndTheLockListsAllThree() throws ReflectiveOperationException {
        // the admin's reader and keypad, registered and paired to Office before, as their settings screens do
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("fitter@example.com", "Fitter1234"));
        for (String btcode : new String[]{READER, KEYPAD}) {
            pairToOffice(register(btcode));
        }

        AccessoriesActivity accessories = openCategory("fitter@example.com", "Fitter1234", OFFICE, R.id.accessoriesRemoteControlButton);
        StandInLock fob = advertise(FOB, FOB_SECRET);
        AppFlow.waitUntil("the fob's settings", () -> shown(accessories) instanceof FobSettingsFragment);
        AppFlow.waitUntil("the fob connected", () -> !ShadowDialog.getLatestDialog().isShowing());
        pairAndCheck(accessories, fob);
        // OK on the paired alert leads back to the lock's accessories, the fob among them
        ((SolmeriaDialog) ShadowDialog.getLatestDialog()).ok.performClick();
        AppFlow.settle(500);
        assertEquals(3, ((ListView) accessories.findViewById(R.id.pairedAccessoriesListView)).getCount());

        // after a data refresh the lock list still starts, and the lock's accessories list the three
        AccessoriesActivity again = openAccessories(KeysFlow.start("fitter@example.com", "Fitter1234"), OFFICE);
        assertEquals(3, ((ListView) again.findViewById(R.id.pairedAccessoriesListView)).getCount());
    }

    @Test
    public void theFobsRemoteUserShowsTheSignedInUsersOwnDetailsOnceItIsThem() {
        // the fitter, admin of Office, gives Demo a key; Demo is the remote user of the fitter's fob
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("fitter@example.com", "Fitter1234"));
        Privilege key = new Privilege();
        key.target_type = "peripheral";
        key.target_field = "btcode";
        key.target_value = OFFICE;
        key.group_tag = "guest";
        key.user_email = "demo@example.com";
        key.status = PrivilegeStatus.PrivilegeStatusActive.getValue();
        Privilege[] demosKey = new Privilege[1];
        Privilege.createPrivilegeCallback(RuntimeEnvironment.getApplication(), key, (ok, r) -> demosKey[0] = r);
        AppFlow.waitUntil("Demo's key", () -> demosKey[0] != null);
        Accessory fob = register(FOB);
        fob.user_id = demosKey[0].id;

        AccessoriesActivity accessories = openAccessories(KeysFlow.start("fitter@example.com", "Fitter1234"), OFFICE);
        AccessoriesActivity.accessory = fob;
        // the remote-user panel's first choice shows the fob's user
        new OverpanelManager(accessories).accessoriesActivityResponseFromConfigureRemote(new Intent().putExtra("result", 0));
        AppFlow.waitUntil("Demo as the remote user", () -> shown(accessories) instanceof FobUserFragment
                && "+390000000001".equals(field(accessories, R.id.phoneTextView)));

        // the remote user becomes the fitter: shown again, the screen names them You, with their own details
        fob.user_id = SCKFacade.getInstance().getPeripheralWithBtcode(OFFICE).getPrivilegeForGroupTag("admin").id;
        accessoriesScreen.pause().resume();
        AppFlow.waitUntil("the fitter as the remote user", () -> "You".equals(field(accessories, R.id.nameTextView)));
        assertEquals("fitter@example.com", field(accessories, R.id.emailTextView));
        assertEquals("", field(accessories, R.id.phoneTextView));
    }

    /** The text of a field of the shown screen's personal details. */
    private static String field(AccessoriesActivity activity, int id) {
        return ((TextView) shown(activity).getView().findViewById(id).findViewById(R.id.editFieldText)).getText().toString();
    }

    @Test
    public void theOwnersKeypadPinSwitchGoesBackOffWhenTheLockHasNoPinLeft() {
        // the admin of Office also holds its owner key, and its keypad is registered and paired to it before
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("fitter@example.com", "Fitter1234"));
        HashMap<String, String> key = new HashMap<>();
        key.put("btcode", OFFICE);
        key.put("group_tag", "owner");
        key.put("user_id", "0");
        final Boolean[] granted = new Boolean[1];
        SCKFacade.getInstance().gsonCallback("/privileges", Request.Method.POST, key, ResponseObject.class, (ok, r) -> granted[0] = ok);
        AppFlow.waitUntil("the owner key", () -> granted[0] != null);
        assertTrue(granted[0]);
        pairToOffice(register(KEYPAD));

        AccessoriesActivity accessories = openAccessories(KeysFlow.start("fitter@example.com", "Fitter1234"), OFFICE);
        ListView list = accessories.findViewById(R.id.pairedAccessoriesListView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppFlow.settle(500);
        assertTrue(shown(accessories) instanceof KeypadMainFragment);

        // the lock has no PIN in its pool yet: the backend refuses the keypad PIN, and the switch shows none
        CheckBox pinSwitch = accessories.findViewById(R.id.requestPinSection).findViewById(R.id.pinPukSettingsSwitch);
        pinSwitch.performClick();
        AppFlow.waitUntil("the no-PIN alert", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(accessories.getString(R.string.no_pin_available_message),
                ((SolmeriaDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        assertFalse(pinSwitch.isChecked());
    }

    /**
     * Taps the settings screen's pair button: the accessory takes the lock's btcode and secret, and the backend
     * holds it paired to the lock.
     */
    private static void pairAndCheck(AccessoriesActivity accessories, StandInLock device) {
        shown(accessories).getView().findViewById(R.id.confirmButton).performClick();
        AppFlow.waitUntil("the paired alert", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(accessories.getString(R.string.alert_pair_message_success),
                ((SolmeriaDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        assertEquals(OFFICE, device.pairedBtcode);
        assertEquals(OFFICE_SECRET.substring(64, 128),
                HexStringUtils.printHexBinary(Arrays.copyOf(device.pairedSecret, 32)).toUpperCase());
        JsonObject accessory = KeysFlow.backendGet("/accessories?btcode=" + device.btcode).getAsJsonArray("list")
                .get(0).getAsJsonObject();
        assertEquals(OFFICE, accessory.getAsJsonArray("paired_peripherals_btcodes").get(0).getAsString());
    }

    @Test
    public void aReaderRegisteredByAnotherUserIsRefused() throws ReflectiveOperationException {
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        Accessory theirs = register(READER);

        AccessoriesActivity accessories = openReaderPairing();
        advertise(READER, READER_SECRET);
        AppFlow.waitUntil("the alert", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("This accessory is owned by another user.",
                ((SolmeriaDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        assertTrue(shown(accessories) instanceof AccessoryPairingFragment);
        JsonArray registered = KeysFlow.backendGet("/accessories?btcode=" + READER).getAsJsonArray("list");
        assertEquals(1, registered.size());
        assertEquals(theirs.owner_id, registered.get(0).getAsJsonObject().get("owner_id").getAsString());
    }

    /** The accessory registered to the logged-in user, as the pairing screen registers what it finds. */
    private static Accessory register(String btcode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("btcode", btcode);
        final Accessory[] registered = new Accessory[1];
        SCKFacade.getInstance().gsonCallback("/accessories", Request.Method.POST, params, Accessory.class, (ok, a) -> registered[0] = a);
        AppFlow.waitUntil("the registered accessory", () -> registered[0] != null);
        return registered[0];
    }

    /** The reader's category: its pairing screen. */
    /** Pairs the registered accessory to Office through the backend, as its settings screen does. */
    private static void pairToOffice(Accessory registered) {
        final Boolean[] paired = new Boolean[1];
        SCKFacade.getInstance().gsonCallback("/accessories/" + registered.id + "/pair", Request.Method.PUT,
                new PairedPeripheralBtCodes(new ArrayList<>(Arrays.asList(OFFICE)), "1").toHashMap(),
                ResponseObject.class, (ok, r) -> paired[0] = ok);
        AppFlow.waitUntil("the paired accessory", () -> paired[0] != null);
    }

    private static AccessoriesActivity openReaderPairing() throws ReflectiveOperationException {
        AccessoriesActivity accessories = openCategory("fitter@example.com", "Fitter1234", OFFICE, R.id.accessoriesSolmeriaTagButton);
        assertEquals(AccessoryPairingFragment.class, shown(accessories).getClass());
        return accessories;
    }

    /**
     * A lock's admin: its lock detail, its accessories, the plus button, an accessory's category (adding an
     * accessory is offered with proximity on, as the settings screen turns it on).
     */
    static AccessoriesActivity openCategory(String email, String password, String btcode, int category)
            throws ReflectiveOperationException {
        freshScanner();
        SettingsUtilities.getInstance().getAppSettings().setUseProximity(true);
        AccessoriesActivity accessories = openAccessories(KeysFlow.start(email, password), btcode);
        accessories.findViewById(R.id.option_ImageView).performClick();
        AppFlow.settle(300);
        accessories.findViewById(category).performClick();
        AppFlow.settle(300);
        return accessories;
    }

    /** The last accessories screen opened, as the system holds it. */
    private static ActivityController<AccessoriesActivity> accessoriesScreen;

    /** The lock's detail in the lock list, and its accessories. */
    private static AccessoriesActivity openAccessories(MainActivity main, String btcode) {
        ListView locks = main.findViewById(R.id.locksListView);
        ((LockListFragment) main.getCurrFragment()).selectItemAtIndex(DirectionsJobTest.rowOf(locks, btcode));
        AppFlow.waitUntil("the lock detail", () -> main.getCurrFragment() instanceof LockDetailFragment);
        AppFlow.settle(500);
        main.findViewById(R.id.accessoriesBodySection).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        accessoriesScreen = Robolectric.buildActivity(AccessoriesActivity.class, open).setup();
        AccessoriesActivity accessories = accessoriesScreen.get();
        AppFlow.settle(500);
        return accessories;
    }

    /** The SDK's central manager and scanner are static: those of this test's app and Bluetooth. */
    public static void freshScanner() throws ReflectiveOperationException {
        for (Field f : new Field[]{PPLCentralManager.class.getDeclaredField("client"),
                SCKBluetoothScannerManager.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private static StandInLock advertise(String btcode, String secret) {
        StandInLock device = new StandInLock(RuntimeEnvironment.getApplication(), btcode, secret);
        device.install();
        device.advertise(-60);
        return device;
    }

    private static Fragment shown(AccessoriesActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.pairingLayout);
    }
}
