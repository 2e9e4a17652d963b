/*
 * Runs a seed-based authentication handshake with a Bluetooth peripheral, then masks each message
 * with a rolling 16-byte key. Before authentication, onCharacteristicChanged answers a seed packet
 * with a short proof derived from the device secret and passes the device's acknowledgement to the
 * peripheral. The field fCOD holds the key state. authenticationFinished, each sendSecureCommand
 * and each authenticated incoming packet use its first 16 bytes as a mask and then replace it with
 * Crypto.encrypt of the secret and that mask. Phone and device must process messages in the same
 * order to stay in step.
 */
package com.solmeria.passepartout.auth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.KeyGenerationCallback;
import com.solmeria.passepartout.utils.Crypto;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.util.Arrays;

public class AES128Auth extends ISolmeriaAuth {
    /**
     * Type byte of the phone's proof message; it is held as a short and cast to byte when the
     * message is built.
     */
    public static final short		kPhoneToDevice_SEND_AUTH                    = 0xA1;

    public static final byte		kDeviceToPhone_SEND_SEED					= 0x20;			// Platform -> APP: Sending Seed that had been generated on the platform
    public static final byte		kDeviceToPhone_AUTH_ACK						= 0x21;			// Platform -> APP: Sending Confirmation flag for authentication operation

    private static final String logTag = "AES128Auth";

    private PPLDiscoveredPeripheral peripheral;

    /**
     * Secret for this device's btcode, read once in the constructor and converted to bytes with
     * Crypto.toByte at each use.
     */
    public String 	secretCode;
    /**
     * Current rolling key state: null until a seed is processed and again after
     * clearAuthentication; only its first 16 bytes are used.
     */
    public byte[]	fCOD;

    public AES128Auth(PPLDiscoveredPeripheral peripheral) {
        this.peripheral = peripheral;
        this.secretCode = SecretManager.getInstance().secretForBtcode(peripheral.context, peripheral.btcode);
    }

    /**
     * Parse Response by Platform for authentication request
     * @param aPeripheralData - Response by Platform for authentication request
     * @return true for auth OK or false for KO
     */
    public static boolean PeripheralValueToAuthenticateResult(byte[] aPeripheralData) {
        // this method converts hardware dependent values into software usable values
        boolean retVal = true;

        // Needs at least the type byte and the result byte; {0x21, 0x00} yields true, while {0x21,
        // 0x01} or {0x21, 0x05} yields false.
        if (aPeripheralData == null || aPeripheralData.length < 2) {
            LogHelperLib.e(logTag, "PeripheralValueToAuthenticateResult: invalid data length");
            return false;
        }

        if (aPeripheralData[1] == 0) {
            LogHelperLib.i(logTag, "PeripheralValueToAuthenticateResult: OK");
            retVal = true;
        } else if (0x01 == aPeripheralData[1]) {
            LogHelperLib.e(logTag, "PeripheralValueToAuthenticateResult: KO");
            retVal = false;
        } else {
            LogHelperLib.e(logTag, "PeripheralValueToAuthenticateResult: Error");
            retVal = false;
        }

        return retVal;
    }

    private void logData(String aMessage, byte[] aData) {
    }

    // Abstract methods implementation

    public void initKeyGenerationCallback(KeyGenerationCallback keyGenerationCallback) {
        if (keyGenerationCallback != null) {
            // This scheme derives its key from the seed instead, so a caller waiting on key
            // generation is told at once that it failed.
            keyGenerationCallback.keyGenerated(false, null, new Exception("AES128 does not generate key"));
        }
    }

    public short getSecretPage() {
        return 0;
    }

    public void clearAuthentication() {
        LogHelperLib.i(logTag, "clearAuthentication");
        fCOD = null;
    }

    public void sendSecureCommand(byte[] dataToSend) {
        sendSecureCommand("command", dataToSend);
    }

    public void sendSecureCommand(String aCommandDescription, byte[] aDataToSend) {
        sendSecureCommand(aCommandDescription, aDataToSend, null);
    }

    public void sendSecureCommand(String aCommandDescription, byte[] aDataToSend, @Nullable final BluetoothResponseCallback bluetoothResponseCallback) {
        // Each guard reports failure through the callback, when one is given, and returns without
        // touching fCOD.
        if (peripheral == null) {
            LogHelperLib.e(logTag, "ILLEGAL STATE: null peripheral");
            if (bluetoothResponseCallback != null) {
                bluetoothResponseCallback.callback(false, null);
            }
            return;
        }

        if (peripheral.mBluetoothGatt == null) {
            LogHelperLib.e(logTag, "ILLEGAL STATE: null peripheral.mBluetoothGatt");
            if (bluetoothResponseCallback != null) {
                bluetoothResponseCallback.callback(false, null);
            }
            return;
        }

        if (!peripheral.isAuthenticated) {
            LogHelperLib.e(logTag, "ILLEGAL STATE: peripheral.isAuthenticated = false");
            if (bluetoothResponseCallback != null) {
                bluetoothResponseCallback.callback(false, null);
            }
            return;
        }

        logData("SECURE COMMAND DATA", aDataToSend);

        try
        {
            byte[] key = new byte[16];
            // The mask is copied before fCOD is replaced below, so this message uses the current
            // key and the next one uses the new state.
            System.arraycopy(fCOD, 0, key, 0, key.length);

            // XORs the caller's array in place. A message longer than 16 bytes has no key byte
            // past index 15, so it raises an index exception that the catch turns into
            // callback(false, null).
            for (int i = 0; i < aDataToSend.length; ++i)
            {
                aDataToSend[i] ^= key[i];
            }

            fCOD = Crypto.encrypt(Crypto.toByte(secretCode), key);

            peripheral.dataToSend = aDataToSend;

            this.peripheral.sendClearCommand(aCommandDescription, aDataToSend, bluetoothResponseCallback);
        }
        catch (Exception e)
        {
            LogHelperLib.e(logTag, "Exception", e);
            if (bluetoothResponseCallback != null) {
                bluetoothResponseCallback.callback(false, null);
            }
        }
    }

    public void authenticationFinished() {
        // Takes one step of the key chain. fCOD must already be set, because this copy runs
        // outside the try; on a crypto failure fCOD keeps its old value.
        byte[] key = new byte[16];
        System.arraycopy(fCOD, 0, key, 0, key.length);
        try {
            fCOD = Crypto.encrypt(Crypto.toByte(secretCode), key);
        } catch (Exception e) {
            LogHelperLib.e(logTag, "Crypto Exception: ", e);
        }
    }

    /**
     * Decrypts incoming data once authenticated and handles the seed / auth ack handshake
     * @param characteristic - characteristic whose value has changed
     * @param aData          - received data
     * @param aParsedType    - type of the received data
     * @return the (possibly decrypted) data
     */
    public byte[] onCharacteristicChanged(final BluetoothGattCharacteristic characteristic,
                                          byte[] aData,
                                          byte   aParsedType) {

        boolean isAuthenticated = peripheral.isAuthenticated;

        if (isAuthenticated) {
            // DECRYPT

            byte[] key = new byte[16];

            // An empty packet, or one longer than the 16-byte mask, is returned as received
            // without advancing fCOD.
            if (aData == null || aData.length == 0 || aData.length > key.length) {
                LogHelperLib.e(logTag, "aData.length must be between 1 and " + key.length + ", but is: " + (aData == null ? "null" : aData.length));
                return aData;
            }

            // The old key decrypts this packet while fCOD moves on for the next message; if
            // encryption fails, the packet is returned undecrypted and fCOD is unchanged.
            System.arraycopy(fCOD, 0, key, 0, key.length);

            try {
                fCOD = Crypto.encrypt(Crypto.toByte(secretCode), key);
            } catch (Exception e) {
                LogHelperLib.e(logTag, "Exception", e);
                return aData;
            }

            for (int i = 0; i < aData.length; ++i) {
                aData[i] ^= key[i];
            }

            // The decrypted first byte becomes the type, though both handshake branches below run
            // only when not authenticated.
            aParsedType = aData[0];
        }

        if ((kDeviceToPhone_SEND_SEED == aParsedType) && !isAuthenticated) {
            // Set as soon as a seed packet arrives, even if the checks below then reject it.
            authResponseReceived = true;

            LogHelperLib.e(logTag, "SEND_SEED");

            byte[] seed = new byte[16];

            // A seed packet must be 17 bytes, the type byte followed by the seed: [0x20, s0..s15]
            // gives seed s0..s15.
            if (aData.length != seed.length + 1) {
                LogHelperLib.e(logTag, "aData.length must be == " + seed.length + " + 1, but is: " + aData.length);
                return aData;
            }

            if (secretCode == null) {
                LogHelperLib.e(logTag, "INVALID STATE: fSecret is null");
                return aData;
            }

            if (!SecretManager.isAES128SecretValid(secretCode)) {
                LogHelperLib.e(logTag, "secret not valid ");
                return aData;
            }

            byte[] secretKey128 = Crypto.toByte(secretCode);

            System.arraycopy(aData, 1, seed, 0, seed.length);

            LogHelperLib.i(logTag, "received seed: " + Crypto.toHex(seed));

            try {
                fCOD = Crypto.encrypt(secretKey128, seed);
            } catch (Exception e) {
                LogHelperLib.e(logTag, "Exception", e);
                return aData;
            }

            // Only the first 4 bytes of the new fCOD go to the device as proof, giving the 5-byte
            // message [0xA1, c0, c1, c2, c3].
            byte[] check = Arrays.copyOfRange(fCOD, 0, 4);

            byte[] data = new byte[1 + check.length];
            data[0] = (byte) kPhoneToDevice_SEND_AUTH;

            System.arraycopy(check, 0, data, 1, check.length);

            // The expected reply type is registered before the send, so it is already in place
            // when a reply to this message comes back.
            peripheral.setExpectedCommandResponse(kDeviceToPhone_AUTH_ACK);
            peripheral.sendClearCommand(data);
        } else if (((kDeviceToPhone_AUTH_ACK) == aParsedType) && !isAuthenticated) {
            LogHelperLib.e(logTag, "AUTH_ACK");
            boolean authResult = AES128Auth.PeripheralValueToAuthenticateResult(aData);
            // The result goes to the peripheral, and the fCOD set in the seed step stays as the
            // starting key state.
            peripheral.onAuthenticateResult(authResult);
        }

        return aData;
    }
}
