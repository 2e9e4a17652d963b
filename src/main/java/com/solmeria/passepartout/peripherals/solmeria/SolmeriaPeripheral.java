/*
 * Drives one Bluetooth peripheral over an authenticated command channel. Each request method
 * checks its input, stores its callback and any pending data in fields, sets the expected response
 * code and sends a framed packet through authProtocol.sendSecureCommand. Replies come back through
 * didReceiveCommand, which checks their length, parses them into the public state fields and hands
 * the result to the stored callback, mostly by posting to the handler. Multi-step operations share
 * these fields to chain their steps: two-part PIN writes and reads, the PUK reset with PIN
 * deletion, and the three-chunk secret upload. Each request kind keeps a single callback slot, so
 * a second call before the reply replaces the first caller's callback.
 */
package com.solmeria.passepartout.peripherals.solmeria;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.callbackQ.PCM;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.IPeripheral;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.passepartout.models.PPLPeripheralUsage;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.peripherals.callbacks.BleResultCallback;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.GetPinCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin106;
import com.solmeria.passepartout.utils.HexStringUtils;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The connection state, isAuthenticated, handler, authProtocol and the command bookkeeping used
 * below are not declared in this class. Every request packet built here starts with its opcode
 * written twice. Response payloads are read from byte 2 onward, where byte 2 is usually a status
 * byte.
 */
public class SolmeriaPeripheral extends PPLDiscoveredPeripheral implements IPeripheral {

    // PRIVATE VARIABLES
    private BluetoothResponseCallback diagnosticsCallback;
    /**
     * Each of these callback slots belongs to one request kind. The request method overwrites its
     * slot, and didReceiveCommand reads the slot when the matching response arrives.
     */
    private BluetoothResponseCallback dateTimeCallback;
    private BluetoothResponseCallback setDateTimeCallback;
    private BluetoothResponseCallback pukCallback;
    private BluetoothResponseCallback setPinCallback;
    private BluetoothResponseCallback pinCountCallback;
    private BluetoothResponseCallback deletePinCallback;
    private BluetoothResponseCallback setGroupIdCallback;
    private BluetoothResponseCallback groupIdCallback;
    /**
     * This holds the configuration sent by sendUserConfigurationCallback. It becomes
     * userConfiguration only when RESP_SET_CFG_USER arrives, so an unanswered write leaves the
     * previous configuration in place.
     */
    private SolmeriaUserConfiguration pendingUserConfiguration;
    /**
     * These keep the index and the second 16-byte half of a PIN record between SET_PIN_1 and the
     * SET_PIN_2 request. didReceiveCommand sends SET_PIN_2 after the first part is acknowledged.
     */
    private short setPinIndex;
    private byte[] setPinDataPart1;
    private byte[] setPinDataPart2;
    /**
     * This index is reused for the GET_PIN_2 request that follows a successful RESP_GET_PIN_1.
     */
    private short getPinIndex;
    /**
     * Holds the battery parameters sent by setBatteryFeature. They are copied into batteryFeature
     * when RESP_SET_PRM_BATT arrives.
     */
    private SolmeriaBatteryFeature pendingBatteryFeature;
    // auxiliary for COMMANDS
    private boolean operationSuccess;
    /**
     * This is scratch result state shared with the posted runnables. operationSuccess and
     * lastException are written in didReceiveCommand and are read when the runnable runs on the
     * handler, not when it is posted.
     */
    private BluetoothResponseException lastException;
    /**
     * These are the halves of a PIN record read back by GET_PIN_1 and GET_PIN_2. Part 1 is set on
     * the first response and is joined with part 2 on the second.
     */
    private ByteBuffer pinBufferPart1;
    private ByteBuffer pinBufferPart2;
    /**
     * This is the PIN model parsed from the joined 32 bytes and handed to getPinCallback. It is
     * null when the status or the parsing failed.
     */
    private SolmeriaPeripheralPin resultPin;
    private GetPinCallback getPinCallback;
    /**
     * Gates each step of the secret upload thread. The latch is recreated before every chunk and
     * is counted down by RESP_SET_SK_SHA256 in didReceiveCommand.
     */
    private CountDownLatch secretLatch;
    private final byte defaultByte = -1;

    // PUBLIC VARIABLES
    public SolmeriaBatteryFeature batteryFeature;
    public SolmeriaBatteryStatus batteryStatus;
    /**
     * Both counts are unsigned big-endian 16-bit values, taken from RESP_VALID_PIN bytes 3–4 and
     * 5–6. They keep their previous values when the response reports a failure status.
     */
    public int registryCount;
    public int pinCount;
    /**
     * Set from the ordinal in byte 3 of RESP_GET_PART_PIN_LOG. It falls back to the internal
     * partition when the ordinal is out of range.
     */
    public SolmeriaMemoryPartition memoryPartition;
    // auxiliary for COMMANDS
    public SolmeriaCommandStatus commandStatus;
    /**
     * Computed from RESP_REQ_DIAGN bytes 2 and 3 as byte2 * 100 + byte3.
     */
    public int countOpen;
    /**
     * Holds the date last sent by sendDateTime or last read from RESP_GET_TIME, whichever came
     * later.
     */
    public Date dateTime;
    /**
     * Only RESP_REQ_ID_GRP writes this field; setGroupId does not.
     */
    public int groupId;
    /**
     * This is the hex form of the 72-byte packet assembled in setSecretCodeWithCallback. It is set
     * before any chunk is sent, so it changes even when the upload later fails.
     */
    public String groupSecret;
    public BluetoothResponseCallback getInOutCallback;
    /**
     * Receives the result of each RESP_OUT. sendOutWithAction replaces it on every call.
     */
    public BluetoothResponseCallback setOutCallback;

    // MARK: SolmeriaPeripheral commands
    public static final short kSolmeriaCommandOpen = 255;

    // MARK: Status
    public Boolean port1Status = null;
    /**
     * Starts from the default configuration. It is replaced by RESP_REQ_CFG_USER or by a confirmed
     * SET_CFG_USER. The no-argument sendUserConfigurationCallback sends whatever is held here.
     */
    public SolmeriaUserConfiguration userConfiguration = SolmeriaUserConfiguration.buildDefaultConfiguration();

    /**
     * Assigns the status, device, btcode and context fields before calling init().
     */
    public SolmeriaPeripheral(BluetoothDevice device, String btcode, Context context) {
        super();
        this.status = new SolmeriaStatus();
        this.device = device;
        this.btcode = btcode;
        this.context = context;
        this.init();
    }

    /**
     * Each RESP_GET_IN_OUT replaces this with a newly parsed object. Because the constructor seeds
     * it, it is never null.
     */
    private SolmeriaStatus status;

    // MARK: Commands
    public static final byte kPhoneToDevice_GET_IN_OUT = (byte) 0x91;
    public static final byte kPhoneToDevice_SET_OUT = (byte) 0x90;
    public static final byte kPhoneToDevice_REQ_DIAGN = (byte) 0xA0;
    public static final byte kPhoneToDevice_REQ_VER_TABLE = (byte) 0xD1;
    public static final byte kPhoneToDevice_SET_VER_TABLE = (byte) 0xD2;
    public static final byte kPhoneToDevice_REQ_PUK = (byte) 0xD0;
    public static final byte kPhoneToDevice_SET_PIN_1 = (byte) 0xD3;
    public static final byte kPhoneToDevice_SET_PIN_2 = (byte) 0xD4;
    public static final byte kPhoneToDevice_GET_PIN_1 = (byte) 0xD5;
    public static final byte kPhoneToDevice_GET_PIN_2 = (byte) 0xD6;
    public static final byte kPhoneToDevice_REQ_VALID_PIN = (byte) 0xD8;
    public static final byte kPhoneToDevice_SET_PART_PIN_LOG = (byte) 0xD9;
    public static final byte kPhoneToDevice_GET_PART_PIN_LOG = (byte) 0xDA;
    public static final byte kPhoneToDevice_GET_COUNT_PIN_LOG = (byte) 0xDB;
    public static final byte kPhoneToDevice_GET_RECORD_LOG = (byte) 0xDC;
    public static final byte kPhoneToDevice_GET_TIME = (byte) 0xB9;
    public static final byte kPhoneToDevice_SET_TIME = (byte) 0xB8;
    public static final byte kPhoneToDevice_SET_CFG_USER = (byte) 0x95;
    public static final byte kPhoneToDevice_REQ_CFG_USER = (byte) 0x96;
    public static final byte kPhoneToDevice_SET_ID_GRP = (byte) 0xBD;
    public static final byte kPhoneToDevice_REQ_ID_GRP = (byte) 0xBE;
    public static final byte kPhoneToDevice_REQ_STS_BATT = (byte) 0xC5;
    public static final byte kPhoneToDevice_SET_PRM_BATT = (byte) 0xC3;
    public static final byte kPhoneToDevice_GET_PRM_BATT = (byte) 0xC4;
    public static final byte kPhoneToDevice_DEL_PIN = (byte) 0xD7;
    public static final byte kPhoneToDevice_SET_SK_SHA256 = (byte) 0xB7;

    /**
     * Every response code in this table is its request code with the high bit cleared. For
     * example, GET_PIN_1 0xD5 is answered as 0x55. didReceiveCommand dispatches on these values.
     */
    public static final byte kDeviceToPhone_RESP_GET_IN_OUT = (byte) 0x11;
    public static final byte kDeviceToPhone_RESP_OUT = (byte) 0x10;
    public static final byte kDeviceToPhone_RESP_REQ_DIAGN = (byte) 0x20;
    public static final byte kDeviceToPhone_RESP_REQ_VER_TABLE = (byte) 0x51;
    public static final byte kDeviceToPhone_RESP_SET_VER_TABLE = (byte) 0x52;
    public static final byte kDeviceToPhone_RESP_REQ_PUK = (byte) 0x50;
    public static final byte kDeviceToPhone_RESP_SET_PIN_1 = (byte) 0x53;
    public static final byte kDeviceToPhone_RESP_SET_PIN_2 = (byte) 0x54;
    public static final byte kDeviceToPhone_RESP_GET_PIN_1 = (byte) 0x55;
    public static final byte kDeviceToPhone_RESP_GET_PIN_2 = (byte) 0x56;
    public static final byte kDeviceToPhone_RESP_VALID_PIN = (byte) 0x58;
    public static final byte kDeviceToPhone_RESP_SET_PART_PIN_LOG = (byte) 0x59;
    public static final byte kDeviceToPhone_RESP_GET_PART_PIN_LOG = (byte) 0x5A;
    public static final byte kDeviceToPhone_RESP_GET_COUNT_PIN_LOG = (byte) 0x5B;
    public static final byte kDeviceToPhone_RESP_GET_RECORD_LOG = (byte) 0x5C;
    public static final byte kDeviceToPhone_RESP_GET_TIME = (byte) 0x39;
    public static final byte kDeviceToPhone_RESP_SET_TIME = (byte) 0x38;
    public static final byte kDeviceToPhone_RESP_SET_CFG_USER = (byte) 0x15;
    public static final byte kDeviceToPhone_RESP_REQ_CFG_USER = (byte) 0x16;
    public static final byte kDeviceToPhone_RESP_SET_ID_GRP = (byte) 0x3D;
    public static final byte kDeviceToPhone_RESP_REQ_ID_GRP = (byte) 0x3E;
    public static final byte kDeviceToPhone_RESP_SET_PRM_BATT = (byte) 0x43;
    public static final byte kDeviceToPhone_RESP_GET_PRM_BATT = (byte) 0x44;
    public static final byte kDeviceToPhone_RESP_REQ_STS_BATT = (byte) 0x45;
    public static final byte kDeviceToPhone_RESP_DEL_PIN = (byte) 0x57;
    public static final byte kDeviceToPhone_RESP_SET_SK_SHA256 = (byte) 0x37;

    /**
     * This is the action byte placed at position 2 of a REQ_PUK packet, by sendPUK, setPUK and
     * unsetPUK respectively.
     */
    public static final byte kREQ_PUK_ACTION_INSERT = (byte) 0x00;
    public static final byte kREQ_PUK_ACTION_SET = (byte) 0x01;
    public static final byte kREQ_PUK_ACTION_UNSET = (byte) 0x02;
    /**
     * These are the status values read from byte 2 of RESP_REQ_PUK. Any other value is reported as
     * UNEXPECTED RESPONSE.
     */
    public static final byte kRESP_REQ_PUK_STATUS_OK = (byte) 0x00;
    public static final byte kRESP_REQ_PUK_STATUS_INVALID_PUK = (byte) 0x01;
    public static final byte kRESP_REQ_PUK_STATUS_KO = (byte) 0x02;


    /**
     * Resets the peripheral by inserting the PUK, optionally deleting every stored PIN, and then
     * unsetting the PUK. Each step starts from the previous step's callback, so the device sees
     * REQ_PUK, REQ_VALID_PIN, DEL_PIN for indexes 0 to pinCount − 1, and then REQ_PUK with the
     * unset action. The caller's callback receives only the result of the final step, or the
     * outcome of a failed insertion or deletion.
     */
    public void resetWithPuk(final String puk,
                             final boolean countPins,
                             final BluetoothResponseCallback callback) {
        LogHelperLib.d("PPLPeripheral", "resetWithPuk");
        if (!isConnected() && callback != null) {
            callback.callback(false,
                    new BluetoothResponseException(0, "Peripheral not connected"));
            return;
        }
        // One-element arrays let the anonymous callbacks share the deletion index and the total
        // across asynchronous steps and advance the index between them.
        final short[] index = {0};
        final int[] total = {0};
        sendPUK(puk, new BluetoothResponseCallback() {
            @Override
            public void callback(final boolean success, final BluetoothResponseException exception) {
                if (!success) {
                    final boolean isPukStatusKO = kRESP_REQ_PUK_STATUS_KO == exception.errorCode;
                    if (callback != null)
                        callback.callback(isPukStatusKO, exception);
                    return;
                }
                if (countPins) {
                    LogHelperLib.d("PPLPeripheral #PeripheralReset", "PUK sent, counting pins" + pinCount);
                    readPinCountCallback(new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success, BluetoothResponseException exception) {
                            LogHelperLib.d("PPLPeripheral #PeripheralReset", "PUK sent, pinCount is " + pinCount);
                            // pinCount has just been refreshed by the RESP_VALID_PIN handler. With
                            // zero PINs the code goes straight to unsetPUK, because
                            // deletePinsRecursively always deletes index 0 before it compares
                            // against the total.
                            if (pinCount == 0) {
                                unsetPUK(puk, callback);
                            } else {
                                index[0] = 0;
                                total[0] = pinCount;
                                deletePinsRecursively(puk, index, total, callback);
                            }
                        }
                    });
                } else {
                    LogHelperLib.d("PPLPeripheral #PeripheralReset", "PUK sent, unsetting it now");
                    unsetPUK(puk, callback);
                }
            }
        });
    }

    /**
     * Deletes one PIN and recurses from that deletion's response callback, so deletions happen
     * strictly one after another. With a total of 3 it deletes indexes 0, 1 and 2, and once index
     * 2 (total − 1) succeeds it unsets the PUK. A failed deletion stops the chain and passes the
     * error to the caller without unsetting the PUK.
     */
    private void deletePinsRecursively(final String puk,
                                       final short[] index,
                                       final int[] total,
                                       final BluetoothResponseCallback callback) {

        LogHelperLib.d("PPLPeripheral #PeripheralReset", "Deleting pin: " + index[0]);
        deletePinAtIndex(index[0], new BluetoothResponseCallback() {
            @Override
            public void callback(final boolean success, final BluetoothResponseException exception) {
                if (success) {
                    if (index[0] == (total[0] - 1)) {
                        LogHelperLib.d("PPLPeripheral #PeripheralReset", "Unsetting puk: " + index[0]);
                        unsetPUK(puk, callback);
                    } else {
                        index[0]++;
                        deletePinsRecursively(puk, index, total, callback);
                    }
                } else if (callback != null) {
                    callback.callback(false, exception);
                }
            }
        });

    }

    public void cancelSetPin() {

    }

    /**
     * Sends SET_ID_GRP as four bytes: the opcode twice, then the id as a big-endian short, which
     * is the ByteBuffer default order. Negative ids are rejected locally, so the accepted range is
     * 0 to 32767. For an id of 500 the payload bytes are 0x01 0xF4.
     */
    public void setGroupId(short groupId, BluetoothResponseCallback callback) {
        if (groupId < 0) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: group id");
            if (callback != null) {
                callback.callback(false,
                        new BluetoothResponseException("ILLEGAL ARGUMENT: group id"));
            }
            return;
        }
        setExpectedCommandResponse(kDeviceToPhone_RESP_SET_ID_GRP);
        setGroupIdCallback = callback;
        commandToSend = kPhoneToDevice_SET_ID_GRP;
        commandToSendRequiresAuthentication = true;
        byte[] data = ByteBuffer.allocate(4).put(kPhoneToDevice_SET_ID_GRP).put(
                kPhoneToDevice_SET_ID_GRP).putShort(groupId).array();
        authProtocol.sendSecureCommand("SET_ID_GRP", data, callback);
    }

    /**
     * This method does not return the group id. RESP_REQ_ID_GRP stores the id in groupId and then
     * calls the stored callback.
     */
    public void readGroupId(BluetoothResponseCallback callback) {
        setExpectedCommandResponse(kDeviceToPhone_RESP_REQ_ID_GRP);
        groupIdCallback = callback;
        commandToSend = kPhoneToDevice_REQ_ID_GRP;
        commandToSendRequiresAuthentication = true;
        byte[] data = ByteBuffer.allocate(2).put(kPhoneToDevice_REQ_ID_GRP).put(
                kPhoneToDevice_REQ_ID_GRP).array();
        authProtocol.sendSecureCommand("REQ_ID_GRP", data);
    }

    /**
     * setPUK, unsetPUK and sendPUK differ only in the action byte they pass to sendPUKWithAction.
     */
    public void setPUK(String puk, BluetoothResponseCallback callback) {
        sendPUKWithAction(puk, kREQ_PUK_ACTION_SET, callback);
    }

    public void unsetPUK(String puk, BluetoothResponseCallback callback) {
        sendPUKWithAction(puk, kREQ_PUK_ACTION_UNSET, callback);
    }

    public void sendPUK(String puk, BluetoothResponseCallback callback) {
        sendPUKWithAction(puk, kREQ_PUK_ACTION_INSERT, callback);
    }

    /**
     * Uploads a key built from a hex string, using three SET_SK_SHA256 writes on a background
     * thread. The caller's callback therefore runs on that thread rather than on the handler. Each
     * write waits up to 30 seconds for RESP_SET_SK_SHA256 to count down secretLatch, and then
     * waits for a write confirmation. A failure at any step breaks out to the single failure
     * report at the end of run().
     */
    public void setSecretCodeWithCallback(final String secret, final BluetoothResponseCallback callback) {
        if (secret == null || secret.length() == 0) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: secret is nil");
            if (callback != null) {
                callback.callback(false,
                        new BluetoothResponseException("ILLEGAL ARGUMENT: secret is null"));
            }
            return;
        }
        if (!SecretManager.isSHA256SecretValid(secret)) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: secret is not valid");
            if (callback != null) {
                callback.callback(false,
                        new BluetoothResponseException("ILLEGAL ARGUMENT: secret is not valid"));
            }
            return;
        }
        // The latch is created before the thread starts, so a response to the first chunk already
        // has a latch to count down.
        secretLatch = new CountDownLatch(1);
        final ArrayList<Exception> exceptions = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop body runs at most once. Every path ends either in break, which falls
                // through to the failure report, or in return after the callback has been called.
                while (true) { // GOTO HACK
                    // MARK: split into two chunks
                    byte[] secretData = null;
                    byte[] ivData = null;
                    byte[] part1Data = null;
                    byte[] part2Data = null;
                    byte[] dewKeyData = null;
                    try {
                        // Offsets are into the decoded secret. Bytes 0–31 are kept whole, and
                        // bytes 0–7 also form ivData. Bytes 32–63 are split so that part2Data
                        // holds bytes 32–47 and part1Data holds bytes 48–63. copyOfRange pads with
                        // zeros when the decoded array is shorter than the end index, and throws
                        // when it is shorter than the start index.
                        secretData  = HexStringUtils.hexStringToByteArray(secret);
                        secretData  = Arrays.copyOfRange(secretData, 0, 32);
                        ivData = Arrays.copyOfRange(HexStringUtils.hexStringToByteArray(secret), 0, 8);
                        part1Data = HexStringUtils.hexStringToByteArray(secret);
                        part1Data = Arrays.copyOfRange(part1Data, 32, 64);
                        part2Data = Arrays.copyOfRange(part1Data, 0, 16);
                        part1Data = Arrays.copyOfRange(part1Data, 16, 32);
                        // The trailing eight bytes come from bytes 64–71 of the secret already
                        // stored for this btcode, not from the new secret. Any exception here ends
                        // the upload and reports that exception.
                        dewKeyData = HexStringUtils.hexStringToByteArray(SecretManager.getInstance().secretForBtcode(context, getBtcode()));
                        dewKeyData = Arrays.copyOfRange(dewKeyData, 64, 72);

                     } catch (Exception e) {
                        exceptions.add(e);
                        break;
                    }
                    try {
                        // Packs the secret, part2, part1 and the stored bytes, in that order, into
                        // 32 + 16 + 16 + 8 = 72 bytes. The byte order setting has no effect when
                        // putting byte arrays.
                        ByteBuffer bb = ByteBuffer.allocate(72);
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        bb.put(secretData);
                        bb.put(part2Data);
                        bb.put(part1Data);
                        bb.put(dewKeyData);
                        byte[] packet = bb.array();
                        groupSecret = HexStringUtils.printHexBinary(packet);
                        // --------------------------------------------------------------------------


                        commandToSend = kPhoneToDevice_SET_SK_SHA256;
                        commandToSendRequiresAuthentication = true;

                        // A chunk packet is the opcode twice, the chunk index, and then 16 data
                        // bytes: 2 + 1 + 16 = 19 bytes. Chunk 0 carries part2Data (secret bytes
                        // 32–47) and chunk 1 carries part1Data (bytes 48–63).
                        final int kOffset = 2;
                        final int kSizeOfSecretChunk = 16;

                        // MARK: 1. send packet 1
                        ByteBuffer f1b = ByteBuffer.allocate(kOffset + kSizeOfSecretChunk + 1);
                        f1b.order(ByteOrder.BIG_ENDIAN);
                        f1b.put(kPhoneToDevice_SET_SK_SHA256);  // byte[0]
                        f1b.put(kPhoneToDevice_SET_SK_SHA256);  // byte[1]
                        f1b.put((byte) 0x00);                   // byte[2] (chunk index)
                        f1b.put(part2Data);
                        LogHelperLib.i("PPLPeripheral", "sendResultCommand: " + kPhoneToDevice_SET_SK_SHA256);
                        authProtocol.sendSecureCommand("SET_SK_SHA256", f1b.array());
                        // If no response arrives within 30 seconds, await returns false and the
                        // step continues to the write check.
                        try {
                            secretLatch.await(30, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            exceptions.add(e);
                            LogHelperLib.e("PPLPeripheral", "InterruptedException: ", e);
                            LogHelperLib.e("PPLPeripheral", "set secret 1/2 interrupted");
                            break;
                        }
                        // Besides the response, each step also needs the characteristic write
                        // confirmation. A missing or failed confirmation breaks to the failure
                        // report without recording an exception, which produces the "No
                        // exceptions" message.
                        PCM pcm = waitForDelegate("didWriteValueForCharacteristic");
                        if (pcm == null || pcm.PCMError != null) {
                            LogHelperLib.e("PPLPeripheral", "set secret 1/2 write failed");
                            break;
                        }

                        // --------------------------------------------------------------------------

                        secretLatch = new CountDownLatch(1);

                        // MARK: 2. send packet 2
                        ByteBuffer f2b = ByteBuffer.allocate(kOffset + kSizeOfSecretChunk + 1);
                        f2b.order(ByteOrder.BIG_ENDIAN);
                        f2b.put(kPhoneToDevice_SET_SK_SHA256);  // byte[0]
                        f2b.put(kPhoneToDevice_SET_SK_SHA256);  // byte[1]
                        f2b.put((byte) 0x01);                   // byte[2] (chunk index)
                        f2b.put(part1Data);
                        authProtocol.sendSecureCommand("SET_SK_SHA256", f2b.array());
                        try {
                            secretLatch.await(30, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            exceptions.add(e);
                            LogHelperLib.e("PPLPeripheral", "InterruptedException: ", e);
                            break;
                        }
                        pcm = waitForDelegate("didWriteValueForCharacteristic");
                        if (pcm == null || pcm.PCMError != null) {
                            LogHelperLib.e("PPLPeripheral", "set secret 2/2 write failed");
                            break;
                        }

                        // --------------------------------------------------------------------------

                        // Send IC
                        secretLatch = new CountDownLatch(1);
                        // Chunk 2 is the opcode twice, index 2, the big-endian page number from
                        // authProtocol, and the eight ivData bytes: 2 + 1 + 2 + 8 = 13 bytes.
                        short seq = authProtocol.getSecretPage();
                        ByteBuffer bytes = ByteBuffer.allocate(2 + 1 + 2 + 8);
                        bytes.order(ByteOrder.BIG_ENDIAN);
                        bytes.put(kPhoneToDevice_SET_SK_SHA256);
                        bytes.put(kPhoneToDevice_SET_SK_SHA256);
                        bytes.put((byte) 0x02);
                        bytes.putShort(seq);
                        bytes.put(ivData);
                        authProtocol.sendSecureCommand("SET_SK_SHA256", bytes.array());

                        try {
                            secretLatch.await(30, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            exceptions.add(e);
                            LogHelperLib.e("PPLPeripheral", "InterruptedException: ", e);
                            break;
                        }
                        pcm = waitForDelegate("didWriteValueForCharacteristic");
                        if (pcm == null || pcm.PCMError != null) {
                            LogHelperLib.e("PPLPeripheral", "set IC + SEQ write failed");
                            break;
                        } else {
                            // Success is reported only after all three writes have been confirmed.
                            if (callback != null)
                                callback.callback(true, null);
                            return;
                        }
                    } catch (Exception e) {
                        LogHelperLib.e("PPLPeripheral", "Exception: ", e);
                        if (callback != null)
                            callback.callback(false, new BluetoothResponseException("Exception: " + e));
                        return;
                    }
                }
                // MARK: failed while sending secret data
                if (callback != null)
                    if (exceptions.size() > 0)
                        callback.callback(false, new BluetoothResponseException("Exception: " +
                                exceptions.get(0)));
                    else
                        callback.callback(false, new BluetoothResponseException(
                                "No exceptions added to list"));
            }
        }).start();
    }

    /**
     * Checks run in order: empty PUK, then length outside 4 to 6 characters, then not
     * authenticated. Each failing check reports to the callback with code 1 or 1002 and sends
     * nothing.
     */
    private void sendPUKWithAction(String puk, final byte action, final BluetoothResponseCallback callback) {
        if (puk == null || puk.length() == 0) {
            LogHelperLib.e("PPLPeripheral", "sendPUK ILLEGAL ARGUMENT: puk");
            if (callback != null) {
                callback.callback(false,
                        new BluetoothResponseException(1, "ILLEGAL ARGUMENT: puk"));
            }
            return;
        }
        if (puk.length() < 4 || puk.length() > 6) {
            LogHelperLib.e("PPLPeripheral", "sendPUK ILLEGAL ARGUMENT: puk length: " + puk.length());
            if (callback != null) {
                callback.callback(false,
                        new BluetoothResponseException(1, "ILLEGAL ARGUMENT: puk length"));
            }
            return;
        }
        if (!isAuthenticated) {
            LogHelperLib.e("PPLPeripheral", "sendPUK ILLEGAL STATE: not authenticated");
            if (callback != null) {
                callback.callback(false,
                        new BluetoothResponseException(1002, "not authenticated"));
            }
            return;
        }
        setExpectedCommandResponse(kDeviceToPhone_RESP_REQ_PUK);
        pukCallback = callback;
        commandToSend = kPhoneToDevice_REQ_PUK;
        commandToSendRequiresAuthentication = true;
        ByteBuffer pukBuffer = SolmeriaPeripheralPin.pinCodeWithString(puk);
        // The packet is six bytes: the opcode twice, the action, then the encoded PUK. put throws
        // BufferOverflowException if the encoded PUK has more than three remaining bytes. If it
        // has fewer, array() still returns all six bytes, with zeros in the unused positions.
        byte[] requestPUKData = ByteBuffer.allocate(6).put(kPhoneToDevice_REQ_PUK).put(
                kPhoneToDevice_REQ_PUK).put(action).put(pukBuffer).array();
        authProtocol.sendSecureCommand("REQ_PUK", requestPUKData, callback);
    }

    /**
     * Writes a PIN record in two halves. This call sends SET_PIN_1 with the index and bytes 0–15
     * of pin.toData(). didReceiveCommand sends SET_PIN_2 with bytes 16–31 once RESP_SET_PIN_1
     * reports status 0. setPinCallback then receives the result of the second step, or the first
     * step's error.
     */
    public void setPinAtIndex(int index, SolmeriaPeripheralPin pin, BluetoothResponseCallback callback) {
        if (!isAuthenticated) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: not authenticated");
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(
                        "ILLEGAL STATE: not authenticated"));
            }
            return;
        }
        if (pin == null) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: pin model");
            if (callback != null) {
                callback.callback(false,
                        new BluetoothResponseException("ILLEGAL ARGUMENT: pin model"));
            }
            return;
        }
        if (pin.code == null || pin.code.length() == 0) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: pin code");
            if (callback != null) {
                callback.callback(false,
                        new BluetoothResponseException("ILLEGAL ARGUMENT: pin code"));
            }
            return;
        }
        setPinCallback = callback;
        // The int index is narrowed to a short, so only values 0 to 32767 arrive unchanged. For
        // example, 40000 would be sent as −25536.
        setPinIndex = (short) index;
        // toData must supply at least 32 bytes in its backing array, or arraycopy throws
        // IndexOutOfBoundsException.
        byte[] data = pin.toData().array();
        setPinDataPart1 = new byte[16];
        setPinDataPart2 = new byte[16];
        System.arraycopy(data, 0, setPinDataPart1, 0, 16);
        System.arraycopy(data, 16, setPinDataPart2, 0, 16);
        setExpectedCommandResponse(kDeviceToPhone_RESP_SET_PIN_1);
        commandToSend = kPhoneToDevice_SET_PIN_1;
        commandToSendRequiresAuthentication = true;
        // SET_PIN_1 is 2 opcode bytes + 2 big-endian index bytes + 16 data bytes = 20 bytes.
        byte[] setIndexData = ByteBuffer.allocate(20).put(kPhoneToDevice_SET_PIN_1).put(
                kPhoneToDevice_SET_PIN_1).putShort(setPinIndex).put(setPinDataPart1).array();
        authProtocol.sendSecureCommand("SET_PIN_1", setIndexData);
    }

    /**
     * Reads a PIN record in two steps: GET_PIN_1 is sent here, and GET_PIN_2 is sent by
     * didReceiveCommand once the first half arrives. Response results reach getPinCallback through
     * the handler, carrying either the parsed pin or the first error.
     */
    public void getPinAtIndex(short index, GetPinCallback callback) {
        if (!isAuthenticated) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: not authenticated");
            if (callback != null) {
                callback.callback(false, null, new BluetoothResponseException(
                        "ILLEGAL STATE: not authenticated"));
            }
            return;
        }
        getPinCallback = callback;
        getPinIndex = index;
        setExpectedCommandResponse(kDeviceToPhone_RESP_GET_PIN_1);
        commandToSend = kPhoneToDevice_GET_PIN_1;
        commandToSendRequiresAuthentication = true;
        byte[] data = ByteBuffer.allocate(4).put(kPhoneToDevice_GET_PIN_1).put(
                kPhoneToDevice_GET_PIN_1).putShort(index).array();
        authProtocol.sendSecureCommand("GET_PIN_1", data);
    }

    /**
     * Sends DEL_PIN with the index as a big-endian short. RESP_DEL_PIN reports status 0 as
     * success, 1 as invalid PUK and 2 as invalid index. resetWithPuk chains these calls through
     * the callback.
     */
    public void deletePinAtIndex(short index, BluetoothResponseCallback callback) {

        setExpectedCommandResponse(kDeviceToPhone_RESP_DEL_PIN);
        deletePinCallback = callback;
        commandToSend = kPhoneToDevice_DEL_PIN;
        commandToSendRequiresAuthentication = true;
        byte[] deletePinData = ByteBuffer.allocate(4).put(kPhoneToDevice_DEL_PIN).put(
                kPhoneToDevice_DEL_PIN).putShort(index).array();
        authProtocol.sendSecureCommand("DEL_PIN", deletePinData, callback);
    }

    /**
     * When the peripheral is not connected or not authenticated, this only logs and returns, and
     * the callback is not called. On RESP_REQ_DIAGN, countOpen is refreshed before
     * diagnosticsCallback runs.
     */
    public void readDiagnosticsCallback(BluetoothResponseCallback callback) {
        if (!isConnected()) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: not connected");
            return;
        }
        if (!isAuthenticated) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: not authenticated");
            return;
        }
        diagnosticsCallback = callback;
        commandToSend = kPhoneToDevice_REQ_DIAGN;
        commandToSendRequiresAuthentication = true;
        setExpectedCommandResponse(kDeviceToPhone_RESP_REQ_DIAGN);
        authProtocol.sendSecureCommand("REQ_DIAGN",
                new byte[]{kPhoneToDevice_REQ_DIAGN, kPhoneToDevice_REQ_DIAGN}, callback);
    }

    /**
     * Requests the registry and PIN counts. RESP_VALID_PIN fills registryCount and pinCount, then
     * calls pinCountCallback. resetWithPuk reads pinCount from inside this callback.
     */
    public void readPinCountCallback(BluetoothResponseCallback callback) {
        setExpectedCommandResponse(kDeviceToPhone_RESP_VALID_PIN);
        pinCountCallback = callback;
        commandToSend = kPhoneToDevice_REQ_VALID_PIN;
        commandToSendRequiresAuthentication = true;
        authProtocol.sendSecureCommand("REQ_VALID_PIN",
                new byte[]{kPhoneToDevice_REQ_VALID_PIN, kPhoneToDevice_REQ_VALID_PIN});
    }

    /**
     * The request goes through sendResultCommand, so the response handler finds the callback with
     * getCommandResultCallback for RESP_GET_PART_PIN_LOG rather than through a field.
     */
    public void readMemoryPartitionCallback(@Nullable BluetoothResponseCallback callback) {
        sendResultCommand("GET_PART_PIN_LOG", kPhoneToDevice_GET_PART_PIN_LOG,
                kDeviceToPhone_RESP_GET_PART_PIN_LOG, callback);
    }

    /**
     * Sends the partition as its enum ordinal in byte 2, so the declaration order of
     * SolmeriaMemoryPartition is the wire encoding. For example,
     * SclakMemoryPartition_Ext64kb_1000pin_4000log goes out as 3. The callback is registered
     * before the packet is sent, so the response can find it.
     */
    public void sendMemoryPartition(@NonNull SolmeriaMemoryPartition partition,
                                    @Nullable BluetoothResponseCallback callback) {
        // SET_PART_PIN_LOG
        setExpectedCommandResponse(kDeviceToPhone_RESP_SET_PART_PIN_LOG);
        setCommandResultCallback(kDeviceToPhone_RESP_SET_PART_PIN_LOG, callback);
        commandToSend = kPhoneToDevice_SET_PART_PIN_LOG;
        commandToSendRequiresAuthentication = true;

        byte[] bytes = new byte[3];
        bytes[0] = kPhoneToDevice_SET_PART_PIN_LOG;
        bytes[1] = kPhoneToDevice_SET_PART_PIN_LOG;
        bytes[2] = (byte) partition.ordinal();
        authProtocol.sendSecureCommand("SET_PART_PIN_LOG", bytes);
    }

    public void sendDateTime(@NonNull Date date, @Nullable BluetoothResponseCallback callback) {
        // dateTime is updated before the device confirms, so it holds the requested time even if
        // no confirmation ever arrives.
        dateTime = date;
        setDateTimeCallback = callback;
        commandToSend = kPhoneToDevice_SET_TIME;
        commandToSendRequiresAuthentication = true;
        setExpectedCommandResponse(kDeviceToPhone_RESP_SET_TIME);
        // The date fields are taken in the device's default time zone. Calendar months start at 0,
        // hence the + 1. The year is sent in one byte as its offset from 2000. A time of 14:05:09
        // becomes hour 14, minute 5 and second 9.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(date);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR) - 2000;
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.put(kPhoneToDevice_SET_TIME);
        byteBuffer.put(kPhoneToDevice_SET_TIME);
        byteBuffer.put((byte) day);
        byteBuffer.put((byte) month);
        byteBuffer.put((byte) year);
        byteBuffer.put((byte) hour);
        byteBuffer.put((byte) minute);
        byteBuffer.put((byte) second);
        authProtocol.sendSecureCommand("SET_TIME", byteBuffer.array());
    }

    /**
     * RESP_GET_TIME parses bytes 2–7 as day, month, year offset, hour, minute and second into
     * dateTime, and then dateTimeCallback runs.
     */
    public void readDateTimeCallback(@Nullable BluetoothResponseCallback callback) {
        dateTimeCallback = callback;
        commandToSend = kPhoneToDevice_GET_TIME;
        commandToSendRequiresAuthentication = true;
        setExpectedCommandResponse(kDeviceToPhone_RESP_GET_TIME);
        authProtocol.sendSecureCommand("GET_TIME", new byte[]{kPhoneToDevice_GET_TIME,
                kPhoneToDevice_GET_TIME}, callback);
    }

    /**
     * The parsed configuration lands in userConfiguration when RESP_REQ_CFG_USER arrives. Its
     * callback is called directly on the receiving thread, not through the handler.
     */
    public void getUserConfigurationCallback(BluetoothResponseCallback callback) {
        sendResultCommand("REQ_CFG_USER", kPhoneToDevice_REQ_CFG_USER,
                kDeviceToPhone_RESP_REQ_CFG_USER, callback);
    }

    public void sendUserConfigurationCallback(@Nullable BluetoothResponseCallback callback) {
        sendUserConfigurationCallback(userConfiguration, callback);
    }

    /**
     * The configuration is held as pending and is promoted to userConfiguration only when
     * RESP_SET_CFG_USER arrives.
     */
    public void sendUserConfigurationCallback(@NonNull SolmeriaUserConfiguration config,
                                              @Nullable BluetoothResponseCallback callback) {
        pendingUserConfiguration = config;
        ByteBuffer data = config.getConfigurationData();
        sendResultCommand("SET_CFG_USER", kPhoneToDevice_SET_CFG_USER, data,
                kDeviceToPhone_RESP_SET_CFG_USER, callback);
    }

    /**
     * This reader and the three that follow use sendResultCommand with a typed BleResultCallback.
     * For the two log readers, the matching response branch builds the result object and posts it
     * to the handler. The battery branches call their callbacks directly.
     */
    public void readPinLogCountCallback(@Nullable BleResultCallback<SolmeriaPinAccessLogCount> cb) {
        sendResultCommand("GET_COUNT_PIN_LOG", kPhoneToDevice_GET_COUNT_PIN_LOG,
                kDeviceToPhone_RESP_GET_COUNT_PIN_LOG, cb);
    }

    /**
     * Each call fetches one record. Status 2 in RESP_GET_RECORD_LOG is reported as NO RECORD LOG
     * AVAILABLE, with a null result.
     */
    public void readNextAccessLogCallback(@Nullable BleResultCallback<SolmeriaPinAccessLog> cb) {
        sendResultCommand("GET_RECORD_LOG", kPhoneToDevice_GET_RECORD_LOG,
                kDeviceToPhone_RESP_GET_RECORD_LOG, cb);
    }

    public void readBatteryStatusCallback(@Nullable BleResultCallback<SolmeriaBatteryStatus> cb) {
        sendResultCommand("REQ_STS_BATT", kPhoneToDevice_REQ_STS_BATT,
                kDeviceToPhone_RESP_REQ_STS_BATT, cb);
    }

    public void readBatteryFeatureCallback(@Nullable BleResultCallback<SolmeriaBatteryFeature> cb) {
        sendResultCommand("GET_PRM_BATT", kPhoneToDevice_GET_PRM_BATT,
                kDeviceToPhone_RESP_GET_PRM_BATT, cb);
    }

    /**
     * batteryFeature changes only when RESP_SET_PRM_BATT arrives. The callback then receives this
     * pending value, not anything parsed from the response.
     */
    public void setBatteryFeature(@NonNull SolmeriaBatteryFeature batteryFeature,
                                  @Nullable BleResultCallback<SolmeriaBatteryFeature> cb) {
        pendingBatteryFeature = batteryFeature;
        ByteBuffer data = batteryFeature.getData();
        sendResultCommand("SET_PRM_BATT", kPhoneToDevice_SET_PRM_BATT, data,
                kDeviceToPhone_RESP_SET_PRM_BATT, cb);
    }
    // MARK: PPLPeripheralDelegate

    public boolean isPort1Status() {
        // port1Status stays null until the first RESP_OUT, and null is reported as false.
        return port1Status != null && port1Status;
    }

    /**
     * RESP_GET_IN_OUT replaces status with a new SolmeriaStatus parsed from the whole response. It
     * then calls this callback with success, on the receiving thread.
     */
    public void getInOutCallback(@Nullable BluetoothResponseCallback callback) {
        sendResultCommand("GET_IN_OUT", kPhoneToDevice_GET_IN_OUT, kDeviceToPhone_RESP_GET_IN_OUT,
                callback);
    }

    /**
     * Uses the default PIN and mask for the given number of seconds, with the forever flag off.
     * The two-argument form below uses 10 seconds and turns the forever flag on.
     */
    public void solmeriaCommandCallback(SolmeriaCommand cmd, int time, BluetoothResponseCallback callback) {
        solmeriaCommandWithPin(cmd, time, kSET_OUT_DEFAULT_PIN, false, false, false,
                kSET_OUT_DEFAULT_MASK, callback);
    }

    public void solmeriaCommandCallback(SolmeriaCommand cmd, BluetoothResponseCallback callback) {
        solmeriaCommandWithPin(cmd, 10, kSET_OUT_DEFAULT_PIN, false, false, true,
                kSET_OUT_DEFAULT_MASK, callback);
    }

    /**
     * These are the action byte values of SET_OUT. getCommandByte picks one of them from a
     * SolmeriaCommand ordinal.
     */
    public static final byte kSET_OUT_ACTION_READ_STATUS = (byte) 0x00;
    public static final byte kSET_OUT_ACTION_ACTIVATE = (byte) 0x01;
    public static final byte kSET_OUT_ACTION_DEACTIVATE = (byte) 0x02;
    public static final byte kSET_OUT_DEFAULT_MASK = (byte) 0x01;
    public static final String kSET_OUT_DEFAULT_PIN = "FFFFFF";

    /**
     * Builds the nine-byte SET_OUT packet: the opcode twice, the action, the mask, the timeout, a
     * flag byte, and the three remaining bytes of the encoded PIN. The result arrives as RESP_OUT
     * and goes to setOutCallback, which this call replaces.
     */
    public void sendOutWithAction(final byte action, final byte timeout, final String pin,
                                  final boolean isPinMaster, final boolean isPinGround,
                                  final boolean isForever, final byte mask,
                                  final BluetoothResponseCallback setOutCallback) {
        if (!isAuthenticated) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: not authenticated");
            if (setOutCallback != null) {
                setOutCallback.callback(false, new BluetoothResponseException(0, "not authenticated"));
            }
            return;
        }
        this.setOutCallback = setOutCallback;
        commandToSend = kPhoneToDevice_SET_OUT;
        setExpectedCommandResponse(kDeviceToPhone_RESP_OUT);
        commandToSendRequiresAuthentication = true;
        // The flags are summed into one byte: master 0x01, ground 0x02, forever 0x04. Master with
        // forever gives 0x05. Because each flag is a distinct bit, the sum equals a bitwise OR.
        byte pinBitmask = (byte) (0
                + (byte) (isPinMaster ? 0x01 : 0x00)
                + (byte) (isPinGround ? 0x02 : 0x00)
                + (byte) (isForever ? 0x04 : 0x00));
        ByteBuffer pinBuffer = SolmeriaPeripheralPin.pinCodeWithString(pin);
        byte[] setOutData = ByteBuffer.allocate(9).put(commandToSend).put(
                commandToSend).put(action).put(mask).put(timeout).put(pinBitmask).put(
                pinBuffer).array();
        print("SET_OUT ", setOutData);
        authProtocol.sendSecureCommand("SET_OUT", setOutData);
    }

    public void unsetGetInOutCallback() {
        getInOutCallback = null;
    }

    public void setGetInOutCallback(@NonNull BluetoothResponseCallback getInOutCallback) {
        this.getInOutCallback = getInOutCallback;
    }


    /**
     * The ordinal order is the wire encoding used by sendMemoryPartition and by
     * RESP_GET_PART_PIN_LOG, so reordering the entries changes what is sent and parsed.
     */
    public enum SolmeriaMemoryPartition {
        SolmeriaMemoryPartition_Internal,
        SclakMemoryPartition_Ext64kb_2000pin_0log,
        SclakMemoryPartition_Ext64kb_1500pin_2000log,
        SclakMemoryPartition_Ext64kb_1000pin_4000log,
        SclakMemoryPartition_Ext64kb_500pin_6000log
    }

    /**
     * Indexed by the status byte of RESP_OUT (byte 3), so the declaration order lines up with
     * device status codes 0 to 3.
     */
    public enum SolmeriaCommandStatus {

        /**
         * No problems executing operation
         */
        SolmeriaCommand_OK,

        /**
         * PIN (or PUK) code cannot be found anywhere
         */
        SolmeriaCommand_KO_PIN_OR_PUK_NOT_FOUND,

        /**
         * PIN (or PUK) code not valid for the operation requested
         */
        SolmeriaCommand_KO_PIN_OR_PUK_NOT_VALID,

        /**
         * PIN (or PUK) code matches a valid entry, but is currently out of time range.
         */
        SolmeriaCommand_KO_PIN_OR_PUK_VALID_WRONG_TIME,
    }


    /**
     * Dispatches one response by its code. After the length check, each branch updates state and
     * then either calls its callback at once and returns, or sets handler and runnable for the
     * single post at the end. Codes that need authentication fall through to the superclass when
     * isAuthenticated is false, as do codes not handled here. SET_SK_SHA256 and the two group id
     * responses are handled regardless of authentication.
     */
    @Override
    public void didReceiveCommand(final byte command, final byte[] data) {
        // Determine value, then notify user
        Handler handler = null;
        Runnable runnable = null;
        // The flag is read once so every branch test in this call sees the same value. This local
        // shadows the field.
        final boolean isAuthenticated = this.isAuthenticated;
        // Responses too short for the bytes their branch reads are dropped before any state
        // changes, so no callback runs for them.
        if (!hasExpectedLength(command, data)) {
            LogHelperLib.e("PPLPeripheral", "response too short for command: " + command);
            return;
        }
        if (kDeviceToPhone_RESP_OUT == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_OUT");
            // Bit 0 of byte 2 is port 1's state: 0x03 gives true and 0x02 gives false.
            port1Status = 0x01 == (data[2] & 0x01);
            LogHelperLib.d("PPLPeripheral", "port 1 received status: " + port1Status);
            // A response shorter than 4 bytes has no status byte and is treated as status 0, which
            // is SolmeriaCommand_OK.
            final byte statusCode = (data.length >= 4 ? data[3] : 0x00);
            // A status outside the enum throws here, and commandStatus falls back to OK. The
            // runnable's range check later turns that same code into UNKNOWN STATUS. For example,
            // status 7 leaves commandStatus as OK, but the callback receives false.
            try {
                commandStatus = SolmeriaCommandStatus.values()[statusCode];
            } catch (Exception e) {
                LogHelperLib.e("PPLPeripheral", "Exception", e);
                commandStatus = SolmeriaCommandStatus.SolmeriaCommand_OK;
            }
            bluetoothBenchmark.setSolmeriaTime(System.currentTimeMillis());
            final SolmeriaCommandStatus receivedStatus = commandStatus;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    BluetoothResponseException error = null;
                    // Reads the status captured when this response was parsed, so a later
                    // RESP_OUT does not decide this result.
                    switch (receivedStatus) {
                        case SolmeriaCommand_OK:
                            success = true;
                            break;
                        case SolmeriaCommand_KO_PIN_OR_PUK_NOT_FOUND:
                            error = new BluetoothResponseException(statusCode, "PIN (OR PUK) NOT FOUND");
                            break;
                        case SolmeriaCommand_KO_PIN_OR_PUK_NOT_VALID:
                            error = new BluetoothResponseException(statusCode, "PIN (OR PUK) NOT VALID");
                            break;
                        case SolmeriaCommand_KO_PIN_OR_PUK_VALID_WRONG_TIME:
                            error = new BluetoothResponseException(statusCode, "PIN (OR PUK) VALID BUT WRONG TIME");
                            break;
                    }
                    if (statusCode < 0 || statusCode >= SolmeriaCommandStatus.values().length) {
                        success = false;
                        error = new BluetoothResponseException(statusCode, "UNKNOWN STATUS");
                    }
                    if (setOutCallback != null) {
                        setOutCallback.callback(success, error);
                    }
                }
            };
        } else if (kDeviceToPhone_RESP_GET_IN_OUT == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_GET_IN_OUT");
            // The whole response, header included, is wrapped for the SolmeriaStatus parser. The
            // result callback is called directly on this thread.
            status = new SolmeriaStatus(ByteBuffer.wrap(data));
            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback == null)
                return;
            callback.callback(true, null);
            return;
        } else if (kDeviceToPhone_RESP_SET_CFG_USER == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_CFG_USER");
            // The pending configuration is promoted without reading any status byte from the
            // response.
            userConfiguration = pendingUserConfiguration;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    BluetoothResponseCallback callback = getCommandResultCallback(command);
                    if (callback != null)
                        callback.callback(true, null);
                }
            };
        } else if (kDeviceToPhone_RESP_REQ_CFG_USER == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_CFG_USER");
            print("RESP_REQ_CFG_USER", data);
            // The configuration is parsed from the whole response, header included, and the
            // callback is called directly.
            userConfiguration = new SolmeriaUserConfiguration(ByteBuffer.wrap(data));
            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback == null)
                return;
            callback.callback(true, null);
            return;
        } else if (kDeviceToPhone_RESP_REQ_DIAGN == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_DIAGN");
            // For example, bytes 3 and 45 give 345.
            countOpen = (int)data[2] * 100 + (int)data[3];
            if (diagnosticsCallback == null)
                return;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    diagnosticsCallback.callback(true, null);
                }
            };
        } else if (kDeviceToPhone_RESP_SET_TIME == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_TIME");
            if (setDateTimeCallback == null)
                return;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    setDateTimeCallback.callback(true, null);
                }
            };
        } else if (kDeviceToPhone_RESP_GET_TIME == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_GET_TIME");
            // Bytes 2–7 mirror the layout written by sendDateTime. month − 1 converts to
            // Calendar's 0-based months, and adding 2000 restores the full year.
            byte day = data[2];
            byte month = data[3];
            int year = data[4] + 2000;
            byte hour = data[5];
            byte minutes = data[6];
            byte seconds = data[7];
            Calendar cal = Calendar.getInstance();
            cal.set(year, month - 1, day, hour, minutes, seconds);
            TimeZone timeZone = TimeZone.getDefault();
            cal.setTimeZone(timeZone);
            dateTime = cal.getTime();
            if (dateTimeCallback == null)
                return;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    dateTimeCallback.callback(true, null);
                }
            };
        } else if (kDeviceToPhone_RESP_REQ_PUK == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_PUK");
            // Byte 2 selects the exception, and only status 0 counts as success. lastException is
            // set before the callback check, so it reflects this response even when no PUK
            // callback is registered.
            final byte status = data[2];
            boolean success = false;
            if (status == kRESP_REQ_PUK_STATUS_OK) {
                LogHelperLib.i("PPLPeripheral", "REQ_PUK: STATUS_OK");
                success = true;
                lastException = null;
            } else if (status == kRESP_REQ_PUK_STATUS_INVALID_PUK) {
                LogHelperLib.i("PPLPeripheral", "REQ_PUK: PUK_STATUS_INVALID_PUK");
                lastException = new BluetoothResponseException(status, "INVALID PUK");
            } else if (status == kRESP_REQ_PUK_STATUS_KO) {
                LogHelperLib.i("PPLPeripheral", "REQ_PUK: REQ_PUK_STATUS_KO");
                lastException = new BluetoothResponseException(status, "INVALID STATUS");
            } else {
                lastException = new BluetoothResponseException(status, "UNEXPECTED RESPONSE");
            }
            if (pukCallback == null)
                return;
            operationSuccess = success;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    pukCallback.callback(operationSuccess, lastException);
                }
            };
        } else if (kDeviceToPhone_RESP_SET_PIN_1 == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_PIN_1");
            boolean success = false;
            BluetoothResponseException error = null;
            // Status 0 continues to part two. Statuses 1 and 2 fail with a message, and any other
            // value fails with a null error.
            if (data[2] == 0) {
                success = true;
            } else if (data[2] == 1) {
                error = new BluetoothResponseException("INVALID PUK");
            } else if (data[2] == 2) {
                error = new BluetoothResponseException("INVALID INDEX");
            }
            if (!success) {
                if (setPinCallback != null) {
                    operationSuccess = success;
                    lastException = error;
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setPinCallback.callback(operationSuccess, lastException);
                        }
                    });
                }
                return;
            }
            // part two
            setExpectedCommandResponse(kDeviceToPhone_RESP_SET_PIN_2);
            // Part two is sent 20 milliseconds later through the handler, not from inside this
            // receive call. It reuses the index and second half saved by setPinAtIndex.
            commandToSend = kPhoneToDevice_SET_PIN_2;
            commandToSendRequiresAuthentication = true;
            final byte[] setPin2Data = ByteBuffer.allocate(20).put(
                    kPhoneToDevice_SET_PIN_2).put(kPhoneToDevice_SET_PIN_2).putShort(
                    setPinIndex).put(setPinDataPart2).array();
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    authProtocol.sendSecureCommand("SET_PIN_2", setPin2Data);
                }
            }, 20);
            return;
        } else if (kDeviceToPhone_RESP_SET_PIN_2 == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_PIN_2");
            boolean success = false;
            BluetoothResponseException error = null;
            // Status 3 means the device did not see part one. The final result of the two-step
            // write is reported from this branch.
            if (data[2] == 0) {
                success = true;
            } else if (data[2] == 1) {
                error = new BluetoothResponseException(1, "INVALID PUK");
            } else if (data[2] == 2) {
                error = new BluetoothResponseException(2, "INVALID INDEX");
            } else if (data[2] == 3) {
                error = new BluetoothResponseException(3, "SET_PIN_1 NOT DONE");
            }
            if (setPinCallback == null)
                return;
            operationSuccess = success;
            lastException = error;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    setPinCallback.callback(operationSuccess, lastException);
                }
            };
        } else if (kDeviceToPhone_RESP_GET_PIN_1 == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_GET_PIN_1");
            boolean success = false;
            BluetoothResponseException error = null;
            if (data[2] == 0) {
                success = true;
            } else if (data[2] == 1) {
                error = new BluetoothResponseException(1, "INVALID PUK");
            } else if (data[2] == 2) {
                error = new BluetoothResponseException(2, "INVALID INDEX");
            } else if (data[2] == 3) {
                error = new BluetoothResponseException(3, "INVALID RECORD");
            }
            if (!success) {
                if (getPinCallback != null) {
                    operationSuccess = success;
                    lastException = error;
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getPinCallback.callback(operationSuccess, null, lastException);
                        }
                    });
                }
                return;
            }
            // Bytes 3–18 of the response are the first half of the record. hasExpectedLength
            // already guaranteed 19 bytes when the status is 0.
            byte[] pinPart1 = new byte[16];
            System.arraycopy(data, 3, pinPart1, 0, 16);
            pinBufferPart1 = ByteBuffer.wrap(pinPart1);
            // The second request reuses getPinIndex, so both halves come from the index the caller
            // asked for.
            commandToSend = kPhoneToDevice_GET_PIN_2;
            setExpectedCommandResponse(kDeviceToPhone_RESP_GET_PIN_2);
            commandToSendRequiresAuthentication = true;
            byte[] getPin2Data = ByteBuffer.allocate(4).put(kPhoneToDevice_GET_PIN_2).put(
                    kPhoneToDevice_GET_PIN_2).putShort(getPinIndex).array();
            authProtocol.sendSecureCommand("GET_PIN_2", getPin2Data);
            return;
        } else if (kDeviceToPhone_RESP_GET_PIN_2 == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_GET_PIN_2");
            boolean success = false;
            BluetoothResponseException error = null;
            if (data[2] == 0) {
                success = true;
            } else if (data[2] == 1) {
                error = new BluetoothResponseException(1, "INVALID PUK");
            } else if (data[2] == 2) {
                error = new BluetoothResponseException(2, "INVALID INDEX");
            } else if (data[2] == 3) {
                error = new BluetoothResponseException(3, "INVALID RECORD");
            }
            if (success) {
                byte[] pinPart2 = new byte[16];
                System.arraycopy(data, 3, pinPart2, 0, 16);
                pinBufferPart2 = ByteBuffer.wrap(pinPart2);
            }
            SolmeriaPeripheralPin pin = null;
            if (success) {
                // Both halves must be present. pinBufferPart1 is left over from the preceding
                // RESP_GET_PIN_1. Positions are rewound because ByteBuffer.put consumes the
                // source's remaining bytes.
                if (pinBufferPart1 == null) {
                    success = false;
                    LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: pinSubdataPart1");
                    error = new BluetoothResponseException("ILLEGAL STATE: pinSubdataPart1");
                } else if (pinBufferPart2 == null) {
                    success = false;
                    LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: pinSubdataPart2");
                    error = new BluetoothResponseException("ILLEGAL STATE: pinSubdataPart2");
                } else {
                    ByteBuffer pinBuffer = ByteBuffer.allocate(32);
                    pinBufferPart1.position(0);
                    pinBufferPart2.position(0);
                    pinBuffer.put(pinBufferPart1);
                    pinBuffer.put(pinBufferPart2);
                    // The 32 joined bytes are parsed as a SolmeriaPeripheralPin106, and a null
                    // result is reported as a failure.
                    pin = SolmeriaPeripheralPin106.pinWithData(pinBuffer);
                    if (pin == null) {
                        success = false;
                        LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: pin model null after init");
                        error = new BluetoothResponseException(
                                "ILLEGAL STATE: pin model null after init");
                    }
                }
            }
            if (getPinCallback == null)
                return;
            resultPin = pin;
            operationSuccess = success;
            lastException = error;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    getPinCallback.callback(operationSuccess, resultPin, lastException);
                }
            };
        } else if (kDeviceToPhone_RESP_DEL_PIN == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_DEL_PIN");
            boolean success = false;
            BluetoothResponseException error = null;
            // Any status other than 0, 1 or 2 is reported as a failure with a null exception.
            if (data[2] == 0) {
                success = true;
            } else if (data[2] == 1) {
                error = new BluetoothResponseException(1, "INVALID PUK");
            } else if (data[2] == 2) {
                error = new BluetoothResponseException(2, "INVALID INDEX");
            }
            if (deletePinCallback == null)
                return;
            operationSuccess = success;
            lastException = error;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    deletePinCallback.callback(operationSuccess, lastException);
                }
            };
        } else if (kDeviceToPhone_RESP_VALID_PIN == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_VALID_PIN");
            // Any nonzero status fails and leaves the counts unchanged. With status 0, bytes 0x01
            // 0x2C in positions 3–4 give registryCount 300.
            boolean success = true;
            BluetoothResponseException error = null;
            if (data[2] != 0) {
                success = false;
            }
            if (success) {
                registryCount = ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
                pinCount = ((data[5] & 0xFF) << 8) + (data[6] & 0xFF);
            } else {
                error = new BluetoothResponseException("INVALID PUK NOT INSERTED");
            }
            if (pinCountCallback == null)
                return;
            operationSuccess = success;
            lastException = error;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    pinCountCallback.callback(operationSuccess, lastException);
                }
            };
        } else if (kDeviceToPhone_RESP_GET_PART_PIN_LOG == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_GET_PART_PIN_LOG");
            boolean success = false;
            BluetoothResponseException error = null;
            if (data[2] == 0) {
                // The partition ordinal indexes the enum. A negative or too-large value throws and
                // falls back to the internal partition, and the response is still reported as
                // success.
                final byte partitionOrdinal = data[3];
                try {
                    memoryPartition = SolmeriaMemoryPartition.values()[partitionOrdinal];
                } catch (Exception e) {
                    LogHelperLib.e("PPLPeripheral", "Exception", e);
                    memoryPartition = SolmeriaMemoryPartition.SolmeriaMemoryPartition_Internal;
                }
                success = true;
            } else if (data[2] == 1) {
                error = new BluetoothResponseException(data[2], "PUK NOT INSERTED");
            }
            // Statuses other than 0 and 1 are posted as a failure with a null exception.
            final BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback != null) {
                final boolean finalSuccess = success;
                final BluetoothResponseException finalError = error;
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(finalSuccess, finalError);
                    }
                });
            }
            return;
        } else if (kDeviceToPhone_RESP_SET_PART_PIN_LOG == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_PART_PIN_LOG");
            // Byte 2 is the status, as in RESP_GET_PART_PIN_LOG.
            final boolean success = data[2] == 0;
            final BluetoothResponseException error = data[2] == 1
                    ? new BluetoothResponseException(data[2], "PUK NOT INSERTED") : null;
            final BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback == null)
                return;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    callback.callback(success, error);
                }
            };
        } else if (kDeviceToPhone_RESP_GET_COUNT_PIN_LOG == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_GET_COUNT_PIN_LOG");
            boolean success = false;
            BluetoothResponseException error = null;
            SolmeriaPinAccessLogCount response = null;
            if (data[2] == 0) {
                // The count parser here and the log parser below both receive the whole response,
                // header included. Statuses other than 0 and 1 become code −1, UNEXPECTED
                // RESPONSE.
                response = new SolmeriaPinAccessLogCount(ByteBuffer.wrap(data));
                success = true;
            } else if (data[2] == 1) {
                error = new BluetoothResponseException(data[2], "PUK NOT INSERTED");
            } else {
                error = new BluetoothResponseException(-1, "UNEXPECTED RESPONSE");
            }
            BleResultCallback callback = getCommandResultCallback(command,
                    SolmeriaPinAccessLogCount.class);
            if (callback == null)
                return;
            handler = this.handler;
            final BleResultCallback finalCallback = callback;
            final boolean finalSuccess = success;
            final BluetoothResponseException finalError = error;
            final SolmeriaPinAccessLogCount finalResponse = response;
            runnable = new Runnable() {
                @Override
                public void run() {
                    finalCallback.callback(finalSuccess, finalError, finalResponse);
                }
            };
            // This branch and the record-log branch post their own runnable and return, so they
            // skip the shared post at the end of the method.
            handler.post(runnable);
            return;
        } else if (kDeviceToPhone_RESP_GET_RECORD_LOG == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_GET_RECORD_LOG");
            boolean success = false;
            BluetoothResponseException error = null;
            SolmeriaPinAccessLog response = null;
            if (data[2] == 0) {
                // Status 2 gives NO RECORD LOG AVAILABLE. Statuses above 2 give a failure with a
                // null exception and a null record.
                response = new SolmeriaPinAccessLog(ByteBuffer.wrap(data));
                success = true;
            } else if (data[2] == 1) {
                error = new BluetoothResponseException(data[2], "PUK NOT INSERTED");
            } else if (data[2] == 2) {
                error = new BluetoothResponseException(data[2], "NO RECORD LOG AVAILABLE");
            }
            BleResultCallback callback = getCommandResultCallback(command,
                    SolmeriaPinAccessLog.class);
            if (callback == null)
                return;
            handler = this.handler;
            final BleResultCallback finalCallback = callback;
            final boolean finalSuccess = success;
            final BluetoothResponseException finalError = error;
            final SolmeriaPinAccessLog finalResponse = response;
            runnable = new Runnable() {
                @Override
                public void run() {
                    finalCallback.callback(finalSuccess, finalError, finalResponse);
                }
            };
            handler.post(runnable);
            return;
        } else if (kDeviceToPhone_RESP_SET_SK_SHA256 == command) {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_SK_SHA256");
            // This only unblocks the waiting secret-upload thread, and no status byte is read. The
            // upload thread judges each step by its write confirmation.
            secretLatch.countDown();
            return;
        } else if (kDeviceToPhone_RESP_SET_ID_GRP == command) {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_ID_GRP");
            // This is accepted without checking isAuthenticated and is reported as success without
            // reading a status byte.
            if (setGroupIdCallback == null)
                return;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    setGroupIdCallback.callback(true, null);
                }
            };
        } else if (kDeviceToPhone_RESP_REQ_ID_GRP == command) {
            // For a four-byte response, bytes 0x01 0xF4 give 500. A three-byte response yields
            // only byte 2, as a value from 0 to 255.
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_ID_GRP");
            // A group id set as two bytes comes back as an unsigned big-endian short.
            groupId = data.length > 3 ? (data[2] & 0xFF) << 8 | data[3] & 0xFF : data[2] & 0xFF;
            if (groupIdCallback == null)
                return;
            handler = this.handler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    groupIdCallback.callback(true, null);
                }
            };
        } else if (kDeviceToPhone_RESP_SET_PRM_BATT == command && isAuthenticated) {
            // The battery branches call their typed callbacks directly on the receiving thread and
            // return without posting.
            batteryFeature = pendingBatteryFeature;
            LogHelperLib.i("PPLPeripheral", "RESP_SET_PRM_BATT");
            BleResultCallback<SolmeriaBatteryFeature> callback = getCommandResultCallback(command,
                    SolmeriaBatteryFeature.class);
            if (callback == null)
                return;
            callback.callback(true, null, batteryFeature);
            return;
        } else if (kDeviceToPhone_RESP_GET_PRM_BATT == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_GET_PRM_BATT");
            // Both battery parsers receive the whole response, header included.
            batteryFeature = new SolmeriaBatteryFeature();
            batteryFeature.initWithData(ByteBuffer.wrap(data));
            BleResultCallback<SolmeriaBatteryFeature> callback = getCommandResultCallback(command,
                    SolmeriaBatteryFeature.class);
            if (callback == null)
                return;
            callback.callback(true, null, batteryFeature);
            return;
        } else if (kDeviceToPhone_RESP_REQ_STS_BATT == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_STS_BATT");
            batteryStatus = new SolmeriaBatteryStatus();
            batteryStatus.initWithData(ByteBuffer.wrap(data));
            BleResultCallback<SolmeriaBatteryStatus> callback = getCommandResultCallback(command,
                    SolmeriaBatteryStatus.class);
            if (callback == null)
                return;
            callback.callback(true, null, batteryStatus);
            return;
        } else {
            // Codes not handled above reach the base class, as do the codes that need
            // authentication when isAuthenticated is false.
            super.didReceiveCommand(command, data);
            return;
        }

        // Every branch that reaches this line has set both handler and runnable, because each
        // branch that does not return assigns both.
        handler.post(runnable);
    }

    /**
     * Returns whether the data is at least as long as the highest byte its response branch reads.
     * For variable responses, the minimum also depends on whether byte 2 is status 0. For example,
     * RESP_VALID_PIN needs 7 bytes on success, because bytes 3–6 hold the counts, but only 3 on
     * failure. Codes not listed pass unchecked.
     */
    private static boolean hasExpectedLength(byte command, byte[] data) {
        final boolean statusOk = data != null && data.length > 2 && data[2] == 0;
        int required;
        switch (command) {
            case kDeviceToPhone_RESP_OUT:
            case kDeviceToPhone_RESP_REQ_PUK:
            case kDeviceToPhone_RESP_SET_PIN_1:
            case kDeviceToPhone_RESP_SET_PIN_2:
            case kDeviceToPhone_RESP_DEL_PIN:
            case kDeviceToPhone_RESP_GET_COUNT_PIN_LOG:
            case kDeviceToPhone_RESP_GET_RECORD_LOG:
            case kDeviceToPhone_RESP_REQ_ID_GRP:
            case kDeviceToPhone_RESP_SET_PART_PIN_LOG:
                required = 3;
                break;
            case kDeviceToPhone_RESP_REQ_DIAGN:
                required = 4;
                break;
            case kDeviceToPhone_RESP_GET_TIME:
                required = 8;
                break;
            case kDeviceToPhone_RESP_GET_PIN_1:
            case kDeviceToPhone_RESP_GET_PIN_2:
                // A successful PIN half is read from bytes 3 to 18, so 19 bytes are required.
                required = statusOk ? 19 : 3;
                break;
            case kDeviceToPhone_RESP_VALID_PIN:
                required = statusOk ? 7 : 3;
                break;
            case kDeviceToPhone_RESP_GET_PART_PIN_LOG:
                required = statusOk ? 4 : 3;
                break;
            default:
                return true;
        }
        return data != null && data.length >= required;
    }

    /**
     * This shorter form turns the forever flag off and uses the default mask.
     */
    public void solmeriaCommandWithPin(
            final SolmeriaCommand command, final int time, String PIN, final boolean isPinMaster,
            final boolean isPinGround, final BluetoothResponseCallback callback) {
        solmeriaCommandWithPin(command, time, PIN, isPinMaster, isPinGround, false,
                kSET_OUT_DEFAULT_MASK, callback);
    }

    /**
     * Maps the command to an action byte and forwards everything to sendOutWithAction, which
     * performs the authentication check.
     */
    public void solmeriaCommandWithPin(
            final SolmeriaCommand command, final int time, String PIN, final boolean isPinMaster,
            final boolean isPinGround, final boolean isForever, final byte mask,
            final BluetoothResponseCallback callback) {

        // The time must fit in one unsigned byte. Values out of range are logged and dropped
        // without calling the callback.
        if (time < 0 || time > 255) {
            LogHelperLib.e("PPLPeripheral", "time cannot be more than 255 or less than 0: " + time);
            return;
        }

        final byte pinAction = getCommandByte(command);
        // Values 128–255 become negative bytes but keep their bit pattern, so 200 is sent as 0xC8.
        final byte pulseSeconds = (byte) (time & 0xFF);
        sendOutWithAction(pinAction, pulseSeconds, PIN, isPinMaster, isPinGround, isForever, mask,
                callback);
        return;
    }

    /**
     * The action byte depends on the ordinal, so reordering SolmeriaCommand changes what is sent.
     * Ordinal 0 reads status, ordinals 3, 5, 6 and 7 deactivate, and all others activate.
     */
    @Override
    public byte getCommandByte(@NonNull SolmeriaCommand command) {
        byte pinAction;
        // mapped by the position of the command in SolmeriaCommand
        switch (command.ordinal()) {
            case 0:
                pinAction = kSET_OUT_ACTION_READ_STATUS;
                break;
            case 3:
            case 5:
            case 6:
            case 7:
                pinAction = kSET_OUT_ACTION_DEACTIVATE;
                break;
            default:
                pinAction = kSET_OUT_ACTION_ACTIVATE;
        }
        return pinAction;
    }

    /**
     * Connects, reports the connection outcome to onResult, and on success sends the usage's
     * command with the default PIN and mask. connectFailure and finalCallback are passed straight
     * to connectCallback.
     */
    @Override
    public <T extends PPLPeripheralUsage> void execute(
            @NonNull final T usage,
            @NonNull final BluetoothResponseCallback connectFailure,
            @NonNull final BluetoothResponseCallback onResult,
            @NonNull final BluetoothResponseCallback commandCallback,
            @NonNull final BluetoothResponseCallback finalCallback) {
        connectCallback(connectFailure, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                if (onResult != null)
                    onResult.callback(success, exception);
                if (success) {
                    // Without a custom autoclose time, the output is driven with the forever flag
                    // on and a time of 10. With a custom time, that time is used and the forever
                    // flag is off. A custom value outside 0–255 is dropped by
                    // solmeriaCommandWithPin, and commandCallback is not called.
                    boolean isCustom = usage.customAutocloseTime != null;
                    int customTime = usage.customAutocloseTime != null ? usage.customAutocloseTime : 10;
                    solmeriaCommandWithPin(usage.command, customTime, kSET_OUT_DEFAULT_PIN,
                            false, false, !isCustom, kSET_OUT_DEFAULT_MASK, commandCallback);
                }
            }
        }, finalCallback);
    }

}
