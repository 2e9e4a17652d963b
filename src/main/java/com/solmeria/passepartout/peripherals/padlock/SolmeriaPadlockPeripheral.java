/*
 * Padlock peripheral that keeps a user configuration in step with the device. It sets its
 * inherited connection flags at construction, handles the two user-configuration replies itself,
 * and passes every other reply, or any reply while unauthenticated, to the base class. Writes are
 * checked, staged in pendingUserConfiguration and sent with sendResultCommand. Only the
 * authenticated RESP_SET_CFG_USER reply promotes the staged object to userConfiguration, while a
 * read reply replaces it with the parsed payload. Both then complete the callback registered for
 * that command, if there is one.
 */
package com.solmeria.passepartout.peripherals.padlock;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;

public class SolmeriaPadlockPeripheral extends SolmeriaPeripheral {

    private SolmeriaPadlockUserConfiguration pendingUserConfiguration;

    public SolmeriaPadlockUserConfiguration userConfiguration;

    public SolmeriaPadlockPeripheral(BluetoothDevice device, String scanName, Context context) {
        super(device, scanName, context);
        slowBluetoothAnnounce = true;
        boolean autoConnectPreference = true;
        autoConnect = autoConnectPreference;
        autoConnectOpen = false;
        autoDisconnect = false;
        inhibitAutoDisconnect = true;
        userConfiguration = new SolmeriaPadlockUserConfiguration();
    }

    @Override
    public void didReceiveCommand(byte command, byte[] data) {

        boolean authenticated = isAuthenticated;

        // 21: RESP_SET_CFG_USER, 22: RESP_REQ_CFG_USER
        if (kDeviceToPhone_RESP_SET_CFG_USER == command && authenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_SET_CFG_USER");
            userConfiguration = pendingUserConfiguration;

            BluetoothResponseCallback callback = getCommandResultCallback(command);
            if (callback == null) {
                return;
            }
            callback.callback(true, null);
        } else if (kDeviceToPhone_RESP_REQ_CFG_USER == command && authenticated) {
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_CFG_USER");

            userConfiguration = new SolmeriaPadlockUserConfiguration(ByteBuffer.wrap(data));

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
        // Resends the current userConfiguration unchanged through the checked overload.
        this.sendUserConfigurationCallback(this.userConfiguration, callback);
    }

    public void sendUserConfigurationCallback(@NonNull SolmeriaPadlockUserConfiguration config, @Nullable BluetoothResponseCallback callback) {

        // The open timeout travels as one byte, so anything above 255 would be cut to its low
        // eight bits (300 would become 44). It is rejected with code 1000 instead: nothing is sent
        // and the previously staged configuration stays.
        if (config.timeoutOpen > 255) {
            LogHelperLib.e("PPLPeripheral", "ILLEGAL ARGUMENT: timeoutOpen > 255 not acceptable: " + config.timeoutOpen);
            if (callback != null) {
                callback.callback(false, new BluetoothResponseException(1000, "timeoutOpen > 255 not acceptable"));
            }
            return;
        }
        pendingUserConfiguration = config;
        this.sendResultCommand("SET_CFG_USER", kPhoneToDevice_SET_CFG_USER, pendingUserConfiguration.getConfigurationData(), kDeviceToPhone_RESP_SET_CFG_USER, callback);
    }
}
