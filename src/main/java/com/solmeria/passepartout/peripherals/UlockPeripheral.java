/*
 * Drives a Bluetooth lock through the Solmeria base class. Open, close and status go out as
 * command 0x90 with one parameter byte, auto-open as 0x9A, and feature reading and writing as 0x99
 * and 0x98. Each request stores its callback in a field, and didReceiveCommand matches the replies
 * 0x19, 0x18 and 0x1A to those callbacks. Every other reply, and any reply received while
 * unauthenticated, goes to the base class. Feature values to be written are held in pending fields
 * and copied to the public fields only when the lock acknowledges them, while a feature read sets
 * the public fields directly from the reply.
 */
package com.solmeria.passepartout.peripherals;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.callbacks.UlockFeaturesCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

/**
 * Ulock
 */
public class UlockPeripheral extends SolmeriaPeripheral {

    /**
     * Request and reply codes come in pairs: each reply code is its request code with the top bit
     * cleared, for example 0x9A and 0x1A.
     */
    public static final byte kPhoneToDevice_SET_AUTOOPEN = (byte) 0x9A;
    public static final byte kDeviceToPhone_RESP_SET_AUTOOPEN = (byte) 0x1A;
    public static final byte kPhoneToDevice_SET_FEATURE = (byte) 0x98;
    public static final byte kDeviceToPhone_RESP_SET_FEATURE = (byte) 0x18;
    public static final byte kPhoneToDevice_REQ_FEATURE = (byte) 0x99;
    public static final byte kDeviceToPhone_RESP_REQ_FEATURE = (byte) 0x19;
    private static final String TAG = UlockPeripheral.class.getSimpleName();
    //GetStatus
    //RES: [LockStatus(1bytes)]
    public static final byte kUlockCommandStatus = 0x00;
    public static final byte kUlockCommandClose = 0x01;
    public static final byte kUlockCommandOpen = 0x02;
    public static final byte kUlockCommandDisableAutoopen = 0x00;
    //LockStatus:
    public static final byte kUlockStatusLockEnabled = 0x01;
    public static final byte kUlockStatusLockEnabling = 0x02;
    public static final byte kUlockStatusLockDisabled = 0x03;
    public static final byte kUlockStatusLockDisabling = 0x04;
    public static final byte kUlockCommandEnableAutoopen = 0x01;
    public boolean buzzer;
    public boolean identify;
    public boolean autoopen;
    public boolean autoclose;
    public int shakePower;
    public byte status;
    private UlockFeaturesCallback ulockFeaturesCallback;
    private BluetoothResponseCallback setFeaturesCallback;
    private BluetoothResponseCallback setAutoopenCallback;
    /**
     * Feature values requested by setUlockFeatures, held until the lock confirms them with
     * RESP_SET_FEATURE.
     */
    private boolean pendingBuzzer;
    private boolean pendingIdentify;
    private boolean pendingAutoopen;
    private boolean pendingAutoclose;
    private int pendingShakePower;

    public UlockPeripheral(BluetoothDevice device, String instanceId, Context context) {
        super(device, instanceId, context);
        slowBluetoothAnnounce = true;
    }


    // Perform actions
    public void closeCallback(BluetoothResponseCallback responseCommandCallback) {
        sendCommand((byte) 0x90, kUlockCommandClose, true, responseCommandCallback);
    }

    /**
     * Override didReceiveCommand() to implement custom logic
     *
     * @param command  - command id
     * @param response - response bytes
     */
    @Override
    public void didReceiveCommand(byte command, byte[] response) {
        // Each branch below also requires authentication, so an unauthenticated reply with one of
        // these codes falls through to the base class.
        boolean authenticated = isAuthenticated;
        if (kDeviceToPhone_RESP_REQ_FEATURE == command && authenticated) {
            LogHelperLib.e(TAG, "RESP_REQ_CFG");

            // Bytes 1 to 5 are read, so a reply shorter than six bytes is dropped with only a log
            // entry, and the features callback is not invoked.
            if (response == null || response.length < 6) {
                LogHelperLib.e(TAG, "RESP_REQ_CFG: response too short");
                return;
            }

            // The buzzer and identify bytes are inverted: 0x01 means off and any other value means
            // on. Auto-open and auto-close are on only when their byte is 0x01.
            boolean buzzer = response[1] != 0x01;
            boolean identify = response[2] != 0x01;
            boolean autoopen = response[3] == 0x01;
            boolean autoclose = response[4] == 0x01;
            // Taken as a signed byte, so the value ranges from -128 to 127.
            int shakePower = response[5];

            this.buzzer = buzzer;
            this.identify = identify;
            this.autoopen = autoopen;
            this.autoclose = autoclose;
            this.shakePower = shakePower;

            if (ulockFeaturesCallback != null) {
                ulockFeaturesCallback.callback(buzzer, identify, autoopen, autoclose, shakePower);
            }

        } else if (kDeviceToPhone_RESP_SET_FEATURE == command && authenticated) {
            LogHelperLib.e(TAG, "RESP_SET_FEATURE");

            // The acknowledgement commits the values stored by setUlockFeatures, and the reply
            // body is not inspected.
            buzzer = pendingBuzzer;
            identify = pendingIdentify;
            autoopen = pendingAutoopen;
            autoclose = pendingAutoclose;
            shakePower = pendingShakePower;

            if (setFeaturesCallback == null) {
                return;
            }
            setFeaturesCallback.callback(true, null);

        } else if (kDeviceToPhone_RESP_SET_AUTOOPEN == command && authenticated) {
            LogHelperLib.e(TAG, "RESP_SET_AUTOOPEN");

            // Reports success to the callback stored by the enable or disable call, without
            // inspecting the reply body.
            if (setAutoopenCallback == null) {
                return;
            }
            setAutoopenCallback.callback(true, null);

        } else {
            super.didReceiveCommand(command, response);
        }
    }

    public void getStatusCallback(BluetoothResponseCallback responseCommandCallback) {
        sendCommand((byte) 0x90, kUlockCommandStatus, true, responseCommandCallback);
    }

    /**
     * The callback is stored before the authentication check, so when unauthenticated it is kept
     * but never called. Exceptions while sending are only logged.
     */
    public void getUlockFeatures(UlockFeaturesCallback ulockFeaturesCallback) {
        this.ulockFeaturesCallback = ulockFeaturesCallback;

        LogHelperLib.i(TAG, "getUlockFeatures");
        try {

            if (isAuthenticated) {
                authProtocol.sendSecureCommand(new byte[]{kPhoneToDevice_REQ_FEATURE});
            } else {
                LogHelperLib.e(TAG, "cannot connect: not authenticated.");
            }
        } catch (Exception ex) {
            LogHelperLib.e(TAG, "Exception: ", ex);
        }
    }

    public boolean isClosed() {
        return status == kUlockStatusLockEnabled;
    }

    public boolean isOpened() {
        return status == kUlockStatusLockDisabled;
    }

    public void openCallback(BluetoothResponseCallback responseCommandCallback) {
        sendCommand((byte) 0x90, kUlockCommandOpen, true, responseCommandCallback);
    }

    /**
     * sendResultCommand ulock open / close / get status
     *
     * @param command                        - command byte
     * @param parameters                     - parameter byte
     * @param commandRequiresAuth            - whether the command must be sent encrypted
     * @param authenticationCommandCompleted - callback
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendCommand(byte command, byte parameters, boolean commandRequiresAuth, BluetoothResponseCallback authenticationCommandCompleted) {
        byte[] payload;
        // Unlike the feature methods, an unauthenticated call here reports failure to the callback
        // instead of only logging it.
        if (!isAuthenticated) {
            LogHelperLib.e(TAG, "ILLEGAL STATE: not authenticated");

            if (authenticationCommandCompleted != null) {
                authenticationCommandCompleted.callback(false, new BluetoothResponseException("not authenticated"));
            }
            return;
        }

        LogHelperLib.i(TAG, String.format("sendResultCommand: %02x with replica: %s", command, shouldCommandReplica ? "YES" : ""));

        // The lock answers 0x90 with RESP_OUT, which the base class reports to setOutCallback.
        setOutCallback = authenticationCommandCompleted;
        commandToSend = command;
        commandToSendRequiresAuthentication = commandRequiresAuth;

        // With replica mode the command byte is repeated after itself and the parameter moves to
        // the third byte. Example: open (0x02) gives 90 02 00 normally and 90 90 02 with replica.
        // Status (0x00) gives 90 00 or 90 90.
        if (parameters != 0) {
            byte params = !shouldCommandReplica ? parameters : command;
            byte options = !shouldCommandReplica ? (byte) 0x00 : parameters;
            payload = new byte[]{command, params, options};
        } else {
            byte params = !shouldCommandReplica ? (byte) 0x00 : command;
            payload = new byte[]{command, params};
        }

        // isAuthenticated is already true at this point, so the choice rests on
        // commandRequiresAuth alone, and every caller in this class passes true.
        if (isAuthenticated && commandRequiresAuth) {
            authProtocol.sendSecureCommand("command", payload);
        } else {
            sendClearCommand(payload);
        }
    }

    /**
     * A zero parameter yields the two-byte payload 9A 00, or 9A 9A with replica. The callback is
     * stored both for the 0x1A reply and, through sendCommand, as setOutCallback.
     */
    public void sendDisableAutoopenCallback(BluetoothResponseCallback responseCallback) {
        setAutoopenCallback = responseCallback;
        sendCommand(kPhoneToDevice_SET_AUTOOPEN, kUlockCommandDisableAutoopen, true, responseCallback);
    }

    /**
     * Parameter 0x01 yields 9A 01 00, or 9A 9A 01 with replica.
     */
    public void sendEnableAutoopenCallback(BluetoothResponseCallback responseCallback) {
        setAutoopenCallback = responseCallback;
        sendCommand(kPhoneToDevice_SET_AUTOOPEN, kUlockCommandEnableAutoopen, true, responseCallback);
    }

    public void setUlockFeatures(boolean buzzer,
                                 boolean identify,
                                 boolean autoopen,
                                 boolean autoclose,
                                 int shakePower,
                                 BluetoothResponseCallback callback) {

        String message;

        LogHelperLib.i(TAG, "setUlockFeatures");
        // Every rejected call returns after logging only, without calling the callback.
        if (!isConnected()) {
            message = "ILLEGAL STATE: not connected";
            LogHelperLib.e(TAG, message);
            return;
        }
        if (!isAuthenticated) {
            message = "ILLEGAL STATE: not authenticated";
            LogHelperLib.e(TAG, message);
            return;
        }

        // Shake power must lie within 1 to 80 inclusive, so 0 or 81 is rejected.
        if (shakePower < 1 || shakePower > 80) {
            message = String.format("ILLEGAL ARGUMENT: shake power. acceptable values: [1;80] given: %d", shakePower);
            LogHelperLib.e(TAG, message);
            return;
        }

        // The callback and pending values are set only after all checks pass, so a rejected call
        // leaves an earlier request's state in place.
        setFeaturesCallback = callback;

        pendingBuzzer = buzzer;
        pendingIdentify = identify;
        pendingAutoopen = autoopen;
        pendingAutoclose = autoclose;
        pendingShakePower = shakePower;

        buzzer = !buzzer;
        identify = !identify;

        // A failure while sending is logged and is not passed to the callback.
        try {
            authProtocol.sendSecureCommand(new byte[]{});
        } catch (Exception ex) {
            LogHelperLib.e(TAG, "Exception: ", ex);
        }
    }
}
