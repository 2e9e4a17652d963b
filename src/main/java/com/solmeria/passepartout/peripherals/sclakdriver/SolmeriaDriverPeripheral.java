/*
 * Adds reading and writing of a five-byte user configuration to the base peripheral.
 * sendUserConfigurationCallback checks the value ranges, keeps the object in
 * pendingUserConfiguration and sends SET_CFG_USER. didReceiveCommand promotes the pending object
 * to userConfiguration only when the matching response arrives. A REQ_CFG_USER response instead
 * replaces userConfiguration with one parsed from the reply. Other commands, and any command
 * received before authentication, go to the superclass.
 */
package com.solmeria.passepartout.peripherals.sclakdriver;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;

public class SolmeriaDriverPeripheral extends SolmeriaPeripheral {

    /**
     * Configuration that has been sent but not yet acknowledged. A failed or unanswered write
     * leaves the last confirmed userConfiguration in place.
     */
    private SolmeriaDriverUserConfiguration pendingUserConfiguration;

    public SolmeriaDriverUserConfiguration userConfiguration;

    public SolmeriaDriverPeripheral(BluetoothDevice bluetoothDevice,
                                 String serialId,
                                 Context context) {
        super(bluetoothDevice, serialId, context);
        slowBluetoothAnnounce = true;
    }

    /**
     * receives data from solmeria and calls the callback
     */
    @Override
    public void didReceiveCommand(byte command, byte[] buffer) {

        // Both configuration replies are handled only after authentication. The callback is looked
        // up by response code and invoked directly on the receiving thread, without going through
        // a handler.
        if (kDeviceToPhone_RESP_REQ_CFG_USER == command && isAuthenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_CFG_USER");
            userConfiguration = new SolmeriaDriverUserConfiguration(ByteBuffer.wrap(buffer));
            BluetoothResponseCallback callback = getCommandResultCallback(command);

            if (callback != null)
                callback.callback(true, null);

        } else if (kDeviceToPhone_RESP_SET_CFG_USER == command && isAuthenticated) {

            LogHelperLib.i("PPLPeripheral", "RESP_SET_CFG_USER");
            userConfiguration = pendingUserConfiguration;
            BluetoothResponseCallback callback = getCommandResultCallback(command);

            if (callback != null)
                callback.callback(true, null);

        } else {
            super.didReceiveCommand(command, buffer);
        }
    }

    @Override
    public void sendUserConfigurationCallback(@Nullable BluetoothResponseCallback result) {
        // Resends the current userConfiguration, so it must already be set, for example by a prior
        // read.
        sendUserConfigurationCallback(userConfiguration, result);
    }

    public void sendUserConfigurationCallback(@NonNull SolmeriaDriverUserConfiguration serverUser, @Nullable BluetoothResponseCallback result) {

        // Each value is written as a single byte, so anything above 255 would wrap: 300 would go
        // out as 44. The write is refused with error 1000 or 1001 before pendingUserConfiguration
        // changes.
        if (serverUser.autoCloseTime > 255) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: autoCloseTime > 255 not acceptable: " + serverUser.autoCloseTime);
            if (result != null)
                result.callback(false, new BluetoothResponseException(1000, "autoCloseTime > 255 not acceptable"));

            return;
        }

        if (serverUser.dtDriver > 255) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: dtDriver > 255 not acceptable: " + serverUser.dtDriver);
            if (result != null)
                result.callback(false, new BluetoothResponseException(1001, "dtDriver > 255 not acceptable"));

            return;
        }

        pendingUserConfiguration = serverUser;

        sendResultCommand("SET_CFG_USER", kPhoneToDevice_SET_CFG_USER, pendingUserConfiguration.getConfigurationData(), kDeviceToPhone_RESP_SET_CFG_USER, result);
    }
}
