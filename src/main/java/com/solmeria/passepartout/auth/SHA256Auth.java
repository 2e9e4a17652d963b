/*
 * Runs a SHA-256 challenge-response login and a rolling XOR cipher for one BLE peripheral, and
 * also installs the key and checks itself. Key installation starts in initKeyGenerationCallback,
 * which sends REQ_INIT_SK; onCharacteristicChanged handles the SEND_INIT_SK reply, derives ic and
 * sessionKey, stores them as a hex secret and reports through keyGenerationCallback. Login starts
 * when the device sends SEED: sendSeedResponse loads the stored secret, hashes a 119-byte block
 * from createOTP into mac and returns 16 bytes of it, and the ACK reply decides the result. After
 * that, mac is the shared cipher state: sendSecureCommand always replaces mac with the hash of a
 * block holding its old value and XORs the payload with it, and onCharacteristicChanged does the
 * same when an authenticated command needs encryption, so both sides must advance in the same
 * order.
 */
package com.solmeria.passepartout.auth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.callbackQ.PCM;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.maxim.MaximSha256;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.KeyGenerationCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.HexStringUtils;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.util.Arrays;
import java.util.Locale;

import junit.framework.Assert;

public class SHA256Auth extends ISolmeriaAuth {
    private static final String TAG = SHA256Auth.class.getSimpleName();

    /**
     * Opcode values compared with the first command byte. The device-to-phone ones are below 0x80,
     * so comparing these shorts with a signed byte still matches; the phone-to-device ones are
     * above 0x7F and are cast to byte where they are written into a frame.
     */
    public static final short kPhoneToDevice_INIT_AUTH_SHA256 = 0xa0; //160
    public static final short kPhoneToDevice_INIT_AUTH_SHA256_EXT = 0xa8; //168
    public static final short kDeviceToPhone_SEND_SEED_SHA256 = 0x28; //40
    public static final short kPhoneToDevice_SEND_MAC_SHA256 = 0xa9; //169
    public static final short kDeviceToPhone_SEND_ACK_SHA256 = 0x29; //41
    public static final short kDeviceToPhone_SEND_INIT_SK_SHA256 = 0x2a; //42
    public static final byte kPhoneToDevice_REQ_INIT_SK_SHA256 = (byte) 0xaa; //170

    /**
     * Fixed 32-byte value that initKeyGenerationCallback copies over sessionKey, so the
     * SEND_INIT_SK hash takes this value in its key field rather than an earlier session key.
     */
    private final byte[] initialValue = new byte[32];
    /**
     * Copied into sd by the SEND_INIT_SK branch and used as the MAC field of the block that is
     * hashed into the new sessionKey.
     */
    private final byte[] sequenceBytes = new byte[]{(byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03,
                                                    (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07,
                                                    (byte) 0x08, (byte) 0x09, (byte) 0x0A, (byte) 0x0B,
                                                    (byte) 0x0C, (byte) 0x0D, (byte) 0x0E, (byte) 0x0F,
                                                    (byte) 0x10, (byte) 0x11, (byte) 0x12, (byte) 0x13,
                                                    (byte) 0x14, (byte) 0x15, (byte) 0x16, (byte) 0x17,
                                                    (byte) 0x18, (byte) 0x19, (byte) 0x1A, (byte) 0x1B,
                                                    (byte) 0x1C, (byte) 0x1D, (byte) 0x1E, (byte) 0x1F};
    private final byte[] constantBytes = new byte[]{(byte) 0x0F, (byte) 0x01, (byte) 0x04, (byte) 0x03,
                                                    (byte) 0x04, (byte) 0x05, (byte) 0x0B, (byte) 0x07,
                                                    (byte) 0x08, (byte) 0x09, (byte) 0x0E, (byte) 0x0B,
                                                    (byte) 0x0C, (byte) 0x06, (byte) 0x0E, (byte) 0x0F};

    /**
     * 32-byte secret placed first in every block createOTP builds; parseSecret sets it from
     * storage, or it is derived from the SEND_INIT_SK payload.
     */
    private byte[] ic; // secret
    /**
     * 32-byte block passed to createOTP as its MAC field when hashing the seed response or the new
     * session key.
     */
    private byte[] sd;
    /**
     * Filled from the stored secret or replaced by the SEND_INIT_SK hash; createOTP reads exactly
     * 32 bytes of it, so any replacement must keep that length.
     */
    private byte[] sessionKey;
    /**
     * createOTP reads 8 bytes of it, and parseSecret and buildAndSaveSecret size the stored secret
     * from this length too.
     */
    private byte[] sessionNonce;
    /**
     * Written into block bytes 105 to 107 in the order counter2, counter1, counter0.
     */
    private byte counter0;
    private byte counter1;
    private byte counter2;
    /**
     * Rolling 32-byte state. sendSeedResponse sets it from the seed; each secure send or decrypted
     * receive then replaces it with the hash of a block that holds its previous value and XORs the
     * frame with its leading bytes.
     */
    private byte[] mac;
    private PPLDiscoveredPeripheral peripheral;
    /**
     * Holds peripheral.autoAuthenticate while key generation keeps it switched off; it is restored
     * on success in the SEND_INIT_SK branch, or on failure by the watcher thread.
     */
    private boolean savedAutoAuthenticate;
    /**
     * Sum of bytes 1 and 2 of the last SEED or INIT_SK frame, taken as signed bytes.
     */
    public short secretPage;
    public KeyGenerationCallback keyGenerationCallback;
    /**
     * 16-byte seed kept from the SEED frame until sendSeedResponse runs, which may be later if a
     * page secret is requested first; sendSeedResponse needs it to be set.
     */
    private byte[] sdiSeed;

    /**
     * Allocates the fixed sizes the rest relies on: 32-byte ic, sd, sessionKey and mac, and an
     * 8-byte nonce, so a stored secret is 72 bytes or 144 hex characters. Without a peripheral,
     * buildAndSaveSecret only returns the string, and onCharacteristicChanged and
     * sendSecureCommand stop at their null checks.
     */
    public SHA256Auth() {
        this.ic = new byte[32];
        this.sd = new byte[32];
        this.sessionKey = new byte[32];
        this.sessionNonce = new byte[8];

        this.counter0 = (byte) 0x00;
        this.counter1 = (byte) 0x00;
        this.counter2 = (byte) 0x00;
        this.mac = new byte[32];
        this.peripheral = null;
    }

    /**
     * Same sizes as the no-argument constructor, bound to the peripheral whose fields the protocol
     * reads and writes.
     */
    public SHA256Auth(PPLDiscoveredPeripheral aPeripheral) {
        this.ic = new byte[32];
        this.sd = new byte[32];
        this.sessionKey = new byte[32];
        this.sessionNonce = new byte[8];

        this.counter0 = (byte) 0x00;
        this.counter1 = (byte) 0x00;
        this.counter2 = (byte) 0x00;
        this.mac = new byte[32];
        this.peripheral = aPeripheral;
    }

    @Override
    public void clearAuthentication() {

    }

    /**
     * Logs the bytes as uppercase hex, space separated and without zero padding: 0x0A prints as A
     * and -1 prints as FF, because %x on a byte adds 256 to negative values.
     */
    private void printBytes(String title, @NonNull byte[] data) {
        LogHelperLib.d(TAG, String.format("----- %s -----", title));
        LogHelperLib.d(TAG, String.format(Locale.getDefault(), "----- %d length -----", data.length));
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            String format = String.format("%x ", data[i]);
            format = format.toUpperCase();
            buffer.append(format);
        }
        LogHelperLib.d(TAG, String.format("%s\n", buffer));
    }

    /**
     * Needs exactly 2 * (32 + 32 + 8) = 144 hex characters and a secret that SecretManager
     * accepts. Decoded bytes 0..31 go to ic, 32..63 to sessionKey and 64..71 to sessionNonce,
     * copied into the existing arrays. Returns false on null, wrong length, rejection or any
     * decoding exception.
     */
    private boolean parseSecret(String secret) {
        boolean ret = false;
        if (null == secret) {
            LogHelperLib.e(TAG, String.format("ILLEGAL ARGUMENT"));
            return false;
        }

        if (secret.length() != 2 * (ic.length + sessionKey.length + sessionNonce.length)) {
            LogHelperLib.e(TAG, String.format("ILLEGAL ARGUMENT BYTE SIZE"));
            return false;
        }

        if (!SecretManager.isSHA256SecretValid(secret)) {
            LogHelperLib.e(TAG, String.format("ILLEGAL ARGUMENT: NOT VALID SHA256 SECRET"));
            return false;
        }

        //parse secret
        try {
            byte[] bytes = HexStringUtils.hexStringToByteArray(secret);
            for (int i = 0; i < ic.length; ++i) {
                ic[i] = bytes[i];
            }

            for (int i = 0; i < sessionKey.length; ++i) {
                sessionKey[i] = bytes[ic.length + i];
            }

            for (int i = 0; i < sessionNonce.length; ++i) {
                sessionNonce[i] = bytes[ic.length + sessionKey.length + i];
            }

            ret = true;
        } catch (Exception e) {
            LogHelperLib.e(TAG, "Exception", e);
        }

        return ret;
    }

    /**
     * Reads the hex secret stored for peripheral.btcode through the manager's context and parses
     * it into ic, sessionKey and sessionNonce, overwriting them; false means the login cannot
     * proceed.
     */
    private boolean loadSecret() {
        Context context = peripheral.manager.getContext();
        if (null == context) {
            LogHelperLib.e(TAG, String.format("ILLEGAL STATE: null peripheral.manager.getContext()"));
            return false;
        }
        //read the stored secret for this btcode
        String secret = SecretManager.getInstance().secretForBtcode(context, peripheral.btcode);
        if (!SecretManager.isSHA256SecretValid(secret)) {
            LogHelperLib.e(TAG, String.format("ILLEGAL STATE: SHA256 invalid state, auth cannot succeed"));
            return false;
        }

        return parseSecret(secret);
    }

    /**
     * Reverse of parseSecret: packs ic, sessionKey and sessionNonce into 72 bytes, hex-encodes
     * them and stores the string under peripheral.btcode. When the peripheral or its manager is
     * null, storage is skipped but the string is still returned; any exception yields an empty
     * string.
     */
    private String buildAndSaveSecret() {
        String ret = "";
        byte[] data = new byte[ic.length + sessionKey.length + sessionNonce.length];
        for (int i = 0; i < ic.length; ++i) {
            data[i] = ic[i];
        }

        for (int i = 0; i < sessionKey.length; ++i) {
            data[ic.length + i] = sessionKey[i];
        }

        for (int i = 0; i < sessionNonce.length; ++i) {
            data[ic.length + sessionKey.length + i] = sessionNonce[i];
        }

        //save secret in Preferences
        try {
            ret = HexStringUtils.printHexBinary(data);
            if (null != peripheral && null != peripheral.manager) {
                SecretManager.getInstance().setSecretForBtcode(PPLCentralManager.getClient().getContext(), peripheral
                    .btcode, ret);
            }
        } catch (Exception e) {
            LogHelperLib.e(TAG, "Exception", e);
            ret = "";
        }

        return ret;
    }

    @Override
    public short getSecretPage() {
        return secretPage;
    }

    // OTP layout: IC (0..31), MAC (32..63), SK (64..95), nonce (96..103), command, counters, zero padding
    public byte[] createOTP(byte command, byte[] MAC) {

        // Builds the 119-byte block the hash runs over. Each 32-bit word of ic, MAC, sessionKey
        // and sessionNonce is copied with its 4 bytes reversed: source bytes a b c d at 0..3 land
        // as d c b a at 0..3. MAC must hold at least 32 bytes, ic and sessionKey 32, and
        // sessionNonce 8.
        byte[] OTP = new byte[119];
        int dstPos = 0;
        int srcPos = 0;
        for (srcPos = 0; srcPos < 8; ++srcPos) {
            for (int revSrcPos = 3; revSrcPos >= 0; --revSrcPos) {
                OTP[0 + dstPos] = ic[4 * srcPos + revSrcPos];
                dstPos++;
            }
        }

        dstPos = 0;
        for (srcPos = 0; srcPos < 8; ++srcPos) {
            for (int revSrcPos = 3; revSrcPos >= 0; --revSrcPos) {
                OTP[32 + dstPos] = MAC[4 * srcPos + revSrcPos];
                dstPos++;
            }
        }

        dstPos = 0;
        for (srcPos = 0; srcPos < 8; ++srcPos) {
            for (int revSrcPos = 3; revSrcPos >= 0; --revSrcPos) {
                OTP[64 + dstPos] = sessionKey[4 * srcPos + revSrcPos];
                dstPos++;
            }
        }

        dstPos = 0;
        // The nonce is two words, so it fills 96..103 with the same byte swap.
        for (srcPos = 0; srcPos < 2; ++srcPos) {
            for (int revSrcPos = 3; revSrcPos >= 0; --revSrcPos) {
                OTP[96 + dstPos] = sessionNonce[4 * srcPos + revSrcPos];
                dstPos++;
            }
        }

        // The counters follow the command byte, highest first; bytes 108..118 complete the 108 +
        // 11 = 119 length.
        OTP[104] = command;
        OTP[105] = counter2;
        OTP[106] = counter1;
        OTP[107] = counter0;
        for (srcPos = 108; srcPos <= 118; ++srcPos) {
            OTP[srcPos] = 0x00;
        }

        return OTP;
    }

    /**
     * Reads byte 1 of an ACK frame, so the frame needs at least 2 bytes. 0x00 means success; 0x01
     * and any other value mean failure and differ only in the log line.
     */
    public static boolean PeripheralValueToAuthenticateResult(byte[] data) {
        boolean ret = true;
        switch (data[1]) {
            case 0x00:
                ret = true;
                LogHelperLib.i(TAG, String.format("PeripheralValueToAuthenticateResult: OK"));
                break;
            case 0x01:
                ret = false;
                LogHelperLib.e(TAG, String.format("PeripheralValueToAuthenticateResult: KO"));
                break;
            default:
                ret = false;
                LogHelperLib.e(TAG, String.format("PeripheralValueToAuthenticateResult: Error"));
                break;
        }

        return ret;
    }

    /**
     * Switches auto-authentication off, keeps the callback, expects a SEND_INIT_SK reply and sends
     * the one-byte REQ_INIT_SK through sendSecureCommand, which also advances mac and XORs the
     * frame. With shouldCommandReplica set, the XOR starts at index 1, so the single opcode byte
     * goes out unchanged; without it, the opcode itself is XORed with mac[0].
     */
    @Override
    public void initKeyGenerationCallback(KeyGenerationCallback callback) {
        savedAutoAuthenticate = peripheral.autoAuthenticate;
        peripheral.autoAuthenticate = false;
        this.keyGenerationCallback = callback;
        peripheral.setExpectedCommandResponse((byte) kDeviceToPhone_SEND_INIT_SK_SHA256);
        // Resets sessionKey before the request, because the SEND_INIT_SK branch hashes a block
        // whose key field is the current sessionKey.
        System.arraycopy(initialValue, 0, this.sessionKey, 0, this.sessionKey.length);
        byte[] data = new byte[]{kPhoneToDevice_REQ_INIT_SK_SHA256};
        String tag = "REQ_INIT_SK_SHA256";
        LogHelperLib.e(TAG, "SHA256 initKeyGenerationCallback");
        sendSecureCommand(tag, data);

        // A background watcher runs only when shouldRetryInitSk is set; otherwise a missing reply
        // is never reported to the callback.
        if (!peripheral.shouldRetryInitSk) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits for the kDidInitializeSecretForPeripheral entry that the SEND_INIT_SK
                // branch saves on the peripheral; a null result, or one carrying an error, counts
                // as failure.
                PCM pcm = peripheral.waitForDelegate("kDidInitializeSecretForPeripheral", 3);
                if (null == pcm || null != pcm.PCMError) {
                    LogHelperLib.e(TAG, peripheral.btcode + " init key generation not happened");
                    // The failure is reported on the peripheral handler after the saved
                    // autoAuthenticate value is restored.
                    peripheral.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //error init key generation not happened
                            peripheral.autoAuthenticate = savedAutoAuthenticate;
                            if (null != keyGenerationCallback) {
                                keyGenerationCallback.keyGenerated(false, null, new Exception("init key generation not " +
                                        "happened"));
                            }
                        }
                    });
                }
            }
        }).start();
    }


    @Override
    public void authenticationFinished() {

    }

    /**
     * Processes one incoming frame in place and returns the same array. When the peripheral is
     * authenticated and the command needs encryption, mac is advanced and XORed over the payload
     * before dispatch; the three handshake branches run only while the peripheral is not
     * authenticated.
     */
    @Override
    public byte[] onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] aData, byte
        aPeripheralCommand) {
        if (null == peripheral) {
            LogHelperLib.e(TAG, String.format("ILLEGAL STATE: peripheral null"));
            return aData;
        }

        boolean authenticated = peripheral.isAuthenticated;
        boolean commandRequiresAuth = peripheral.commandToSendRequiresAuthentication;

        // The per-command table is keyed by the command byte as received; when it has no entry,
        // the flag for whether the pending outgoing command needs authentication decides.
        Boolean encryptionState = peripheral.manager.commandRequiresEncryption.get(aPeripheralCommand);
        boolean commandRequiresEncryption = (null != encryptionState) ? encryptionState : commandRequiresAuth;
        byte command = aPeripheralCommand;
        byte[] MAC_0 = null;

        if (authenticated && commandRequiresEncryption) {
            //create temporary Mac
            MAC_0 = new byte[32];
            // Copy of the old mac, used only for the mismatch log below.
            System.arraycopy(this.mac, 0, MAC_0, 0, 32);

            // Same advance as sendSecureCommand: the block holds the old mac and command 0x00, and
            // its hash replaces mac, so incoming and outgoing frames share one sequence.
            byte[] OTP = createOTP((byte) 0x00, this.mac);
            MaximSha256.ComputeSHA256(OTP, OTP.length, 0x01, 0x01, this.mac);

            // With a replica, byte 0 stays clear and decryption starts at byte 1 with mac[0]. The
            // payload after the offset must not exceed 32 bytes, because mac has 32.
            int payloadFirstByteIndex = 0;
            if (peripheral.shouldCommandReplica) {
                payloadFirstByteIndex = 1;
            }

            // xor bytes
            int i = payloadFirstByteIndex;
            for (; i < aData.length; ++i) {
                aData[i] ^= this.mac[i - payloadFirstByteIndex];
            }

            // Without a replica this is the decrypted opcode; with one, it is the clear byte 0,
            // which is checked against the decrypted byte 1.
            command = aData[0];

            if (peripheral.shouldCommandReplica) {
                byte replica = aData[1];
                // A mismatch means the two sides no longer hold the same mac, so every later frame
                // would decrypt wrongly; the connection is dropped instead.
                if (command != replica) {
                    LogHelperLib.e(TAG, String.format("FATAL ERROR: peripheral out of sync. command: %x - replica: %x", command, replica));
                    printBytes("PREVIOUS MAC", MAC_0);
                    printBytes("CURRENT MAC", this.mac);
                    peripheral.waitForDisconnect = true;
                    peripheral.cancelConnection();
                    return aData;
                }
            }
        }

        // SEED frame of 19 bytes: opcode, two page bytes, then the 16-byte seed at 3..18.
        if (kDeviceToPhone_SEND_SEED_SHA256 == command && !authenticated) {
            LogHelperLib.i(TAG, "SEND_SEED_SHA256");

            //handle bytes
            if(aData.length != 19) {
                LogHelperLib.e(TAG, String.format("ILLEGAL STATE: aData must be 19 bytes of length"));
                return aData;
            }

            peripheral.setExpectedCommandResponse((byte) kDeviceToPhone_SEND_ACK_SHA256);
            authResponseReceived = true;
            secretPage = 0;
            // The bytes add as signed values: 0x00 and 0x01 give page 1, 0x01 and 0x01 give 2, and
            // 0xFF and 0x00 give -1.
            secretPage += aData[1];
            secretPage += aData[2];
            sdiSeed = Arrays.copyOfRange(aData, 3, 19);
            Assert.assertTrue("SDi not 16 bytes", sdiSeed.length == 16);

            // Page 1 or lower answers at once with the stored secret. A higher page is handed to
            // requestSecretCallback on the handler, and with no callback nothing is sent; sdiSeed
            // stays set for a later sendSeedResponse.
            if (secretPage > 1) {
                //ask for the secret of this page
                if (null != peripheral.requestSecretCallback) {
                    peripheral.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            peripheral.requestSecretCallback.requestSecret(secretPage);
                        }
                    });
                }
            } else {
                sendSeedResponse();
            }
        } else if (kDeviceToPhone_SEND_ACK_SHA256 == command && !authenticated) {
            LogHelperLib.i(TAG, "AUTH_ACK");
            // Byte 1 of the ACK decides the login result passed to the peripheral.
            boolean res = PeripheralValueToAuthenticateResult(aData);
            peripheral.onAuthenticateResult(res);
        } else if (kDeviceToPhone_SEND_INIT_SK_SHA256 == command && !authenticated) {
            LogHelperLib.i(TAG, "SEND_INIT_SK_SHA256");
            //handle bytes
            if (aData.length != 19) {
                LogHelperLib.e(TAG, String.format("ILLEGAL STATE: aData must be 19 bytes of length"));
                return aData;
            }

            secretPage = 0;
            secretPage += aData[1];
            secretPage += aData[2];
            // Replaces sessionNonce with a new 8-byte array, keeping the length createOTP reads.
            this.sessionNonce = Arrays.copyOfRange(aData, 3, 3+8);
            byte[] sdi = Arrays.copyOfRange(aData, 11, 11+8);
            // ic is built from the 8 seed bytes in four 8-byte quarters: the bytes, their
            // complements, the bytes reversed, and the reversed complements. With sdi[0] = 0x12,
            // this gives ic[0] = 0x12, ic[8] = 0xED, ic[23] = 0x12 and ic[31] = 0xED.
            int i = 0;
            for(; i < 8; ++i) {
                ic[i] = sdi[i];
            }
            for (i = 0; i < 8; ++i) {
                //invert
                byte value = (byte) (-1 ^ sdi[i]);
                ic[8+i] = value;
            }
            for (i = 0; i < 8; ++i) {
                //reverse
                ic[i + 16] = sdi[8 - i - 1];
            }
            for (i = 0; i < 8; ++i) {
                //reverse
                byte value = (byte) ~sdi[8 - i - 1];
                ic[i + 24] = value;
            }

            for (i = 0; i < sd.length; ++i) {
                sd[i] = sequenceBytes[i];
            }


            // The block is built from the reset sessionKey before the hash writes into sessionKey,
            // so the old value is the input and the digest becomes the new key; only this call
            // passes command 0xff.
            byte[] OTP = createOTP((byte) 0xff, sd);
            MaximSha256.ComputeSHA256(OTP, OTP.length, 0x01, 0x01, this.sessionKey);
            LogHelperLib.d(TAG, "INSTALL COMPLETED SUCCESSFULLY");
            // Saves ic, the new key and the nonce under the peripheral's btcode and keeps the hex
            // string for the callback.
            final String _secret = buildAndSaveSecret();
            peripheral.autoAuthenticate = savedAutoAuthenticate;
            // The watcher thread started by initKeyGenerationCallback waits for this saved entry.
            PCM pcm = new PCM(peripheral.device, null, null, null, "kDidInitializeSecretForPeripheral");
            peripheral.saveCallback(pcm);
            peripheral.handler.post(new Runnable() {
                @Override
                public void run() {
                    //secret retrieved/saved correctly
                    if (null != keyGenerationCallback) {
                        keyGenerationCallback.keyGenerated(true, _secret, null);
                    }
                }
            });
        }

        return aData;
    }

    /**
     * Sends without a response callback.
     */
    @Override
    @TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
    public void sendSecureCommand(String aCommandTag, byte[] aCommandBytes) {
        sendSecureCommand(aCommandTag, aCommandBytes, null);
    }

    /**
     * Encrypts and sends one command, changing aCommandBytes in place. Each missing prerequisite
     * reports false to btCallback and returns before mac changes; a missing write characteristic
     * also fails peripheral.authenticationCallback. On the normal path, mac advances exactly once
     * per call, before the write.
     */
    @Override
    @TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
    public void sendSecureCommand(String aCommandTag, byte[] aCommandBytes, @Nullable BluetoothResponseCallback
        btCallback) {
        if (null == peripheral) {
            LogHelperLib.e(TAG, String.format("ILLEGAL STATE: peripheral is null"));
            if (null != btCallback) {
                btCallback.callback(false, null);
            }
            return;
        }

        if (null == aCommandBytes || 0 == aCommandBytes.length) {
            LogHelperLib.e(TAG, String.format("ILLEGAL STATE: aCommandBytes is null or 0 length"));
            if (null != btCallback) {
                btCallback.callback(false, null);
            }
            return;
        }

        if (null == peripheral.mBluetoothGatt) {
            LogHelperLib.e(TAG, String.format("ILLEGAL STATE: peripheral.mBluetoothGatt is null"));
            if (null != btCallback) {
                btCallback.callback(false, null);
            }
            return;
        }

        if (null == peripheral.writeCharacteristic) {
            LogHelperLib.e(TAG, String.format("ILLEGAL STATE: peripheral writeCharacteristic is null"));
            if (null != peripheral.authenticationCallback) {
                peripheral.authenticationCallback.callback(false, null);
            }
            if (null != btCallback) {
                btCallback.callback(false, null);
            }
            return;
        }

        // Records the opcode before the XOR, so commandToSend holds the clear value even when byte
        // 0 is encrypted.
        peripheral.commandToSend = aCommandBytes[0];
        byte[] MAC_0 = new byte[32];
        System.arraycopy(this.mac, 0, MAC_0, 0, MAC_0.length);

        // The block carries the current mac and command 0x00; its hash becomes the next mac.
        byte[] OTP = createOTP((byte) 0x00, MAC_0);
        LogHelperLib.d(TAG, "MAC before computing SHA256");
        LogHelperLib.d(TAG, "MAC <---");
        MaximSha256.ComputeSHA256(OTP, OTP.length, 0x01, 0x01, this.mac);
        LogHelperLib.d(TAG, "MAC after computing SHA256");
        LogHelperLib.d(TAG, "MAC --->");

        // Same offset rule as on receive: with a replica, byte 0 stays clear and byte 1 takes
        // mac[0]; at most 32 payload bytes fit the 32-byte mac.
        int payloadFirstByteIndex = 0;
        if (peripheral.shouldCommandReplica) {
            payloadFirstByteIndex = 1;
        }

        // xor bytes
        int i = payloadFirstByteIndex;
        for (; i < aCommandBytes.length; i++) {
            aCommandBytes[i] ^= this.mac[i - payloadFirstByteIndex];
        }

        // The encrypted array is stored, set on the characteristic and handed to sendClearCommand
        // with the caller's callback.
        peripheral.dataToSend = aCommandBytes;
        peripheral.writeCharacteristic.setValue(aCommandBytes);
        peripheral.sendClearCommand(aCommandTag, aCommandBytes, btCallback);
    }


    /**
     * Sends with the generic tag command and no callback.
     */
    @Override
    @TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
    public void sendSecureCommand(byte[] cmd) {
        sendSecureCommand("command", cmd, null);
    }

    /**
     * Answers a SEED frame. It needs sdiSeed from that frame and reloads ic, sessionKey and
     * sessionNonce from storage; on failure it marks the peripheral to wait for disconnect and
     * reports a failed login. Otherwise it builds sd, derives the first mac and sends it in clear.
     */
    public void sendSeedResponse() {
        //load the stored secret
        if (!loadSecret()) {
            LogHelperLib.e(TAG, String.format("read DATA failed"));
            peripheral.waitForDisconnect = true;
            //issue auth ended with error
            BluetoothResponseException btResponseError = new BluetoothResponseException("read DATA failed");
            peripheral.onAuthenticateResult(false, btResponseError);
            return;
        } else {
            //secret is here
            //build secret
            int length = sdiSeed.length;
            // sd is the seed followed by its complement in reverse order, sdiCompl[15 - i] =
            // ~sdiSeed[i]; with a seed starting 0xaa, sd[31] is 0x55.
            byte[] sdiCompl = new byte[length];
            for (int i = 0; i < length; i++) {
                //reverse array
                sdiCompl[length - i - 1] = (byte) (0xff & ~sdiSeed[i]);
            }

            int index = 0;
            //SDi + ~SDi
            int i = 0;
            for (; i < length; ++i) {
                sd[index] = sdiSeed[i];
                ++index;
            }

            i = 0;
            for (; i < sdiCompl.length; ++i) {
                sd[index] = sdiCompl[i];
                ++index;
            }

            // This hash starts the rolling mac that later secure frames advance.
            byte[] OTP = createOTP((byte) 0x00, sd);
            MaximSha256.ComputeSHA256(OTP, OTP.length, 0x01, 0x01, this.mac);

            // Frame: the SEND_MAC opcode, then the first 16 of the 32 mac bytes. It goes through
            // sendClearCommand, so mac is not advanced again here.
            byte[] doData = new byte[17];
            doData[0] = (byte) kPhoneToDevice_SEND_MAC_SHA256;
            System.arraycopy(this.mac, 0, doData, 1, 16);

            peripheral.commandToSend = doData[0];
            // The expected reply is the ACK handled in onCharacteristicChanged.
            peripheral.setExpectedCommandResponse((byte) kDeviceToPhone_SEND_ACK_SHA256);

            peripheral.sendClearCommand("SEND_ACK_SHA256", doData);
        }
    }

    /**
     * Runs the hash library's own check and asserts that it returns 1.
     */
    public void test0() {
        int testReturn = MaximSha256.test0();
        Assert.assertEquals(1,testReturn);
    }

    /**
     * Hashes a fixed 32-byte input straight into sessionKey and compares each byte with the
     * expected digest, logging every mismatch before the single assert. It overwrites the live
     * sessionKey.
     */
    public void test1() {
        byte[] EST = new byte[] {(byte) 0x0C,(byte) 0x5C,(byte) 0x7E,(byte) 0xB1,(byte) 0x72,(byte) 0x7F,(byte) 0xA6,
                (byte) 0x70,(byte) 0x27,(byte) 0xCB,(byte) 0xDC,(byte) 0xD3,(byte) 0x06,(byte) 0xC2,(byte) 0x88,
                (byte) 0xB7,(byte) 0xE6,(byte) 0x98,(byte) 0x4F,(byte) 0xE9,(byte) 0x19,(byte) 0xCE,(byte) 0x20,
                (byte) 0x30,(byte) 0xF2,(byte) 0x0E,(byte) 0xFB,(byte) 0x3C,(byte) 0x46,(byte) 0x94,(byte) 0x5E,
                (byte) 0xFC};
        byte[] key = new byte [] {(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
                (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
                (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
                (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
                (byte) 0x00,(byte) 0x00};
        MaximSha256.ComputeSHA256(key, key.length, 0x01, 0x01, this.sessionKey);
        printBytes("TEST 0 SK", sessionKey);
        boolean equal = true;
        for (int i = 0; i < EST.length; ++i) {
            if(sessionKey[i] == EST[i]) {
                LogHelperLib.d(TAG, String.format("%d matches %x", i, EST[i]));
            } else {
                LogHelperLib.d(TAG, String.format("%d don't match MAC %d - %d ESt", i, sessionKey[i], EST[i]));
                equal = false;
            }
        }
        Assert.assertTrue("expected secret not match", equal);
    }

    /**
     * Parses a fixed 144-character secret through parseSecret, which also fills sessionKey and
     * sessionNonce, and checks only the resulting ic against the expected 32 bytes.
     */
    public void test2() {
        boolean result = parseSecret("61519e1e916612fd21dbbdb1edb90b55a0d243a4fffb49b59f5f21b08b8725b0eeee7387f51f45cd3ae6eb43b639019e1256f0765751d22965c35650145f92890b2d816f2ae3de7c");
        Assert.assertTrue(result);
        printBytes("IC TEST 2", ic);
        byte[] EST = new byte[] {(byte) 0x61,(byte) 0x51,(byte) 0x9e,(byte) 0x1d,(byte) 0xd4,(byte) 0x24,(byte) 0x90,
                (byte) 0x11,(byte) 0x9e,(byte) 0xae,(byte) 0x61,(byte) 0xe2,(byte) 0x2b,(byte) 0xdb,(byte) 0x6f,
                (byte) 0xee,(byte) 0x11,(byte) 0x90,(byte) 0x24,(byte) 0xd4,(byte) 0x1d,(byte) 0x9e,(byte) 0x51,
                (byte) 0x61,(byte) 0xee,(byte) 0x6f,(byte) 0xdb,(byte) 0x2b,(byte) 0xe2,(byte) 0x61,(byte) 0xae,
                (byte) 0x9e};
        boolean equal = true;
        for (int i = 0; i < EST.length; ++i) {
            if(ic[i] == EST[i]) {
                LogHelperLib.d(TAG, String.format("%d matches %x", i, EST[i]));
            } else {
                LogHelperLib.d(TAG, String.format("%d don't match IC %d - %d ESt", i, ic[i], EST[i]));
                equal = false;
            }
        }
        Assert.assertTrue("expected IC not match", equal);
    }

    /**
     * Replaces ic, sessionKey and sessionNonce with new fixed arrays and checks the lowercased hex
     * from buildAndSaveSecret. If this instance has a peripheral with a manager, that call also
     * stores the string under its btcode.
     */
    public void test3() {
        ic = new byte[] {(byte) 0x61,(byte) 0x51,(byte) 0x9e,(byte) 0x1d,(byte) 0xd4,(byte) 0x24,(byte) 0x90,
                (byte) 0x11,(byte) 0x9e,(byte) 0xae,(byte) 0x61,(byte) 0xe2,(byte) 0x2b,(byte) 0xdb,(byte) 0x6f,
                (byte) 0xee,(byte) 0x11,(byte) 0x90,(byte) 0x24,(byte) 0xd4,(byte) 0x1d,(byte) 0x9e,(byte) 0x51,
                (byte) 0x61,(byte) 0xee,(byte) 0x6f,(byte) 0xdb,(byte) 0x2b,(byte) 0xe2,(byte) 0x61,(byte) 0xae,
                (byte) 0x9e};
        sessionKey = new byte[] {(byte) 0x7E,(byte) 0xbd,(byte) 0x04,(byte) 0xd3,(byte) 0xD7,(byte) 0x71,(byte) 0x2C,
                (byte) 0x07,(byte) 0x0F,(byte) 0x32,(byte) 0x60,(byte) 0xfd,(byte) 0x66,(byte) 0x4B,(byte) 0x54,
                (byte) 0x60,(byte) 0x8c,(byte) 0x90,(byte) 0x13,(byte) 0x21,(byte) 0x34,(byte) 0xCA,(byte) 0x3C,
                (byte) 0xC2,(byte) 0x6A,(byte) 0xC2,(byte) 0xdd,(byte) 0xfd,(byte) 0xAD,(byte) 0xbc,(byte) 0x69,
                (byte) 0x33};
        sessionNonce = new byte[] {(byte) 0x49,(byte) 0x83,(byte) 0x60,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
                (byte) 0xa9};
        String expected = "61519e1dd42490119eae61e22bdb6fee119024d41d9e5161ee6fdb2be261ae9e30a356" +
                "9da0155134760679fd2e3d3443b5af72453b9858d816dcd0e3a6e75e5449836000000000a9";
        Assert.assertTrue(expected.equals(buildAndSaveSecret().toLowerCase()));
    }

    /**
     * Checks createOTP plus the hash against a known mac, using fixed ic, sd, key and nonce.
     * counter2 is set, counter1 and counter0 keep their current values, and mac is overwritten.
     */
    public void test4() {
        ic = new byte[] {(byte) 0xef,(byte) 0xa0,(byte) 0x8e,(byte) 0x50,(byte) 0x60,(byte) 0x95,(byte) 0xb5,
                (byte) 0xec,(byte) 0x10,(byte) 0x5f,(byte) 0x71,(byte) 0xaf,(byte) 0x9f,(byte) 0x6a,(byte) 0x4a,
                (byte) 0x13,(byte) 0xec,(byte) 0xb5,(byte) 0x95,(byte) 0x60,(byte) 0x50,(byte) 0x8e,(byte) 0xa0,
                (byte) 0xef,(byte) 0x13,(byte) 0x4a,(byte) 0x6a,(byte) 0x9f,(byte) 0xaf,(byte) 0x71,(byte) 0x5f,
                (byte) 0x10};
        sd = new byte[] {(byte) 0x68,(byte) 0xe9,(byte) 0x93,(byte) 0x09,(byte) 0x76,(byte) 0xdf,(byte) 0x65,
                (byte) 0xe1,(byte) 0xb8,(byte) 0x6a,(byte) 0x8d,(byte) 0x24,(byte) 0x52,(byte) 0x99,(byte) 0xaf,
                (byte) 0x02,(byte) 0xfd,(byte) 0x50,(byte) 0x66,(byte) 0xad,(byte) 0xdb,(byte) 0x72,(byte) 0x95,
                (byte) 0x47,(byte) 0x1e,(byte) 0x9a,(byte) 0x20,(byte) 0x89,(byte) 0xf6,(byte) 0x6c,(byte) 0x16,
                (byte) 0x97};
        byte[] est_MAC = new byte[] {(byte) 0xF5, (byte) 0xFE, (byte) 0xAB, (byte) 0x1C, (byte) 0x29, (byte) 0xA1,
                (byte) 0x8E, (byte) 0xB1, (byte) 0xA6, (byte) 0x61, (byte) 0x57, (byte) 0x37, (byte) 0x12, (byte) 0x9C,
                (byte) 0x17, (byte) 0xC5, (byte) 0x6B, (byte) 0x96, (byte) 0xE9, (byte) 0x60, (byte) 0x86, (byte) 0xF9,
                (byte) 0xA3, (byte) 0x3D, (byte) 0xCE, (byte) 0xE4, (byte) 0x72, (byte) 0x29, (byte) 0x4A, (byte) 0xB4,
                (byte) 0x30, (byte) 0x75};
        sessionKey = new byte[] {(byte) 0xD2,(byte) 0x34,(byte) 0xCE,(byte) 0x21,(byte) 0x63,(byte) 0x2F,(byte) 0xBB,
                (byte) 0x4D,(byte) 0xB8,(byte) 0x5A,(byte) 0x9F,(byte) 0xB0,(byte) 0xA4,(byte) 0x66,(byte) 0x4D,
                (byte) 0xCA,(byte) 0x17,(byte) 0x8B,(byte) 0x62,(byte) 0x09,(byte) 0xE3,(byte) 0x80,(byte) 0xE3,
                (byte) 0x10,(byte) 0x48,(byte) 0xF4,(byte) 0x11,(byte) 0xDC,(byte) 0x62,(byte) 0xA5,(byte) 0x58,
                (byte) 0x33};
        sessionNonce = new byte[] {(byte) 0x49,(byte) 0x1D,(byte) 0x5D,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
                (byte) 0x63};
        counter2 = (byte) 0x00;

        byte[] OTP = createOTP((byte) 0x00, sd);
        Assert.assertTrue("wrong OTP dimension", OTP.length == 119);
        MaximSha256.ComputeSHA256(OTP, OTP.length, 0x01, 0x01, this.mac);
        Assert.assertTrue("wrong MAC dimension", this.mac.length == 32);
        Assert.assertTrue("MAC dimension != ESt dimension", this.mac.length == est_MAC.length);
        boolean equal = true;
        for (int i = 0; i < est_MAC.length; ++i) {
            if(this.mac[i] == est_MAC[i]) {
                LogHelperLib.d(TAG, String.format("%d matches %x", i, est_MAC[i]));
            } else {
                LogHelperLib.d(TAG, String.format("%d don't match MAC: %d     ESt: %d", i, this.mac[i], est_MAC[i]));
                equal = false;
            }
        }
        Assert.assertTrue("expected secret not match", equal);
    }

    /**
     * Repeats the sd construction of sendSeedResponse inline, checks sd against expected bytes,
     * then checks the mac for fixed ic, key and nonce. Values are copied into the existing arrays,
     * so their lengths stay 32, 32 and 8.
     */
    public void test5() {
        byte[] IC_0 = new byte[] {(byte)0xB6, (byte)0x77, (byte)0x16, (byte)0x95, (byte)0xEC, (byte)0x65, (byte)0x2B,
                (byte)0x3C, (byte)0x49, (byte)0x88, (byte)0xE9, (byte)0x6A, (byte)0x13, (byte)0x9A, (byte)0xD4, (byte)0xC3,
                (byte)0x3C, (byte)0x2B, (byte)0x65, (byte)0xEC, (byte)0x95, (byte)0x16, (byte)0x77, (byte)0xB6, (byte)0xC3,
                (byte)0xD4, (byte)0x9A, (byte)0x13, (byte)0x6A, (byte)0xE9, (byte)0x88, (byte)0x49};
        for (int i = 0; i < ic.length; ++i) {
            ic[i] = IC_0[i];
        }
        // SD: SDi + ~SDi
        byte[] ES_seed = new byte[] {(byte)0xaa, (byte)0x27, (byte)0xb5, (byte)0x7c, (byte)0x03, (byte)0x1e,
                (byte)0xde, (byte)0x41, (byte)0xc4, (byte)0x92, (byte)0x17, (byte)0x4e, (byte)0xd3, (byte)0x0c, (byte)0xd6, (byte)0x1e};
        byte[] ES_seed_INVERSE = new byte[ES_seed.length];
        int length = ES_seed.length;
        for (int i = 0; i < length; ++i) {
            //reverse array
            ES_seed_INVERSE[length - i - 1] = (byte) (0xff & ~ES_seed[i]);
        }

        int index = 0;
        //SDi + ~SDi
        int seed_length = ES_seed.length;
        for (int i = 0; i < seed_length; ++i) {
            sd[index] = ES_seed[i];
            ++index;
        }
        int esis_length = ES_seed_INVERSE.length;
        for (int i = 0; i < esis_length; ++i) {
            sd[index] = ES_seed_INVERSE[i];
            ++index;
        }
        byte[] est_sd = new byte[] {(byte)0xaa, (byte)0x27, (byte)0xb5, (byte)0x7c, (byte)0x03, (byte)0x1e,
                (byte)0xde, (byte)0x41, (byte)0xc4, (byte)0x92, (byte)0x17, (byte)0x4e, (byte)0xd3, (byte)0x0c,
                (byte)0xd6, (byte)0x1e, (byte)0xe1, (byte)0x29, (byte)0xf3, (byte)0x2c, (byte)0xb1, (byte)0xe8,
                (byte)0x6d, (byte)0x3b, (byte)0xbe, (byte)0x21, (byte)0xe1, (byte)0xfc, (byte)0x83, (byte)0x4a,
                (byte)0xd8, (byte)0x55};
        boolean equal = true;
        for (int i = 0; i < est_sd.length; ++i) {
            if(this.sd[i] == est_sd[i]) {
                LogHelperLib.d(TAG, String.format("%d matches %x", i, est_sd[i]));
            } else {
                LogHelperLib.d(TAG, String.format("%d don't match SD: %d     ES_SEED: %d", i, this.sd[i], est_sd[i]));
                equal = false;
            }
        }
        Assert.assertTrue("expected SD not match", equal);

        byte[] est_MAC = new byte[] {(byte)0xbe, (byte)0x8a, (byte)0x01, (byte)0x1a, (byte)0x69, (byte)0x95, (byte)0xe1,
                (byte)0x13,(byte)0x2e, (byte)0x97, (byte)0x1c, (byte)0x7a, (byte)0x02, (byte)0xb2, (byte)0xdd, (byte)0x6c,
                (byte)0x6c, (byte)0x9e, (byte)0xd8, (byte)0x36, (byte)0x1e, (byte)0x11, (byte)0x85, (byte)0xd0, (byte)0xa3,
                (byte)0xb7, (byte)0x96, (byte)0x80, (byte)0x16, (byte)0x7e, (byte)0x7a, (byte)0xd0};
        byte[] SK = new byte[] {(byte)0xC5, (byte)0x91, (byte)0x86, (byte)0x25, (byte)0x19, (byte)0x75, (byte)0x19,
                (byte)0xCB, (byte)0xDF, (byte)0x2A, (byte)0x66, (byte)0xF3, (byte)0x63, (byte)0xE2, (byte)0xE6, (byte)0x37,
                (byte)0xA7, (byte)0xDD, (byte)0x43, (byte)0x7C, (byte)0xBE, (byte)0xA1, (byte)0xCA, (byte)0x2A, (byte)0x7A,
                (byte)0xA1, (byte)0x9E, (byte)0x66, (byte)0x03, (byte)0x29, (byte)0x2F, (byte)0xD0};
        for (int i = 0; i < this.sessionKey.length; ++i) {
            sessionKey[i] = SK[i];
        }

        byte[] nonce = new byte[] {(byte)0x49, (byte)0xE2, (byte)0x78, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x1F};
        for (int i = 0; i < sessionNonce.length; ++i) {
            sessionNonce[i] = nonce[i];
        }


        counter2 = (byte) 0x00;

        byte[] OTP = createOTP((byte) 0x00, sd);
        Assert.assertTrue("wrong OTP dimension", OTP.length == 119);
        MaximSha256.ComputeSHA256(OTP, OTP.length, 0x01, 0x01, this.mac);
        Assert.assertTrue("wrong MAC dimension", this.mac.length == 32);
        Assert.assertTrue("MAC dimension != ESt dimension", this.mac.length == est_MAC.length);
        equal = true;
        for (int i = 0; i < est_MAC.length; ++i) {
            if(this.mac[i] == est_MAC[i]) {
                LogHelperLib.d(TAG, String.format("%d matches %x", i, est_MAC[i]));
            } else {
                LogHelperLib.d(TAG, String.format("%d don't match MAC: %d     ESt: %d", i, this.mac[i], est_MAC[i]));
                equal = false;
            }
        }
        Assert.assertTrue("expected secret not match", equal);

    }
}
