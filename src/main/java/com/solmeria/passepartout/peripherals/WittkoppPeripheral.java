/*
 * Talks to a lock that uses a framed serial protocol, carried inside the Solmeria base class's
 * secure Bluetooth command 0xB0 with reply 0x30. Public request methods build a frame of STX,
 * length and command byte plus any data. sendTelegram appends an XOR checksum and ETX, splits the
 * frame into numbered blocks and sends them. didReceiveCommand collects reply blocks until the one
 * numbered 0xFF, and didReceiveTelegram then checks the frame, updates status and configuration
 * fields, and posts the outcome to the single stored callback. Each send replaces that shared
 * callback and clears the reassembly buffer, so overlapping requests share one callback.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class WittkoppPeripheral extends SolmeriaPeripheral {

    public static final String TAG = WittkoppPeripheral.class.getSimpleName();
    /**
     * Outer Bluetooth command that carries the frames. The frame command bytes below are a
     * separate code space, so SET_AUTOCLOSE_TIME sharing the value 0xB0 does not clash with it.
     */
    public static final byte kPhoneToDevice_SEND_COMM = (byte) 0xB0;
    public static final byte kDeviceToPhone_RESP_SEND_COMM = (byte) 0x30;

    public static final byte kWittkopp_STX = 0x02;        // Start of Text
    public static final byte kWittkopp_ETX = 0x03;        // End   of Text
    /**
     * In a reply frame, index 3 holds ACK on success. Any other value there is a failure, with the
     * error code read from index 4.
     */
    public static final byte kWittkopp_ACK = 0x06;        // Acknowledge
    public static final byte kWittkopp_NAK = 0x15;        // Not Acknowledged
    public static final byte kWittkopp_SET_AUTOCLOSE_TIME = (byte) 0xB0;
    public int autocloseTime;
    public static final byte kWittkopp_SET_TIME_DELAY = (byte) 0xB1;
    public int timeDelay;
    public int openingWindow;
    public static final byte kWittkopp_REQUEST_STATUS = (byte) 0xC0;
    public LockStatus lockStatus;
    public int timeDelayRemainingTime;
    public int openingWindowRemainingTime;
    public static final byte kWittkopp_READ_TIME_DELAY = (byte) 0xC1;
    public static final byte kWittkopp_READ_AUTOCLOSE_TIME = (byte) 0xC2;
    public static final byte kWittkopp_UPLOAD_DATASET = (byte) 0xD3;
    public static final byte kWittkopp_DOWNLOAD_DATASET = (byte) 0xD4;
    public static final byte kWittkopp_CLOSE = (byte) 0xA2;
    public static final byte kWittkopp_OPEN_AUTOCLOSE = (byte) 0xA0;
    public static final byte kWittkopp_OPEN_HOLD = (byte) 0xA1;
    /**
     * Error codes read from index 4 of a refused reply and turned into messages by exceptionWith.
     */
    public static final byte kWittkopp_ERROR_UNDEFINED = (byte) 0xFF;
    public static final byte kWittkopp_INVALID_LOCK_COND = (byte) 0xF5;
    public static final byte kWittkopp_ERROR_CHECKSUM = (byte) 0xF4;
    public static final byte kWittkopp_ERROR_BLOCKED = (byte) 0xF3;
    public static final byte kWittkopp_ERROR_DATA_OUT_RANGE = (byte) 0xF2;
    public static final byte kWittkopp_ERROR_COMMAND = (byte) 0xF1;
    /**
     * Largest frame block sent in one Bluetooth command: a frame is split into blocks of at most
     * this many bytes.
     */
    public static final int MAX_SEQUENCER_SIZE = 16;
    private int sequenceCounter = 0;
    /**
     * Values sent by sendAutocloseTime and sendTimeDelay, kept until the reply arrives. The
     * time-delay pair is copied to the public fields on ACK.
     */
    private int pendingAutocloseTime;
    private int pendingTimeDelay;
    private int pendingOpeningWindow;
    /**
     * Reply blocks collected by didReceiveCommand until the last one arrives.
     */
    private ArrayList<byte[]> pendingTelegrams = new ArrayList<>();
    private int sequenceIndex = 0;
    /**
     * Outgoing blocks of the current frame, rebuilt by every sendTelegram call.
     */
    private ArrayList<byte[]> telegramSequencer = new ArrayList<>();

    public WittkoppPeripheral(BluetoothDevice device, String instanceId, Context context) {
        super(device, instanceId, context);
    }

    /**
     * The frame must hold at least two bytes, since the checksum starts at index 1. When
     * disconnected or unauthenticated, the failure is reported to the callback with code 0 and
     * nothing is sent.
     */
    private void sendTelegram(byte[] telegram, BluetoothResponseCallback responseCommandCallback) {

        String errorMessage = null;

        if (!isConnected()) {
            errorMessage = "ILLEGAL STATE: not connected";
        } else if (!isAuthenticated) {
            errorMessage = "ILLEGAL STATE: not authenticated";
        }

        if (errorMessage != null) {
            LogHelperLib.e(TAG, errorMessage);
            if (responseCommandCallback != null) {
                responseCommandCallback.callback(false, new BluetoothResponseException(0, errorMessage));
            }
            return;
        }

        // Stored before sending so that replies, later posted by didReceiveTelegram, reach this
        // caller. Any earlier pending callback is replaced.
        this.responseCommandCallback = responseCommandCallback;

        commandToSend = kPhoneToDevice_SEND_COMM;
        commandToSendRequiresAuthentication = true;
        setExpectedCommandResponse(kDeviceToPhone_RESP_SEND_COMM);

        byte[] headerInfoChecksum = new byte[telegram.length + 2];

        System.arraycopy(telegram, 0, headerInfoChecksum, 0, telegram.length);

        // XOR over every byte after STX. Example: close {02 05 A2} gives 05 ^ A2 = A7, so the
        // frame becomes 02 05 A2 A7 03, five bytes, which matches its length byte 0x05.
        byte xorTelegram = telegram[1];
        for (int i = 2; i < telegram.length; ++i) {
            xorTelegram = (byte) (xorTelegram ^ telegram[i]);
        }

        headerInfoChecksum[headerInfoChecksum.length - 2] = xorTelegram;
        headerInfoChecksum[headerInfoChecksum.length - 1] = kWittkopp_ETX;

        // Clearing the reply buffer here drops any half-received reply, so blocks of an older
        // reply are not joined to the next one.
        telegramSequencer.clear();
        pendingTelegrams.clear();

        // Example sizes: a 20-byte frame yields blocks of 16 and 4, and the loop stops once
        // packetLength reaches zero. Each frame built in this class is 5 to 7 bytes long and so
        // yields a single block.
        int packetLength = headerInfoChecksum.length;
        int blockSize = packetLength;

        while (true) {
            if (blockSize > MAX_SEQUENCER_SIZE) {
                blockSize = MAX_SEQUENCER_SIZE;
            }

            packetLength -= blockSize;

            byte[] packet = new byte[blockSize];

            System.arraycopy(headerInfoChecksum, 0, packet, 0, blockSize);

            telegramSequencer.add(packet);

            if (packetLength <= 0) {
                break;
            } else {
                blockSize = packetLength;
            }
        }

        LogHelperLib.e(TAG, "wittkopp telegram: " + headerInfoChecksum);
        LogHelperLib.e(TAG, "sequencer content: " + telegramSequencer);

        for (int position = 0; position < telegramSequencer.size(); position++) {

            byte[] chunk = telegramSequencer.get(position);
            // The last block is numbered 0xFF and earlier ones 1, 2 and so on, mirroring how
            // didReceiveCommand detects the end of a reply. A single-block frame is therefore sent
            // as 0xFF.
            byte sequenceNumber = position == telegramSequencer.size() - 1 ? (byte) 0xFF : (byte) (position + 1);

            // Block payload: the SEND_COMM byte twice, the sequence number, then the block bytes.
            byte[] payload = new byte[chunk.length + 3];

            payload[0] = kPhoneToDevice_SEND_COMM;
            payload[1] = kPhoneToDevice_SEND_COMM;
            payload[2] = sequenceNumber;

            System.arraycopy(chunk, 0, payload, 3, chunk.length);

            authProtocol.sendSecureCommand(payload);
        }
    }

    @Override
    public void didReceiveCommand(byte command, byte[] data) {
        if (kDeviceToPhone_RESP_SEND_COMM == command && isAuthenticated) {
            LogHelperLib.i(TAG, "RESP_SEND_COMM");

            // A reply of fewer than three bytes lacks the block header. It goes on to
            // didReceiveTelegram as null, so the caller gets the 'telegram too short' failure.
            // Exactly three bytes gives an empty block.
            if (data == null || data.length < 3) {
                didReceiveTelegram(null);
                return;
            }

            // A telegram comes in blocks, each after the doubled command byte and its sequence
            // number; the last one is numbered 0xFF.
            byte[] block = new byte[data.length - 3];
            System.arraycopy(data, 3, block, 0, block.length);
            pendingTelegrams.add(block);

            // 0xFF is -1 as a signed byte, so any negative number ends the frame, while 1 to 127
            // mean more blocks follow.
            if (data[2] >= 0) {
                // more blocks follow
                return;
            }

            // Blocks are joined in arrival order, and the buffer is cleared before dispatch so it
            // is ready for the next reply.
            ByteArrayOutputStream telegram = new ByteArrayOutputStream();
            for (byte[] received : pendingTelegrams) telegram.write(received, 0, received.length);
            pendingTelegrams.clear();
            didReceiveTelegram(telegram.toByteArray());
        } else {
            super.didReceiveCommand(command, data);
        }
    }

    public void closeCallback(BluetoothResponseCallback responseCommandCallback) {
        sendTelegram(new byte[]{kWittkopp_STX, 0x05, kWittkopp_CLOSE}, responseCommandCallback);
    }

    /**
     * Reply frame layout: STX, length, the echoed command, an ACK or failure marker at index 3,
     * then data or an error code from index 4. Every outcome is posted through handler rather than
     * called inline. A reply with an unlisted command, or one arriving while unauthenticated,
     * leaves the callback uncalled.
     */
    public void didReceiveTelegram(byte[] telegram) {
        boolean authenticated = isAuthenticated;
        if (telegram == null || telegram.length < 4) {

            LogHelperLib.e(TAG, "FATAL ERROR: telegram too short");
            if (responseCommandCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseCommandCallback.callback(false, new BluetoothResponseException("telegram too short"));
                    }
                });
            }
            return;
        }
        if (kWittkopp_STX != telegram[0]) {

            LogHelperLib.e(TAG, "FATAL ERROR: STX not found");
            if (responseCommandCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseCommandCallback.callback(false, new BluetoothResponseException("STX not found"));
                    }
                });
            }
            return;
        }

        // The length byte is read only for logging.
        byte length = telegram[1];
        byte command = telegram[2];
        boolean ack = kWittkopp_ACK == telegram[3];

        LogHelperLib.i(TAG, String.format(Locale.getDefault(), "didReceiveTelegram command: %x - length: %d", command, length));

        if (kWittkopp_OPEN_AUTOCLOSE == command && authenticated) {
            LogHelperLib.i(TAG, "RESP_OPEN_AUTOCLOSE");

            if (responseCommandCallback == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The runnable captures this reply's ack and telegram. On failure, the error
                    // code at index 4 becomes the exception.
                    responseCommandCallback.callback(ack, ack ? null : exceptionFrom(telegram));
                }
            });

        } else if (kWittkopp_OPEN_HOLD == command && authenticated) {
            LogHelperLib.i(TAG, "RESP_OPEN_HOLD");

            if (responseCommandCallback == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    responseCommandCallback.callback(ack, ack ? null : exceptionFrom(telegram));
                }
            });


        } else if (kWittkopp_CLOSE == command && authenticated) {
            LogHelperLib.i(TAG, "RESP_CLOSE");

            if (responseCommandCallback == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    responseCommandCallback.callback(ack, ack ? null : exceptionFrom(telegram));
                }
            });


        } else if (kWittkopp_SET_AUTOCLOSE_TIME == command && authenticated) {
            LogHelperLib.i(TAG, "RESP_SET_AUTOCLOSE_TIME");

            if (responseCommandCallback == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    responseCommandCallback.callback(ack, ack ? null : exceptionFrom(telegram));
                }
            });


        } else if (kWittkopp_SET_TIME_DELAY == command && authenticated) {
            LogHelperLib.i(TAG, "RESP_SET_TIME_DELAY");

            // Only an ACK commits the values stored by sendTimeDelay, so a refusal leaves the
            // previous ones in place.
            if (ack) {
                timeDelay = pendingTimeDelay;
                openingWindow = pendingOpeningWindow;
            }

            if (responseCommandCallback == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    responseCommandCallback.callback(ack, ack ? null : exceptionFrom(telegram));
                }
            });


        } else if (kWittkopp_REQUEST_STATUS == command && authenticated) {
            LogHelperLib.i(TAG, "RESP_REQUEST_STATUS");

            // A refused or short reply still reaches the caller, as a failure.
            if (!ack || telegram.length < 5) {
                if (responseCommandCallback == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseCommandCallback.callback(false, exceptionFrom(telegram));
                    }
                });
                return;
            }

            // Bits are tested from 0x01 upward and the first set one wins. So 0x21 reports
            // BoltOpened and ignores the remaining times, while 0x20 alone reports
            // TimeDelayRunning. A status byte of zero leaves lockStatus unchanged.
            byte statusByte = telegram[4];

            if ((statusByte & 0x01) == 0x01) {
                lockStatus = LockStatus.BoltOpened;
            } else if ((statusByte & 0x02) != 0) {
                lockStatus = LockStatus.BoltLocking;
            } else if ((statusByte & 0x04) != 0) {
                lockStatus = LockStatus.BoltLocked;
            } else if ((statusByte & 0x08) != 0) {
                lockStatus = LockStatus.BoltBlocked;
            } else if ((statusByte & 0x10) != 0) {
                lockStatus = LockStatus.OperationRunning;
            } else if ((statusByte & 0x20) != 0) {
                lockStatus = LockStatus.TimeDelayRunning;

                // The remaining times follow the status byte at [4].
                if (telegram.length > 5) {
                    // Each remaining-time byte is read only when present, so a six-byte reply
                    // updates just the time-delay value.
                    timeDelayRemainingTime = telegram[5];
                }
                if (telegram.length > 6) {
                    openingWindowRemainingTime = telegram[6];
                }
            } else if ((statusByte & 0x40) != 0) {
                lockStatus = LockStatus.LowBattery;
            } else if ((statusByte & 0x80) != 0) {
                lockStatus = LockStatus.OpenedEmergency;
            }

            if (responseCommandCallback == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // ack is true on this path, so the callback receives success with no
                    // exception.
                    responseCommandCallback.callback(ack, ack ? null : exceptionWith(telegram[4]));
                }
            });


        } else if (kWittkopp_READ_TIME_DELAY == command && authenticated) {
            LogHelperLib.i(TAG, "RESP_READ_TIME_DELAY");

            // The values follow the acknowledge byte at [3].
            if (ack && telegram.length > 5) {
                timeDelay = telegram[4];
                openingWindow = telegram[5];
            }

            if (responseCommandCallback == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    responseCommandCallback.callback(ack, ack ? null : exceptionFrom(telegram));
                }
            });


        } else if (kWittkopp_READ_AUTOCLOSE_TIME == command && authenticated) {
            LogHelperLib.i(TAG, "RESP_READ_AUTOCLOSE_TIME");

            // Needs at least five bytes, since the value sits at index 4, after the ACK.
            if (ack && telegram.length > 4) {
                autocloseTime = telegram[4];
            }

            if (responseCommandCallback == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    responseCommandCallback.callback(ack, ack ? null : exceptionFrom(telegram));
                }
            });

        }
    }

    /**
     * Every request without data is a five-byte frame of STX, length 5 and the command, to which
     * sendTelegram adds checksum and ETX.
     */
    public void downloadDatasetCallback(BluetoothResponseCallback responseCommandCallback) {
        sendTelegram(new byte[]{kWittkopp_STX, 0x05, kWittkopp_DOWNLOAD_DATASET}, responseCommandCallback);
    }

    /**
     * A refused reply without an error byte gets a generic exception instead of an index error.
     */
    private BluetoothResponseException exceptionFrom(byte[] telegram) {
        if (telegram.length > 4) {
            return exceptionWith(telegram[4]);
        }
        return new BluetoothResponseException("telegram too short");
    }

    /**
     * The error byte is matched against the constants as a signed byte. For example, 0xF4 gives
     * 'Checksum Error'. An unknown code produces an exception carrying only a hex message and no
     * code.
     */
    public BluetoothResponseException exceptionWith(byte exception) {

        switch (exception) {
            case kWittkopp_ERROR_COMMAND:
                return new BluetoothResponseException(exception, "Unknown Command");
            case kWittkopp_ERROR_DATA_OUT_RANGE:
                return new BluetoothResponseException(exception, "Data out of range");
            case kWittkopp_ERROR_BLOCKED:
                return new BluetoothResponseException(exception, "Blocked by external signal");
            case kWittkopp_ERROR_CHECKSUM:
                return new BluetoothResponseException(exception, "Checksum Error");
            case kWittkopp_ERROR_UNDEFINED:
                return new BluetoothResponseException(exception, "Undefined Error");
            case kWittkopp_INVALID_LOCK_COND:
                return new BluetoothResponseException(exception, "Invalid Lock Condition");
            default:
                return new BluetoothResponseException(String.format("Exception byte not implemented yet: %x", exception));
        }
    }

    public void openAutocloseCallback(BluetoothResponseCallback responseCommandCallback) {
        sendTelegram(new byte[]{kWittkopp_STX, 0x05, kWittkopp_OPEN_AUTOCLOSE}, responseCommandCallback);
    }

    public void openHoldModeCallback(BluetoothResponseCallback responseCommandCallback) {
        sendTelegram(new byte[]{kWittkopp_STX, 0x05, kWittkopp_OPEN_HOLD}, responseCommandCallback);
    }

    public void readAutocloseTimeCallback(BluetoothResponseCallback responseCommandCallback) {
        sendTelegram(new byte[]{kWittkopp_STX, 0x05, kWittkopp_READ_AUTOCLOSE_TIME}, responseCommandCallback);
    }

    public void readTimeDelayConfigurationCallback(BluetoothResponseCallback responseCommandCallback) {
        sendTelegram(new byte[]{kWittkopp_STX, 0x05, kWittkopp_READ_TIME_DELAY}, responseCommandCallback);
    }

    public void requestLockStatusCallback(BluetoothResponseCallback responseCommandCallback) {
        sendTelegram(new byte[]{kWittkopp_STX, 0x05, kWittkopp_REQUEST_STATUS}, responseCommandCallback);
    }

    /**
     * The int is cast to one byte, so only its low 8 bits are sent, while pendingAutocloseTime
     * keeps the full int. The frame is six bytes long once checksum and ETX are added.
     */
    public void sendAutocloseTime(int time, BluetoothResponseCallback responseCommandCallback) {
        byte[] telegram = new byte[]{kWittkopp_STX, 0x06, kWittkopp_SET_AUTOCLOSE_TIME, (byte) time};
        pendingAutocloseTime = time;
        sendTelegram(telegram, responseCommandCallback);
    }

    /**
     * The seven-byte frame carries both values. They are copied to timeDelay and openingWindow
     * only when the lock acknowledges.
     */
    public void sendTimeDelay(byte timeDelay, byte openingWindow, BluetoothResponseCallback responseCommandCallback) {
        byte[] telegram = new byte[]{kWittkopp_STX, 0x07, kWittkopp_SET_TIME_DELAY, timeDelay, openingWindow};

        pendingTimeDelay = timeDelay;
        pendingOpeningWindow = openingWindow;
        sendTelegram(telegram, responseCommandCallback);
    }

    public void uploadDataset(byte[] array, int size, BluetoothResponseCallback responseCommandCallback) {
        //TODO: wittkopp uploadDataset not implemented yet
        LogHelperLib.e(TAG, "not implemented yet");
    }

    /**
     * Chosen from the status byte in didReceiveTelegram, one value per bit, from 0x01 for
     * BoltOpened to 0x80 for OpenedEmergency, in declaration order.
     */
    public enum LockStatus {
        BoltOpened,
        BoltLocking,
        BoltLocked,
        BoltBlocked,
        OperationRunning,
        TimeDelayRunning,
        LowBattery,
        OpenedEmergency,
    }
}
