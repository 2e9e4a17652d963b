/*
 * Switches a device's NFC mode over the authenticated link and records the result. activate
 * encodes the requested mode and interval, keeps them as pending values and calls sendNfcCommand.
 * sendNfcCommand checks the connection state and then sends a 20-byte frame. When the 0x18 reply
 * arrives, didReceiveCommand copies the pending values into the public fields, reads the reported
 * status and posts the stored callback to the handler.
 */
package com.solmeria.passepartout.peripherals;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

public class NearSolmeriaPeripheral extends SolmeriaPeripheral {

    public static final byte kPhoneToDevice_SET_NFC = (byte) 0x98;
    public static final byte kDeviceToPhone_RESP_SET_NFC = (byte) 0x18;
    private static final String logTag = "NearSolmeriaPeripheral";
    public byte[] NFCTransmittedData;
    public int transmissionInterval;
    public boolean NFCActive;
    public boolean isTransmitter;
    /**
     * Callback of the latest request; it is answered when the 0x18 reply arrives.
     */
    private BluetoothResponseCallback activationCallback;
    /**
     * Sixteen bytes copied after the header into bytes 4 to 19 of each NFC frame.
     */
    private final byte[] nfcPayload = new byte[]{(byte) 0x0f, (byte) 0x01, (byte) 0x04, (byte) 0x03,
            (byte) 0x04, (byte) 0x05, (byte) 0x0b, (byte) 0x07, (byte) 0x08, (byte) 0x09, (byte) 0x0e,
            (byte) 0x0b, (byte) 0x0c, (byte) 0x06, (byte) 0x0e, (byte) 0x0f};
    private boolean nfcStatus;
    /**
     * Requested settings are held here until the device confirms them, so the public fields change
     * only on a valid reply.
     */
    private boolean pendingNfcActive;
    private boolean pendingTransmitter;
    private int pendingInterval;

    /**
     * Turns off requiresAuthentication in the parent and turns on slowBluetoothAnnounce;
     * everything else is inherited.
     */
    public NearSolmeriaPeripheral(BluetoothDevice bluetoothDevice, String secondaryAddress, Context context) {
        super(bluetoothDevice, secondaryAddress, context);
        this.requiresAuthentication = false;
        this.slowBluetoothAnnounce = true;
    }

    /**
     * Sends nothing if a check fails and answers the callback at once on the calling thread: when
     * not connected, when not authenticated, or when powerLevel is above 100. The frame is the
     * command byte twice, then the state byte, the interval byte and the 16-byte payload.
     */
    private void sendNfcCommand(byte nfcState, byte globalInterval, final BluetoothResponseCallback callback) {
        if (!this.isConnected()) {
            LogHelperLib.e(logTag, "ILLEGAL STATE: not connected");
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException("not connected"));
            }
            return;
        }
        if (!this.isAuthenticated) {
            LogHelperLib.e(logTag, "ILLEGAL STATE: not authenticated");
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException("not authenticated"));
            }
            return;
        }
        if (this.powerLevel > 100) {
            LogHelperLib.e(logTag, "ILLEGAL ARGUMENT: powerLevel > 100 not acceptable");
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException("powerLevel > 100 not acceptable"));
            }
            return;
        }
        this.activationCallback = callback;
        this.commandToSend = kPhoneToDevice_SET_NFC;
        this.commandToSendRequiresAuthentication = true;
        this.setExpectedCommandResponse(kDeviceToPhone_RESP_SET_NFC);
        byte[] data = new byte[20];
        data[0] = kPhoneToDevice_SET_NFC;
        data[1] = kPhoneToDevice_SET_NFC;
        data[2] = nfcState;
        data[3] = globalInterval;
        for (int i = 0; i < this.nfcPayload.length; i++) {
            data[4 + i] = this.nfcPayload[i];
        }
        this.authProtocol.sendSecureCommand("sendNFCcommand", data, callback);
    }

    public void activate(boolean nfcStatus, boolean isTransmitter, int interval, final BluetoothResponseCallback callback) {
        // Bit 1 marks transmitter and bit 0 marks on, so transmitter and on gives 3, and receiver
        // and off gives 0. The interval is cut to its low byte, so 300 is sent as 44.
        byte nfcState = (byte) ((isTransmitter ? 1 << 1 : 0) + (nfcStatus ? 1 << 0 : 0));
        byte globalInterval = (byte) interval;
        this.pendingNfcActive = nfcStatus;
        this.pendingTransmitter = isTransmitter;
        this.pendingInterval = interval;
        this.sendNfcCommand(nfcState, globalInterval, callback);
    }

    /**
     * Uses an interval of 4.
     */
    public void activate(boolean nfcStatus, boolean isTransmitter, final BluetoothResponseCallback callback) {
        activate(nfcStatus, isTransmitter, 4, callback);
    }

    @Override
    public void didReceiveCommand(byte receivedCommand, byte[] commandParameters) {
        if (kDeviceToPhone_RESP_SET_NFC == receivedCommand && this.isAuthenticated) {
            LogHelperLib.e(logTag, "RESP_SET_NFC");
            // A reply shorter than 3 bytes fails the request and leaves the pending settings
            // uncommitted.
            if (commandParameters == null || commandParameters.length < 3) {
                LogHelperLib.e(logTag, "INVALID RESP_SET_NFC LENGTH");
                final BluetoothResponseCallback callback = this.activationCallback;
                if (callback != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(false, new BluetoothResponseException("invalid response"));
                        }
                    });
                }
                return;
            }
            this.NFCActive = this.pendingNfcActive;
            this.isTransmitter = this.pendingTransmitter;
            this.transmissionInterval = this.pendingInterval;
            synchronized (this) {
                // Bit 0 of parameter byte 2 is the reported status; it is written under the same
                // lock that getNFCStatus reads with.
                this.nfcStatus = (commandParameters[2] & 0x01) == 0x01;
                final BluetoothResponseCallback callback = this.activationCallback;
                if (callback != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(true, null);
                        }
                    });
                }
            }
        } else {
            super.didReceiveCommand(receivedCommand, commandParameters);
        }
    }

    /**
     * Reports false whenever the last confirmed mode is transmitter, whatever the device reported;
     * otherwise it returns the stored status.
     */
    public boolean getNFCStatus() {
        synchronized (this) {
            return this.isTransmitter ? false : this.nfcStatus;
        }
    }

}
