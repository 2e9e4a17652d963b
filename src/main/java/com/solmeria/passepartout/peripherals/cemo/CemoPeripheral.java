package com.solmeria.passepartout.peripherals.cemo;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * SolmeriaPeripheral for the Cemo init lock, with extra authenticated commands for init, logic mode,
 * diagnostics and user configuration.
 */
public class CemoPeripheral extends SolmeriaPeripheral {


    /**
     * Each response id is its request id with the top bit cleared: 0x91 gives 0x11, 0x95 gives
     * 0x15, 0x96 gives 0x16, 0xb0 gives 0x30, and 0x90 gives 0x10.
     */
    public static final byte kDeviceToPhone_RESP_INIT = (byte) 0x11;
    public static final byte kDeviceToPhone_CEMO_RESP_SET_CFG_USER = (byte) 0x15;
    public static final byte kDeviceToPhone_CEMO_RESP_REQ_DIAGN = (byte) 0x30;
    public static final byte kDeviceToPhone_CEMO_RESP_REQ_CFG_USER = (byte) 0x16;
    public static final byte kPhoneToDevice_INIT_SERR = (byte) 0x91;
    /**
     * Sub-commands, sent as the third byte of the 0x90 and 0x91 payloads.
     */
    public static final byte kCMD_SERR_STATUS = 0x00;
    public static final byte kCMD_SERR_OPEN_DAY = 0x01;
    public static final byte kCMD_SERR_OPEN_NIGHT = 0x02;
    public static final byte kCMD_SERR_SET_DAY = 0x03;
    public static final byte kCMD_SERR_SET_NIGHT = 0x04;
    /**
     * Init status codes; the error codes start at 0x10.
     */
    public static final byte kSTS_INIT_NOT_INIT = 0x00;
    public static final byte kSTS_INIT_OK = 0x01;
    public static final byte kSTS_INIT_DOING = 0x02;
    public static final byte kSTS_INIT_ERR_DOOR_NOT_CLOSED = 0x10;
    public static final byte kSTS_INIT_ERR_KEY_INSERTED = 0x11;
    public static final byte kSTS_INIT_ERR_MOVING = 0x12;
    public static final byte kSTS_INIT_ERR_LIMITS = 0x13;
    public static final byte kSTS_SERR_NOT_INIT = 0x00;
    public static final byte kSTS_SERR_NOT_RESET = 0x01;
    public static final byte kSTS_SERR_DAY = 0x02;
    public static final byte kSTS_SERR_NIGHT = 0x03;
    public static final byte kPhoneToDevice_CEMO_SET_CFG_USER = (byte) 0x95;
    public static final byte kPhoneToDevice_CEMO_REQ_DIAGN = (byte) 0xb0;
    public static final byte kPhoneToDevice_CEMO_REQ_CFG_USER = (byte) 0x96;
    final private String logTag = CemoPeripheral.class.getCanonicalName();
    /**
     * The actual state of the Init Lock
     */
    public CemoInitStatus initStatus;
    private BluetoothResponseCallback initStatusCallback;

    /**
     * The actual logic state of the init lock
     */
    public CemoLogicStatus logicStatus;
    private BluetoothResponseCallback logicStatusCallback;

    /**
     * @hide
     */
    public boolean keyInside;
    /**
     * @hide
     */
    public boolean doorOpen;
    /**
     * Only one pending callback is held per command kind; every new send replaces the previous
     * one.
     */
    private BluetoothResponseCallback initLockResponseCallback;
    private BluetoothResponseCallback logicModeResponseCallback;

    /**
     * Constructor
     */
    public CemoPeripheral(BluetoothDevice bleDevice, String btcode, Context context) {
        super(bleDevice, btcode, context);
        slowBluetoothAnnounce = true;
    }

    /**
     * Get the logic state, day mode, night mode, not reset, not initialized.
     * @param callback the result of the call
     */
    public void getLogicStatusCallback(BluetoothResponseCallback callback) {
        sendLogicModeCommand(kCMD_SERR_STATUS, callback);
    }

    // Sends the logic mode (SERR) command 0x90, answered with response 0x10
    private void sendLogicModeCommand(final byte command, BluetoothResponseCallback callback) {
        // The callback, command id, auth flag and expected reply are all set before the payload
        // goes out.
        logicModeResponseCallback = callback;
        commandToSend = (byte) 0x90;
        commandToSendRequiresAuthentication = true;
        setExpectedCommandResponse((byte) 0x10);

        LogHelperLib.i(logTag, String.format("setSerr: %x", (byte) 0x90));

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // The payload has three bytes: the command id twice, then the sub-command. A status
            // query is {0x90, 0x90, 0x00}.
            dos.writeByte(commandToSend);               //cmd_id
            dos.writeByte((byte) 0x90);
            dos.writeByte(command);                //new_status
            authProtocol.sendSecureCommand("CEMO_SERR", baos.toByteArray(), callback);
        } catch (Exception e) {
            LogHelperLib.e(logTag, "Exception", e);
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(e));
            }
        }
    }

    /**
     * Get the init state of the lock.
     * @param callback the result of the call
     */
    public void getInitLockStatusCallback(BluetoothResponseCallback callback) {
        // Sends sub-command 0x00 on the init command 0x91, with the reply expected as 0x11.
        sendInitSerrCommand(kCMD_SERR_STATUS, callback);
    }

    /**
     * Same three-byte layout as the logic mode command. A status query is {0x91, 0x91, 0x00}.
     */
    private void sendInitSerrCommand(final byte command, BluetoothResponseCallback callback) {
        initLockResponseCallback = callback;
        setExpectedCommandResponse(kDeviceToPhone_RESP_INIT);
        commandToSend = kPhoneToDevice_INIT_SERR;
        commandToSendRequiresAuthentication = true;
        LogHelperLib.i(logTag, String.format("setSerr: %x", kPhoneToDevice_INIT_SERR));
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeByte(commandToSend);               //cmd_id
            dos.writeByte(kPhoneToDevice_INIT_SERR);
            dos.writeByte(command);                //new_status
            authProtocol.sendSecureCommand("INIT_SERR", baos.toByteArray(), callback);
        } catch (Exception e) {
            LogHelperLib.e(logTag, "Exception", e);
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(e));
            }
        }
    }

    /**
     * Register the calback that will be used to call back when the logic status comes.
     * @param callback the handler that receives the callback
     */
    public void registerLogicStatusCallback(BluetoothResponseCallback callback) {
        logicStatusCallback = callback;
    }

    /**
     * Request the user configuration of the cemo, result of the operation in the callback.
     * @param callback the handler that receives the callback
     */
    @Override
    public void getUserConfigurationCallback(@Nullable BluetoothResponseCallback callback) {

        // The connection is checked before authentication. Either failure is reported through the
        // callback only when one is given, and returns before any state changes.
        if (!isConnected()) {
            String msg = "ILLEGAL STATE: not connected";
            LogHelperLib.w(logTag, msg);
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(msg));
            }
            return;
        }

        if (!isAuthenticated) {
            String msg = "ILLEGAL STATE: not authenticated";
            LogHelperLib.w(logTag, msg);
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(msg));
            }
            return;
        }
        // Overwrites the shared response callback, so a command still pending loses its callback.
        this.responseCommandCallback = callback;

        commandToSend = kPhoneToDevice_CEMO_REQ_CFG_USER;
        commandToSendRequiresAuthentication = true;
        setExpectedCommandResponse(kDeviceToPhone_CEMO_RESP_REQ_CFG_USER);
        // Two-byte payload: the command id repeated, {0x96, 0x96}.
        byte data[] = {kPhoneToDevice_CEMO_REQ_CFG_USER, kPhoneToDevice_CEMO_REQ_CFG_USER};

        authProtocol.sendSecureCommand("CEMO_REQ_CFG_USER", data, responseCommandCallback);
    }

    /**
     * Initialize the cemo, result of the operation in the callback.
     * @param callback the handler that receives the callback
     */
    public void initLockCallback(BluetoothResponseCallback callback) {
        sendInitSerrCommand(kCMD_SERR_OPEN_DAY, callback);
    }

    /**
     * Register the calback that will be used to call back when the init status comes.
     * @param callback the handler that receives the callback
     */
    public void registerInitStatusCallback(BluetoothResponseCallback callback) {
        initStatusCallback = callback;
    }

    public void openAndSetDayModeCallback(BluetoothResponseCallback callback) {
        // Sub-command 0x01 on the logic mode command 0x90.
        sendLogicModeCommand(kCMD_SERR_OPEN_DAY, callback);
    }

    /**
     * Open the cemo, result of the operation in the callback.
     * @param callback - the callback to be called then operation is successful or fail.
     */
    public void openAndSetNightModeCallback(BluetoothResponseCallback callback) {
        sendLogicModeCommand(kCMD_SERR_OPEN_NIGHT, callback);
    }

    @Override
    public void readDiagnosticsCallback(@Nullable BluetoothResponseCallback callback) {
        // Uses the same guard order and reporting as getUserConfigurationCallback.
        if (!isConnected()) {
            String msg = "ILLEGAL STATE: not connected";
            LogHelperLib.w(logTag, msg);
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(msg));
            }
            return;
        }

        if (!isAuthenticated) {
            String msg = "ILLEGAL STATE: not authenticated";
            LogHelperLib.w(logTag, msg);
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(msg));
            }
            return;
        }
        this.responseCommandCallback = callback;

        commandToSend = kPhoneToDevice_CEMO_REQ_DIAGN;
        commandToSendRequiresAuthentication = true;
        setExpectedCommandResponse(kDeviceToPhone_CEMO_RESP_REQ_DIAGN);

        // Two-byte payload: the command id repeated, {0xb0, 0xb0}.
        byte data[] = {kPhoneToDevice_CEMO_REQ_DIAGN, kPhoneToDevice_CEMO_REQ_DIAGN};
        authProtocol.sendSecureCommand("CEMO_REQ_DIAGN", data, responseCommandCallback);
    }

    /**
     * Set the day mode, result of the operation in the callback.
     * @param callback - the callback to be called then operation is successful or fail.
     */
    public void setDayModeCallback(BluetoothResponseCallback callback) {
        sendLogicModeCommand(kCMD_SERR_SET_DAY, callback);
    }
    /**
     * Set the night mode, result of the operation in the callback.
     * @param callback - the callback to be called then operation is successful or fail.
     */
    public void setNightModeCallback(BluetoothResponseCallback callback) {
        sendLogicModeCommand(kCMD_SERR_SET_NIGHT, callback);
    }
}
