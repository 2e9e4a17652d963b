/*
 * Handles a tag peripheral that authenticates with SHA256Auth's init command instead of the
 * superclass default. didReceiveCommand answers the two user-configuration replies and hands every
 * other command, or any reply received while unauthenticated, to SolmeriaPairablePeripheral. A
 * write stages its configuration in pendingUserConfiguration and commits it to userConfiguration
 * only on RESP_SET_CFG_USER. RESP_REQ_CFG_USER replaces userConfiguration with the device's
 * values.
 */
package com.solmeria.passepartout.peripherals.sclaktag;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.auth.SHA256Auth;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.generic.SolmeriaPairablePeripheral;
import com.solmeria.passepartout.utils.LogHelperLib;

import java.nio.ByteBuffer;

public class SolmeriaTagPeripheral extends SolmeriaPairablePeripheral {

    public SolmeriaTagUserConfiguration userConfiguration;
    private SolmeriaTagUserConfiguration pendingUserConfiguration;

    public SolmeriaTagPeripheral(BluetoothDevice device, String code, Context appCtx) {
        super(device, code, appCtx);
        //overwrite superclass value
        authCommandToSend = (byte) SHA256Auth.kPhoneToDevice_INIT_AUTH_SHA256;
    }

    @Override
    public void didReceiveCommand(byte command, byte value[]){
        boolean stateAuthenticated = isAuthenticated;
        BluetoothResponseCallback successCallback;

        if( kDeviceToPhone_RESP_SET_CFG_USER == command && stateAuthenticated ) { // RESP_SET_CFG_USER
            LogHelperLib.i("PPLPeripheral", "RESP_SET_CFG_USER");

            // Adopts the staged configuration; until this reply arrives, userConfiguration keeps
            // its previous value.
            userConfiguration = pendingUserConfiguration;

            successCallback = getCommandResultCallback(command);
            if( successCallback == null ) return;
            successCallback.callback(true,null);
        } else if( kDeviceToPhone_RESP_REQ_CFG_USER == command && stateAuthenticated ) { // RESP_REQ_CFG_USER
            LogHelperLib.i("PPLPeripheral", "RESP_REQ_CFG_USER");

            // Parsed by SolmeriaTagUserConfiguration.initWithData, which reads absolute indexes 2
            // and 3 of value.
            userConfiguration = new SolmeriaTagUserConfiguration(ByteBuffer.wrap(value));

            successCallback = getCommandResultCallback(command);
            if( successCallback == null ) return;
            successCallback.callback(true,null);
        } else {
            super.didReceiveCommand(command,value);
        }
    }

    @Override
    public void sendUserConfigurationCallback(@Nullable BluetoothResponseCallback successCallback) {
        // Resends whatever userConfiguration currently holds, which is set by a RESP_REQ_CFG_USER
        // reply, an acknowledged write or direct assignment.
        sendUserConfigurationCallback(userConfiguration, successCallback);
    }

    public void sendUserConfigurationCallback(@NonNull SolmeriaTagUserConfiguration configuration, @Nullable BluetoothResponseCallback successCallback){
        pendingUserConfiguration = configuration;
        sendResultCommand("SET_CFG_USER", kPhoneToDevice_SET_CFG_USER, pendingUserConfiguration.getConfigurationData(), kDeviceToPhone_RESP_SET_CFG_USER, successCallback);
    }

}
