/*
 * Controls two outputs of a peripheral, a door and an immobilizer, through two authenticated
 * exchanges. GET_OUT_AM reads their current states, and SEND_OUT_AM sets them along with a pin.
 * Each send stores its callback in a field, records the request and expected reply bytes in
 * inherited state, and hands the frame to authProtocol. didReceiveCommand later decodes the reply,
 * updates doorStatus and immobilizerStatus, and posts the stored callback to handler. execute
 * chains connect, SEND_OUT_AM and then GET_OUT_AM. Each callback lives in a single field, so a
 * second request of the same kind sent before the reply arrives replaces the first callback.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.models.PPLPeripheralUsage;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;

public class SolmeriaFleetPeripheral extends SolmeriaPeripheral {
    /**
     * Decoded state of one output; it stays Unknown until a reply carrying byte value 1 or 2 for
     * that output arrives.
     */
    public enum SolmeriaAMStatus {
        SolmeriaAMStatusUnknown,
        SolmeriaAMStatusActivated,
        SolmeriaAMStatusDeactivated,
    }

    /**
     * Requested action for one output, sent in the SEND_OUT_AM frame as 0 for None, 1 for Activate
     * and 2 for Deactivate.
     */
    public enum SolmeriaAMCommand {
        SolmeriaAMCommandNone,
        SolmeriaAMCommandActivate,
        SolmeriaAMCommandDeactivate
    }

    /**
     * Each reply byte equals its request byte minus 0x80, so 0x97 is answered by 0x17 and 0x98 by
     * 0x18.
     */
    public static final byte kPhoneToDevice_SEND_OUT_AM             = (byte)0x97;
    public static final byte kPhoneToDevice_GET_OUT_AM              = (byte)0x98;

    /**
     * didReceiveCommand matches these codes only while the peripheral is authenticated; otherwise
     * they pass to the parent.
     */
    public static final byte kDeviceToPhone_RESP_SEND_OUT_AM        = (byte)0x17;
    public static final byte kDeviceToPhone_RESP_GET_OUT_AM         = (byte)0x18;

    /**
     * Both are updated from bytes 2 and 3 of either reply; a byte other than 1 or 2 leaves the
     * previous value in place.
     */
    public SolmeriaAMStatus doorStatus = SolmeriaAMStatus.SolmeriaAMStatusUnknown;
    public SolmeriaAMStatus immobilizerStatus = SolmeriaAMStatus.SolmeriaAMStatusUnknown;
    /**
     * When true, execute drives the immobilizer opposite to the door; when false, execute sends
     * None, which leaves the immobilizer unchanged.
     */
    public boolean immobilizerInstalled = false;

    /**
     * The posted reply handlers read these fields when they run, not when the request was made, so
     * the callback stored most recently is the one notified.
     */
    protected BluetoothResponseCallback respOutCallback;
    protected BluetoothResponseCallback getOutCallback;

    public SolmeriaFleetPeripheral(BluetoothDevice bluetoothDevice, String advertisedName, Context context) {
        super(bluetoothDevice, advertisedName, context);
    }

    /**
     * Sends the two-byte frame {0x98, 0x98}. Unlike commandDoorImmobilizerCallback, this method
     * has no authentication guard of its own; the reply is decoded only while authenticated. A
     * null callback still lets the reply update the statuses, but no caller is notified.
     */
    public void readStatusesCallback(@Nullable BluetoothResponseCallback getOutCallback) {
        this.getOutCallback = getOutCallback;
        // These inherited fields are set before the send, so they describe this request by the
        // time the reply comes back.
        commandToSend = kPhoneToDevice_GET_OUT_AM;
        setExpectedCommandResponse(kDeviceToPhone_RESP_GET_OUT_AM);
        commandToSendRequiresAuthentication = true;

        byte[] data = ByteBuffer.allocate(2)
                .put(commandToSend)
                .put(commandToSend)
                .array();

        print("GET_OUT_AM ", data);
        authProtocol.sendSecureCommand("GET_OUT_AM", data);
    }

    /**
     * Checks the pin and authentication first and reports any failure synchronously with code 11,
     * 12 or 13. Each failure returns before any field is touched, so an earlier pending callback
     * stays registered.
     */
    public void commandDoorImmobilizerCallback(@NonNull SolmeriaAMCommand door, @NonNull SolmeriaAMCommand immo, @Nullable BluetoothResponseCallback respOutCallback) {
        // This six-character value passes both checks below; a value of 3 or 7 characters would be
        // rejected with code 12.
        String libPin = "FFFFFF";

        if (libPin == null || libPin.length() == 0) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: pin");
            if (respOutCallback != null) {
                respOutCallback.callback(false, new BluetoothResponseException(11, "ILLEGAL ARGUMENT: pin"));
            }
            return;
        }

        if (libPin.length() < 4 || libPin.length() > 6) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: pin length: " + libPin.length());
            if (respOutCallback != null) {
                respOutCallback.callback(false, new BluetoothResponseException(12, "ILLEGAL ARGUMENT: pin length"));
            }
            return;
        }

        // This check runs before anything is stored or sent, so an unauthenticated call never
        // reaches authProtocol.
        if (!isAuthenticated) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL STATE: not authenticated");
            if (respOutCallback != null) {
                respOutCallback.callback(false, new BluetoothResponseException(13, "ILLEGAL STATE: not authenticated"));
            }
            return;
        }

        this.respOutCallback = respOutCallback;
        commandToSend = kPhoneToDevice_SEND_OUT_AM;
        setExpectedCommandResponse(kDeviceToPhone_RESP_SEND_OUT_AM);
        commandToSendRequiresAuthentication = true;

        // Byte 4 of the frame is always zero.
        byte second = (byte)0;
        // Maps each command to 0, 1 or 2; for example, door Activate with immobilizer None gives
        // the bytes 1 and 0.
        byte doorValue = door == SolmeriaAMCommand.SolmeriaAMCommandActivate ? (byte) 1 : door == SolmeriaAMCommand.SolmeriaAMCommandDeactivate ? (byte) 2 : (byte)0;
        byte immoValue = immo == SolmeriaAMCommand.SolmeriaAMCommandActivate ? (byte) 1 : immo == SolmeriaAMCommand.SolmeriaAMCommandDeactivate ? (byte) 2 : (byte)0;

        ByteBuffer buffer = SolmeriaPeripheralPin.pinCodeWithString(libPin);

        // Frame layout is two copies of 0x97, the door byte, the immobilizer byte and a zero byte,
        // followed by the remaining bytes of the pin buffer. allocate(8) leaves room for three pin
        // bytes, and put throws BufferOverflowException if the buffer has more than three
        // remaining.
        byte[] data = ByteBuffer.allocate(8)
                .put(commandToSend)
                .put(commandToSend)
                .put(doorValue)
                .put(immoValue)
                .put(second)
                .put(buffer)
                .array();

        print("SEND_OUT_AM ", data);
        authProtocol.sendSecureCommand("SEND_OUT_AM", data);
    }

    /**
     * Each of the four shortcuts leaves the other output at None, so only one output changes; the
     * unlock methods use Activate and the lock methods use Deactivate.
     */
    public void unlockDoorCallback(@Nullable BluetoothResponseCallback respOutCallback) {
        commandDoorImmobilizerCallback(SolmeriaAMCommand.SolmeriaAMCommandActivate, SolmeriaAMCommand.SolmeriaAMCommandNone, respOutCallback);
    }

    public void lockDoorCallback(@Nullable BluetoothResponseCallback respOutCallback) {
        commandDoorImmobilizerCallback(SolmeriaAMCommand.SolmeriaAMCommandDeactivate, SolmeriaAMCommand.SolmeriaAMCommandNone, respOutCallback);
    }

    public void unlockImmobilizerCallback(@Nullable BluetoothResponseCallback respOutCallback) {
        commandDoorImmobilizerCallback(SolmeriaAMCommand.SolmeriaAMCommandNone, SolmeriaAMCommand.SolmeriaAMCommandActivate, respOutCallback);
    }

    public void lockImmobilizerCallback(@Nullable BluetoothResponseCallback respOutCallback) {
        commandDoorImmobilizerCallback(SolmeriaAMCommand.SolmeriaAMCommandNone, SolmeriaAMCommand.SolmeriaAMCommandDeactivate, respOutCallback);
    }

    // ---------------- BAS callbackMethods START

    @Override
    public void didReceiveCommand(byte command, final byte[] data) {
        // The authentication flag is captured once so both branch tests use the same value;
        // replies that arrive while unauthenticated fall through to the parent.
        final boolean isAuthenticated = this.isAuthenticated;
        if (command == kDeviceToPhone_RESP_SEND_OUT_AM && isAuthenticated) {
            print("RESP_SEND_OUT_AM", data);

            // The reply mirrors the request: data[2] holds the door, data[3] the immobilizer and
            // data[4] the result status. data must hold at least five bytes, or indexing throws
            // ArrayIndexOutOfBoundsException.
            byte doorValue = data[2];
            if (1 == doorValue) {
                doorStatus = SolmeriaAMStatus.SolmeriaAMStatusActivated;
            }
            else if (2 == doorValue) {
                doorStatus = SolmeriaAMStatus.SolmeriaAMStatusDeactivated;
            }

            byte immoValue = data[3];
            if (1 == immoValue) {
                immobilizerStatus = SolmeriaAMStatus.SolmeriaAMStatusActivated;
            }
            else if (2 == immoValue) {
                immobilizerStatus = SolmeriaAMStatus.SolmeriaAMStatusDeactivated;
            }

            // The status byte is used as an ordinal into SolmeriaCommandStatus.values(). Bytes are
            // signed, so values of 0x80 and above become negative and throw, as does any ordinal
            // past the last constant. The exception is caught and the status is left unknown.
            final byte solmeriaResponse = data[4];
            SolmeriaPeripheral.SolmeriaCommandStatus receivedStatus = null;
            try {
                receivedStatus = SolmeriaPeripheral.SolmeriaCommandStatus.values()[solmeriaResponse];
            }
            catch (Exception e) {
                LogHelperLib.e("PPLPeripheral", "Exception", e);
            }
            final boolean statusKnown = receivedStatus != null;
            final SolmeriaPeripheral.SolmeriaCommandStatus status = receivedStatus;
            // When the byte is unknown, commandStatus keeps its previous value.
            if (statusKnown) {
                commandStatus = receivedStatus;
            }
            bluetoothBenchmark.setSolmeriaTime(System.currentTimeMillis());
            // The result is delivered on handler's thread. The flags and the status are copied
            // into finals first so the Runnable sees this reply's values.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    BluetoothResponseException exception = null;

                    // An unknown byte yields success false with an exception that carries the raw
                    // byte. A known status other than OK and the three listed KO cases yields
                    // success false with a null exception.
                    if (!statusKnown) {
                        exception = new BluetoothResponseException(solmeriaResponse, "UNKNOWN RESPONSE STATUS");
                    }
                    else {
                        switch (status) {
                            case SolmeriaCommand_OK:
                                success = true;
                                break;
                            case SolmeriaCommand_KO_PIN_OR_PUK_NOT_FOUND:
                                exception = new BluetoothResponseException(solmeriaResponse, "PIN (OR PUK) NOT FOUND");
                                break;
                            case SolmeriaCommand_KO_PIN_OR_PUK_NOT_VALID:
                                exception = new BluetoothResponseException(solmeriaResponse, "PIN (OR PUK) NOT VALID");
                                break;
                            case SolmeriaCommand_KO_PIN_OR_PUK_VALID_WRONG_TIME:
                                exception = new BluetoothResponseException(solmeriaResponse, "PIN (OR PUK) VALID BUT WRONG TIME");
                                break;
                            default:
                                break;
                        }
                    }

                    // This is the field, read when the Runnable runs, not a copy taken when the
                    // reply arrived.
                    if (respOutCallback != null) {
                        respOutCallback.callback(success, exception);
                    }
                }
            });
        }
        else if (command == kDeviceToPhone_RESP_GET_OUT_AM && isAuthenticated) {
            print("RESP_GET_OUT_AM", data);

            // Decoded the same way as the SEND_OUT_AM reply; this reply carries no result status.
            byte doorValue = data[2];
            if (1 == doorValue) {
                doorStatus = SolmeriaAMStatus.SolmeriaAMStatusActivated;
            }
            else if (2 == doorValue) {
                doorStatus = SolmeriaAMStatus.SolmeriaAMStatusDeactivated;
            }

            byte immoValue = data[3];
            if (1 == immoValue) {
                immobilizerStatus = SolmeriaAMStatus.SolmeriaAMStatusActivated;
            }
            else if (2 == immoValue) {
                immobilizerStatus = SolmeriaAMStatus.SolmeriaAMStatusDeactivated;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Once a GET_OUT_AM reply is decoded, this always reports success with no
                    // exception.
                    if (getOutCallback != null) {
                        getOutCallback.callback(true, null);
                    }
                }
            });
        }
        else {
            // Every other command, and these two replies when unauthenticated, is handled by the
            // parent.
            super.didReceiveCommand(command, data);
        }
    }

    /**
     * Connects first, then sets the door and immobilizer from usage.command, then rereads the
     * statuses. finalCallback gets the read result when the command succeeds, or the SEND_OUT_AM
     * failure otherwise. If connecting fails, this code notifies only connectCallback, and
     * failureCallback is handed to the inherited connectCallback.
     */
    @Override
    public <T extends PPLPeripheralUsage> void execute(@NonNull final T usage, @NonNull final BluetoothResponseCallback connectingCallback, @NonNull final BluetoothResponseCallback connectCallback, @NonNull final BluetoothResponseCallback finalCallback, @NonNull final BluetoothResponseCallback failureCallback) {
        connectCallback(connectingCallback, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException exception) {
                if (connectCallback != null) {
                    connectCallback.callback(success, exception);
                }
                if (success == true) {
                    boolean impulseOpen = false;
                    // Open, Activate and Impulse count as opening; every other command locks.
                    switch (usage.command) {
                        case SolmeriaCommandOpen:
                            impulseOpen = true;
                            break;
                        case SolmeriaCommandActivate:
                            impulseOpen = true;
                            break;
                        case SolmeriaCommandImpulse:
                            impulseOpen = true;
                            break;
                        default:
                            break;
                    }
                    // For example, Open with immobilizerInstalled true gives door Activate (1) and
                    // immobilizer Deactivate (2). A locking command with it true gives 2 and 1.
                    // With it false, the immobilizer byte is 0.
                    SolmeriaFleetPeripheral.SolmeriaAMCommand door = impulseOpen == true ? SolmeriaAMCommand.SolmeriaAMCommandActivate : SolmeriaAMCommand.SolmeriaAMCommandDeactivate;
                    SolmeriaFleetPeripheral.SolmeriaAMCommand immo = SolmeriaAMCommand.SolmeriaAMCommandNone;
                    if (immobilizerInstalled == true) {
                        immo = impulseOpen == true ? SolmeriaAMCommand.SolmeriaAMCommandDeactivate : SolmeriaAMCommand.SolmeriaAMCommandActivate;
                    }
                    commandDoorImmobilizerCallback(door, immo, new BluetoothResponseCallback() {
                        @Override
                        public void callback(boolean success, BluetoothResponseException exception) {
                            if (success == true) {
                                // The status read runs only after a successful SEND_OUT_AM, so
                                // finalCallback sees the refreshed doorStatus and
                                // immobilizerStatus.
                                readStatusesCallback(new BluetoothResponseCallback() {
                                    @Override
                                    public void callback(boolean success, BluetoothResponseException exception) {
                                        if (finalCallback != null) {
                                            finalCallback.callback(success, exception);
                                        }
                                    }
                                });
                            }
                            else {
                                if (finalCallback != null) {
                                    finalCallback.callback(success, exception);
                                }
                            }
                        }
                    });
                }
            }
        }, failureCallback);
    }

    // ---------------- BAS callbackMethods END
}
