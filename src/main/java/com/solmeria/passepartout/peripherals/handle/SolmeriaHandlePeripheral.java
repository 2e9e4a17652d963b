/*
 * Drives a handle peripheral over the authenticated protocol. Requests are built here or through
 * the inherited sendResultCommand, and device replies come back through didReceiveCommand. A
 * configuration write first stores the candidate in pendingUserConfiguration, and only the
 * matching authenticated reply copies it into userConfiguration, so that field reflects what the
 * device accepted. Configuration-read and in/out replies replace userConfiguration and status with
 * objects parsed from the payload. Each handled reply then completes the callback registered for
 * its command, and any other reply, or one arriving while unauthenticated, goes to the base class.
 */
package com.solmeria.passepartout.peripherals.handle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.peripherals.solmeria.pin.SolmeriaPeripheralPin1;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;

public class SolmeriaHandlePeripheral extends SolmeriaPeripheral {

    /**
     * Candidate set by sendUserConfigurationCallback; it becomes userConfiguration only when the
     * device confirms the write.
     */
    private SolmeriaHandleUserConfiguration pendingUserConfiguration;

    public SolmeriaHandleUserConfiguration userConfiguration;
    public SolmeriaHandleStatus status;

    public static final String TAG = "SolmeriaHandlePeripheral";
    /**
     * Default auto-close time, used by a new SolmeriaHandleUserConfiguration and when a
     * configuration reply lacks the time byte.
     */
    public static final int handleAutoCloseTime = 50;

    public SolmeriaHandlePeripheral(BluetoothDevice device, String address, Context context) {
        super(device, address, context);
        userConfiguration = new SolmeriaHandleUserConfiguration();
        status = new SolmeriaHandleStatus();
        slowBluetoothAnnounce = true;
    }

    @Override
    public void didReceiveCommand(byte command, byte[] data) {
        // Read once so every branch tests the same state; replies that arrive unauthenticated skip
        // all three branches and fall through to the base class.
        boolean authenticated = isAuthenticated;

        // 21: RESP_SET_CFG_USER, 22: RESP_REQ_CFG_USER, 17: RESP_GET_IN_OUT
        if (kDeviceToPhone_RESP_SET_CFG_USER == command && authenticated) {
            LogHelperLib.i(TAG, "RESP_SET_CFG_USER");
            // Commits the configuration that was sent, because this reply carries no configuration
            // data of its own; a missing callback below only skips notification.
            userConfiguration = pendingUserConfiguration;

            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback == null) {
                return;
            }
            callback.callback(true, null);
        } else if (kDeviceToPhone_RESP_REQ_CFG_USER == command && authenticated) {
            LogHelperLib.i(TAG, "RESP_REQ_CFG_USER");

            userConfiguration = new SolmeriaHandleUserConfiguration(ByteBuffer.wrap(data));

            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback == null) {
                return;
            }
            callback.callback(true, null);

        } else if (kDeviceToPhone_RESP_GET_IN_OUT == command && authenticated) {
            LogHelperLib.i(TAG, "RESP_GET_IN_OUT");

            status = new SolmeriaHandleStatus(ByteBuffer.wrap(data));

            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback == null) {
                return;
            }
            callback.callback(true, null);
        } else {
            super.didReceiveCommand(command, data);
        }
    }

    @Override
    public void sendOutWithAction(byte actionCode, byte delay, String pinCode, boolean keypadLockOn, boolean doorLedOn, boolean virtualTagOn, byte locker, BluetoothResponseCallback setOutCallback) {

        // Fails at once through the callback with code 0 and sends nothing, so the previously
        // stored setOutCallback stays in place.
        if (!isAuthenticated) {
            LogHelperLib.e(TAG, "ILLEGAL STATE: not authenticated");
            if (setOutCallback != null) {
                setOutCallback.callback(false, new BluetoothResponseException(0, "not authenticated"));
            }
            return;
        }

        this.setOutCallback = setOutCallback;

        // SET_OUT command, answered by RESP_SET_OUT (16)
        commandToSend = kPhoneToDevice_SET_OUT;
        setExpectedCommandResponse(kDeviceToPhone_RESP_OUT);
        commandToSendRequiresAuthentication = true;

        // Bit 0 is the keypad lock and bit 1 the door LED, so both on gives 1 + 2 = 3 and only the
        // LED gives 2.
        byte keypadLockOnFlag = (byte) (keypadLockOn ? 1 : 0);
        byte doorLedOnFlag = (byte) (doorLedOn ? 2 : 0);
        byte outFlags = (byte) (keypadLockOnFlag + doorLedOnFlag);

        ByteBuffer pinBuffer = SolmeriaPeripheralPin1.pinCodeWithString(pinCode);

        // Frame layout: bytes 0 and 1 both hold the command code, then action, delay and flags,
        // and the remaining bytes of the PIN buffer fill slots 5 to 7; a PIN buffer with more than
        // three remaining bytes makes put throw BufferOverflowException.
        byte[] bytes = ByteBuffer.allocate(8)
                .put(commandToSend)
                .put(commandToSend)
                .put(actionCode)
                .put(delay)
                .put(outFlags)
                .put(pinBuffer)
                .array();
        authProtocol.sendSecureCommand(bytes);
    }

    public void sendUserConfigurationCallback(@NonNull SolmeriaHandleUserConfiguration config, @Nullable BluetoothResponseCallback callback) {
        // Staged before sending so the RESP_SET_CFG_USER branch of didReceiveCommand can commit
        // it.
        pendingUserConfiguration = config;
        this.sendResultCommand("SET_CFG_USER", kPhoneToDevice_SET_CFG_USER, config.getConfigurationData(), kDeviceToPhone_RESP_SET_CFG_USER, callback);
    }
}
