package com.solmeria.solmeria.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.utilities.PinManager.CipherType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.util.Scanner;

/**
 * J13's storage rule: a lock's PUK is kept ciphered with the user's operative code and its PINs
 * ciphered with that PUK, in a file that holds neither in clear; both are given back in clear
 * and, for the backend, in their ciphered form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinManagerTest {

    private static final String BTCODE = "4CE2F1010204";

    @Test
    public void keepsPukAndPinCipheredAndGivesThemBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SCKFacade.getInstance().setContext(context);
        PinManager.testOperativeCode = "246810";
        PinManager pins = PinManager.getInstance();
        pins.setContext(context);

        assertTrue(pins.setPUK("9753", BTCODE, CipherType.CipherTypeNone));
        assertTrue(pins.setPIN("1357", BTCODE, "7", CipherType.CipherTypeNone));

        assertEquals("9753", pins.PUKForBtcode(BTCODE, CipherType.CipherTypeNone));
        assertEquals("1357", pins.PINForBtcode(BTCODE, "7", CipherType.CipherTypeNone));
        assertEquals("9753", new AESUtilities("246810").decrypt(pins.PUKForBtcode(BTCODE, CipherType.CipherTypeAES)));
        assertEquals("1357", new AESUtilities("9753").decrypt(pins.PINForBtcode(BTCODE, "7", CipherType.CipherTypeAES)));

        try (Scanner file = new Scanner(new FileInputStream(context.getFileStreamPath(PinManager.PIN_MANAGER_FILE)))) {
            String stored = file.useDelimiter("\\A").next();
            assertFalse(stored.contains("9753"));
            assertFalse(stored.contains("1357"));
        }
    }
}
