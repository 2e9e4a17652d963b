/*
 * Drives a whole over-the-air firmware update against a StandInLock under Robolectric and checks
 * the bytes the lock ends up holding. The lock is installed, SecretManager gets the same secret
 * for its btcode, and a SolmeriaPeripheral is restored for the lock's address. The Delegate is
 * attached and the CS key table is loaded from a raw resource. The upload of a temporary image
 * starts only once connectAuthCallback reports success. The Delegate's callbacks write outcome and
 * csKey, which the test thread polls and then asserts on.
 */
package com.solmeria.passepartout.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.otau.OTAUDelegate;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.solmeria.R;
import com.solmeria.stubs.lock.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Random;

/**
 * The SDK's part of J22: an authenticated peripheral reads the CS keys of cskey_db.json, sends the
 * lock to its boot loader and uploads the image, which the lock then runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirmwareUpdateTest {

    /**
     * The csKey assertion expects this btcode's six bytes, 4C E2 F1 01 02 04, in the same order,
     * so changing one means changing the other.
     */
    private static final String BTCODE = "4CE2F1010204";
    /**
     * Given both to the lock and to SecretManager, so authentication can succeed and the upload
     * can start.
     */
    private static final String SECRET = "82423DE57CFB135A0AA250C58F1AB8BB61C46E159AA31F0787F895AA586C708FD6A0483797A81C6A4B5F01BF9D8B109FCEF82620C02E8AC9FF8F4B461429CECFC0BCE52516D8C86B";

    /**
     * Stays null until the Delegate reports an end or an error; the polling loop stops at the
     * first non-null value.
     */
    private String outcome;
    /**
     * Holds the last value passed to didGetCsKeyValue.
     */
    private byte[] csKey;

    @Test
    public void updatesTheFirmwareOfTheLock() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PPLCentralManager.client = null;
        StandInLock lock = new StandInLock(context, BTCODE, SECRET);
        lock.install();
        SecretManager.getInstance().setSecretForBtcode(context, BTCODE, SECRET);
        final SolmeriaPeripheral peripheral = PPLCentralManager.getInstanceForApplication(context)
                .getOrRestorePeripheralWithBtcode(SolmeriaPeripheral.class, BTCODE, lock.address);

        // The fixed seed 7 makes the 210-byte image the same on every run, so a failing comparison
        // can be reproduced.
        byte[] image = new byte[210];
        new Random(7).nextBytes(image);
        final File file = File.createTempFile("firmware", ".img");
        // Try-with-resources closes the stream, so the whole image is in the file before startOTAU
        // is called.
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(image);
        }
        // Set before any upload starts, so that its callbacks reach this test's fields.
        peripheral.OTAUDelegate = new Delegate();
        // The boolean is checked here, so an unreadable key table fails at once instead of as a
        // later null outcome.
        assertTrue(peripheral.parseCsKeyJson(context.getResources().openRawResource(R.raw.cskey_db)));
        peripheral.connectAuthCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                // On failure nothing is started and outcome stays null, so the loop runs to its
                // step limit and the first assertion fails with null.
                if (success) {
                    peripheral.startOTAU(file, null);
                }
            }
        });

        // the update runs on its own thread and waits for the GATT events of the main one
        for (int step = 0; outcome == null && step < 300; step++) {
            // At most 300 steps of 100 ms of looper time, 30 seconds of the app's clock, each
            // running the main-thread events the update thread waits on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep lets the update thread run between looper passes.
            Thread.sleep(5);
        }

        // otauError would have set "error: " plus its message, so an error shows in the failure
        // text.
        assertEquals("firmware updated", outcome);
        assertArrayEquals(new byte[]{0x4C, (byte) 0xE2, (byte) 0xF1, 0x01, 0x02, 0x04}, csKey);
        assertArrayEquals(image, lock.firmware);
    }

    /**
     * Three of the seven callbacks record anything: errors and the exit into outcome, the CS key
     * into csKey; progress, status, mode and connection changes are ignored.
     */
    private class Delegate implements OTAUDelegate {
        @Override
        public void statusMessage(String message) {
        }

        @Override
        public void didUpdateProgress(float progress) {
        }

        @Override
        public void otauError(Error error) {
            outcome = "error: " + error.getMessage();
        }

        @Override
        public void didChangeConnectionState(boolean connected) {
        }

        @Override
        public void exitedOTAU(String message, Error error) {
            outcome = message;
        }

        @Override
        public void didGetCsKeyValue(byte[] cskey) {
            csKey = cskey;
        }

        @Override
        public void didChangeMode(boolean enabled) {
        }
    }
}
