/*
 * Keypad peripheral built on the pairable base. It starts with the default configuration, requests
 * SHA-256 authentication, and handles the two user-configuration replies itself. A write stages
 * the candidate in pendingUserConfiguration, and the authenticated RESP_SET_CFG_USER reply
 * promotes it to userConfiguration, while a read reply replaces it with the parsed payload. Both
 * then complete the callback registered for that command. Other replies, and these two when not
 * authenticated, go to the base class.
 */
package com.solmeria.passepartout.peripherals.keypad;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.auth.SHA256Auth;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.generic.SolmeriaPairablePeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;

public class SolmeriaKeypadPeripheral extends SolmeriaPairablePeripheral {

    private SolmeriaKeypadUserConfiguration pendingUserConfiguration;
    public SolmeriaKeypadUserConfiguration userConfiguration;

    public SolmeriaKeypadPeripheral(BluetoothDevice device, String scanName, Context context) {
        super(device, scanName, context);
        slowBluetoothAnnounce = true;
        // Selects the command that opens authentication, here the SHA-256 variant.
        authCommandToSend = (byte) SHA256Auth.kPhoneToDevice_INIT_AUTH_SHA256;
        userConfiguration = SolmeriaKeypadUserConfiguration.buildDefaultConfiguration();
    }

    @Override
    public void didReceiveCommand(byte command, byte[] data) {

        boolean authenticated = isAuthenticated;

        // 21: RESP_SET_CFG_USER, 22: RESP_REQ_CFG_USER
        if (kDeviceToPhone_RESP_SET_CFG_USER == command && authenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_CFG_USER");
            // Only a confirmed write changes userConfiguration; when no callback is registered,
            // notification is simply skipped.
            userConfiguration = pendingUserConfiguration;

            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback == null) {
                return;
            }
            callback.callback(true, null);
        } else if (kDeviceToPhone_RESP_REQ_CFG_USER == command && authenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_CFG_USER");

            userConfiguration = new SolmeriaKeypadUserConfiguration(ByteBuffer.wrap(data));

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
    public void sendUserConfigurationCallback(@Nullable BluetoothResponseCallback callback) {
        // Resends the current userConfiguration, so editing its fields and then calling this
        // pushes them to the device.
        this.sendUserConfigurationCallback(this.userConfiguration, callback);
    }

    public void sendUserConfigurationCallback(@NonNull SolmeriaKeypadUserConfiguration config, @Nullable BluetoothResponseCallback callback) {
        // Staged before sending so the response branch of didReceiveCommand can commit it.
        pendingUserConfiguration = config;
        this.sendResultCommand("SET_CFG_USER", kPhoneToDevice_SET_CFG_USER, config.getConfigurationData(), kDeviceToPhone_RESP_SET_CFG_USER, callback);
    }
}
