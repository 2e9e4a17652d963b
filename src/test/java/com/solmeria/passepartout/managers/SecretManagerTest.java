/*
 * Checks that SecretManager keeps secrets per code in a keychain in shared preferences, encrypted
 * with the master code: round trip, reading with a wrong code, removing one entry, and refusing a
 * malformed code.
 */
package com.solmeria.passepartout.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecretManagerTest {

    /**
     * Fixed test values: a code in uppercase hex and a hex secret.
     */
    private static final String BTCODE = "CABFBA091176";
    private static final String SECRET = "00112233445566778899AABBCCDDEEFF";

    @Test
    public void keychainIsEncryptedWithTheMasterCode() {
        Context context = RuntimeEnvironment.getApplication();
        SecretManager manager = SecretManager.getInstance();
        manager.setMasterCode("1234");

        assertTrue(manager.setSecretForBtcode(context, BTCODE, SECRET));
        // Reads the raw keychain that SecretManager wrote, from the same preferences file and key.
        String stored = context.getSharedPreferences("com.solmeria.lib.keychain", Context.MODE_PRIVATE)
                .getString("keychain", "");
        // The stored text does not contain the plain secret.
        assertFalse(stored.contains(SECRET));
        assertEquals(SECRET, manager.secretForBtcode(context, BTCODE));

        manager.setMasterCode("9999");
        // A different master code gives null, not an exception.
        assertNull(manager.secretForBtcode(context, BTCODE));
        // A save under the wrong master code must not replace the keychain it cannot read.
        assertFalse(manager.setSecretForBtcode(context, "CABFBA091177", SECRET));
        manager.setMasterCode("1234");
        // Switching back to the first code reads the secret again, so the refused save left the
        // keychain unchanged.
        assertEquals(SECRET, manager.secretForBtcode(context, BTCODE));
    }

    @Test
    public void aRemovedSecretIsNoLongerReturned() {
        Context context = RuntimeEnvironment.getApplication();
        SecretManager manager = SecretManager.getInstance();
        manager.setMasterCode("1234");
        assertTrue(manager.setSecretForBtcode(context, BTCODE, SECRET));
        // A second code that differs only in its last character, so removal is shown to match the
        // whole code.
        assertTrue(manager.setSecretForBtcode(context, "CABFBA091177", SECRET));

        assertTrue(manager.removeSecretForBtcode(context, BTCODE));
        assertNull(manager.secretForBtcode(context, BTCODE));
        // Removal drops only the named entry; the other secret is still returned.
        assertEquals(SECRET, manager.secretForBtcode(context, "CABFBA091177"));
    }

    @Test
    public void invalidBtcodeIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        // The same code in lowercase is refused: the call returns false.
        assertFalse(SecretManager.getInstance().setSecretForBtcode(context, "cabfba091176", SECRET));
    }
}
