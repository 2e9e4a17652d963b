package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.fragments.accessories.AccessoryPairingFragment;
import com.solmeria.solmeria.fragments.peripherals.PeripheralPinSettingsFragment;
import com.solmeria.stubs.lock.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J13: the admin of Front door, adding its first keypad from the lock detail, is asked for the
 * keypad's PIN settings first; the backend holds them, with that many PINs for the lock, and the keypad
 * pairing follows. The admin of a keypad lock with five-digit PINs requests a PIN from its security control, which
 * shows it whole, and again later.
 */
@RunWith(RobolectricTestRunner.class)
public class KeypadPinJobTest {

    @Test
    public void adminSetsKeypadPinSettingsBeforePairing() throws ReflectiveOperationException {
        AccessoriesActivity accessories = AccessoryPairingJobTest.openCategory("demo@example.com", "Demo1234", "4CE2F10A1B2C",
                R.id.accessoriesKeyboardButton);
        assertTrue(shown(accessories) instanceof PeripheralPinSettingsFragment);

        accessories.findViewById(R.id.digit_6_option).performClick();
        accessories.findViewById(R.id.confirmButton).performClick();
        AppFlow.waitUntil("the saved alert", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog
                && ShadowDialog.getLatestDialog().isShowing());
        SolmeriaDialog saved = (SolmeriaDialog) ShadowDialog.getLatestDialog();
        assertEquals(accessories.getString(R.string.settings_saved_success), saved.messageView.getText().toString());
        saved.ok.performClick();
        AppFlow.settle(500);
        assertTrue(shown(accessories) instanceof AccessoryPairingFragment);

        JsonObject held = KeysFlow.backendGet("/peripherals/4CE2F10A1B2C");
        assertEquals("6", setting(held, "pin_code_digits"));
        assertEquals("50", setting(held, "preloaded_pins"));
        assertEquals(50, KeysFlow.backendGet("/peripherals/4CE2F10A1B2C/pin_codes_count").get("total").getAsInt());
    }

    @Test
    public void requestPinGivesTheAdminAKeypadPin() {
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), PinSyncJobTest.BACK_GATE, PinSyncJobTest.SECRET);
        MainActivity main = PinSyncJobTest.backGateWithAPinToSync(lock);
        main.findViewById(R.id.lockSecurityControlComponent).performClick();
        AppFlow.settle(1000);
        View section = main.findViewById(R.id.requestPinSection);
        section.findViewById(R.id.pinPukSettingsSwitch).performClick();
        AppFlow.waitUntil("the PIN shown", () -> "43210".equals(shownPin(section)));
        assertEquals(1, KeysFlow.backendGet("/user_pin_codes").getAsJsonArray("list").size());

        // once the request is done, back on the security control: the switch is on and the same PIN shows, in one row
        AppFlow.waitUntil("the request done", () -> !ShadowDialog.getLatestDialog().isShowing());
        main.onBackPressed();
        AppFlow.settle(500);
        main.findViewById(R.id.lockSecurityControlComponent).performClick();
        AppFlow.settle(1000);
        View again = main.findViewById(R.id.requestPinSection);
        assertTrue(((CheckBox) again.findViewById(R.id.pinPukSettingsSwitch)).isChecked());
        assertEquals("43210", shownPin(again));
        assertEquals(1, shownRows(again));
        assertEquals(1, KeysFlow.backendGet("/user_pin_codes").getAsJsonArray("list").size());
    }

    /** The digits in the section's PIN fields (set up in its code frame), as many as it has. */
    private static String shownPin(View section) {
        View fields = section.findViewById(R.id.codeFrame);
        StringBuilder pin = new StringBuilder();
        TextView field;
        for (int i = 1; (field = fields.findViewById(section.getResources().getIdentifier("code" + i + "EditText", "id",
                section.getContext().getPackageName()))) != null; i++) {
            pin.append(field.getText());
        }
        return pin.toString();
    }

    /** The rows of PIN fields that the view shows (each starts with its first digit's field). */
    private static int shownRows(View view) {
        int rows = view.getId() == R.id.code1EditText && view.isShown() ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            rows += shownRows(((ViewGroup) view).getChildAt(i));
        }
        return rows;
    }

    private static Fragment shown(AccessoriesActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.pairingLayout);
    }

    private static String setting(JsonObject peripheral, String key) {
        for (JsonElement e : peripheral.getAsJsonArray("peripheral_settings")) {
            if (key.equals(e.getAsJsonObject().get("setting").getAsString())) {
                return e.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }
}
