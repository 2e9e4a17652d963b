/*
 * Drives a lock that speaks a byte telegram protocol, tunnelled over the authenticated Bluetooth
 * link of the inherited peripheral. Each public request builds a telegram of STX, a length byte
 * and a command byte, plus any arguments, and passes it to sendTelegram. sendTelegram appends an
 * XOR checksum and ETX, slices the result into blocks of at most 16 bytes, and sends each block as
 * a secure command framed with a sequence byte. Replies arrive through didReceiveCommand, which
 * gathers blocks in commandChunks until the end marker and then hands the joined telegram to
 * didReceiveTelegram. That method finds the caller's callback by the command byte, updates cached
 * fields such as lockStatus, timeDelay and autocloseTime, and posts the result to the handler.
 * Requests need a connected, authenticated link; otherwise the callback gets a failure at once.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses isConnected, isAuthenticated, callbackMap, handler, authProtocol and
 * responseCommandCallback without declaring them here.
 */
public class ZTFPeripheral extends SolmeriaPeripheral {

    public static final String TAG = ZTFPeripheral.class.getSimpleName();

    /**
     * Largest number of telegram bytes carried in one frame; with the three header bytes, each
     * frame is at most 19 bytes.
     */
    private final int blockSize = 16;

    /**
     * The fourth byte of every reply telegram is compared with kZTF_ACK; any other value there
     * counts as failure.
     */
    public static final byte kZTF_ACK = (byte) 0x06;
    public static final byte kZTF_NAK = (byte) 0x15;
    public static final byte kZTF_STX = (byte) 0x02;
    public static final byte kZTF_ETX = (byte) 0x03;

    public static final byte kZTF_OPEN_AUTOCLOSE = (byte) 0xA0;
    public static final byte kZTF_OPEN_HOLD = (byte) 0xA1;
    public static final byte kZTF_CLOSE = (byte) 0xA2;

    public static final byte kZTF_SET_AUTOCLOSE_TIME = (byte) 0xB0;
    public static final byte kZTF_SET_TIME_DELAY = (byte) 0xB1;

    public static final byte kZTF_REQUEST_STATUS = (byte) 0xC0;
    public static final byte kZTF_READ_TIME_DELAY = (byte) 0xC1;
    public static final byte kZTF_READ_AUTOCLOSE_TIME = (byte) 0xC2;

    /**
     * Outer command byte of each frame. It shares the value 0xB0 with kZTF_SET_AUTOCLOSE_TIME, but
     * the two live at different layers: this one heads the frame, and the other sits inside the
     * telegram.
     */
    public static final byte kPhoneToDevice_ZTF_SEND_COMM = (byte) 0xB0;
    public static final byte kDeviceToPhone_ZTF_RESP_SEND_COMM = (byte) 0x30;

    public static final byte kZTF_UPLOAD_DATASET = (byte) 0xD3;
    public static final byte kZTF_DOWNLOAD_DATASET = (byte) 0xD4;

    /**
     * Codes read from byte [4] of a refused reply and turned into messages by errorWith and
     * exceptionWith.
     */
    public static final byte kZTF_ERROR_COMMAND = (byte) 0xf1;
    public static final byte kZTF_ERROR_DATA_OUT_RANGE = (byte) 0xf2;
    public static final byte kZTF_ERROR_BLOCKED = (byte) 0xf3;
    public static final byte kZTF_ERROR_CHECKSUM = (byte) 0xf4;
    public static final byte kZTF_INVALID_LOCK_COND = (byte) 0xf5;
    public static final byte kZTF_ERROR_UNDEFINED = (byte) 0xff;

    /**
     * sequencer holds the outgoing blocks of the current telegram, and commandChunks holds the
     * incoming blocks of the current reply; both are shared across calls and cleared at the start
     * of each send.
     */
    private List<byte[]> sequencer;
    private List<byte[]> commandChunks;

    /**
     * Set only by a decoded status reply; it stays null until the first one and keeps its previous
     * value when the status byte has no bit set.
     */
    public ZTFLockStatus lockStatus;

    public byte timeDelay;
    public byte openingWindow;
    public byte autocloseTime;

    /**
     * Values sent by sendTimeDelay, copied into timeDelay and openingWindow only when the device
     * acknowledges the set command.
     */
    private byte pendingTimeDelay;
    private byte pendingOpeningWindow;
    private byte pendingAutocloseTime;
    /**
     * Kept only when a status reply reports a running time delay: the raw status byte, and the
     * byte after it or 0 when the reply has no sixth byte.
     */
    private byte statusByte;
    private byte statusExtraByte;

    public ZTFPeripheral(BluetoothDevice device, String name, Context context) {
        super(device, name, context);
        // authCommandToSend is inherited; here it is set to the open-with-autoclose command byte.
        this.authCommandToSend = kZTF_OPEN_AUTOCLOSE;
        sequencer = new ArrayList<>();
        commandChunks = new ArrayList<>();
    }

    /**
     * Precondition: telegrams holds at least STX, the length and the command byte. A failed check
     * reports to the callback, if any, synchronously rather than through the handler.
     */
    private void sendTelegram(byte[] telegrams, final BluetoothResponseCallback callback) {

        if (!isConnected()) {
            LogHelperLib.e(TAG, "ILLEGAL STATE: not connected");
            if (callback != null)
                callback.callback(false, new BluetoothResponseException(0, "not connected"));
            return;
        }

        if (!isAuthenticated) {
            LogHelperLib.e(TAG, "ILLEGAL STATE: not authenticated");
            if (callback != null)
                callback.callback(false, new BluetoothResponseException(0, "not authenticated"));
            return;
        }

        // The callback is keyed by the command byte at [2], the same byte didReceiveTelegram reads
        // from the reply to find it again.
        if (callback != null) callbackMap.put(telegrams[2], callback);

        // These fields describe the outgoing frame and the reply the inherited layer waits for,
        // the 0x30 that didReceiveCommand handles below.
        commandToSend = kPhoneToDevice_ZTF_SEND_COMM;
        setExpectedCommandResponse(kDeviceToPhone_ZTF_RESP_SEND_COMM);
        commandToSendRequiresAuthentication = true;

        byte[] ztfTelegram = new byte[telegrams.length + 2];

        System.arraycopy(telegrams, 0, ztfTelegram, 0, telegrams.length);

        // checksum: XOR of all bytes after STX
        byte lrc = telegrams[1];

        // Example for close {0x02, 0x05, 0xA2}: lrc = 0x05 ^ 0xA2 = 0xA7, giving the five bytes 02
        // 05 A2 A7 03, which matches the length byte 0x05; callers set that byte to the length
        // after checksum and ETX are added.
        for (int i = 2; i < telegrams.length; i++) {
            lrc ^= telegrams[i];
        }

        ztfTelegram[ztfTelegram.length - 2] = lrc;
        ztfTelegram[ztfTelegram.length - 1] = kZTF_ETX;

        // Clearing commandChunks here drops any half-received reply from an earlier request.
        sequencer.clear();
        commandChunks.clear();

        int len = ztfTelegram.length;
        byte[] buffer;

        // split the telegram into blocks of at most blockSize bytes
        int chunk = ztfTelegram.length;
        // The copy offset, total - (len + chunk), is the first byte not yet taken. Example with 20
        // bytes: the first pass takes chunk 16, leaves len 4 and copies from offset 0; the second
        // takes chunk 4, leaves len 0 and copies from offset 16, then stops. A telegram of 16
        // bytes or fewer yields one block.
        while (true) {
            if (chunk > blockSize) chunk = blockSize;
            buffer = new byte[chunk];
            len -= chunk;

            System.arraycopy(ztfTelegram, ztfTelegram.length - (len + chunk), buffer, 0, chunk);
            sequencer.add(buffer);

            if (len <= 0) break;

            chunk = len;
        }

        LogHelperLib.e(TAG, "ZTF telegram: " + ztfTelegram);
        LogHelperLib.e(TAG, "sequencer content: " + sequencer);

        for (int i = 0; i < sequencer.size(); i++) {
            byte[] chunkOfData = sequencer.get(i);
            // The sequence byte counts 1, 2, ... for blocks that have a successor and is 255 on
            // the last, so a single-block telegram sends only 255.
            byte next = i == sequencer.size() - 1 ? (byte) 255 : (byte) (i + 1);

            // Frame layout: the command byte twice, the sequence byte, then up to 16 telegram
            // bytes.
            byte[] finalData = new byte[chunkOfData.length + 3];
            finalData[0] = kPhoneToDevice_ZTF_SEND_COMM;
            finalData[1] = kPhoneToDevice_ZTF_SEND_COMM;
            finalData[2] = next;

            System.arraycopy(chunkOfData, 0, finalData, 3, chunkOfData.length);

            // Every block gets the same label and callback, and all blocks go out in this loop
            // without waiting for replies between them.
            authProtocol.sendSecureCommand("downloadDatasetCallback", finalData, callback);
        }
    }

    /**
     * Same three-byte shape as the other no-argument requests: STX, length 5, command byte.
     */
    public void closeCallback(BluetoothResponseCallback callback) {
        sendTelegram(new byte[]{kZTF_STX, 0x05, kZTF_CLOSE}, callback);
    }

    @Override
    public void didReceiveCommand(byte cmd, byte[] data) {
        boolean hasAuthenticated = isAuthenticated;

        // Only 0x30 frames on an authenticated link are reassembled here; everything else,
        // including 0x30 before authentication, goes to the inherited handler.
        if (kDeviceToPhone_ZTF_RESP_SEND_COMM == cmd && hasAuthenticated) {
            LogHelperLib.i(TAG, "RESP_SEND_COMM");

            if (data == null || data.length < 3) {
                LogHelperLib.e(TAG, "FATAL ERROR: response too short");
                if (responseCommandCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseCommandCallback.callback(false, new BluetoothResponseException("response too short"));
                        }
                    });
                }
                return;
            }

            // Reply frames mirror outgoing ones: two header bytes, the sequence byte at [2], then
            // the telegram payload.
            byte next = data[2];

            byte[] block = new byte[data.length - 3];
            System.arraycopy(data, 3, block, 0, block.length);
            commandChunks.add(block);

            // As a signed byte, 255 is -1, so the end marker is matched by next < 0x00, and any
            // sequence byte from 0x80 up also ends the reply. Example: blocks with sequence 1 then
            // 0xFF are joined into one telegram.
            if ((255 == next || next < 0x00)) {
                // last sequence: the telegram is the blocks received so far, joined
                ByteArrayOutputStream telegram = new ByteArrayOutputStream();
                for (byte[] chunk : commandChunks) telegram.write(chunk, 0, chunk.length);
                commandChunks.clear();
                didReceiveTelegram(telegram.toByteArray());
            } else {
                // more blocks follow
                return;
            }

            // Reached only after the last block, once the joined telegram has been dispatched;
            // responseCommandCallback is then told of success on the handler.
            if (responseCommandCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseCommandCallback.callback(true, null);
                    }
                });
            }
        } else {
            super.didReceiveCommand(cmd, data);
        }
    }

    /**
     * Expects STX, length, command and acknowledge byte, then optional error or data bytes. Only
     * the size and STX are checked, and the length byte is used only for the log line.
     */
    public void didReceiveTelegram(final byte[] telegram) {
        boolean hasAuthenticated = isAuthenticated;

        if (telegram.length < 4) {
            LogHelperLib.e(TAG, "FATAL ERROR: telegram too short");
            if (responseCommandCallback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        responseCommandCallback.callback(false, new BluetoothResponseException("telegram too short"));
                    }
                });
            }
            return;
        }

        if (kZTF_STX != telegram[0]) {
            LogHelperLib.e(TAG, "FATAL ERROR: STX not found");
            if (responseCommandCallback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        responseCommandCallback.callback(false, new BluetoothResponseException("STX not found"));
                    }
                });
            }
            return;
        }

        byte len = telegram[1];
        byte cmd = telegram[2];
        final boolean success = kZTF_ACK == telegram[3];
        // On a refusal, [4] holds the error code; on an acknowledged reply it is the first data
        // byte, so it is passed to errorWith only when success is false. A four-byte refusal maps
        // to Undefined Error.
        final byte errorByte = telegram.length > 4 ? telegram[4] : kZTF_ERROR_UNDEFINED;

        LogHelperLib.i(TAG, String.format("didReceiveTelegram command: %x - length: %d", cmd, len));

        // Every branch below also requires authentication; a reply whose command byte matches no
        // branch, or that arrives unauthenticated, is dropped without calling any callback.
        final BluetoothResponseCallback callback = callbackMap.get(cmd);

        if (kZTF_OPEN_AUTOCLOSE == cmd && hasAuthenticated) {

            LogHelperLib.i(TAG, "RESP_OPEN_AUTOCLOSE");

            // A missing callback is not an error; replies to requests sent without one are only
            // logged.
            if(null == callback) return;

            handler.post(new Runnable() {
                public void run() {
                    callback.callback(success, success ? null : errorWith(errorByte));
                }
            });

        } else if (kZTF_OPEN_HOLD == cmd && hasAuthenticated) {

            LogHelperLib.i(TAG, "RESP_OPEN_HOLD");

            if(null == callback) return;

            handler.post(new Runnable() {
                public void run() {
                    callback.callback(success, success ? null : errorWith(errorByte));

                }
            });

        } else if (kZTF_CLOSE == cmd && hasAuthenticated) {

            LogHelperLib.i(TAG, "RESP_CLOSE");

            if(null == callback) return;

            handler.post(new Runnable() {
                public void run() {
                    callback.callback(success, success ? null : errorWith(errorByte));
                }
            });

        } else if (kZTF_SET_AUTOCLOSE_TIME == cmd && hasAuthenticated) {

            LogHelperLib.i(TAG, "RESP_SET_AUTOCLOSE_TIME");

            if(null == callback) return;

            handler.post(new Runnable() {
                public void run() {
                    callback.callback(success, success ? null : errorWith(errorByte));
                }
            });

        } else if (kZTF_SET_TIME_DELAY == cmd && hasAuthenticated) {

            LogHelperLib.i(TAG, "RESP_SET_TIME_DELAY");

            // Only an acknowledged set command commits what sendTimeDelay sent; a refusal leaves
            // the cached values unchanged.
            if (success) {
                timeDelay = pendingTimeDelay;
                openingWindow = pendingOpeningWindow;
            }

            if(null == callback) return;

            handler.post(new Runnable() {
                public void run() {
                    callback.callback(success, success ? null : errorWith(errorByte));
                }
            });

        } else if (kZTF_REQUEST_STATUS == cmd && hasAuthenticated) {

            LogHelperLib.i(TAG, "RESP_REQUEST_STATUS");

            // A refused or short reply still reaches the caller, as a failure.
            if (!success || telegram.length < 5) {
                if (null == callback) return;
                handler.post(new Runnable() {
                    public void run() {
                        callback.callback(false, errorWith(errorByte));
                    }
                });
                return;
            }

            byte lockStatusByte = telegram[4];

            // Bits are tested from 0x01 upward, and the first set bit wins. Example: 0x24 has both
            // 0x04 and 0x20 set, so the status becomes ZTFBoltLocked and statusByte is not
            // updated.
            if ((lockStatusByte & 0x01) == 0x01) {
                lockStatus = ZTFLockStatus.ZTFBoltOpened;
            } else if ((lockStatusByte & 0x02) == 0x02) {
                lockStatus = ZTFLockStatus.ZTFBoltLocking;
            } else if ((lockStatusByte & 0x04) == 0x04) {
                lockStatus = ZTFLockStatus.ZTFBoltLocked;
            } else if ((lockStatusByte & 0x08) == 0x08) {
                lockStatus = ZTFLockStatus.ZTFBoltBlocked;
            } else if ((lockStatusByte & 0x10) == 0x10) {
                lockStatus = ZTFLockStatus.ZTFOperationRunning;
            } else if ((lockStatusByte & 0x20) == 0x20) {
                lockStatus = ZTFLockStatus.ZTFTimeDelayRunning;
                statusByte = telegram[4];
                statusExtraByte = telegram.length > 5 ? telegram[5] : 0;
            } else if ((lockStatusByte & 0x40) == 0x40) {
                lockStatus = ZTFLockStatus.ZTFLowBattery;
            } else if ((lockStatusByte & 0x80) == 0x80) {
                lockStatus = ZTFLockStatus.ZTFOpenedEmergency;
            }

            if (null == callback) return;

            handler.post(new Runnable() {
                public void run() {
                    // success is always true on this path, so the callback receives true and no
                    // error.
                    callback.callback(success, success ? null : errorWith(errorByte));
                }
            });

        } else if (kZTF_READ_TIME_DELAY == cmd && hasAuthenticated) {

            LogHelperLib.i(TAG, "RESP_READ_TIME_DELAY");

            // The values follow the acknowledge byte at [3].
            if (success && telegram.length > 5) {
                timeDelay = telegram[4];
                openingWindow = telegram[5];
            }

            if (null == callback) return;

            handler.post(new Runnable() {
                public void run() {
                    callback.callback(success, success ? null : errorWith(errorByte));
                }
            });

        } else if (kZTF_READ_AUTOCLOSE_TIME == cmd && hasAuthenticated) {

            LogHelperLib.i(TAG, "RESP_READ_AUTOCLOSE_TIME");

            // The value is cached in autocloseTime; a refused or too-short reply keeps the old
            // value.
            if (success && telegram.length > 4)
                autocloseTime = telegram[4];

            if(null == callback) return;

            handler.post(new Runnable() {
                public void run() {
                    callback.callback(success, success ? null : errorWith(errorByte));
                }
            });
        }
    }

    public void downloadDatasetCallback(@Nullable BluetoothResponseCallback callback) {
        sendTelegram(new byte[]{kZTF_STX, 0x05, kZTF_DOWNLOAD_DATASET}, callback);
    }

    /**
     * Maps a device error code to an exception that keeps the code. Any other byte gets a message
     * with the code in hex; for example, 0xF6 gives "Exception byte not implemented yet: f6".
     */
    public BluetoothResponseException errorWith(byte errorByte) {

        switch (errorByte) {

            case kZTF_ERROR_COMMAND:
                return new BluetoothResponseException(errorByte, "Unknown Command");
            case kZTF_ERROR_DATA_OUT_RANGE:
                return new BluetoothResponseException(errorByte, "Data out of range");
            case kZTF_ERROR_BLOCKED:
                return new BluetoothResponseException(errorByte, "Blocked by external signal");
            case kZTF_ERROR_CHECKSUM:
                return new BluetoothResponseException(errorByte, "Checksum Error");
            case kZTF_INVALID_LOCK_COND:
                return new BluetoothResponseException(errorByte, "Invalid Lock Condition");
            case kZTF_ERROR_UNDEFINED:
                return new BluetoothResponseException(errorByte, "Undefined Error");
        }

        return new BluetoothResponseException(errorByte, String.format("Exception byte not implemented yet: %x", errorByte));
    }

    /**
     * Same messages as errorWith, but as a plain Exception that does not carry the code.
     */
    public Exception exceptionWith(byte errorByte) {
        switch (errorByte) {

            case kZTF_ERROR_COMMAND:
                return new Exception("Unknown Command");
            case kZTF_ERROR_DATA_OUT_RANGE:
                return new Exception("Data out of range");
            case kZTF_ERROR_BLOCKED:
                return new Exception("Blocked by external signal");
            case kZTF_ERROR_CHECKSUM:
                return new Exception("Checksum Error");
            case kZTF_INVALID_LOCK_COND:
                return new Exception("Invalid Lock Condition");
            case kZTF_ERROR_UNDEFINED:
                return new Exception("Undefined Error");
        }

        return new Exception(String.format("Exception byte not implemented yet: %x", errorByte));
    }

    /**
     * This is the same command byte the constructor stores in authCommandToSend.
     */
    public void openAutocloseCallback(BluetoothResponseCallback callback) {
        sendTelegram(new byte[]{kZTF_STX, 0x05, kZTF_OPEN_AUTOCLOSE}, callback);
    }

    public void openHoldModeCallback(BluetoothResponseCallback callback) {
        sendTelegram(new byte[]{kZTF_STX, 0x05, kZTF_OPEN_HOLD}, callback);
    }

    public void readAutocloseTimeCallback(BluetoothResponseCallback callback) {
        sendTelegram(new byte[]{kZTF_STX, 0x05, kZTF_READ_AUTOCLOSE_TIME}, callback);
    }

    public void readTimeDelayConfigurationCallback(BluetoothResponseCallback callback) {
        sendTelegram(new byte[]{kZTF_STX, 0x05, kZTF_READ_TIME_DELAY}, callback);
    }

    public void requestLockStatusCallback(BluetoothResponseCallback callback) {
        sendTelegram(new byte[]{kZTF_STX, 0x05, kZTF_REQUEST_STATUS}, callback);
    }

    /**
     * pendingAutocloseTime is recorded before sending. The telegram is STX, length 6, command and
     * value, which makes six bytes once checksum and ETX are added.
     */
    public void sendAutocloseTime(byte autocloseTime, BluetoothResponseCallback callback) {
        byte[] telegrams = new byte[] {kZTF_STX, 6, kZTF_SET_AUTOCLOSE_TIME, autocloseTime};
        pendingAutocloseTime = autocloseTime;
        sendTelegram(telegrams, callback);
    }

    /**
     * Once the device acknowledges, the opening argument becomes timeDelay and the closing
     * argument becomes openingWindow.
     */
    public void sendTimeDelay(byte opening, byte closing, BluetoothResponseCallback callback) {
        byte[] telegrams = new byte[] {kZTF_STX, 7, kZTF_SET_TIME_DELAY, opening, closing};
        pendingTimeDelay = opening;
        pendingOpeningWindow = closing;
        sendTelegram(telegrams, callback);
    }

    /**
     * Example: a 20-byte dataset gives a 23-byte buffer with length byte 25, and sendTelegram
     * sends the 25 bytes as two frames of 16 and 9. The cast keeps only the low byte, so a dataset
     * above 250 bytes wraps the length; for example, 251 bytes gives 0.
     */
    public void uploadDataset(byte[] dataset, int length, BluetoothResponseCallback callback) {

        // STX, length, command and the dataset; the length counts the checksum and ETX that
        // sendTelegram adds, as in the other telegrams.
        byte[] telegrams = ByteBuffer.allocate(dataset.length + 3)
                .put(kZTF_STX)
                .put((byte) (dataset.length + 5))
                .put(kZTF_UPLOAD_DATASET)
                .put(dataset)
                .array();

        int ttl = telegrams.length;

        sendTelegram(telegrams, callback);
    }

    /**
     * Decoded from the status byte by its lowest set bit, from 0x01 for ZTFBoltOpened up to 0x80
     * for ZTFOpenedEmergency, in declaration order.
     */
    public enum ZTFLockStatus {
        ZTFBoltOpened,
        ZTFBoltLocking,
        ZTFBoltLocked,
        ZTFBoltBlocked,
        ZTFOperationRunning,
        ZTFTimeDelayRunning,
        ZTFLowBattery,
        ZTFOpenedEmergency
    }
}
