/*
 * Starts the app as demo, sets the user's operative code, and opens Front door's detail and then
 * its security control, whose PUK field leads to the input screen. The test types four digits into
 * that screen's one-digit fields, confirms, and checks the PUK twice: as PinManager gives it back
 * for the lock's btcode, and in the backend's /puk_codes list.
 */
package com.solmeria.solmeria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.utilities.PinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J13: the admin of Front door, with no PUK kept for it, types the lock's PUK in from its security
 * control; the phone keeps it and the backend holds it for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class InputPukJobTest {

    @Test
    public void adminTypesThePukInFromSecurityControl() {
        MainActivity main = KeysFlow.start("demo@example.com", "Demo1234");
        // the user's operative code, as its screens (J6) keep it: the PUK is kept ciphered with it
        assertTrue(PinManager.getInstance().setOperativeCode("135790"));
        ListView locks = main.findViewById(R.id.locksListView);
        ((LockListFragment) main.getCurrFragment()).selectItemAtIndex(DirectionsJobTest.rowOf(locks, "4CE2F10A1B2C"));
        AppFlow.waitUntil("the lock detail", () -> main.getCurrFragment() instanceof LockDetailFragment);
        AppFlow.settle(500);
        main.findViewById(R.id.lockSecurityControlComponent).performClick();
        AppFlow.settle(1000);
        View section = main.findViewById(R.id.securityCodeSection);
        // Tapping the first code field of the security section opens the PUK input screen.
        section.findViewById(R.id.code1EditText).performClick();
        AppFlow.settle(1000);

        InputPinOrPukFragment input = LockGroupsJobTest.current(main, InputPinOrPukFragment.class);
        assertEquals(main.getString(R.string.title_puk_code), ((TextView) main.findViewById(R.id.title_TextView)).getText().toString());
        String puk = "2468";
        // Each digit goes into its own field, code1EditText to code4EditText, looked up by name;
        // "2468" puts 2, 4, 6 and 8 in fields 1 to 4.
        for (int i = 0; i < puk.length(); i++) {
            int id = main.getResources().getIdentifier("code" + (i + 1) + "EditText", "id", main.getPackageName());
            TextView field = input.getView().findViewById(id);
            field.requestFocus();
            field.setText(puk.substring(i, i + 1));
        }
        // The top bar's option icon confirms the typed PUK.
        main.findViewById(R.id.option_ImageView).performClick();
        AppFlow.waitUntil("back on the security control", () -> main.getCurrFragment() instanceof SecurityControlFragment);

        // CipherTypeNone asks for the kept PUK as plain text, so it can be compared with the typed
        // digits.
        assertEquals(puk, PinManager.getInstance().PUKForBtcode("4CE2F10A1B2C", PinManager.CipherType.CipherTypeNone));
        boolean held = false;
        // The flag is or-ed over the whole list, so any entry with both the btcode and the code
        // makes it true, not only the last one.
        for (JsonElement e : KeysFlow.backendGet("/puk_codes").getAsJsonArray("list")) {
            held |= "4CE2F10A1B2C".equals(e.getAsJsonObject().get("btcode").getAsString())
                    && puk.equals(e.getAsJsonObject().get("code").getAsString());
        }
        assertTrue(held);
    }
}
